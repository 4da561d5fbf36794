/*
 * Classifies dimension members by origin, pairing each kind with an integer index and a display
 * name that its MultiLangEnumBridge loads on every getName call.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DimMemTypeEnum{
    SYSMEM(new MultiLangEnumBridge("系统预置成员", "DimMemTypeEnum_0", "fi-bcm-common"),1),// 系统预置成员
    UNSYSMEM(new MultiLangEnumBridge("非系统预置成员", "DimMemTypeEnum_1", "fi-bcm-common"),0),// 非系统预置成员
    IMPORTMEM(new MultiLangEnumBridge("引入成员", "DimMemTypeEnum_2", "fi-bcm-common"),2),// 引入成员
    SHAREMEM(new MultiLangEnumBridge("共享成员", "DimMemTypeEnum_3", "fi-bcm-common"),4),// 共享成员
    FLOATMEM(new MultiLangEnumBridge("浮动新增", "DimMemTypeEnum_4", "fi-bcm-common"),5),// 浮动新增
    INTEGRATION(new MultiLangEnumBridge("集成新增", "DimMemTypeEnum_6", "fi-bcm-common"),6),// 集成新增
    ORGSEQMEMBER(new MultiLangEnumBridge("组织拼接序号成员", "DimMemTypeEnum_7", "fi-bcm-common"),7),// 组织拼接序号成员
    CURBYORGMEM(new MultiLangEnumBridge("通过组织引入的币别", "DimMemTypeEnum_5", "fi-bcm-common"),9);  //通过组织引入的币别

    private String name;
    private int index;
    private MultiLangEnumBridge bridge;

    /**
     * Index values do not follow declaration order: UNSYSMEM, declared second, has index 0, and no
     * constant uses 3 or 8, so ordinal() cannot stand in for getIndex.
     */
    private DimMemTypeEnum(MultiLangEnumBridge bridge,int index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }
    
    public int getIndex() {
        return index;
    }
}
