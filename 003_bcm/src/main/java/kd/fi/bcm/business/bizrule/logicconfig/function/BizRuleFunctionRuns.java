/*
 * Emits a runs(...) call that pairs a scope script with a formula script, and wraps it in if(...)
 * when conditions exist. The scope and the formula are joined by a comma and a newline. When both
 * the scope and the formula are empty, the call is dropped: only an empty if block remains, or
 * nothing at all.
 */
package kd.fi.bcm.business.bizrule.logicconfig.function;

import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;

import org.apache.commons.lang.StringUtils;

/**
 * 循环待处理的数据
 **/
public class BizRuleFunctionRuns extends AbstractBizRuleFunction {

	private BizRuleComponent conditions;
	private BizRuleComponent scope;
	private BizRuleFunction vFormula;

	public BizRuleFunctionRuns(String outputLog, String logicName, String logicNumber, BizRuleComponent conditions, BizRuleComponent scope, BizRuleFunction vFormula) {
		super(outputLog, logicName, logicNumber);
		this.conditions = conditions;
		this.scope = scope;
		this.vFormula = vFormula;
	}

	@Override
	public String generateFunctionScript() {
		// A comma is added only after a non-blank scope, so an empty scope leaves just the formula
		// inside runs(...).
		String scopeJsScript = scope.generateJsScript();
		if (StringUtils.isNotBlank(scopeJsScript)) {
			scopeJsScript += ",";
		}
		if (BizRuleUtil.hasConditions(conditions)) {
			if (this.hasNoneFormula()) {
				// In this case the template is "if(%s){\n}", which takes only the condition.
				return String.format(getFunctionTemplate(), conditions.generateJsScript());
			}
			return String.format(getFunctionTemplate(), conditions.generateJsScript(), scopeJsScript, vFormula.generateFunctionScript());
		} else {
			if (this.hasNoneFormula()) {
				return "";
			}
			return String.format(getFunctionTemplate(), scopeJsScript, vFormula.generateFunctionScript());
		}
	}

	/**
	 * True when the scope script is empty and the formula's toString, its raw expression text, is
	 * empty. The scope script is generated again on every call.
	 */
	private boolean hasNoneFormula() {
		return StringUtils.isEmpty(scope.generateJsScript()) && StringUtils.isEmpty(vFormula.toString());
	}

	@Override
	public String getFunctionTemplate() {
		if (BizRuleUtil.hasConditions(conditions)) {
			if (this.hasNoneFormula()) {
				return "if(%s){\n}";
			}
			return "if(%s){\n  runs(%s\n  %s);\n}";
		} else {
			return "runs(%s\n  %s);";
		}
	}
}
