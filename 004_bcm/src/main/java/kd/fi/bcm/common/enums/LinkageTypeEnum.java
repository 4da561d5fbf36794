/*
 * Pairs each linkage direction (target and source, target only, source only) with a stored code
 * from "1" to "3" and a localized label. A constant can be found from either the code or the label
 * text.
 */
package kd.fi.bcm.common.enums;

/**
 * 联动枚举
 */
public enum LinkageTypeEnum {
    ALL(new MultiLangEnumBridge("目标和源", "LinkageTypeEnum_0", "fi-bcm-common"), "1"),
    TARGET(new MultiLangEnumBridge("目标", "LinkageTypeEnum_1", "fi-bcm-common"), "2"),
    SOURCE(new MultiLangEnumBridge("源", "LinkageTypeEnum_2", "fi-bcm-common"), "3");

    private String name;
    private String index;
    private MultiLangEnumBridge bridge;

    LinkageTypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * A null or unknown code returns null, so callers must check the result before using it.
     */
    public static LinkageTypeEnum getValueByIndex(String index) {
        for (LinkageTypeEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Compares with the label localized at call time, so text saved under another language matches
     * nothing and returns null.
     */
    public static LinkageTypeEnum getValueByName(String name) {
        for (LinkageTypeEnum value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }

}
