/*
 * Names the IF function, exposed as NAME, and marks it via isExcelSupport. For business rules it
 * renders each parameter through BizRuleUtil.getExpr.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.bizrule.BizRuleUtil;

public class IFFormula extends NormalFormula {

	public static final String NAME = "IF";
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isExcelSupport() {
		return true;
	}

	@Override
	public String toBizRuleFormulaString(String formulaName) {
		// Parameters keep their order and are joined with commas, so three parameters become
		// formulaName(a,b,c). The caller's formulaName is used, not NAME.
		List<String> list = this.getParamList().stream().map(p->BizRuleUtil.getExpr(p,false)).collect(Collectors.toList());
		return formulaName+"("+String.join(",",list)+")";
	}
}
