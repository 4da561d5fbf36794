/*
 * Numbers the six sources a check can be started from, 1 to 6, as boxed Integers read through
 * getSourceType.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkSourceEnum {
	REPORT(1),
	CHECK_REPORT(2),
	RECHECK_REPORT(3),
	MERGE(4),
	INTELLIGENT_SCHEDULE(5),
	NO_REPORT_CHECK(6);

	private Integer sourceType;

	private ChkSourceEnum(Integer sourceType) {
		this.sourceType = sourceType;
	}

	public Integer getSourceType() {
		return sourceType;
	}
}
