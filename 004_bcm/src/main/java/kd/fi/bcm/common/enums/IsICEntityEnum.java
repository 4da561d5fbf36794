/*
 * Yes/no flag for the IC entity setting, with codes "1" and "0" and labels resolved through the
 * bridge.
 */
package kd.fi.bcm.common.enums;

public enum IsICEntityEnum {

	IS_IC_ENTITY(new MultiLangEnumBridge("是", "IsICEntityEnum_0", "fi-bcm-common"), "1"),
	NOT_IC_ENTITY(new MultiLangEnumBridge("否", "IsICEntityEnum_1", "fi-bcm-common"), "0");

	private String index;

	private MultiLangEnumBridge bridge;

	IsICEntityEnum(MultiLangEnumBridge bridge, String index) {
		this.bridge = bridge;
		this.index = index;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getIndex() {
		return index;
	}

	/**
	 * Maps "1" and "0" directly, and any other string gives null. A null argument throws, since a
	 * switch on a String dereferences it.
	 */
	public static IsICEntityEnum getEnum(String str) {
		switch (str) {
			case "1":
				return IsICEntityEnum.IS_IC_ENTITY;
			case "0":
				return IsICEntityEnum.NOT_IC_ENTITY;
			default:
				return null;
		}

	}
}
