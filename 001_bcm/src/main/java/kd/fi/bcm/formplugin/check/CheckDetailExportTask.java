/*
 * Reads ids, modelId, createType, showStyle and userScale from the job parameters, runs
 * CheckDetailExport and forwards its progress to the job with the same message. The outcome goes
 * back as custom data: success with fileUrl, or failure with the exception message.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Background job of the check page exporting the detail report of the chosen records; reports
 * success with the file's address, or the error.
 */
public class CheckDetailExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message = ResManager.loadKDString("正在导出明细对账报告，请稍后。", "CheckDetailExportTask_0", "fi-bcm-formplugin", new Object[0]);
        feedbackProgress(0, message, null);
        Map<String, Object> result = new HashMap<>(4);
        try {
            List<Long> ids = new ArrayList<>();
            for (Object id : (List<?>) params.get("ids")) {
                ids.add(LongUtil.toLong(id));
            }
            Object scale = params.get("userScale");
            CheckDetailExport export = new CheckDetailExport(LongUtil.toLong(params.get("modelId")), ids,
                    (String) params.get("createType"), (String) params.get("showStyle"),
                    scale == null ? null : Integer.valueOf(scale.toString()), p -> feedbackProgress(p, message, null));
            // Loading here means exportDetail finds the columns set and does not load them again.
            export.initService();
            result.put("fileUrl", export.exportDetail());
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        // Runs on success and failure alike, so the caller always gets 100 and a result.
        feedbackProgress(100, "", null);
        feedbackCustomdata(result);
    }
}
