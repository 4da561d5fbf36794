/*
 * Describes three selection page kinds: getDescription loads the localized label from the bridge
 * on each call, and getName returns a fixed key, where "startPoint" is camel-case and the other
 * two are lowercase.
 */
package kd.fi.bcm.common.enums;

public enum SelectPageType {
	AREA(new MultiLangEnumBridge("区域选择", "SelectPageType_0", "fi-bcm-common"), "area"),
	STARTPOINT(new MultiLangEnumBridge("初始位置选择", "SelectPageType_1", "fi-bcm-common"), "startPoint"),
	FLOAT(new MultiLangEnumBridge("浮动区域选择", "SelectPageType_2", "fi-bcm-common"), "float");


	private String description;
	private String name;
	private MultiLangEnumBridge bridge;

	SelectPageType(MultiLangEnumBridge bridge, String name) {
		this.bridge = bridge;
		this.name = name;
	}

	public String getDescription() {
		return bridge.loadKDString();
	}

	public String getName() {
		return name;
	}

}
