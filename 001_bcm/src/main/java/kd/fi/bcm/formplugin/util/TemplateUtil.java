/*
 * Reads template status rows, switches templates between enabled and disabled while recording each
 * outcome in an OperationResult, and writes one formula sync status per template.
 * getTemplateStatus produces the id-to-row map that updateReportStatus takes. The status check
 * therefore runs against the queried status column, and each record is reloaded in full only for
 * saving.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;

/** 界面用模板工具：启用状态、公式同步状态 */
public class TemplateUtil extends kd.fi.bcm.business.util.TemplateUtil {

    /** 模板id -> 模板（id,number,name,status） */
    public static Map<Long, DynamicObject> getTemplateStatus(Object... templateIds) {
        // Ids with no matching template are simply absent from the returned map.
        Map<Long, DynamicObject> result = new HashMap<>(templateIds.length);
        QFilter filter = new QFilter("id", "in", Arrays.asList(templateIds));
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number,name,status", new QFilter[]{filter})) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /** 启用/禁用模板；已是目标状态的模板在 force 为false时记为失败 */
    public static void updateReportStatus(TemplateModel.TplStatus status, Map<Long, DynamicObject> templates,
            OperationResult result, boolean force, long modelId) {
        List<DynamicObject> changed = new ArrayList<>(templates.size());
        for (Map.Entry<Long, DynamicObject> entry : templates.entrySet()) {
            // The check uses the status from the queried row. With force set, templates already in
            // the target status are saved again.
            if (!force && status.getStatuValue().equals(entry.getValue().getString("status"))) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setMessage(String.format(ResManager.loadKDString("模板%s已是该状态。", "TemplateUtil_0", "fi-bcm-formplugin", new Object[0]),
                        entry.getValue().getString("number")));
                result.addErrorInfo(info);
                continue;
            }
            // The full record is reloaded because the queried row carries only four fields. A
            // template that no longer loads adds neither an error nor a success id.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(entry.getKey(), "bcm_templateentity");
            if (template != null) {
                template.set("status", status.getStatuValue());
                changed.add(template);
                result.addSuccessPkId(entry.getKey());
            }
        }
        if (!changed.isEmpty()) {
            // All changed templates are saved together in one call.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // Success requires no errors at all, including errors added before this call. One template
        // already in the target status makes the whole result unsuccessful, even if others
        // changed.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
    }

    /** 记录模板公式同步状态（每个模板一行） */
    public static void updateSyncFormulasStatus(List<Object> templateIds, Long modelId, TemplateSyncFormulaStatusEnum status) {
        List<DynamicObject> rows = new ArrayList<>(templateIds.size());
        for (Object templateId : templateIds) {
            // An existing row for this model and template is updated; if there is none, a new row
            // is created for the pair.
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bcm_sync_formulas_report", "model,template,status,creator,createtime",
                    new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
                row.set("model", modelId);
                row.set("template", templateId);
            }
            row.set("status", status.getIndex());
            // Creator and create time are overwritten on every update, so they show the last
            // writer rather than the first.
            row.set("creator", RequestContext.get().getCurrUserId());
            row.set("createtime", TimeServiceHelper.now());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            // All rows are saved in one call; an empty id list saves nothing.
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
