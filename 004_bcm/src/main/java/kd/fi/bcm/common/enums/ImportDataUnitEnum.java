/*
 * Options for the unit of imported amounts, each a code string with a label resolved through
 * MultiLangEnumBridge.
 */
package kd.fi.bcm.common.enums;

/**
 *
 * 导入数据是金额单位：0-不转换，1-按报表 枚举
 */
public enum ImportDataUnitEnum {

    DEFUALT(new MultiLangEnumBridge("不转换", "ImportDataUnitEnum_0", "fi-bcm-common"), "0"),
    FOLLOWRPT(new MultiLangEnumBridge("按报表", "ImportDataUnitEnum_1", "fi-bcm-common"), "1");

    private String index;

    private MultiLangEnumBridge bridge;

    ImportDataUnitEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    /**
     * Asks the bridge for the label on each call instead of storing a loaded string.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns the constant whose code matches, or null for an unknown or null code.
     */
    public static ImportDataUnitEnum getValueByIndex(String index) {
        for (ImportDataUnitEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }

}
