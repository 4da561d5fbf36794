/*
 * Identifies three integration adapters by a string number and an int value (1, 2 and 9); getName
 * loads the display name through the constant's bridge on each call. The two getEnum overloads
 * resolve a constant from either key, returning null for a null argument and throwing a
 * RuntimeException for a key that matches no constant.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum AdapterEnum {
	
    EASGL2IERP("EASGL2IERP", 1, new MultiLangEnumBridge("苍穹集成总账","AdapterEnum_0","fi-bcm-common")),
    EASCSL2IERP("EASCSL2IERP", 2, new MultiLangEnumBridge("苍穹集成合并","AdapterEnum_1","fi-bcm-common")),
    IERP2EASCSL("IERP2EASCSL", 9, new MultiLangEnumBridge("合并集成苍穹","AdapterEnum_2","fi-bcm-common")), ;

    private String number;

    private int value;

    private String name;
    
    private MultiLangEnumBridge bridge;

    /**
     * Int copies of the constants' values; they must stay equal to the values passed to the
     * constructors.
     */
    public static final int EASGL2IERP_VAL = 1;

    public static final int EASCSL2IERP_VAL = 2;
    
    public static final int IERP2EASCSL_VAL = 9;

    AdapterEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
    
    public static AdapterEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        AdapterEnum[] se = AdapterEnum.values();
        for (AdapterEnum e : se) {
            // type is unboxed for this comparison, so 9 matches IERP2EASCSL while 3 to 8 match
            // nothing and reach the exception.
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(AdapterEnum.class.getName() + "error value:" + type);
    }

    public static AdapterEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (AdapterEnum e : AdapterEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(AdapterEnum.class.getName() + "error value:" + number);
    }

}
