// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    public BigIntProp() {
        propertyType = Long.class;
    }
}
