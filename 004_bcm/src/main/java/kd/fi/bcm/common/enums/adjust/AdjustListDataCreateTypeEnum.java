/*
 * Lists the three ways general entries can be generated, simple, detailed and detailed with
 * linkage. Each carries an int code from 0 to 2 and a localized label held in a
 * MultiLangEnumBridge.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 通用分录生成方式
 *
 */
public enum AdjustListDataCreateTypeEnum {

    // 简约式
    COMMONADJCREATE(0, new MultiLangEnumBridge("简约式",
        "AdjustListDataCreateTypeEnum_0", "fi-bcm-common")),
    // 明细式
    DETAILADJCREATE(1, new MultiLangEnumBridge("明细式",
        "AdjustListDataCreateTypeEnum_1", "fi-bcm-common")),
    // 明细式含联动
    DETAILLINKADJCREATE(2, new MultiLangEnumBridge("明细式含联动",
        "AdjustListDataCreateTypeEnum_2", "fi-bcm-common"));


    private int createType;
    private String name;
    private MultiLangEnumBridge bridge;

    AdjustListDataCreateTypeEnum (int createType, MultiLangEnumBridge bridge){
        this.createType= createType;
        this.bridge=bridge;
    }
}
