/*
 * Runs as a scheduled background task that merges and aggregates reports for one organisation. It
 * deserializes an ExecuteContext from the params, builds the organisation node with its direct
 * children, and walks the context's reports in order. Completed or committed reports are only
 * collected, and they make the run unsuccessful. For dimension-saved templates, each member scope
 * is written onto the shared context before ReportMergeExecuteService runs. Progress is fed back
 * once per report, and the method ends by sending a result map with the outcome, the processed
 * templates and the organisation number and name as custom data.
 */
package kd.fi.bcm.formplugin.report.merge;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.ReportMergeExecuteService;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * 报表合并任务
 */
public class ReportMergeTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportMergeTask.class);
    /**
     * Dimension numbers excluded from scope analysis; every other dimension of the model must get
     * a member set from the template sheet before a scope is merged.
     */
    private final static List<String> notDimNumber = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail");

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "ReportMergeTask_0", "fi-bcm-formplugin", new Object[0]), null);
        String executeContextStr = (String) params.get("executeContext");
        // The context arrives serialized under the executeContext key and is one object for the
        // whole run, so each merge call overwrites its tmpscope and template number.
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);
        OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode((Long) ctx.getOrg().getId());
        // Loads the node's direct children before the same node is handed to every
        // ReportMergeExecuteService created below.
        build.extendDirectChildren(node);
        Map<Object, Object> dimNumberMap = DimensionUtil.getDimMap("bcm_dimension", "number", "shortnumber", LongUtil.toLong(ctx.getModel().id));
        List<String> needScopeDimNumber = new ArrayList(10);
        List<String> runSuccessTmpNumber = new ArrayList(10);
        // Keeps each model dimension number not in notDimNumber. The array built from it sets both
        // which dimensions are analysed and how many entries a complete scope must have.
        dimNumberMap.forEach((k, v) -> {
            if (!notDimNumber.contains(k.toString())) {
                needScopeDimNumber.add(k.toString());
            }
        });
        notDimNumber.forEach(dimNumberMap.keySet()::remove);
        String[] needScopeDimNumberArray = needScopeDimNumber.toArray(new String[0]);
        DynamicObject[] reports = ctx.getReports();
        List<String> completeTemplateNumber = new ArrayList(10);
        int time = reports.length;
        // Any exception stops the loop and is logged; the result below is still sent, listing
        // only the templates finished before the failure, and is marked unsuccessful.
        boolean failed = false;
        try {
            for (int i = 0; i < time; i++) {
                // Checked once per report, so a stop request is seen only between reports, never
                // between the scopes of one template.
                if (isStop()) {
                    stop();
                }
                DynamicObject report = reports[i];
                Long templateId = report.getLong("template.id");
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(templateId);
                String desc = String.format(ResManager.loadKDString("开始进行第 %1$s / %2$s 次循环，合并汇总模板 %3$s", "ReportMergeTask_1", "fi-bcm-formplugin", new Object[0]), i + 1, time, templateModel.getNumber());
                // Integer progress before the current report: with 4 reports it gives 0, 25, 50
                // and 75, so 100 is never sent from this loop.
                int progress = 100 * i / time;
                feedbackProgress(progress, desc, null);
                String reportStatus = report.getString("reportstatus");
                // Completed or committed reports are only recorded. Templates not saved by
                // dimension match neither branch, so they are neither merged nor listed.
                if (ReportStatusEnum.COMPLETE.status().equals(reportStatus) || ReportStatusEnum.COMMIT.status().equals(reportStatus)) {
                    completeTemplateNumber.add(templateModel.getNumber());
                } else if (templateModel.isSaveByDim()) {
                    // 按模板中解析出的维度成员范围逐个执行合并，只处理各维度都有成员的范围
                    List<Map<String, Set<String>>> scopeList = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateId), templateModel, needScopeDimNumberArray);
                    for (Map<String, Set<String>> memScope : scopeList) {
                        // A scope missing any required dimension is skipped: with 5 scope
                        // dimensions, a map with 4 entries is not merged.
                        if (needScopeDimNumberArray.length == memScope.size()) {
                            ctx.setTmpscope(memScope);
                            ctx.setTemplateNumber(templateModel.getNumber());
                            new ReportMergeExecuteService(node).executeService(ctx);
                        }
                    }
                    // Added once all scopes of the template have been looped, even when none
                    // passed the size check.
                    runSuccessTmpNumber.add(templateModel.getNumber());
                }
            }
        } catch (Exception e) {
            log.error(e);
            failed = true;
        }
        HashMap<String, Object> result = new HashMap();
        boolean success = !failed;
        // success is false because of a caught exception or because of completed or committed
        // reports.
        if (completeTemplateNumber.size() > 0) {
            success = false;
            // Hands the caller the numbers of the skipped completed or committed templates.
            result.put("number", completeTemplateNumber);
        }
        result.put("success", success);
        result.put("successTmp", runSuccessTmpNumber);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById((Long) ctx.getModel().id, (Long) ctx.getOrg().id);
        String orgNumber = "";
        String orgName = "";
        // An id of -1 means no entity member was found, and the number and name are then left
        // blank.
        if (orgNode.getId().longValue() != -1L) {
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber", orgNumber);
        result.put("orgName", orgName);
        feedbackCustomdata(result);
    }
}
