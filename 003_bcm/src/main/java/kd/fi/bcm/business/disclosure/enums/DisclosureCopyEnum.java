/*
 * Maps two copy kinds, Variable and Template, to the string codes "1" and "2".
 */
package kd.fi.bcm.business.disclosure.enums;

public enum DisclosureCopyEnum {

	Variable("1"),
	Template("2");

	private final String type;

	DisclosureCopyEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}
}
