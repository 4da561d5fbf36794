/*
 * Tracks a check's status as an int code from 1 (unchecked) to 5 (checking).
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum ChkStatusEnum {
	UNCHECK (1),   //未检查
	PASS(2),	//通过
	UNPASS(3),	//部分不通过
	NOFORMULA(4),//未设置公式
	CHECKING(5);//校验中
	private int status;

	private ChkStatusEnum(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	/**
	 * Scans the five constants in order; any code outside 1 to 5, such as 0, returns null.
	 */
	public static ChkStatusEnum getStatusEnum(int status) {
		for(ChkStatusEnum value : ChkStatusEnum.values()) {
			if(status==value.status) {
				return value;
			}
		}
		return null;
	}

}
