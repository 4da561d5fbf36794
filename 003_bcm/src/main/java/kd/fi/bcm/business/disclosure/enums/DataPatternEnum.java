/*
 * Defines display units for amounts, each with a code, a localized unit name and an integer ratio
 * running from 1 for YUAN up to 100000000 for BILLION_YUAN.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DataPatternEnum {

	YUAN("1", new MultiLangEnumBridge("元", "DataPatternEnum_1","fi-bcm-business"), 1),
	THOUSAND_YUAN("2", new MultiLangEnumBridge("千元", "DataPatternEnum_2","fi-bcm-business"), 1000),
	TEN_THOUSAND_YUAN("3", new MultiLangEnumBridge("万元", "DataPatternEnum_3","fi-bcm-business"), 10000),
	MILLION_YUAN("4", new MultiLangEnumBridge("百万元","DataPatternEnum_4","fi-bcm-business"), 1000000),
	BILLION_YUAN("5", new MultiLangEnumBridge("亿元", "DataPatternEnum_5","fi-bcm-business"), 100000000);

	/**
	 * Unknown codes fall back to YUAN instead of null, so "9" gives ratio 1. The code is trimmed,
	 * so " 2 " yields THOUSAND_YUAN, and a null argument throws NullPointerException.
	 */
	public static DataPatternEnum getDataPatternByType(String type){
		for (DataPatternEnum item : DataPatternEnum.values()) {
			if (item.getType().equals(type.trim()))
				return item;
		}
		return YUAN;
	}

	private final String type;
	private final MultiLangEnumBridge name;
	private final int ratio;

	DataPatternEnum(String type, MultiLangEnumBridge bridge, int ratio) {
		this.type = type;
		this.name = bridge;
		this.ratio = ratio;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name.getDescription();
	}

	public int getRatio() {
		return ratio;
	}
}
