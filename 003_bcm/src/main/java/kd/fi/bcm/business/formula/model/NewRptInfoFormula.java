/*
 * Formula named NEWRPTINFO that reports itself as not supported in Excel; everything else is
 * inherited from NormalFormula.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

/**
 * 根据公式描述获取任务新建信息
 */
public class NewRptInfoFormula extends NormalFormula {

	
	public NewRptInfoFormula() {
	}

	@Override
	public String getName() {
		return "NEWRPTINFO";
	}

	@Override
	public boolean isExcelSupport() {
		return false;
	}
}
