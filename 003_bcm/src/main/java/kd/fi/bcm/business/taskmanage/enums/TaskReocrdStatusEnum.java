/*
 * Converts a task record's run status between its stored string value and SUSPEND, RUNNING or
 * COMPLETE, each with a localized name.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskReocrdStatusEnum {
    SUSPEND("0", new MultiLangEnumBridge("暂挂","TaskReocrdStatusEnum_1","fi-bcm-business")),
    RUNNING("1", new MultiLangEnumBridge("运行中","TaskReocrdStatusEnum_2","fi-bcm-business")),
    COMPLETE("2", new MultiLangEnumBridge("已完成","TaskReocrdStatusEnum_3","fi-bcm-business")),
    ;

    private final String value;
    private MultiLangEnumBridge bridge;

    TaskReocrdStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only "1" and "2" are recognised. Null, empty or anything else, e.g. "5", maps to SUSPEND.
     */
    public static TaskReocrdStatusEnum getStatusEnum(String statusValue) {
        if ("1".equals(statusValue)) {
            return RUNNING;
        }
        if ("2".equals(statusValue)) {
            return COMPLETE;
        }
        return SUSPEND;
    }
    /**
     * Loads the localized name on every call through the bridge, so the result follows the current
     * request language.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
