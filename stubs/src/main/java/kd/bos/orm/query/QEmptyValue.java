// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }
}
