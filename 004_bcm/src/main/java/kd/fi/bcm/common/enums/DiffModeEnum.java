/*
 * Enumerates how an automatic offset scheme settles a difference, giving each mode a lowercase
 * number, an int value from 1 to 10 and a multilingual name. Lookups go by value or by number and
 * return null, or an empty name, when nothing matches. A static set groups six of the modes and
 * reaches callers through accountOrderDiffTypes.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 自动抵消场景--差异方式
 *
 */
public enum DiffModeEnum {
    BIG("big", 1, new MultiLangEnumBridge("取大", "DiffModeEnum_0", "fi-bcm-common")),
    SMALL("small", 2, new MultiLangEnumBridge("取小", "DiffModeEnum_1", "fi-bcm-common")),
    MANUAL("manual", 3, new MultiLangEnumBridge("手工确认", "DiffModeEnum_2", "fi-bcm-common")),
    CUSTOM("custom", 4, new MultiLangEnumBridge("自定义规则", "DiffModeEnum_3", "fi-bcm-common")),
    ZERO("zero", 5, new MultiLangEnumBridge("取零", "DiffModeEnum_4", "fi-bcm-common")),
    ABSBIG("absbig", 6, new MultiLangEnumBridge("绝对取大", "DiffModeEnum_5", "fi-bcm-common")),
    ABSSMALL("abssmall", 7, new MultiLangEnumBridge("绝对取小", "DiffModeEnum_6", "fi-bcm-common")),
    DIRECT("direct", 8, new MultiLangEnumBridge("直接确认", "DiffModeEnum_7", "fi-bcm-common")),
    DEBIT("debit", 9, new MultiLangEnumBridge("以借方为准", "DiffModeEnum_8", "fi-bcm-common")),
    CREDIT("credit", 10, new MultiLangEnumBridge("以贷方为准", "DiffModeEnum_9", "fi-bcm-common"));

    private String number;
    private int value;
    private String name;

    private MultiLangEnumBridge bridge;

    /**
     * Int copies of each constant's value, usable where compile-time constants are needed, such as
     * switch labels. They must stay equal to the values passed to the constructors above.
     */
    public static final int BIG_VALUE = 1;
    public static final int SMALL_VALUE = 2;
    public static final int MANUAL_VALUE = 3;
    public static final int CUSTOM_VALUE = 4;
    public static final int ZERO_VALUE = 5;
    public static final int ABSBIG_VALUE = 6;
    public static final int ABSSMALL_VALUE = 7;
    public static final int DIRECT_VALUE = 8;
    public static final int DEBIT_VALUE = 9;
    public static final int CREDIT_VALUE = 10;
    /**
     * Holds MANUAL, ABSBIG, ABSSMALL, CUSTOM, CREDIT and DEBIT; BIG, SMALL, ZERO and DIRECT are
     * left out.
     */
    private final static Set<Integer> ACCOUNT_ORDER_TYPES = Sets.newHashSet(MANUAL_VALUE, ABSBIG_VALUE, ABSSMALL_VALUE, CUSTOM_VALUE, CREDIT_VALUE, DEBIT_VALUE);


    DiffModeEnum(String number, int value, MultiLangEnumBridge bridge) {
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

    public static String getEnumName(int v) {
        for (DiffModeEnum e : DiffModeEnum.values()) {
            if (e.getValue() == v) {
                return e.getName();
            }
        }
        // An unknown value such as 0 gives an empty string rather than null.
        return "";
    }

    public static DiffModeEnum getEnum(int v) {
        for (DiffModeEnum e : DiffModeEnum.values()) {
            if (e.getValue() == v) {
                return e;
            }
        }
        return null;
    }

    public static DiffModeEnum getEnum(String v) {
        for (DiffModeEnum e : DiffModeEnum.values()) {
            // Case-sensitive: "Big" does not match BIG, and a null v matches nothing, so the
            // method returns null.
            if (e.getNumber().equals(v)) {
                return e;
            }
        }
        return null;
    }

    public static Set<Integer> accountOrderDiffTypes() {
        // Returns the static set itself rather than a copy, so every caller shares one instance.
        return ACCOUNT_ORDER_TYPES;
    }
}
