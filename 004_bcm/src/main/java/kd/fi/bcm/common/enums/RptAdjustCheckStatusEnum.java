/*
 * Maps stored check-status codes "0" to "3" to constants with localized labels; getStatusEnumBy
 * turns a stored code back into its constant, and getText asks the bridge for the label on every
 * call.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

public enum RptAdjustCheckStatusEnum {
	NOTCHECKED("0", new MultiLangEnumBridge("未检查", "RptAdjustCheckStatusEnum_0", "fi-bcm-common")),
	SUCCESS("1", new MultiLangEnumBridge("已通过", "RptAdjustCheckStatusEnum_1", "fi-bcm-common")),
	FAIL("2", new MultiLangEnumBridge("不通过", "RptAdjustCheckStatusEnum_2", "fi-bcm-common")),
	FAILCANCOMMIT("3", new MultiLangEnumBridge("不通过可上报", "RptAdjustCheckStatusEnum_3", "fi-bcm-common"));
	private String status;
	private String text;
	private MultiLangEnumBridge bridge;
	
	RptAdjustCheckStatusEnum(String status, MultiLangEnumBridge bridge) {
		this.status = status;
		this.bridge=bridge;
	}

	public String getStatus() {
		return status;
	}

	public String getText() {
		return this.bridge.loadKDString();
	}

	/**
	 * Scans the constants in order; an unknown code raises KDBizException, and a null code throws
	 * NullPointerException because equals is called on the argument.
	 */
	public static RptAdjustCheckStatusEnum getStatusEnumBy(String status) {
		for (RptAdjustCheckStatusEnum statusEnum : values()) {
			if (status.equals(statusEnum.getStatus())) {
				return statusEnum;
			}
		}
		throw new KDBizException("error RptAdjustCheckStatusEnum status: " + status);
	}
	

}
