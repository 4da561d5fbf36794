/*
 * Maps the two multidimensional field kinds between an integer type, an English number string and
 * a display name; the two static lookups convert type to number and number to type.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 多维字段类型枚举
 * 
 */
public enum FieldTypeEnum {
    EXT_FIELD(new MultiLangEnumBridge("拓展字段成员", "FieldTypeEnum_0", "fi-bcm-common"), 0,"Extend"),
    DIM_FIELD(new MultiLangEnumBridge("多维维度", "FieldTypeEnum_1", "fi-bcm-common"), 1,"Dimension");

    private MultiLangEnumBridge bridge;
    private int type;
    private String number;

    private FieldTypeEnum(MultiLangEnumBridge bridge, int type, String number) {
        this.bridge = bridge;
        this.type = type;
        this.number = number;
    }
    
    public String getName() {
        return bridge.loadKDString();
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }
    /**
     * 根据type获取number
     */
    public static String getNumberByType(int type) {
        FieldTypeEnum[] ft = FieldTypeEnum.values();
        for (FieldTypeEnum t : ft) {
            // Unknown types give an empty string rather than null, so getNumberByType(1) returns
            // "Dimension" and getNumberByType(7) returns "".
            if (type == t.type) {
                return t.getNumber();
            }
        }
        return "";
    }

    /**
     * 根据number获取type
     */
    public static Integer getTypeByNumber(String number) {
        FieldTypeEnum[] ft = FieldTypeEnum.values();
        for (FieldTypeEnum t : ft) {
            // The input is trimmed but compared case-sensitively, so " Extend " gives 0 and
            // "extend" gives null, which a caller unboxing to int must check; a null argument
            // throws NullPointerException.
            if (number.trim().equals(t.number)) {
                return t.getType();
            }
        }
        return null;
    }
}
