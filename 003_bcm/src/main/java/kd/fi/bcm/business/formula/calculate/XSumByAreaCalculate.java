/*
 * Calculator for XSumByArea formulas whose initialization and calculation bodies are empty.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.XSumByAreaFormula;

/**
 * XSumByArea公式计算
 */
public class XSumByAreaCalculate extends AbstractCalculate<XSumByAreaFormula>{

	/**
	 * 初始化公式
	 */
	@Override
	protected void initFormula() {
		
	}

	/**
	 * No value is filled back and no exception is set for the given formulas.
	 */
	@Override
	protected void execCalculate(List<XSumByAreaFormula> formulas) {
		
	}

}
