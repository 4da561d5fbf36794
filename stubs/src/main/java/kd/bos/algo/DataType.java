// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;

public class DataType implements Serializable {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType AnyType = new DataType("Any", Object.class);
    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public static DataType of(Object value) {
        for (DataType t : new DataType[] {StringType, BigDecimalType, LongType}) {
            if (t.javaType.isInstance(value)) {
                return t;
            }
        }
        return AnyType;
    }

    public String toString() {
        return name;
    }
}
