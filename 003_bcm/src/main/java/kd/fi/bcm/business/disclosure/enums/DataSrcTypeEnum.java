/*
 * Lists the kinds of data source, each pairing a localized name with a numeric string code.
 * getByType resolves a stored code back to its constant.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Type codes are not in declaration order: CURRENT_MODEL is "5" and RPT_MODEL is "6".
 */
public enum DataSrcTypeEnum {
	
	CURRENT_MODEL(new MultiLangEnumBridge("当前体系","DataSrcTypeEnum_1","fi-bcm-business"), "5"),
	MERGE_MODEL(new MultiLangEnumBridge("合并体系","DataSrcTypeEnum_2","fi-bcm-business"), "1"),
	INTEGRATION_SCHEME(new MultiLangEnumBridge("集成方案","DataSrcTypeEnum_3","fi-bcm-business"), "2"),
	INTEGRATED_DATA_SOURCE(new MultiLangEnumBridge("集成数据源","DataSrcTypeEnum_4","fi-bcm-business"), "3"),
	COMPONENT(new MultiLangEnumBridge("报表切片","DataSrcTypeEnum_5","fi-bcm-business"), "4"),
	RPT_MODEL(new MultiLangEnumBridge("财务体系","DataSrcTypeEnum_6","fi-bcm-business"), "6");

    private final String type;
    private final MultiLangEnumBridge bridge;

    DataSrcTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge=bridge;
    }

    public String getType() {
        return this.type;
    }

    public MultiLangEnumBridge getBridge() {
		return bridge;
	}

	/**
	 * Loads the localized name through the same bridge that getBridge returns.
	 */
	public String getName() {
		return this.getBridge().loadKDString();
	}
	
	
	
	/**
	 * Codes are matched exactly, so "5" returns CURRENT_MODEL rather than COMPONENT, the fifth
	 * constant. An unknown or null code returns null.
	 */
	public static DataSrcTypeEnum getByType(String type) {
		for (DataSrcTypeEnum value : DataSrcTypeEnum.values()) {
			if (value.getType().equals(type)) {
				return value;
			}
		}
		return null;
	}
	
	
	

}
