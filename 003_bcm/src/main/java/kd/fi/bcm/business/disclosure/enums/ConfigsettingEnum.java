/*
 * Describes configuration parameters, each carrying a number, a localized name and description, a
 * parameter type and a default value. getByNumber resolves one parameter from its number, and
 * getList groups parameters by type; both scan values() in declaration order. The name and
 * description getters load their strings through the bridge on every call.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ConfigsettingEnum {

	/**
	 * Defaults to "0", while FIDM02 below has an empty default; both share parameter type "0".
	 */
	FIDM01(
			"FIDM01", 
			new MultiLangEnumBridge("文件编辑方式","ConfigsettingEnum_FIDM01","fi-bcm-business"),
			"0", 
			"0",
			new MultiLangEnumBridge("该参数可切换在线文档编辑方式，默认使用WEBOFFICE，也可选择其它对接方式，如果选择在线WPS文档，还需要配置对应的对接配置。",
					"ConfigsettingEnum_FIDM01_Desc","fi-bcm-business")
	),
	FIDM02(
			"FIDM02", 
			new MultiLangEnumBridge("在线wps文档对接配置","ConfigsettingEnum_FIDM02","fi-bcm-business"),
			"0", 
			"",
			new MultiLangEnumBridge("在线wps文档对接中授权参数及文档中台服务地址相关配置",
					"ConfigsettingEnum_FIDM02_Desc","fi-bcm-business")
	);

    private final String number;
    private final MultiLangEnumBridge nameBridge;
    private final String paramType;
    private final String defaultVal;
    private final MultiLangEnumBridge descBridge;

    ConfigsettingEnum(String number, MultiLangEnumBridge nameBridge, String paramType,String defaultVal, MultiLangEnumBridge descBridge) {
        this.number = number;
        this.nameBridge = nameBridge;
        this.paramType=paramType;
        this.defaultVal=defaultVal;
        this.descBridge=descBridge;
    }

	public String getNumber() {
        return this.number;
    }

	public String getName() {
		return nameBridge.loadKDString();
	}
	
	public String getParamType() {
        return paramType;
    }
	
	public String getDefaultVal() {
        return defaultVal;
    }
	
	public String getDesc() {
		return descBridge.loadKDString();
	}
	
	/**
	 * The argument is trimmed before comparison, so " FIDM01 " matches FIDM01, but a null argument
	 * throws NullPointerException. An unmatched number returns null.
	 */
	public static ConfigsettingEnum getByNumber(String number) {
		ConfigsettingEnum[] data = ConfigsettingEnum.values();
		for (ConfigsettingEnum value : data) {
			if (value.getNumber().equals(number.trim())) {
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty list when no parameter has the given type. Since both constants are typed
	 * "0", getList("0") returns FIDM01 then FIDM02.
	 */
	public static List<ConfigsettingEnum> getList(String paramType) {
		List<ConfigsettingEnum> list = new ArrayList<>(2);
		ConfigsettingEnum[] data = ConfigsettingEnum.values();
		for (ConfigsettingEnum value : data) {
			if (value.getParamType().equals(paramType)) {
				list.add(value);
			}
		}
		return list;
	}
	
}
