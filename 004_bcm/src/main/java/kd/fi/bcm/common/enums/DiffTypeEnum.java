/*
 * Lists the difference types used as a key field on offset entries: original-currency difference,
 * translation difference and no difference. Each has a lowercase number, an int value and a
 * multilingual name. Both lookups throw on an unknown input instead of returning null.
 */
package kd.fi.bcm.common.enums;

/**
 * 抵消分录KEY字段-差异类型
 *
 */
public enum DiffTypeEnum {
    OC_DIFF("ocdiff", 1, new MultiLangEnumBridge("原币差异", "DiffTypeEnum_1", "fi-bcm-common")),
    CONVERT_DIFF("convertdiff", 2, new MultiLangEnumBridge("折算差异", "DiffTypeEnum_2", "fi-bcm-common")),
    NO_DIFF("nodiff", 3, new MultiLangEnumBridge("无差异", "DiffTypeEnum_3", "fi-bcm-common"));

    private String number;
    private int value;
    private MultiLangEnumBridge bridge;

    /**
     * Compile-time copies of the constructors' values, for places such as switch labels; they must
     * stay in step with the constants.
     */
    public static final int OC_DIFF_VALUE = 1;
    public static final int CONVERT_DIFF_VALUE = 2;
    public static final int NO_DIFF_VALUE = 3;

    DiffTypeEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public static DiffTypeEnum getEnum(int v) {
        for (DiffTypeEnum e : DiffTypeEnum.values()) {
            if (e.getValue() == v) {
                return e;
            }
        }
        throw new RuntimeException(DiffTypeEnum.class.getName() + "error value:" + v);
    }

    public static DiffTypeEnum getEnum(String v) {
        for (DiffTypeEnum e : DiffTypeEnum.values()) {
            if (e.getNumber().equals(v)) {
                return e;
            }
        }
        // The message joins the class name and the value with no space, so for "none" the text
        // ends in "DiffTypeEnumerror value:none".
        throw new RuntimeException(DiffTypeEnum.class.getName() + "error value:" + v);
    }
}
