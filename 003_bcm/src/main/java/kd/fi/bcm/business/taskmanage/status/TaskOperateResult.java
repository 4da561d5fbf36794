/*
 * Result of a task operation. It holds a ResultBox of messages, the result of the previous status
 * step, the org instances that succeeded, the new record status and current activity id. It also
 * holds the operation name, its description and the latest message type. Instances come only from
 * of(), which starts lastStatusResult with data TRUE, so it reads as successful until a caller
 * sets another.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.List;

import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.fel.common.ArrayUtils;

/**
 * @description 任务操作结果
 */
public class TaskOperateResult {

    /* 操作结果详情 */
    private ResultBox result;

    /* 上一个状态操作结果详情 */
    private ResultBox lastStatusResult;

    /* 操作成功的组织实例 */
    private List<UserTaskInfoModel> successList;

    /* 最新生成的记录状态 */
    private String newRecordStatus = null;

    /* 当前活动id */
    private Long curActivityId = null;

    /** 操作名称 */
    private String operName;

    /** 操作详述 */
    private String operDescriotion;

    /** 消息类型 */
    private TaskOperateMsgEnum msgEnum;

    /**
     * result starts with no messages; lastStatusResult starts with data TRUE.
     */
    private TaskOperateResult() {
        result = ResultBox.of();
        lastStatusResult = ResultBox.of();
        lastStatusResult.setData(Boolean.TRUE);
    }

    public static TaskOperateResult of() {
        return new TaskOperateResult();
    }

    public void add(TaskOperateMsgEnum msgEnum, Object... params) {
        // With no params the enum's message is used as is; otherwise it is a String.format
        // pattern, e.g. "%s done" with "A" gives "A done". Each call appends a message and
        // overwrites msgEnum, so msgEnum holds only the latest type.
        String msg = ArrayUtils.isEmpty(params) ? msgEnum.getMsg() : String.format(msgEnum.getMsg(), params);
        result.add(msg);
        this.msgEnum = msgEnum;
    }


    public ResultBox getResult() {
        return result;
    }

    public ResultBox getLastStatusResult() {
        return lastStatusResult;
    }

    public void setLastStatusResult(ResultBox lastStatusResult) {
        this.lastStatusResult = lastStatusResult;
    }

    /**
     * Null until setSuccessList is called.
     */
    public List<UserTaskInfoModel> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<UserTaskInfoModel> successList) {
        this.successList = successList;
    }

    public String getNewRecordStatus() {
        return newRecordStatus;
    }

    public void setNewRecordStatus(String newRecordStatus) {
        this.newRecordStatus = newRecordStatus;
    }

    public Long getCurActivityId() {
        return curActivityId;
    }

    public void setCurActivityId(Long curActivityId) {
        this.curActivityId = curActivityId;
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public void setOperDescriotion(String operDescriotion) {
        this.operDescriotion = operDescriotion;
    }

    public TaskOperateMsgEnum getMsgEnum() {
        return msgEnum;
    }
}
