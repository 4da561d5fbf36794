/*
 * Maps a success or failure outcome to a lowercase code string and a display name.
 */
package kd.fi.bcm.common.enums.status;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 
 * 结果枚举类
 */
public enum ResultStatusEnum {

	SUCCESS("success", new MultiLangEnumBridge("成功", "ResultStatusEnum_1", "fi-bcm-common")),
	FAIL("fail", new MultiLangEnumBridge("失败", "ResultStatusEnum_2", "fi-bcm-common"));
	private String code;
	private MultiLangEnumBridge bridge;

	ResultStatusEnum(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return code;
	}

    /**
     * Asks the bridge for the text on every call; the result is never stored.
     */
    public String getName() {
        return bridge.loadKDString();
    }

}
