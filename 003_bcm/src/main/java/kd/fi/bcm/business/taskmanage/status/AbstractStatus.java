/*
 * Base status for a task activity: it renders the activity's label and reports finish and cancel
 * as succeeded by default. getInstance picks the concrete status class from the context's related
 * operation, or from the activity type when that operation is NULL. It builds that class by
 * reflection through its first public constructor, passing the shared StatusContext. Subclasses
 * override show, finish or cancel and reuse showPrefix and getSuccessResult.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.lang.reflect.Constructor;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * @description 抽象状态
 */
public class AbstractStatus implements OperateStatus {

    protected StatusContext statusContext;

    public AbstractStatus(StatusContext statusContext) {
        this.statusContext = statusContext;
    }

    @Override
    public Object show() {
        StringBuilder s = new StringBuilder(showPrefix());
        if (StringUtils.isNotEmpty(statusContext.getActStatus())) {
            // Appends the display name for the status code after the prefix. With an empty code
            // the text is only the prefix, e.g. "Review：".
            s.append(TaskStatusEnum.getEnumByCode(statusContext.getActStatus()).getName());
        }
        return s.toString();
    }

    /**
     * 前缀
     */
    protected String showPrefix() {
        return statusContext.getActName() + "：";
    }

    /**
     * 获取实例
     */
    public static OperateStatus getInstance(StatusContext statusContext) {
        AbstractStatus statusObj = null;
        try {
            Class<AbstractStatus> clazz;
            if (TaskRelaOperEnum.NULL == statusContext.getRelaOperEnum()) {
                clazz = statusContext.getActivityTypeEnum().getStatusClass();
            } else {
                clazz = statusContext.getRelaOperEnum().getStatusClass();
            }
            // Assumes the first public constructor of the status class takes a single
            // StatusContext. Any reflective failure is thrown as a KDBizException.
            Constructor constructor = clazz.getConstructors()[0];
            statusObj = (AbstractStatus) constructor.newInstance(statusContext);
        } catch (Exception e) {
            throw new KDBizException("create ShowStatus instance error");
        }
        return statusObj;
    }

    @Override
    public ResultBox finish() {
        return getSuccessResult();
    }

    @Override
    public ResultBox cancel() {
        return getSuccessResult();
    }

    /**
     * The Boolean data is the outcome flag that MergeStatus and ReportStatus also set, to FALSE on
     * failure, so success paths put TRUE here.
     */
    protected ResultBox getSuccessResult() {
        ResultBox result = ResultBox.of();
        result.setData(Boolean.TRUE);
        return result;
    }
}
