/*
 * Emits copy("source",scope) and wraps it in if(...) when conditions exist. getFunctionTemplate is
 * filled with the scripts of the source and scope components.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

/**
 * copy数据
 **/
public class BizRuleFunctionCopy extends AbstractBizRuleFunction {

	private BizRuleComponent conditions;
	private BizRuleComponent scope;
	private BizRuleComponent source;

	public BizRuleFunctionCopy(String outputLog, String logicName, String logicNumber, BizRuleComponent conditions, BizRuleComponent scope, BizRuleComponent source) {
		super(outputLog, logicName, logicNumber);
		this.conditions = conditions;
		this.scope = scope;
		this.source = source;
	}

	/**
	 * The replace removes the comma left before ')' when the scope script is empty, so copy("S",)
	 * becomes copy("S"). Arguments must follow the template order: conditions, then source, then
	 * scope.
	 */
	@Override
	public String generateFunctionScript() {
		if (BizRuleUtil.hasConditions(conditions))
			return String.format(getFunctionTemplate(), conditions.generateJsScript(), source.generateJsScript(), scope.generateJsScript()).replace(",)", ")");
		else
			return String.format(getFunctionTemplate(), source.generateJsScript(), scope.generateJsScript()).replace(",)", ")");
	}

	@Override
	public String getFunctionTemplate() {
		if (BizRuleUtil.hasConditions(conditions))
			return "if(%s){\n  copy(\"%s\",%s);\n}";
		else
			return "copy(\"%s\",%s);";
	}
}
