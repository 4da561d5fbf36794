/*
 * Both calculation hooks are empty, so this formula type computes nothing here.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.PFormula;

public class PCalculate extends AbstractCalculate<PFormula> {

	@Override
	protected void initFormula() {
	}

	@Override
	protected void execCalculate(List<PFormula> formulas) {
	}

}
