/*
 * Names the data sources a merge can draw on, with codes "1" to "4" and localized labels. A
 * constant can be found from either the code or the label.
 */
package kd.fi.bcm.common.enums;

public enum MergeDataSourceEnum {

    SIRpt(new MultiLangEnumBridge("报表汇总", "MergeDataSourceEnum_0", "fi-bcm-common"), "1"),
    CSTE(new MultiLangEnumBridge("合并录入", "MergeDataSourceEnum_1", "fi-bcm-common"), "2"),
    CSTESIRpt(new MultiLangEnumBridge("合并录入及报表汇总", "MergeDataSourceEnum_2", "fi-bcm-common"), "3"),
    ALL(new MultiLangEnumBridge("全部", "MergeDataSourceEnum_3", "fi-bcm-common"), "4");

    private String name;
    private String index;
    private MultiLangEnumBridge bridge;

    MergeDataSourceEnum(MultiLangEnumBridge bridge, String index) {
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
     * Never returns null: an unknown or null code, such as "5", falls back to SIRpt. Callers
     * therefore cannot tell a real "1" from a miss.
     */
    public static MergeDataSourceEnum getValueByIndex(String index) {
        for (MergeDataSourceEnum value : values()) {
            if (value.getIndex().equals(index)) {
                return value;
            }
        }
        return SIRpt;
    }

    /**
     * Compares with the label localized at call time and, like the code lookup, falls back to
     * SIRpt when nothing matches, including for null.
     */
    public static MergeDataSourceEnum getValueByName(String name) {
        for (MergeDataSourceEnum value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return SIRpt;
    }

}
