/*
 * Holds status bar state: status text, the current cell name, a conversion status, the cell
 * formula status and whether the cell formula is locked. The fields are independent plain
 * properties with no checks between them, and the strings start null until set.
 */
package kd.fi.bcm.spread.model;

/**
 * 状态栏
 *  
 */
public class StatusBarModel {

	private String status;
	private String cellNameStr;
	private String convertStatus;
	private String cellFormulaStatus;
	/**
	 * Defaults to false, so a new model reports the formula as unlocked.
	 */
	private boolean cellFormulaLock;

	public boolean isCellFormulaLock() {
		return cellFormulaLock;
	}
	
	public void setCellFormulaLock(boolean cellFormulaLock) {
		this.cellFormulaLock = cellFormulaLock;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCellNameStr() {
		return cellNameStr;
	}
	public void setCellNameStr(String cellNameStr) {
		this.cellNameStr = cellNameStr;
	}
	public String getConvertStatus() {
		return convertStatus;
	}
	public void setConvertStatus(String convertStatus) {
		this.convertStatus = convertStatus;
	}
	public String getCellFormulaStatus() {
		return cellFormulaStatus;
	}
	public void setCellFormulaStatus(String cellFormulaStatus) {
		this.cellFormulaStatus = cellFormulaStatus;
	}
}
