/*
 * Models RptAdjust states, each with a stored status code, a localized label and a lowercase
 * number string. Lookups go from either the code or the number back to the constant, and toString
 * yields the label.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

public enum RptAdjustStatusEnum {
	TEMPSAVE("0", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_0", "fi-bcm-common"), "tempsave"),
	SAVE("1", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_1", "fi-bcm-common"), "save"), 
	BACK("2", new MultiLangEnumBridge("打回", "RptAdjustStatusEnum_2", "fi-bcm-common"), "back"),
	AUDIT("3", new MultiLangEnumBridge("审核", "RptAdjustStatusEnum_3", "fi-bcm-common"), "audit"),
	COMMIT("4", new MultiLangEnumBridge("提交", "RptAdjustStatusEnum_4", "fi-bcm-common"), "commit"),
	RATIFY("5", new MultiLangEnumBridge("批准", "RptAdjustStatusEnum_5", "fi-bcm-common"), "ratify"),
	/**
	 * The cancel states use negative codes, so getStatusEnumBy("-1") returns CANCEL_COMMIT.
	 */
	CANCEL_COMMIT("-1",new MultiLangEnumBridge("取消提交","RptAdjustStatusEnum_6","fi-bcm-common"),"cancel_commit"),
	CANCEL_RATIFY("-2",new MultiLangEnumBridge("取消批准","RptAdjustStatusEnum_7","fi-bcm-common"),"cancel_ratify");
	private String status;
	private MultiLangEnumBridge text;
	private String number;

	RptAdjustStatusEnum(String status, MultiLangEnumBridge text, String number) {
		this.status = status;
		this.text = text;
		this.number = number;
	}

	public String status() {
		return status;
	}

	public String text() {
		return text.loadKDString();
	}

	public String number() {
		return number;
	}

	public static RptAdjustStatusEnum getStatusEnumBy(String status) {
		for (RptAdjustStatusEnum statusEnum : values()) {
			if (status.equals(statusEnum.status())) {
				return statusEnum;
			}
		}
		throw new KDBizException("error RptAdjustStatusEnum status: " + status);
	}

	/**
	 * Matches the number case-sensitively, so "save" returns SAVE while "SAVE" raises
	 * KDBizException; a null number throws NullPointerException.
	 */
	public static RptAdjustStatusEnum getStatusByNumber(String number) {
		for (RptAdjustStatusEnum statusEnum : values()) {
			if (number.equals(statusEnum.number())) {
				return statusEnum;
			}
		}
		throw new KDBizException("error RptAdjustStatusEnum number: " + number);
	}

	/**
	 * Printing or concatenating a constant yields its localized label, not its Java name; use
	 * name(), status() or number() when a stable key is needed.
	 */
	@Override
	public String toString() {
		return text();
	}
}
