/*
 * Flags whether a template is a financial one, using the codes "1" and "0".
 */
package kd.fi.bcm.common.enums;

public enum IsFinTemplateEnum {

	ISFINTEMPLATE("1"), //是财务模板
	NOTFINTEMPLATE("0"); //不是财务模板
	private String value;

	IsFinTemplateEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
