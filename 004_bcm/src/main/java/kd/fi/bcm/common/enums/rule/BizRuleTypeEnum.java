/*
 * A rule group's kind, script or configuration, with a type code, an English show number and a
 * description from a bridge. Lookups by type code or by description scan values() and default to
 * SCRIPT when nothing matches.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @description: 业务规则组类型
 */

public enum BizRuleTypeEnum {
    SCRIPT("1", "Script", new MultiLangEnumBridge("脚本类","BizRuleTypeEnum_0","fi-bcm-common")),
    CONFIG("2", "Config",new MultiLangEnumBridge("配置类","BizRuleTypeEnum_1","fi-bcm-common"));
    private String type;
    private String showNumber;
    private MultiLangEnumBridge desc;

    BizRuleTypeEnum(String type,String showNumber, MultiLangEnumBridge desc) {
       this.type = type;
        this.showNumber = showNumber;
       this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getDesc() {
        return desc.loadKDString();
    }


    /**
     * getEnumByType("2") gives CONFIG; null, "3" or any other input gives SCRIPT.
     */
    public static BizRuleTypeEnum getEnumByType(String type){
        for(BizRuleTypeEnum value : BizRuleTypeEnum.values()){
            if(value.type.equals(type)){
                return  value;
            }
        }
        return SCRIPT;
    }
    public static BizRuleTypeEnum getEnumByDesc(String desc){
        for(BizRuleTypeEnum value : BizRuleTypeEnum.values()){
            // Compares against getDesc(), the text the bridge returns at call time, not against
            // the show number; a miss yields SCRIPT.
            if(value.getDesc().equals(desc)){
                return  value;
            }
        }
        return SCRIPT;
    }
}
