/*
 * Lists the shareholding relation types used for holdings: direct, additive and multiplicative
 * equivalent holding, cross-level and same-level joint holding, and twenty custom slots C1 to C20.
 * Each constant stores a code string from "1" to "25" and a multilingual label. Stored codes
 * resolve back to constants either strictly through valueof, which throws, or leniently through
 * findEnumByType, which returns null.
 */
package kd.fi.bcm.common.enums.invest;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.LanguageTranslateUtil;

/**
 * 持股关系枚举类
 */
public enum InvRelaTypeEnum {

	/**
	 * Direct holding carries "2" while the first constant, additive equivalent holding, carries
	 * "1", so compare through getType rather than by position.
	 */
	INDirectRelaType("1", new MultiLangEnumBridge("等效持股(加法)", "InvRelaTypeEnum_0", "fi-bcm-common")),
	DirectRelaType("2", new MultiLangEnumBridge("直接持股", "InvRelaTypeEnum_1", "fi-bcm-common")),
	MultiRelaType("3", new MultiLangEnumBridge("等效持股(乘法)", "InvRelaTypeEnum_2", "fi-bcm-common")),
	MinRelaType("4", new MultiLangEnumBridge("跨级联合持股", "InvRelaTypeEnum_3", "fi-bcm-common")),
	SameLevelRelaType("5", new MultiLangEnumBridge("本级联合持股", "InvRelaTypeEnum_4", "fi-bcm-common")),
	CustomRelaType1("6", new MultiLangEnumBridge("自定义持股类型C1", "InvRelaTypeEnum_5", "fi-bcm-common")),
	CustomRelaType2("7", new MultiLangEnumBridge("自定义持股类型C2", "InvRelaTypeEnum_6", "fi-bcm-common")),
	CustomRelaType3("8", new MultiLangEnumBridge("自定义持股类型C3", "InvRelaTypeEnum_7", "fi-bcm-common")),
	CustomRelaType4("9", new MultiLangEnumBridge("自定义持股类型C4", "InvRelaTypeEnum_8", "fi-bcm-common")),
	/**
	 * From CustomRelaType5 on the codes have two digits, so sorting codes as text puts "10" before
	 * "2".
	 */
	CustomRelaType5("10", new MultiLangEnumBridge("自定义持股类型C5", "InvRelaTypeEnum_9", "fi-bcm-common")),
	CustomRelaType6("11", new MultiLangEnumBridge("自定义持股类型C6", "InvRelaTypeEnum_10", "fi-bcm-common")),
	CustomRelaType7("12", new MultiLangEnumBridge("自定义持股类型C7", "InvRelaTypeEnum_11", "fi-bcm-common")),
	CustomRelaType8("13", new MultiLangEnumBridge("自定义持股类型C8", "InvRelaTypeEnum_12", "fi-bcm-common")),
	CustomRelaType9("14", new MultiLangEnumBridge("自定义持股类型C9", "InvRelaTypeEnum_13", "fi-bcm-common")),
	CustomRelaType10("15", new MultiLangEnumBridge("自定义持股类型C10", "InvRelaTypeEnum_14", "fi-bcm-common")),
	CustomRelaType11("16", new MultiLangEnumBridge("自定义持股类型C11", "InvRelaTypeEnum_15", "fi-bcm-common")),
	CustomRelaType12("17", new MultiLangEnumBridge("自定义持股类型C12", "InvRelaTypeEnum_16", "fi-bcm-common")),
	CustomRelaType13("18", new MultiLangEnumBridge("自定义持股类型C13", "InvRelaTypeEnum_17", "fi-bcm-common")),
	CustomRelaType14("19", new MultiLangEnumBridge("自定义持股类型C14", "InvRelaTypeEnum_18", "fi-bcm-common")),
	CustomRelaType15("20", new MultiLangEnumBridge("自定义持股类型C15", "InvRelaTypeEnum_19", "fi-bcm-common")),
	CustomRelaType16("21", new MultiLangEnumBridge("自定义持股类型C16", "InvRelaTypeEnum_20", "fi-bcm-common")),
	CustomRelaType17("22", new MultiLangEnumBridge("自定义持股类型C17", "InvRelaTypeEnum_21", "fi-bcm-common")),
	CustomRelaType18("23", new MultiLangEnumBridge("自定义持股类型C18", "InvRelaTypeEnum_22", "fi-bcm-common")),
	CustomRelaType19("24", new MultiLangEnumBridge("自定义持股类型C19", "InvRelaTypeEnum_23", "fi-bcm-common")),
	CustomRelaType20("25", new MultiLangEnumBridge("自定义持股类型C20", "InvRelaTypeEnum_24", "fi-bcm-common"));

	private String type;
	private MultiLangEnumBridge desc;

	InvRelaTypeEnum(String type, MultiLangEnumBridge desc) {
		this.type = type;
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc.loadKDString();
	}

	/**
	 * Passes the bridge's source description, resource ID and system type to
	 * LanguageTranslateUtil, returning a map keyed by language rather than the single label
	 * getDesc gives.
	 */
	public Map<Lang, String> getTranslate(){
		return LanguageTranslateUtil.getTranslate(desc.getDescription(), desc.getResourceID(), desc.getSystemType());
	}

	/**
	 * type must be non-null; an unknown code fails with a localized prefix followed by the raw
	 * code, e.g. the prefix plus "26".
	 */
	public static InvRelaTypeEnum valueof(String type) {
		for (InvRelaTypeEnum relaType : InvRelaTypeEnum.values()) {
			if (type.equals(relaType.type)) {
				return relaType;
			}
		}
		throw new KDBizException(new MultiLangEnumBridge("不支持的投资类型:", "InvRelaTypeEnum_25", "fi-bcm-common").loadKDString()
				+ type);
	}

	/**
	 * 获取持股类型
	 */
	public static final InvRelaTypeEnum findEnumByType(String type) {
		// Same scan as valueof, but an unknown code returns null, so callers must check the
		// result; a null type still throws NullPointerException from the equals call.
		for (InvRelaTypeEnum relaType : InvRelaTypeEnum.values()) {
			if (type.equals(relaType.type)) {
				return relaType;
			}
		}
		return null;
	}
}
