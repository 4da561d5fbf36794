/*
 * Enumerates where dimension data comes from: report entry, adjustment and elimination, entry
 * adjustment, layout adjustment and automatic calculation. Each constant carries a multilingual
 * name and a string index from "1" to "5"; no lookup by index is offered.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度资源枚举
 *
 */
public enum DimDataSourceEnum {


    RPT(new MultiLangEnumBridge("报表录入", "DimDataSourceEnum_0", "fi-bcm-common"), "1"),
    ADJ(new MultiLangEnumBridge("调整抵销", "DimDataSourceEnum_1", "fi-bcm-common"), "2"),
    Entry(new MultiLangEnumBridge("分录调整", "DimDataSourceEnum_2", "fi-bcm-common"), "3"),
    Style(new MultiLangEnumBridge("表式调整", "DimDataSourceEnum_3", "fi-bcm-common"), "4"),
    SUM(new MultiLangEnumBridge("自动计算", "DimDataSourceEnum_4", "fi-bcm-common"), "5");


    DimDataSourceEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    private final String index;

    // 通过此字段完成多语
    private MultiLangEnumBridge bridge;

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }



}
