/*
 * Catalogs the system dimensions of the multidimensional model. Each constant holds a lowercase
 * sign, a number, a short code, the member tree model, its table, a tree source key, a sequence
 * and the member model. The static lookups scan values() in declaration order and return the first
 * match, so where constants share a value the earlier one wins. Lookups return null when nothing
 * matches, except getMemberTreemodelByNumber, which falls back to Project's tree model.
 */
package kd.fi.bcm.common.enums.dimension;

import java.util.Locale;

/**
 * 多维系统维度枚举
 */
public enum SysDimensionEnum {

    Entity("entity", "Entity", "E", "bcm_entitymembertree",
            "T_BCM_StructOfEnt", "bcm_entitymembertree", 1, "bcm_entitymember"),

    Account("account", "Account", "A", "bcm_accountmembertree",
            "T_BCM_StructOfAccount", "bcm_accountmembertree", 2, "bcm_accountmember"),

    Scenario("scenario", "Scenario", "S", "bcm_scenemembertree",
            "T_BCM_StructOfScene", "bcm_scenemembertree", 3,
            "bcm_scenemember"),

    Year("year", "Year", "FY", "bcm_fymembertree", "T_BCM_StructOfFY",
            "bcm_fymembertree", 4, "bcm_fymember"),

    Period("period", "Period", "P", "bcm_periodmembertree",
            "T_BCM_StructOfPeriod", "bcm_periodmembertree", 5,
            "bcm_periodmember"),

    Version("version", "Version", "V", "bcm_eb_versionmembertree",
            "T_BCM_StructOfVersion", "bcm_eb_versionmembertree", 6,
            "bcm_eb_versionmember"),

    // 业务流程，简码与业务伙伴同为BP
    Process("process", "Process", "BP", "bcm_processmembertree",
            "T_BCM_StructOfProcess", "bcm_processmembertree", 7,
            "bcm_processmember"),

    Currency("currency", "Currency", "C", "bcm_currencymembertree",
            "T_BCM_StructOfCurrency", "bcm_currencymembertree", 8,
            "bcm_currencymember"),

    AuditTrail("audittrail", "AuditTrail", "AT", "bcm_audittrialmembertree",
            "T_BCM_StructOfAuditTrial",
            "bcm_audittrialmembertree", 9, "bcm_audittrialmember"),

    ChangeType("changetype", "ChangeType", "CT", "bcm_changetypemembertree",
            "t_bcm_structofchangetype",
            "bcm_changetypemembertree", 10, "bcm_changetypemember"),

    MyCompany("mycompany", "MyCompany", "MC", "bcm_mycompanymembertree",
            "t_bcm_structofmycompany",
            "bcm_mycompanymembertree", 11, "bcm_mycompanymember"),

    InternalCompany("internalcompany", "InternalCompany", "IC", "bcm_icmembertree",
            "t_bcm_structoficentity",
            "bcm_icmembertree", 12, "bcm_intercompanymember"),

    MultiGAAP("multigaap", "MultiGAAP", "MG", "bcm_rulemembertree",
            "t_bcm_structofrule",
            "bcm_rulemembertree", 13, "bcm_rulemember"),

    /**
     * MultiBook, BusinessPartner and Project share the same tree model, table and member model, so
     * any lookup by tree key resolves to MultiBook, the first of the three.
     */
    MultiBook("multibook", "MultiBook", "MB", "bcm_userdefinedmembertree",
            "t_bcm_structofdefined",
            "bcm_userdefinedmembertree", 14, "bcm_userdefinedmember"),

    BusinessPartner("businesspartner", "BusinessPartner", "BP", "bcm_userdefinedmembertree",
            "t_bcm_structofdefined",
            "bcm_userdefinedmembertree", 15, "bcm_userdefinedmember"),

    Project("project", "Project", "PRO", "bcm_userdefinedmembertree",
            "t_bcm_structofdefined",
            "bcm_userdefinedmembertree", 16, "bcm_userdefinedmember"),

    DataSort("datasort", "DataSort", "DS", "bcm_datasortmembertree",
            "t_bcm_structofdatasort",
            "bcm_datasortmembertree", 17, "bcm_datasortmember"),

    DataType("datatype", "DataType", "DT", "eb_datetypemembertree",
            "t_bcm_structofdatetype",
            "eb_datetypemembertree", 18, "eb_datetypemember"),

    Metric("metric", "Metric", "M", "eb_metricmembertree",
            "t_bcm_structofmetric",
            "eb_metricmembertree", 19, "eb_metricmember"),
    ;


    /**
     * Each sign is the number in lowercase, for example "audittrail" for "AuditTrail".
     */
    private String sign;
    private String number;
    private String shortnumber;
    /**
     * In every constant, memberTreemodel and memberTreefrom hold the same string.
     */
    private String memberTreemodel;
    private String memberTreetable;
    private String memberTreefrom;
    /**
     * Runs from 1 for Entity to 19 for Metric, following declaration order.
     */
    private int desq;
    private String memberMemberModel;

    private SysDimensionEnum(String sign, String number, String shortnumber,
                             String memberTreemodel, String memberTreetable,
                             String memberTreefrom,
                             int desq,
                             String memberMemberModel) {
        this.sign = sign;
        this.number = number;
        this.shortnumber = shortnumber;
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
        this.memberTreefrom = memberTreefrom;
        this.desq = desq;
        this.memberMemberModel = memberMemberModel;
    }

    public String getSign() {
        return sign;
    }

    public String getNumber() {
        return number;
    }

    public String getShortnumber() {
        return shortnumber;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public String getMemberTreefrom() {
        return memberTreefrom;
    }

    public String getMemberMemberModel() {
        return memberMemberModel;
    }

    public int getDesq() {
        return desq;
    }

    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            // The match is exact and case-sensitive: "Entity" returns Entity and "entity" returns
            // null; a null number throws NullPointerException.
            if (number.equals(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByLowerCaseNumber(String number) {
        // Both sides are lowercased with Locale.ENGLISH, which keeps the comparison independent of
        // the default locale, so "ENTITY" and "entity" both return Entity.
        number = number.toLowerCase(Locale.ENGLISH);
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getNumber().toLowerCase(Locale.ENGLISH))) {
                return se;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByNumberIgnoreCase(String number) {
        number = number.toLowerCase(Locale.ENGLISH);
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            // The match is case-insensitive like getEnumByLowerCaseNumber, so "multigaap" and
            // "MULTIGAAP" both return MultiGAAP; a null number throws NullPointerException.
            if (number.equalsIgnoreCase(se.getNumber())) {
                return se;
            }
        }
        return null;
    }

    public static SysDimensionEnum getEnumByTreeNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            // Matches against memberTreefrom, so "bcm_icmembertree" returns InternalCompany and
            // "bcm_userdefinedmembertree" returns MultiBook.
            if (number.equals(se.getMemberTreefrom())) {
                return se;
            }
        }
        return null;
    }

    public static String getMemberTreemodelByNumber(String number) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            if (number.equals(se.getNumber())) {
                return se.getMemberTreemodel();
            }
        }
        // An unknown number gets Project's "bcm_userdefinedmembertree" instead of null, so callers
        // cannot detect a miss from the result.
        return Project.getMemberTreemodel();
    }

    public static String getDimNumberByMemberTreefrom(String memberTreefrom) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            // Uses the same scan as getEnumByTreeNumber but returns the number, so
            // "bcm_userdefinedmembertree" gives "MultiBook"; a null argument throws
            // NullPointerException.
            if (memberTreefrom.equals(se.getMemberTreefrom())) {
                return se.getNumber();
            }
        }
        return null;
    }
    
    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum se : SysDimensionEnum.values()) {
            // Compares with memberTreefrom; each constant stores the same string in
            // memberTreemodel, so this is also a match by tree model.
            if (memberTreemodel.equals(se.getMemberTreefrom())) {
                return se;
            }
        }
        return null;
    }

}
