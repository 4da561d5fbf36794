/*
 * Tags import templates as new, old, unknown or common, using a single char code from '0' to '3'.
 */
package kd.fi.bcm.common.enums.template;

/**
 * 
 * 导入模板类型枚举
 */
public enum ImportTemplateTypeEnum {

	/**
	 * 新模板
	 */
	NEW('0'),
	/**
	 * 旧模板
	 */
	OLD('1'),
	/**
	 * 未知
	 */
	NO('2'),
	/**
	 * 通用模板
	 */
	COMMON('3');

	private char code;

	ImportTemplateTypeEnum(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}
}
