/*
 * Enumerates four dimension types, each pairing a string number and an int code from 1 to 4 with a
 * MultiLangEnumBridge that supplies display text. Callers resolve a constant with one of the two
 * getEnum overloads and then read its number, code or text.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum EASGlDimTypesEnum {
    ENTITY("Entity", 1, new MultiLangEnumBridge("组织", "EASGlDimTypesEnum_0", "fi-bcm-common")),
    PERIOD("Period", 2, new MultiLangEnumBridge("会计期间", "EASGlDimTypesEnum_1", "fi-bcm-common")),
    CURRENCY("Currency", 3, new MultiLangEnumBridge("币别", "EASGlDimTypesEnum_2", "fi-bcm-common")),
    ACCESSTYPE("AccessType", 4, new MultiLangEnumBridge("取数类型", "EASGlDimTypesEnum_3", "fi-bcm-common"));

    private String number;
    private int value;
    private String name;
    private MultiLangEnumBridge bridge;

    private EASGlDimTypesEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return this.number;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Text comes from the bridge through loadKDString on each call.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Null returns null; any code outside 1 to 4, such as 0 or 5, throws a RuntimeException
     * carrying the class name and the value.
     */
    public static EASGlDimTypesEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }

        for (EASGlDimTypesEnum e : EASGlDimTypesEnum.values()) {
            if (e.getValue() == type.intValue()) {
                return e;
            }
        }

        throw new RuntimeException(EASGlDimTypesEnum.class.getName() + "error value:" + type);
    }

    /**
     * Case-sensitive lookup by number: "AccessType" finds ACCESSTYPE, while "accesstype" throws.
     */
    public static EASGlDimTypesEnum getEnum(String number) {
        if (number == null) {
            return null;
        }

        for (EASGlDimTypesEnum e : EASGlDimTypesEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }

        throw new RuntimeException(EASGlDimTypesEnum.class.getName() + "error value:" + number);
    }
}
