/*
 * Holds three rendering types coded "0", "1" and "2", where "2" marks the new rendering.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * @description: 渲染类型
 */
public enum  ChkStatusGenEnum {
	OLD("0"),
	OLD1("1"),
	NEW("2");//新渲染;

	private String generateType;

	ChkStatusGenEnum(String generateType) {
		this.generateType = generateType;
	}

	public String getGenerateType() {
		return generateType;
	}
}
