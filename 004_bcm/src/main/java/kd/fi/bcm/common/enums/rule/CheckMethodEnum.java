/*
 * Defines the condition operators for rule checks. Each has a title from a bridge, a numeric
 * string value and an expression fragment, which is either a plain operator such as "==" or
 * "includes", or a function template with a %s slot. Each negated variant shares the express of
 * its positive partner and differs only in defaultCondition: true for the positive one, false for
 * the negated one. EQUAL, NOT_EQUAL and the four comparisons use the three-argument constructor,
 * so their defaultCondition stays null. The lookup by value throws on a miss; the lookups by title
 * or by express return null.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @describtion 校验方式
 */
public enum CheckMethodEnum {



    /**
     * 等于
     */
    EQUAL(new MultiLangEnumBridge("等于", "CheckMethodEnum_1", "fi-bcm-common"), "1", "=="),
    /**
     * 不等于
     */
    NOT_EQUAL(new MultiLangEnumBridge("不等于", "CheckMethodEnum_2", "fi-bcm-common"), "2", "!="),
    /**
     * 包含于
     */
    INCLUDE(new MultiLangEnumBridge("包含于", "CheckMethodEnum_3", "fi-bcm-common"), "3", "includes", true),
    /**
     * 不包含于
     */
    NOT_INCLUDE(new MultiLangEnumBridge("不包含于", "CheckMethodEnum_4", "fi-bcm-common"), "4", "includes", false),
    /**
     * 是明细成员
     */
    DETAIL(new MultiLangEnumBridge("是明细成员", "CheckMethodEnum_5", "fi-bcm-common"), "5", "isBase(%s)", true),
    /**
     * 不是明细成员
     */
    NOT_DETAIL(new MultiLangEnumBridge("不是明细成员", "CheckMethodEnum_6", "fi-bcm-common"), "6", "isBase(%s)", false),
    /**
     * 是直接下级成员
     */
    DIRECT(new MultiLangEnumBridge("是直接下级成员", "CheckMethodEnum_7", "fi-bcm-common"), "7", "isChild(%s)", true),
    /**
     * 不是直接下级成员
     */
    NOT_DIRECT(new MultiLangEnumBridge("不是直接下级成员", "CheckMethodEnum_8", "fi-bcm-common"), "8", "isChild(%s)", false),
    /**
     * 是下级成员
     */
    SUBORDINATE(new MultiLangEnumBridge("是下级成员", "CheckMethodEnum_9", "fi-bcm-common"), "9", "isDescendant(%s)", true),
    /**
     * 不是是下级成员
     */
    NOT_SUBORDINATE(new MultiLangEnumBridge("不是是下级成员", "CheckMethodEnum_10", "fi-bcm-common"), "10", "isDescendant(%s)", false),
    /**
     * 是下级成员(含自己)
     */
    SUBORDINATE_SELF(new MultiLangEnumBridge("是下级成员(含自己)", "CheckMethodEnum_11", "fi-bcm-common"), "11", "isHierarchy(%s)", true),
    /**
     * 不是下级成员(含自己)
     */
    NOT_SUBORDINATE_SELF(new MultiLangEnumBridge("不是下级成员(含自己)", "CheckMethodEnum_12", "fi-bcm-common"), "12", "isHierarchy(%s)", false),
    /**
     * 是有效明细成员(仅组织)
     */
    VALID_LEAF(new MultiLangEnumBridge("是有效明细成员(仅组织)", "CheckMethodEnum_13", "fi-bcm-common"), "13", "isValidBase(ctx.E.number,%s)", true),
    /**
     * 不是有效明细成员(仅组织)
     */
    NOT_VALID_LEAF(new MultiLangEnumBridge("不是有效明细成员(仅组织)", "CheckMethodEnum_14", "fi-bcm-common"), "14", "isValidBase(ctx.E.number,%s)", false),
    /**
     * 是有效直接下级成员(仅组织)
     */
    VALID_CHILD(new MultiLangEnumBridge("是有效直接下级成员(仅组织)", "CheckMethodEnum_15", "fi-bcm-common"), "15", "isValidChild(ctx.E.number,%s)", true),
    /**
     * 不是有效直接下级成员(仅组织)
     */
    NOT_VALID_CHILD(new MultiLangEnumBridge("不是有效直接下级成员(仅组织)", "CheckMethodEnum_16", "fi-bcm-common"), "16", "isValidChild(ctx.E.number,%s)", false),
    /**
     * 是有效下级成员(仅组织)
     */
    VALID_SUBORDINATE(new MultiLangEnumBridge("是有效下级成员(仅组织)", "CheckMethodEnum_17", "fi-bcm-common"), "17", "isValidDescendant(ctx.E.number,%s)", true),

    /**
     * 不是有效下级成员(仅组织)
     */
    NOT_VALID_SUBORDINATE(new MultiLangEnumBridge("不是有效下级成员(仅组织)", "CheckMethodEnum_18", "fi-bcm-common"), "18", "isValidDescendant(ctx.E.number,%s)", false),

    /**
     * Values here do not follow declaration order: MORE_OR_EQUAL carries "21" and LESS carries
     * "20", so getEnumByValue("20") returns LESS.
     */
    MORE(new MultiLangEnumBridge("大于", "CheckMethodEnum_19", "fi-bcm-common"), "19", ">"),
    MORE_OR_EQUAL(new MultiLangEnumBridge("大于等于", "CheckMethodEnum_20", "fi-bcm-common"), "21", ">="),
    LESS(new MultiLangEnumBridge("小于", "CheckMethodEnum_21", "fi-bcm-common"), "20", "<"),
    LESS_OR_EQUAL(new MultiLangEnumBridge("小于等于", "CheckMethodEnum_22", "fi-bcm-common"), "22", "<=")

    ;

    /**
     * The title text is resolved through loadKDString on each getTypeName call.
     */
    private MultiLangEnumBridge typeName;
    private String value;
    private String express;
    /**
     * Boxed so it can stay null for constants built with the three-argument constructor.
     * getDefaultCondition then returns null, and unboxing that result into a boolean would throw
     * NullPointerException.
     */
    private Boolean defaultCondition;

    CheckMethodEnum(MultiLangEnumBridge typeName, String value, String express, boolean defaultCondition) {
        this.typeName = typeName;
        this.value = value;
        this.express = express;
        this.defaultCondition = defaultCondition;
    }

    /**
     * Leaves defaultCondition unset, i.e. null.
     */
    CheckMethodEnum(MultiLangEnumBridge title, String value, String express) {
        this.typeName = title;
        this.value = value;
        this.express = express;
    }

    public static CheckMethodEnum getEnumByValue(String val) {
        for (CheckMethodEnum p : CheckMethodEnum.values()) {
            if (p.value.equals(val)) {
                return p;
            }
        }
        // Unlike the other lookups, an unknown or null value is an error: getEnumByValue("23")
        // throws RuntimeException.
        throw new RuntimeException("error CheckMethodEnum value : " + val);
    }
    public static CheckMethodEnum getEnumByName(String name) {
        CheckMethodEnum[] checkMethodEnums = CheckMethodEnum.values();
        for (CheckMethodEnum t : checkMethodEnums) {
            // Matches against the text each bridge loads at call time; returns null when no title
            // matches.
            if (t.getTypeName().equals(name)) {
                return t;
            }
        }
        return null;
    }
    public static CheckMethodEnum getEnumByExpress(String express) {
        CheckMethodEnum[] checkMethodEnums = CheckMethodEnum.values();
        for (CheckMethodEnum t : checkMethodEnums) {
            // Because paired constants share express, the first one declared wins:
            // getEnumByExpress("isBase(%s)") returns DETAIL, never NOT_DETAIL, and "includes"
            // returns INCLUDE.
            if (t.getExpress().equals(express)) {
                return t;
            }
        }
        return null;
    }


    public String getValue() {
        return value;
    }

    public String getTypeName() {
        return typeName.loadKDString();
    }

    public String getExpress() {
        return express;
    }

    public Boolean getDefaultCondition() {
        return defaultCondition;
    }

    @Override
    public String toString() {
        // toString yields the loaded title, so printing or concatenating a constant shows that
        // text instead of the constant's name.
        return getTypeName();
    }

}
