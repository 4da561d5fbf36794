/*
 * Gets an entity's coding rule from the coding-rule service, checking it against a new empty
 * object of that entity. The same lookup is used to give an unused number back to the service.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 界面用编码规则：取实体的活动规则、回收未用的编码 */
public class CodeRuleUtil extends kd.fi.bcm.common.util.CodeRuleUtil {

    private static ICodeRuleService service() {
        return (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
    }

    /** 实体没有编码规则时为null */
    public static CodeRuleInfo getCodeRuleInfo(String entityNumber) {
        return service().getCodeRule(entityNumber, BusinessDataServiceHelper.newDynamicObject(entityNumber), null);
    }

    public static boolean recycleCodeRuleNumber(String entityNumber, String recycleNumber) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        CodeRuleInfo rule = service().getCodeRule(entityNumber, data, null);
        // With no rule, this returns false without calling recycleNumber.
        return rule != null && service().recycleNumber(rule, data, recycleNumber);
    }
}
