/*
 * The UI actions on which a business rule can run, each pairing a lowercase action value with a
 * description held in a bridge. getEnumByValue maps an action value back to its constant and
 * returns null when none matches, so callers must handle null.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 业务规则执行UI动作
 *
 */
public enum ExecBizRuleActionEnum {

    REFRESH("refresh", new MultiLangEnumBridge("刷新时执行", "ExecBizRuleActionEnum_0", "fi-bcm-common")), SAVE("save", new MultiLangEnumBridge("保存时执行", "ExecBizRuleActionEnum_1", "fi-bcm-common")), OPEN("open", new MultiLangEnumBridge("打开时执行", "ExecBizRuleActionEnum_2", "fi-bcm-common")),
    ALLCLEAN("allclean", new MultiLangEnumBridge("整表清除时执行", "ExecBizRuleActionEnum_3", "fi-bcm-common")),
    CALCULATE("calculate", new MultiLangEnumBridge("右键报表计算时执行", "ExecBizRuleActionEnum_4", "fi-bcm-common"))

    ;
    /**
     * 枚举值
     */
    private String value;

    /**
     * 描述
     */
    private MultiLangEnumBridge description;

    ExecBizRuleActionEnum(String value, MultiLangEnumBridge description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        // Returns an empty string instead of failing when a constant holds no description.
        if (description == null) {
            return "";
        }
        return description.loadKDString();
    }

    /**
     * 根据枚举值获取枚举常量
     *
     * @param value 枚举值
     * @return 枚举常量
     */
    public static ExecBizRuleActionEnum getEnumByValue(String value) {
        ExecBizRuleActionEnum[] execBizRuleActionEnums = ExecBizRuleActionEnum.values();
        for (ExecBizRuleActionEnum execBizRuleActionEnum : execBizRuleActionEnums) {
            // The match is exact and case-sensitive: "save" yields SAVE, while "Save" or null
            // yields null.
            if (execBizRuleActionEnum.getValue().equals(value)) {
                return execBizRuleActionEnum;
            }
        }
        return null;
    }

}
