/*
 * Status for report activities: finishing is allowed only after every template group set up for
 * the activity has been reported for the entity. Cancel always succeeds through AbstractStatus.
 * checkFinish returns null when the check passes and a FALSE result with a message otherwise, the
 * same pattern as MergeStatus's period check.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

public class ReportStatus extends AbstractStatus {
    public ReportStatus(StatusContext statusContext) {
        super(statusContext);
    }

    @Override
    public ResultBox finish() {
        ResultBox resultBox = checkFinish();
        if (resultBox != null) {
            return resultBox;
        }
        return super.finish();
    }

    @Override
    public ResultBox cancel() {
        return super.cancel();
    }

    private ResultBox checkFinish() {
        ResultBox resultBox = null;
        long modelId = statusContext.getModelId();
        long entityId = statusContext.getEntityMemberId();
        // The entity member's currency limits the lookup of committed templates to that currency.
        String currencyNumber = MemberReader.findEntityMemberById(modelId, entityId).getCurrency();
        // 已上报过的组织和模板信息
        Set<Long> commitedTemplateGroup = ReportServiceHelper.getCommitTemplateByReport(statusContext.getModelId(), statusContext.getScenarioMemberId(),
                statusContext.getYearMemberId(), statusContext.getPeriodMemberId(), entityId, currencyNumber);
        // 该活动里配置的所有，上报报表
        List<Long> allTemplates = TaskRecordServiceHelper.getTaskRecordTemplateIds(modelId, entityId, UserTaskInfoModel.dynToModel(statusContext.getUserTaskInfoId()), true);
        // Templates are compared by group, not by id. For example, committed groups {1, 2} against
        // required {1, 3} fail on 3. An empty required set always passes, because containsAll is
        // then true.
        Set<Long> allTemplatesGroup = queryTemplateGroup(allTemplates);
        if (!commitedTemplateGroup.containsAll(allTemplatesGroup)) {
            resultBox = ResultBox.of();
            resultBox.setData(Boolean.FALSE);
            resultBox.add(ResManager.loadKDString("不满足完成条件，请检查：存在未上报的报表。", "ReportStatus_1", "fi-bcm-business", new Object[0]));
        }
        return resultBox;
    }

    private Set<Long> queryTemplateGroup(List<Long> templateIds) {
        String group = "group";
        // Reads only the group field of bcm_templateentity rows whose id is in the list. The set
        // drops repeated groups.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", group, new QFilter("id", "in", templateIds).toArray());
        return queryResult.stream().map(e -> e.getLong(group)).collect(Collectors.toSet());
    }
}
