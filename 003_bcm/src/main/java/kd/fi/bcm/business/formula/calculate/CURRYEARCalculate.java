/*
 * Sets every CURRYEAR formula's value to the year held by the calculation context; no preparation
 * is needed.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.CURRYEARFormula;

public class CURRYEARCalculate extends AbstractCalculate<CURRYEARFormula> {

	@Override
	protected void execCalculate(List<CURRYEARFormula> formulas) {
		formulas.forEach(f->f.setValue(_ctx.getYear()));
	}

	@Override
	protected void initFormula() {

	}

}
