/*
 * Holds the messages that refuse an operation on a task activity. Each message is keyed by a
 * string code and resolved to localized text through MultiLangEnumBridge each time getMsg is
 * called.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum TaskOperateMsgEnum {
    FINISHED("0", new MultiLangEnumBridge("当前活动已完成。","TaskOperateMsgEnum_0","fi-bcm-business")),
    CANCELED("1", new MultiLangEnumBridge("当前活动已取消。","TaskOperateMsgEnum_1","fi-bcm-business")),
    NEED_FINISH_BEFORE("2", new MultiLangEnumBridge("请先完成活动“%s”。","TaskOperateMsgEnum_2","fi-bcm-business")),
    NO_LAST_FINISH("3", new MultiLangEnumBridge("当前活动“%s”不是最后一个完成状态的活动。","TaskOperateMsgEnum_3","fi-bcm-business")),
    NO_PERM("4", new MultiLangEnumBridge("当前用户无此维度成员“%s”的写入权限，不能操作。”。","TaskOperateMsgEnum_4","fi-bcm-business")),

    ;
    private String code;
    private MultiLangEnumBridge bridge;


    TaskOperateMsgEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }


    public String getCode() {
        return code;
    }

    /**
     * getMsg does not fill the %s placeholder in NEED_FINISH_BEFORE, NO_LAST_FINISH or NO_PERM, so
     * the text it returns still contains it.
     */
    public String getMsg() {
        return bridge.loadKDString();
    }

}
