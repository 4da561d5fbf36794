/*
 * Sets every CURRPERIOD formula's value to the period held by the calculation context, with no
 * preparation step.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.CURRPERIODFormula;

public class CURRPERIODCalculate extends AbstractCalculate<CURRPERIODFormula> {

	@Override
	protected void execCalculate(List<CURRPERIODFormula> formulas) {
		formulas.forEach(f->f.setValue(_ctx.getPeriod()));
	}

	@Override
	protected void initFormula() {

	}

}
