/*
 * Supplies localized prompt messages through ResManager, one getter per message, using keys
 * MessageConstant_0 to MessageConstant_5 in the fi-bcm-common project. The text is looked up on
 * each call rather than stored in a static field.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

public class MessageConstant {

    //不存在任何体系，请先新增体系。
    public static String getMODEL_NOTEXISTS() {
        return ResManager.loadKDString("不存在任何体系，请先新增体系。", "MessageConstant_0", "fi-bcm-common");
    }

    //您没有当前操作对应的成员权限，请重新选择。
    public static String getMEMBER_NOPERM() {
        return ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "MessageConstant_1", "fi-bcm-common");
    }

    //请输入编码或名称后按回车键。
    public static String getMEMBER_NOINPUT() {
        return ResManager.loadKDString("请输入编码或名称后按回车键。", "MessageConstant_2", "fi-bcm-common");
    }

    //暂无相关数据。
    public static String getNO_DATA() {
        return ResManager.loadKDString("暂无相关数据。", "MessageConstant_3", "fi-bcm-common");
    }

    //当前选中的是第一条内容。
    public static String getSELECT_FIRST() {
        return ResManager.loadKDString("当前选中的是第一条内容。", "MessageConstant_4", "fi-bcm-common");
    }

    //当前选中的是最后一条内容。
    public static String getSELECT_LAST() {
        return ResManager.loadKDString("当前选中的是最后一条内容。", "MessageConstant_5", "fi-bcm-common");
    }
}
