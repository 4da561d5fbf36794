/*
 * Marks a template as used for weaving ("1") or for querying ("2").
 */
package kd.fi.bcm.common.enums;

public enum TemplateUsageEnum {
	/** 编织 ; 查询*/
	FORWEAVE("1"),
	FORQUERY("2");


	private String value;

	TemplateUsageEnum(String value){
		this.value = value;
	}

	public String getValue(){
		return value;
	}
}
