/*
 * Writes error records to bcm_error_log in a separate transaction opened with TX.requiresNew, so
 * the record's commit or rollback is independent of the caller's transaction. A failed save is
 * logged and never thrown to the caller.
 */
package kd.fi.bcm.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 记录日志
 */
public class ErrorLogServiceHelper  {

    private static final String BCM_ERROR_LOG = "bcm_error_log";

    private static final Log logger = LogFactory.getLog(ErrorLogServiceHelper .class);

    private ErrorLogServiceHelper(){

    }

    /**
     * Joins both parts into one text. For example, command "calc" and message "timeout" become
     * "command:calc", a newline, then "message:timeout".
     */
    public static void saveErrorLog(Long modelId, String bizType, String command, String message){
        StringBuilder text = new StringBuilder();
        text.append("command:").append(command).append("\n");
        text.append("message:").append(message);
        saveErrorLog(modelId, bizType, text.toString());
    }
    public static void saveErrorLog(Long modelId, String bizType, String message) {
        // Try-with-resources closes the handle, which ends the new transaction; on error,
        // markRollback makes that end a rollback.
        try(TXHandle tx = TX.requiresNew(BCM_ERROR_LOG)){
            try {
                DynamicObject errorLog = BusinessDataServiceHelper.newDynamicObject(BCM_ERROR_LOG);
                errorLog.set("model",modelId);
                errorLog.set("biztype",bizType);
                errorLog.set("traceid", RequestContext.get().getTraceId());
                errorLog.set("message",message);
                errorLog.set("createtime",TimeServiceHelper.now());
                errorLog.set("creator", RequestContext.get().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[]{errorLog});
            }catch (Exception ex){ //本方法不抛错，抛错由外部决定
                logger.error(ex);
                // Only the error-log transaction is rolled back; the exception is logged and
                // swallowed.
                tx.markRollback();
            }
        }
    }
}
