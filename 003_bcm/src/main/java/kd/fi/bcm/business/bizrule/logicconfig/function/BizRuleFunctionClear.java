/*
 * Emits a clear(...) call over the scope script, and wraps it in an if block when conditions
 * exist.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

public class BizRuleFunctionClear extends AbstractBizRuleFunction {

    private BizRuleComponent conditions;
    private BizRuleComponent scope;

    public BizRuleFunctionClear(String outputLog, String logicName, String logicNumber, BizRuleComponent conditions, BizRuleComponent scope) {
        super(outputLog, logicName,logicNumber);
        this.conditions = conditions;
        this.scope = scope;
    }

    /**
     * This method and generateFunctionScript branch on the same hasConditions test, so the number
     * of %s slots always matches the arguments passed. A change to one branch needs the matching
     * change in the other method.
     */
    @Override
    public String getFunctionTemplate() {
        if (BizRuleUtil.hasConditions(conditions)) {
            return "if(%s){\n  clear(%s);\n}";
        } else {
            return "clear(%s);";
        }
    }

    @Override
    public String generateFunctionScript() {
        if (BizRuleUtil.hasConditions(conditions)) {
            return String.format(getFunctionTemplate(), conditions.generateJsScript(), scope.generateJsScript());
        } else {
            return String.format(getFunctionTemplate(), scope.generateJsScript());
        }
    }
}
