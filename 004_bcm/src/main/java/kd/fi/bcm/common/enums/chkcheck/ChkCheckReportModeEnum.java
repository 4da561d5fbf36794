/*
 * Numbers three report modes 1 to 3 as boxed Integers read through getMode; there is no reverse
 * lookup.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkCheckReportModeEnum {
	ONLY_ERPT(1),
	ONLY_NON_ERPT(2),
	MIX(3);

	private Integer mode;

	private ChkCheckReportModeEnum(Integer mode) {
		this.mode = mode;
	}

	public Integer getMode() {
		return mode;
	}
}
