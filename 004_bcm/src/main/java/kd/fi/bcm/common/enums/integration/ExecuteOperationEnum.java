/*
 * Lists five operation types, each with a descriptive number, a one-letter value from A to E and a
 * bridge for display text; getEnum resolves a constant from the letter.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 执行操作类型
 */
public enum ExecuteOperationEnum {

    /**
     * 执行采集
     */
    ACTION_COLLECT("ActionCollect", "A", new MultiLangEnumBridge("执行采集", "ExecuteOperationEnum_0", "fi-bcm-common")),

    ENTRY_INTEGRATION("Entry_Integration", "B", new MultiLangEnumBridge("分录集成", "ExecuteOperationEnum_1", "fi-bcm-common")),

    IMPORT("Import", "C", new MultiLangEnumBridge("导入", "ExecuteOperationEnum_2", "fi-bcm-common")),

    TRANSFORMATION("Transformation", "D", new MultiLangEnumBridge("转换", "ExecuteOperationEnum_3", "fi-bcm-common")),

    EXPORT("Export", "E", new MultiLangEnumBridge("导出", "ExecuteOperationEnum_4", "fi-bcm-common"));

    private String number;
    private String value;
    private String name;
    private MultiLangEnumBridge bridge;

     ExecuteOperationEnum( String number , String value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return this.number;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Text is loaded from the bridge on each call.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Matches on the letter value, not the number: getEnum("C") returns IMPORT, while
     * getEnum("Import") matches nothing and throws a RuntimeException with the class name and the
     * input. Input that StringUtils.isEmpty reports as empty returns null without scanning.
     */
    public static ExecuteOperationEnum getEnum(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }

        for (ExecuteOperationEnum e : ExecuteOperationEnum.values()) {
            if (e.getValue().equals(type)) {
                return e;
            }
        }

        throw new RuntimeException(ExecuteOperationEnum.class.getName() + "error value:" + type);
    }
}
