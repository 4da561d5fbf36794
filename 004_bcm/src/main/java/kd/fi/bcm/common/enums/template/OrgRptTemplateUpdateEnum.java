/*
 * Encodes whether a template needs updating as the char '1' or '0'.
 */
package kd.fi.bcm.common.enums.template;

public enum OrgRptTemplateUpdateEnum {
	/**
	 * 需要更新
	 */
	NEED_UPDATE('1'),
	
	/**
	 * 正常
	 */
	NO_UPDATE('0');
	
	private char code;
	
	OrgRptTemplateUpdateEnum(char code) {
		this.code = code;
	}
	
	public char getCode() {
		return code;
	}
	
	/**
	 * Converts a boolean to that code: true gives '1' and false gives '0'.
	 */
	public static char getCode(boolean flag) {
		if(flag)
			return NEED_UPDATE.getCode();
		else
			return NO_UPDATE.getCode();
	}
}
