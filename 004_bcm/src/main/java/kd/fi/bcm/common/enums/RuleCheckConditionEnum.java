/*
 * Enumerates three rule-check conditions keyed by the string values "1" to "3"; getCheckCondition
 * resolves a value to its constant and getVal returns the key.
 */
package kd.fi.bcm.common.enums;

public enum RuleCheckConditionEnum {
	
	STORAGE_TYPE(new MultiLangEnumBridge("存储类型", "RuleCheckConditionEnum_0", "fi-bcm-common"),"1"),
	AGG_ORPT(new MultiLangEnumBridge("聚合算法", "RuleCheckConditionEnum_1", "fi-bcm-common"),"2"),
	PERSON_PROPERTY(new MultiLangEnumBridge("自定义属性", "RuleCheckConditionEnum_2", "fi-bcm-common"),"3"),
	;
	
	private MultiLangEnumBridge title;
	private  String value;
	RuleCheckConditionEnum( MultiLangEnumBridge title,String value ) {
		this.title = title;
		this.value = value;
	}
	
	/**
	 * The constant's value is the receiver of equals, so a null argument matches nothing and, like
	 * any unknown value, ends in a plain RuntimeException.
	 */
	public static RuleCheckConditionEnum getCheckCondition(String val) {
		for (RuleCheckConditionEnum p : RuleCheckConditionEnum.values()) {
			if (p.value.equals(val)) {
				return p;
			}
		}
		throw new RuntimeException("error RuleCheckConditionEnum value : " + val);
	}

	public String getVal() {
		return value;
	}

}
