/*
 * Dispatch outcomes, each with a localized label and a string code: "0" fail, "1" complete, "2"
 * none.
 */
package kd.fi.bcm.common.enums;

/**
 * description:
 * 调度策略
 */
public enum DispatchStrategyEnum {
    //失败
    FAIL(new MultiLangEnumBridge("失败", "DispatchStrategyEnum_0", "fi-bcm-common"), "0"),
    //完成
    SUCCESS(new MultiLangEnumBridge("完成", "DispatchStrategyEnum_1", "fi-bcm-common"), "1"),
    //无
    NONE(new MultiLangEnumBridge("无", "DispatchStrategyEnum_2", "fi-bcm-common"), "2");
    private MultiLangEnumBridge bridge;
    private String value;

    DispatchStrategyEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Exact match on code; a null or unknown value falls back to NONE, never to null or an
     * exception.
     */
    public static DispatchStrategyEnum getDispatchStrategyEnum (String value) {
        for (DispatchStrategyEnum dispatchStrategyEnum : DispatchStrategyEnum.values()) {
            if (dispatchStrategyEnum.value.equals(value)) {
                return dispatchStrategyEnum;
            }
        }
        return NONE;
    }

    /**
     * The label is loaded from the bridge on every call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
