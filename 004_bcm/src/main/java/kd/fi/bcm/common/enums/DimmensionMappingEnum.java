/*
 * Pairs each mapping tab or map key with a one-character code from '0' to '3', readable through
 * the public fields or the getters.
 */
package kd.fi.bcm.common.enums;

public enum DimmensionMappingEnum {
	FLOAT("floattab", '1'), UNFLOAT("unfloattab", '0'), COMMON("commontab", '2'), FORMULA("formulamap", '3');
	public final String value;
	public final char index;
	
	private DimmensionMappingEnum(String value,char index) {
		this.value = value;
		this.index = index;
	}
	
	public char getIndex() {
		return index;
	}
	
	public String getValue() {
		return value;
	}
	
}
