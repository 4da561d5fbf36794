/*
 * Lists the pieces an export file name can be built from, each with a code, a bridge for display
 * text and an integer type that groups them. Callers turn a stored code into a constant with
 * getRpaIniFileEnumByNumber, or straight into display text with getNameByCode. Both return null
 * rather than throwing when the code is unknown or null.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 导出数据的文件名称组成规则：实体名称 例如：组织名称
 */
public enum ExportFileRuleEnum {

    /**
     * 报表编码
     */
    REPORT_NUMBER("reportnumber", new MultiLangEnumBridge("报表编码", "ExportFileRuleEnum_0", "fi-bcm-common"), 0),

    /**
     * 报表名称
     */
    REPORT_NAME("reportname", new MultiLangEnumBridge("报表名称", "ExportFileRuleEnum_1", "fi-bcm-common"), 0),

    /**
     * 组织编码
     */
    ORG_NUMBER("orgnumber", new MultiLangEnumBridge("组织编码", "ExportFileRuleEnum_2", "fi-bcm-common"), 1),
    /**
     * Types follow declaration order in blocks: 0 for the two report entries, 1 for the four
     * organisation entries including this one, 2 for year and period, 3 for fixed text, currency,
     * system time and template catalogue, and 4 for the last four.
     */
    ORG_NAME("orgname", new MultiLangEnumBridge("组织名称", "ExportFileRuleEnum_3", "fi-bcm-common"), 1),
    ORG_SIMPLENAME("orgsimplename", new MultiLangEnumBridge("组织简称", "ExportFileRuleEnum_4", "fi-bcm-common"), 1),
    /**
     * 组织机构代码
     */
    ORG_CODE("orgcode", new MultiLangEnumBridge("组织机构代码", "ExportFileRuleEnum_5", "fi-bcm-common"), 1),

    /**
     * 财年编码
     */
    YEAR_NUMBER("yearnumber", new MultiLangEnumBridge("财年编码", "ExportFileRuleEnum_6", "fi-bcm-common"), 2),
    YEAR_NAME("yearname", new MultiLangEnumBridge("财年名称", "ExportFileRuleEnum_7", "fi-bcm-common"), 2),
    /**
     * 期间编码
     */
    PERIOD_NUMBER("periodnumber", new MultiLangEnumBridge("期间编码", "ExportFileRuleEnum_8", "fi-bcm-common"), 2),
    PERIOD_NAME("periodname", new MultiLangEnumBridge("期间名称", "ExportFileRuleEnum_9", "fi-bcm-common"), 2),

    /**
     * 固定值
     */
    TXT("txt", new MultiLangEnumBridge("固定值", "ExportFileRuleEnum_10", "fi-bcm-common"), 3),
    /**
     * 币别编码
     */
    CURRENCY_NUMBER("currencynumber", new MultiLangEnumBridge("币别编码", "ExportFileRuleEnum_11", "fi-bcm-common"), 3),
    CURRENCY_NAME("currencyname", new MultiLangEnumBridge("币别名称", "ExportFileRuleEnum_12", "fi-bcm-common"), 3),

    /**
     * 系统时间
     */
    SYSTEM_TIME("systemtime", new MultiLangEnumBridge("系统时间", "ExportFileRuleEnum_13", "fi-bcm-common"), 3),

    /**
     * 模板分类
     */
    TEMPCATALOG("tempcatalog", new MultiLangEnumBridge("模板分类", "ExportFileRuleEnum_14", "fi-bcm-common"), 3),

    /**
     * 本企业代码
     */
    ENTERPRISECODE("enterpriseCode", new MultiLangEnumBridge("本企业代码", "ExportFileRuleEnum_15", "fi-bcm-common"), 4),
    /**
     * 报表类型码
     */
    REPORTTYPECODE("reportTypeCode", new MultiLangEnumBridge("报表类型码", "ExportFileRuleEnum_16", "fi-bcm-common"), 4),
    /**
     * 企业名称
     */
    COMPANY_NAME("companyname", new MultiLangEnumBridge("企业名称", "ExportFileRuleEnum_17", "fi-bcm-common"), 4),
    /**
     * 报表数据
     */
    REPORTDATATYPE("reportdatatype", new MultiLangEnumBridge("报表数据", "ExportFileRuleEnum_18", "fi-bcm-common"), 4);

    /**
     * This is the key both lookups match on; most codes are lowercase, but enterpriseCode and
     * reportTypeCode are camel case.
     */
    private String code;

    private MultiLangEnumBridge bridge;

    /**
     * Group number from 0 to 4, set in the constructor and stored boxed as Integer.
     */
    private Integer type;

    private ExportFileRuleEnum(String code, MultiLangEnumBridge bridge,  Integer type) {
        this.code = code;
        this.bridge = bridge;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Exact, case-sensitive match on code: "orgname" returns ORG_NAME, but "enterprisecode"
     * returns null because the constant's code is "enterpriseCode". Unlike getEnum in the EAS
     * dimension enums, a miss yields null rather than an exception.
     */
    public static ExportFileRuleEnum getRpaIniFileEnumByNumber(String code) {
        if (code == null) {
            return null;
        }

        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu;
            }
        }
        return null;
    }

    /**
     * Same scan as above, but it returns the bridge text, so getNameByCode("txt") yields the
     * fixed-value label and an unknown code yields null.
     */
    public static String getNameByCode(String code) {
        if (code == null) {
            return null;
        }

        for (ExportFileRuleEnum enu : ExportFileRuleEnum.values()) {
            if (enu.getCode().equals(code)) {
                return enu.getName();
            }
        }
        return null;
    }

}
