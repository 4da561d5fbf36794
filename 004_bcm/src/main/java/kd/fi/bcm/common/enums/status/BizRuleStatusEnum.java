/*
 * Pairs each business-rule status with a display name and a string index, "0" or "1". The display
 * names come from the platform's resource lookup by key.
 */
package kd.fi.bcm.common.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务规则状态枚举
 */
public enum BizRuleStatusEnum{

    /**
     * The helper runs inside the constant initializer, so each name is loaded once when the enum
     * class initializes and keeps that text afterwards.
     */
    WRITING_BY_HAND(getWRITING_BY_HAND(), "0"),
    ACCOUNT_RULE_FORMULA(getACCOUNT_RULE_FORMULA(), "1");

    public final  String name;
    public final  String index;
    BizRuleStatusEnum(String name, String index) {
        this.name = name;
        this.index = index;
    }
    private static String getWRITING_BY_HAND(){
    	return ResManager.loadKDString("用户手工编写", "BizRuleStatusEnum_0", "fi-bcm-common", new Object[0]);
    }
    
    private static String getACCOUNT_RULE_FORMULA(){
    	return ResManager.loadKDString("科目规则公式", "BizRuleStatusEnum_1", "fi-bcm-common", new Object[0]);
    }
}
