package kd.fi.bcm.business.taskmanage.status;

import kd.fi.bcm.common.model.ResultBox;

/**
 * @description 操作状态
 */
public interface OperateStatus {

    /**
     * 状态显示内容
     */
    Object show();

    /**
     * 完成操作
     */
    ResultBox finish();

    /**
     * 撤回操作
     */
    ResultBox cancel();

}
