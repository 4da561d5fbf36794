/*
 * PERIOD formula that holds the task month and the cell month as plain strings for callers to set
 * and read, and reports itself as not supported in Excel.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

/**
 * PERIOD公式->任务月
 *
 */
public class PeriodFormula extends NormalFormula {

	private String rptMonth;
	
	private String cellMonth;

	public PeriodFormula() {
	}

	public String getRptMonth() {
		return rptMonth;
	}

	public void setRptMonth(String rptMonth) {
		this.rptMonth = rptMonth;
	}

	public String getCellMonth() {
		return cellMonth;
	}

	public void setCellMonth(String cellMonth) {
		this.cellMonth = cellMonth;
	}

	@Override
	public String getName() {
		return "PERIOD";
	}

	@Override
	public boolean isExcelSupport() {
		return false;
	}

}
