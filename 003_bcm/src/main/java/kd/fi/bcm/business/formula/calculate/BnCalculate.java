/*
 * Calculator for ADJFormula whose preparation and calculation steps both do nothing, so formulas
 * keep whatever value they already had.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.ADJFormula;

public class BnCalculate extends AbstractCalculate<ADJFormula> {

	@Override
	protected void execCalculate(List<ADJFormula> formulas) {

	}

	@Override
	protected void initFormula() {

	}

}
