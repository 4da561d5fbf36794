// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.format;

public enum FormatTypes {
    Date(0), Time(1), Number(2), Currency(3);

    private final int value;

    FormatTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
