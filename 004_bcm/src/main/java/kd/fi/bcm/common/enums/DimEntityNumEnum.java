/*
 * Maps each built-in dimension number to the entity number of its member tree and to a
 * multilingual display name. Static lookups translate between dimension numbers, entity numbers
 * and names by scanning all constants. Lookups by dimension number ignore case, while lookups by
 * entity number or name do not. A miss yields a fallback value rather than an exception, but a
 * null argument throws NullPointerException.
 */
package kd.fi.bcm.common.enums;

/**
 * 枚举 维度Number-维度实体
 *
 */
public enum DimEntityNumEnum {
    ENTITY("Entity", "bcm_entitymembertree", new MultiLangEnumBridge("组织", "DimEntityNumEnum_0", "fi-bcm-common")),
    ACCOUNT("Account", "bcm_accountmembertree", new MultiLangEnumBridge("科目", "DimEntityNumEnum_1", "fi-bcm-common")),
    YEAR("Year", "bcm_fymembertree", new MultiLangEnumBridge("财年", "DimEntityNumEnum_2", "fi-bcm-common")),
    PERIOD("Period", "bcm_periodmembertree", new MultiLangEnumBridge("期间", "DimEntityNumEnum_3", "fi-bcm-common")),
    SCENARIO("Scenario", "bcm_scenemembertree", new MultiLangEnumBridge("情景", "DimEntityNumEnum_4", "fi-bcm-common")),
    PROCESS("Process", "bcm_processmembertree", new MultiLangEnumBridge("过程", "DimEntityNumEnum_5", "fi-bcm-common")),
    CURRENCY("Currency", "bcm_currencymembertree", new MultiLangEnumBridge("币别", "DimEntityNumEnum_6", "fi-bcm-common")),
    /**
     * The constant is named AUDITTRIAL but its number is "AuditTrail", and the number of
     * INTERCOMPANY is "InternalCompany"; every lookup uses the number strings, not the constant
     * names.
     */
    AUDITTRIAL("AuditTrail", "bcm_audittrialmembertree", new MultiLangEnumBridge("审计线索", "DimEntityNumEnum_7", "fi-bcm-common")),
    CHANGETYPE("ChangeType", "bcm_changetypemembertree", new MultiLangEnumBridge("变动类型", "DimEntityNumEnum_8", "fi-bcm-common")),
    INTERCOMPANY("InternalCompany", "bcm_icmembertree", new MultiLangEnumBridge("往来组织", "DimEntityNumEnum_9", "fi-bcm-common")),
    MULTIGAAP("MultiGAAP", "bcm_rulemembertree", new MultiLangEnumBridge("多准则", "DimEntityNumEnum_10", "fi-bcm-common")),
    DATASORT("DataSort", "bcm_datasortmembertree", new MultiLangEnumBridge("数据分类", "DimEntityNumEnum_11", "fi-bcm-common")),
    DATETYPE("DataType", "eb_datetypemembertree", new MultiLangEnumBridge("数据类别", "DimEntityNumEnum_12", "fi-bcm-common")),
    MYCOMPANY("MyCompany", "bcm_mycompanymembertree", new MultiLangEnumBridge("我方组织", "DimEntityNumEnum_13", "fi-bcm-common")),
    METRIC("Metric", "eb_metricmembertree", new MultiLangEnumBridge("度量值", "DimEntityNumEnum_14", "fi-bcm-common")),
    EXTENDS("Extends", "bcm_structofextend", new MultiLangEnumBridge("拓展维", "DimEntityNumEnum_15", "fi-bcm-common"));
    private String number;
    private String entityNum;
    private String name;
    private MultiLangEnumBridge bridge;

    DimEntityNumEnum(String number, String entityNum, MultiLangEnumBridge bridge) {
        this.entityNum = entityNum;
        this.number = number;
        this.bridge = bridge;
    }

    public static String getEntieyNumByNumber(String number) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            // Case-insensitive, so "account" and "ACCOUNT" both give "bcm_accountmembertree". A
            // number that matches no constant gets "bcm_userdefinedmembertree".
            if (number.equalsIgnoreCase(t.getNumber())) {
                return t.getEntityNum();
            }
        }
        return "bcm_userdefinedmembertree";
    }

    public static String getNameByNumber(String number) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            if (number.equalsIgnoreCase(t.getNumber())) {
                return t.getName();
            }
        }
        // An unknown number gives an empty name, not the user-defined fallback that
        // getEntieyNumByNumber uses.
        return "";
    }

    public static String getEntityNumByName(String name) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            // Compares against the string loaded through the bridge, so a match depends on what
            // getName returns at call time. An unmatched name falls back to
            // "bcm_userdefinedmembertree".
            if (name.equals(t.getName())) {
                return t.getEntityNum();
            }
        }
        return "bcm_userdefinedmembertree";
    }

    public static String getNumberByEntieyNum(String entityNum) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            // Exact, case-sensitive match. "bcm_userdefinedmembertree" itself matches no constant,
            // so it returns an empty string.
            if (entityNum.equals(t.getEntityNum())) {
                return t.getNumber();
            }
        }
        return "";
    }

    public static String getNameByEntieyNum(String entityNum) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            // Uses the same exact match as getNumberByEntieyNum and returns the display name, or
            // an empty string when nothing matches.
            if (entityNum.equals(t.getEntityNum())) {
                return t.getName();
            }
        }
        return "";
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getEntityNum() {
        return entityNum;
    }

    public static String getNumberByLowercaseNumber(String number) {
        DimEntityNumEnum[] ft = DimEntityNumEnum.values();
        for (DimEntityNumEnum t : ft) {
            // Returns the canonical casing of a known number, so "changetype" becomes "ChangeType"
            // and "audittrail" becomes "AuditTrail". An unknown number is returned unchanged.
            if (number.equalsIgnoreCase(t.getNumber())) {
                return t.getNumber();
            }
        }
        return number;
    }
}
