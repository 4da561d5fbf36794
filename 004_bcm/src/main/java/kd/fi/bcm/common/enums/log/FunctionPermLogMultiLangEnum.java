/*
 * Defines the operation names recorded in function-permission logs: direct, role and union grants
 * and revokes, and role assignment, enabling and disabling. Each constant holds a
 * MultiLangEnumBridge, and getOperateName resolves it on each call.
 */
package kd.fi.bcm.common.enums.log;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 功能权限日志多语言
 */
public enum FunctionPermLogMultiLangEnum {
    DIRECT_Distribute(new MultiLangEnumBridge("直接授权-分配", "FunPermLogMultiLangEnum_1", "fi-bcm-common")),
    DIRECT_DelDistribute(new MultiLangEnumBridge("直接授权-反分配", "FunPermLogMultiLangEnum_2", "fi-bcm-common")),
    RoleEite_Distribute(new MultiLangEnumBridge("角色授权-分配", "FunPermLogMultiLangEnum_3", "fi-bcm-common")),
    RoleEite_DelDistribute(new MultiLangEnumBridge("角色授权-反分配", "FunPermLogMultiLangEnum_4", "fi-bcm-common")),
    UnionPerm_Distribute(new MultiLangEnumBridge("联合权限-分配", "FunPermLogMultiLangEnum_5", "fi-bcm-common")),
    UnionPerm_DelDistribute(new MultiLangEnumBridge("联合权限-反分配", "FunPermLogMultiLangEnum_6", "fi-bcm-common")),
    Role_Distribute(new MultiLangEnumBridge("分配角色", "FunPermLogMultiLangEnum_7", "fi-bcm-common")),
    Role_DelDistribute(new MultiLangEnumBridge("反分配角色", "FunPermLogMultiLangEnum_8", "fi-bcm-common")),
    ROLE_ENABLE(new MultiLangEnumBridge("启用角色", "FunPermLogMultiLangEnum_9", "fi-bcm-common")),
    ROLE_DISABLE(new MultiLangEnumBridge("禁用角色", "FunPermLogMultiLangEnum_10", "fi-bcm-common"));

    /**
     * Assigned only by the constructor; it holds the default text, resource key and project for
     * this constant.
     */
    private MultiLangEnumBridge multiLangEnumBridge;

    FunctionPermLogMultiLangEnum(MultiLangEnumBridge multiLangEnumBridge) {
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    /**
     * Returns the bridge's loaded text rather than a stored string, so each call asks the bridge
     * again.
     */
    public String getOperateName(){
        return multiLangEnumBridge.loadKDString();
    }

}
