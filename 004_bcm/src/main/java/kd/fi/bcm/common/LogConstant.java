/*
 * Supplies localized operation-status labels for log records. Each getter asks ResManager for its
 * text on every call, passing the literal text, a resource key and the fi-bcm-common project; no
 * label is cached in a field.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Resource keys run from LogConstant_0 to LogConstant_6 in declaration order, so each status has a
 * distinct key.
 */
public class LogConstant {

    // 操作状态 --保存
    public static String getOperationStatusSave() {
        return ResManager.loadKDString("保存", "LogConstant_0", "fi-bcm-common");
    }

    // 操作状态 -- 成功
    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "LogConstant_1", "fi-bcm-common");
    }

    // 操作状态 --失败
    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "LogConstant_2", "fi-bcm-common");
    }

    // 操作状态 --编辑
    public static String getOperationStatusEdit() {
        return ResManager.loadKDString("编辑", "LogConstant_3", "fi-bcm-common");
    }

    // 操作状态 --查看
    public static String getOperationStatusView() {
        return ResManager.loadKDString("查看", "LogConstant_4", "fi-bcm-common");
    }

    // 操作状态 --新增保存
    public static String getOperationStatusAddSave() {
        return ResManager.loadKDString("新增保存", "LogConstant_5", "fi-bcm-common");
    }

    // 操作状态 --删除
    public static String getOperationStatusDel() {
        return ResManager.loadKDString("删除", "LogConstant_6", "fi-bcm-common");
    }
}
