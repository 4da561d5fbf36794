/*
 * Gives the storage statuses of an organization record, from temporary save through commit and
 * audit to removal and disable. Each status has a one-letter code from A to E and a display name
 * that its bridge loads on every getName call.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum OrgStoreStatusEnum {
    TEMPSAVE("A", new MultiLangEnumBridge("暂存", "OrgStoreStatusEnum_0", "fi-bcm-common")), // 暂存
    COMMIT("B", new MultiLangEnumBridge("已提交", "OrgStoreStatusEnum_1", "fi-bcm-common")), // 已提交
    AUDIT("C", new MultiLangEnumBridge("已审核", "OrgStoreStatusEnum_2", "fi-bcm-common")), // 已审核
    REMOVE("D", new MultiLangEnumBridge("移除", "OrgStoreStatusEnum_3", "fi-bcm-common")),// 移除
    DISABLE("E", new MultiLangEnumBridge("禁用", "OrgStoreStatusEnum_4", "fi-bcm-common")),// 禁用
   ;
    private String value;
    private String name;
    private MultiLangEnumBridge bridge;

    private OrgStoreStatusEnum(String value,MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
