/*
 * Lists three rule configuration types keyed by the string values "1" to "3"; getConfigType maps a
 * stored value back to its constant.
 */
package kd.fi.bcm.common.enums;

public enum RuleConfigTypeEnum {
	
	CALCULATE(new MultiLangEnumBridge("计算", "RuleConfigTypeEnum_0", "fi-bcm-common"),"1"),
	INV(new MultiLangEnumBridge("权益", "RuleConfigTypeEnum_1", "fi-bcm-common"),"2"),
	PUBLIC(new MultiLangEnumBridge("公共库", "RuleConfigTypeEnum_2", "fi-bcm-common"),"3"),
	;
	
	private MultiLangEnumBridge title;
	private  String value;
	RuleConfigTypeEnum( MultiLangEnumBridge title,String value ) {
		this.title = title;
		this.value = value;
	}
	
	/**
	 * A null or unmatched value raises RuntimeException instead of returning null.
	 */
	public static RuleConfigTypeEnum getConfigType(String val) {
		for (RuleConfigTypeEnum p : RuleConfigTypeEnum.values()) {
			if (p.value.equals(val)) {
				return p;
			}
		}
		throw new RuntimeException("error ruleConfigEnum value : " + val);
	}

}
