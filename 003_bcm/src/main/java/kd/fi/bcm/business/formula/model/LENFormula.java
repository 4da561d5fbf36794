/*
 * Excel-style LEN function, set apart only by the name it reports.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

/**
 * LEN取字符串的长度
 */
public class LENFormula extends NormalFormula {


	@Override
	public String getName() {
		return "LEN";
	}
}
