/*
 * Scheduled task wrapper around ActionCheck. It deserializes the check parameter and entity list
 * from string task parameters, runs the check while forwarding its percentages to the task
 * progress, and always finishes progress at 100. Any exception becomes success false with its
 * message. The result map, sent as custom data, carries the outcome, three parameters passed
 * through unchanged and the serialized check result.
 */
package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 对账任务
 *
 */
public class ActionCheckTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ActionCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }


    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        //任务整体描述
        String message = ResManager.loadKDString("正在对账中，请稍后。",
                "ActionCheckTask_01", "fi-bcm-business", new Object[0]);
        //初始化任务，右上角报错信息
        feedbackProgress(0, message, null);
        // Stop is checked here and again inside the try, before the parameters are read.
        if (this.isStop()) {
            this.stop();
        }
        // Stays true unless an exception is thrown. A "fail" result from the check does not change
        // it; that message sits under errorInfo inside executeCheckRes.
        Boolean success = Boolean.TRUE;
        String errorMessage = "";
        // Empty by default, so a serialized map is still sent when the check throws.
        Map<String, Object> executeCheckRes = new HashMap<>(16);
        try {
            if (this.isStop()) {
                this.stop();
            }
            //解析参数
            CheckParam checkParam = (CheckParam) ObjectSerialUtil
                    .deSerializedBytes((String) params.get("checkParam"));

            List<Tuple<Long, String, String>> entities =
                    (List<Tuple<Long, String, String>>) ObjectSerialUtil.deSerializedBytes((String) params.get("entities"));

            ActionCheck actionCheck = new ActionCheck(checkParam, entities, i ->
                    //任务执行进度
                    feedbackProgress((int) i, message, null)
            );

            //获取并保存校验结果
            executeCheckRes = actionCheck.executeCheck();
        } catch (Exception e) {
            // Can be null when the exception carries no message.
            errorMessage = e.getMessage();
            success = Boolean.FALSE;
            log.error(e);
        } finally {
            // Runs on both paths; the message is empty after success.
            feedbackProgress(100, errorMessage, null);
        }
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("message", errorMessage);
        //原接口加工参数 保持一致
        result.put("unOpenPeriodOrg", params.get("unOpenPeriodOrg"));
        result.put("permInfo", params.get("permInfo"));
        result.put("isAdjust", params.get("isAdjust"));
        //保存校验结果
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }
}
