/*
 * Defines the operation names recorded in data-permission logs: member-permission assignment,
 * data-permission and permission-class changes, and the kinds of object being assigned. Each
 * constant wraps a MultiLangEnumBridge built from a default Chinese text, a resource key and the
 * resource project. getOperateName asks that bridge for its text on every call.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 数据权限日志多语言
 */
public enum DataPermLogMultiLangEnum {
    MemberPerm_Distribute(new MultiLangEnumBridge("成员权限-分配", "DataPermLogMultiLangEnum_1", "fi-bcm-common")),
    MemberPerm_DelDistribute(new MultiLangEnumBridge("成员权限-反分配", "DataPermLogMultiLangEnum_2", "fi-bcm-common")),
    DataPerm_AddNew(new MultiLangEnumBridge("数据权限-新增", "DataPermLogMultiLangEnum_3", "fi-bcm-common")),
    DataPerm_MODIFY(new MultiLangEnumBridge("数据权限-修改", "DataPermLogMultiLangEnum_4", "fi-bcm-common")),
    DataPerm_DELETE(new MultiLangEnumBridge("数据权限-删除", "DataPermLogMultiLangEnum_5", "fi-bcm-common")),
    PermCLASS_AddNew(new MultiLangEnumBridge("权限类-新增", "DataPermLogMultiLangEnum_6", "fi-bcm-common")),
    PermCLASS_MODIFY(new MultiLangEnumBridge("权限类-修改", "DataPermLogMultiLangEnum_7", "fi-bcm-common")),
    PermCLASS_DELETE(new MultiLangEnumBridge("权限类-删除", "DataPermLogMultiLangEnum_8", "fi-bcm-common")),
    PermCLASS_Distribute_AddNew(new MultiLangEnumBridge("权限类分配-新增", "DataPermLogMultiLangEnum_9", "fi-bcm-common")),
    PermCLASS_Distribute_MODIFY(new MultiLangEnumBridge("权限类分配-修改", "DataPermLogMultiLangEnum_10", "fi-bcm-common")),
    PermCLASS_Distribute_DELETE(new MultiLangEnumBridge("权限类分配-删除", "DataPermLogMultiLangEnum_11", "fi-bcm-common")),
    //分配对象
    DistributeObject_MEMBER(new MultiLangEnumBridge("维度成员", "DataPermLogMultiLangEnum_12", "fi-bcm-common")),
    DistributeObject_TEMPLATE(new MultiLangEnumBridge("报表模板", "DataPermLogMultiLangEnum_13", "fi-bcm-common")),
    DistributeObject_TEMPLATE_CLASSIFICATION(new MultiLangEnumBridge("报表模板分类", "DataPermLogMultiLangEnum_14", "fi-bcm-common")),
    DistributeObject_WORK_PAPER_TEMPLATE(new MultiLangEnumBridge("工作底稿模板", "DataPermLogMultiLangEnum_15", "fi-bcm-common")),
    DistributeObject_CHECK_TEMPLATE(new MultiLangEnumBridge("对账模板", "DataPermLogMultiLangEnum_16", "fi-bcm-common")),
    DistributeObject_ADJUST_COMMON_TEMPLATE(new MultiLangEnumBridge("通用分录模板", "DataPermLogMultiLangEnum_17", "fi-bcm-common")),
    PermCLASS_RPT_ADJUST(new MultiLangEnumBridge("调整抵销分录", "DataPermLogMultiLangEnum_18", "fi-bcm-common")),
    INV_CHANGE_DATA_CASE_SETTING(new MultiLangEnumBridge("组织变动数据处理设置", "DataPermLogMultiLangEnum_19", "fi-bcm-common")),
    /**
     * Unlike the other constants, this label is composed while the enum class initialises: three
     * bridges are loaded and formatted into a "【part1】part2-part3" pattern. The result is passed
     * to a one-argument bridge, so these parts are fixed in whatever language is active when the
     * class first loads.
     */
    MemberPermImport_Distribute(new MultiLangEnumBridge(String.format("【%1$s】%2$s-%3$s",
            new MultiLangEnumBridge("模板导入", "DataPermLogMultiLangEnum_20", "fi-bcm-common").loadKDString(),
            new MultiLangEnumBridge("成员权限", "DataPermLogMultiLangEnum_21", "fi-bcm-common").loadKDString(),
            new MultiLangEnumBridge("分配", "DataPermLogMultiLangEnum_22", "fi-bcm-common").loadKDString()))),
    DistributeObject_INVTEMPLATE_CLASSIFICATION(new MultiLangEnumBridge("权益抵销模板分类", "DataPermLogMultiLangEnum_23", "fi-bcm-common"));


    /**
     * Set once per constant by the constructor; getOperateName is the only reader shown.
     */
    private MultiLangEnumBridge multiLangEnumBridge;

    DataPermLogMultiLangEnum(MultiLangEnumBridge multiLangEnumBridge) {
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    /**
     * Delegates to loadKDString on each call rather than caching, so the text comes from the
     * bridge every time a log entry is written.
     */
    public String getOperateName(){
        return multiLangEnumBridge.loadKDString();
    }

}
