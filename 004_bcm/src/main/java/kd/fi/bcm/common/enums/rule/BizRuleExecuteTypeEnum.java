/*
 * Maps a rule's execution scope between a stored code, an English show number and a description
 * held in a MultiLangEnumBridge. Both static lookups scan values() in declaration order and fall
 * back to ALL when nothing matches, so unknown or null input never yields null.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum BizRuleExecuteTypeEnum {

    /**
     * ALL, code "0", is also the fallback that both lookups below return.
     */
    ALL("0", "All", new MultiLangEnumBridge("默认", "BizRuleExecuteTypeEnum_0", "fi-bcm-common")),
    RPT_ONLY("1", "RptOnly", new MultiLangEnumBridge("仅报表", "BizRuleExecuteTypeEnum_1", "fi-bcm-common")),
    XSYN_ONLY("2", "XSynOnly", new MultiLangEnumBridge("仅拓展数据同步", "BizRuleExecuteTypeEnum_2", "fi-bcm-common")),
    INT_ONLY("3", "IntOnly", new MultiLangEnumBridge("仅集成方案", "BizRuleExecuteTypeEnum_3", "fi-bcm-common")),
    EQUITY_ONLY("4", "EquityOnly", new MultiLangEnumBridge("仅权益底稿", "BizRuleExecuteTypeEnum_4", "fi-bcm-common")),
    INVEST_ONLY("5", "InvestOnly", new MultiLangEnumBridge("仅股权重算", "BizRuleExecuteTypeEnum_5", "fi-bcm-common")),
    ;

    private final String code;
    private final String showNumber;
    private final MultiLangEnumBridge description;

    BizRuleExecuteTypeEnum(String code,String showNumber, MultiLangEnumBridge description) {
        this.code = code;
        this.showNumber=showNumber;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getShowNumber() {
        return showNumber;
    }

    /**
     * The text is loaded through the bridge on every call, not cached in the constant.
     */
    public String getDescription() {
        return description.loadKDString();
    }

    public static BizRuleExecuteTypeEnum getEnumByCode(String code){
        for(BizRuleExecuteTypeEnum typeEnum : BizRuleExecuteTypeEnum.values()){
            // Because the constant's code is the receiver of equals, a null argument just fails to
            // match: getEnumByCode(null) and getEnumByCode("9") both return ALL.
            if (typeEnum.getCode().equals(code)) return typeEnum;
        }
        return ALL;
    }
    public static BizRuleExecuteTypeEnum getEnumByShowNumber(String showNumber){
        for(BizRuleExecuteTypeEnum typeEnum : BizRuleExecuteTypeEnum.values()){
            // The match is exact and case-sensitive, so "rptonly" misses RPT_ONLY and falls
            // through to ALL.
            if (typeEnum.getShowNumber().equals(showNumber))
                return typeEnum;
        }
        return ALL;
    }
}
