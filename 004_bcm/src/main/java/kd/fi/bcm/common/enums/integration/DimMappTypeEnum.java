/*
 * Six dimension mapping types coded "1" to "6", each with a label resolved through its bridge on
 * every getName call; the static getName(String) turns a code into that label.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DimMappTypeEnum {
    
	SINGLE("1",new MultiLangEnumBridge("单一(一对一)","DimMappTypeEnum_0","fi-bcm-common")),
	
	TARGET_DEFAULT("2",new MultiLangEnumBridge("目标缺省","DimMappTypeEnum_1","fi-bcm-common")),
	
	SRC_DEFAULT("3",new MultiLangEnumBridge("源缺省","DimMappTypeEnum_2","fi-bcm-common")),

	COMBO("4",new MultiLangEnumBridge("组合(多对多)","DimMappTypeEnum_3","fi-bcm-common")),

	SIMPLE("5",new MultiLangEnumBridge("简单映射(一对一、一对多)","DimMappTypeEnum_4","fi-bcm-common")),
	
	SPECIAL("6",new MultiLangEnumBridge("特殊映射(取数)","DimMappTypeEnum_5","fi-bcm-common")),
	
	;
	private String code;

	private MultiLangEnumBridge bridge = null;

	private DimMappTypeEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code ;
		this.bridge = bridge;
	}

	/**
	 * Returns null both for a null code and for a code outside "1" to "6"; the null check guards
	 * code.equals.
	 */
	public static String getName(String code) {
		if(code == null){
			return null;
		}
		for(DimMappTypeEnum se : DimMappTypeEnum.values()) {
			if (code.equals(se.getCode())) {
				return se.getName();
			}
		}
		return null;
	}

	public String getCode() {
		return code;
	}
	public String getName() {
		return bridge.loadKDString();
	}
}
