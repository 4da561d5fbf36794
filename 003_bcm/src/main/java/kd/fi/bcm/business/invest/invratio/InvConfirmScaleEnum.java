/*
 * Lists the four kinds of confirmed shareholding ratio, each pairing a fixed code string with a
 * multilingual display name.
 */
package kd.fi.bcm.business.invest.invratio;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvConfirmScaleEnum {
	FINPOWN("FinPOWN", new MultiLangEnumBridge("确认持股比例", "InvConfirmScaleEnum_1", "fi-bcm-common")),
	FINBEGPOWN("FinBegPOWN", new MultiLangEnumBridge("期初确认持股比例", "InvConfirmScaleEnum_2", "fi-bcm-common")),
	FINENDPOWN("FinEndPOWN", new MultiLangEnumBridge("期末确认持股比例", "InvConfirmScaleEnum_3", "fi-bcm-common")), 
	FINMOVPOWN("FinMovPOWN", new MultiLangEnumBridge("变动确认持股比例", "InvConfirmScaleEnum_4", "fi-bcm-common")),;

	private String code;
	private MultiLangEnumBridge name;

	InvConfirmScaleEnum(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The name is loaded at call time, so it follows the current user's language.
	 */
	public String getName() {
		return name.loadKDString();
	}

	
   
}
