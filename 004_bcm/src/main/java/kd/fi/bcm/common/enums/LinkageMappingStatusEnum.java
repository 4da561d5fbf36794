/*
 * Maps the stored status codes "0" and "1" to a disabled or enabled constant. The display name is
 * loaded through the bridge on each getName call, and a reverse lookup goes from code to constant.
 */
package kd.fi.bcm.common.enums;

/**
 * 联动枚举
 */
public enum LinkageMappingStatusEnum {

    DISABLE(new MultiLangEnumBridge("禁用", "LinkageMappingStatusEnum_0", "fi-bcm-common"), "0"),
    ENABLE(new MultiLangEnumBridge("启用", "LinkageMappingStatusEnum_1", "fi-bcm-common"), "1");
    private MultiLangEnumBridge bridge;
    public final String index;

    LinkageMappingStatusEnum(MultiLangEnumBridge bridge, String index) {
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
     * Scans both constants in order; a null or unmatched code, such as "2", returns null rather
     * than throwing.
     */
    public static LinkageMappingStatusEnum getValueByIndex(String index) {
        for (LinkageMappingStatusEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return null;
    }


}
