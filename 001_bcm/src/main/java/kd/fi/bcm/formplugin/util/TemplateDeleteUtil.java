/*
 * Deletes the given report templates of one model in a single call. It then marks the shared
 * result as successful only when the result holds no errors.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** 批量删除体系下的报表模板 */
public class TemplateDeleteUtil {

    public static void deleteTemplates(Long modelId, List<Object> templateIds, List<String> templateNumbers, OperationResult result) {
        // A null or empty id list returns at once and leaves the result untouched.
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }
        // The model condition keeps ids that belong to other models out of the delete.
        DeleteServiceHelper.delete("bcm_templateentity",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", templateIds)});
        // Errors added to the result by earlier steps also make it unsuccessful.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
    }
}
