/*
 * Names the previous, current and next period, each with an offset string of "-1", "0" or "1" and
 * a label that its MultiLangEnumBridge loads on every getName call.
 */
package kd.fi.bcm.common.enums;

/**
 * description: 周期类型状态
 */
public enum PeriodTypeEnum {
    PRE(new MultiLangEnumBridge("上期", "PeriodTypeEnum_6", "fi-bcm-common"), "-1"),
    CURRENT(new MultiLangEnumBridge("本期", "PeriodTypeEnum_7", "fi-bcm-common"), "0"),
    NEXT(new MultiLangEnumBridge("下期", "PeriodTypeEnum_8", "fi-bcm-common"), "1");

    public final String index;
    private MultiLangEnumBridge bridge;

    PeriodTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
