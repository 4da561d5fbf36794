/*
 * Two-valued yes/no choice that pairs a label, loaded through the bridge on each getName call,
 * with the index string "1" for Yes and "0" for No.
 */
package kd.fi.bcm.common.enums;

public enum YesOrNoEnum {
    Yes(new MultiLangEnumBridge("是", "YesOrNoEnum_0", "fi-bcm-common"), "1"),
    No(new MultiLangEnumBridge("否", "YesOrNoEnum_1", "fi-bcm-common"),"0");

    private MultiLangEnumBridge bridge;
    public final String index;

    YesOrNoEnum(MultiLangEnumBridge bridge, final String index) {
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
