/*
 * Base of the plan-step operators. A caller first passes the plan to initParams, which fixes the
 * model and empties the warnings, and then calls doOperation, where subclasses read the step's
 * parameters through getExecParams and calYearAndPeriod. calYearAndPeriod sets the scenario, year
 * and period fields that checkPeriodStatus and getEffectiveEntity pass on, so it must run after
 * initParams and before those filters. Org sets are built by getEntitySet, can be mapped to base
 * members by toBaseId, and are then narrowed in place by the filters.
 */
package kd.fi.bcm.task;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

/**
 * One operation step of an intelligent schedule plan: the plan gives the model, the step's
 * parameters give scenario, year and period; warnings are collected for the step's log.
 */
public abstract class Operator {

    /**
     * Set by calYearAndPeriod from the scenario member's number; it stays null when no enum
     * constant carries that number.
     */
    protected ScenarioMemberEnum scenarioMemberEnum;
    private long modelId;
    private long scenarioId;
    private long yearId;
    private long periodId;
    /**
     * Keeps insertion order and holds no duplicates, so a warning raised twice appears once, in
     * the order it was first raised. getWarningMsg returns this live set, not a copy.
     */
    private final Set<String> warningMsg = new LinkedHashSet<>(4);

    public void initParams(DynamicObject plan) {
        modelId = plan.getLong("model.id");
        // Cleared here so that an operator reused for another plan does not carry over the
        // previous run's warnings.
        warningMsg.clear();
    }

    /**
     * Whether the step may run after the one before: the first step and steps without strategy
     * always run, SUCCESS needs the step before to have succeeded, FAIL to have failed.
     */
    public boolean checkOperationStatus(DispatchStrategyEnum strategy, boolean preStatus, int seq) {
        // Example: seq 1 with SUCCESS and preStatus false still returns true, as does any seq
        // under NONE.
        if (seq <= 1 || strategy == DispatchStrategyEnum.NONE) {
            return true;
        }
        // Every strategy other than NONE and SUCCESS is treated like FAIL: with seq 3 and
        // preStatus true it returns false.
        return strategy == DispatchStrategyEnum.SUCCESS ? preStatus : !preStatus;
    }

    protected abstract boolean doOperation(DynamicObject operator, Map<String, Object> paramMap);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    protected long getModelId() {
        return modelId;
    }

    protected long getScenarioId() {
        return scenarioId;
    }

    protected long getYearId() {
        return yearId;
    }

    protected long getPeriodId() {
        return periodId;
    }

    protected DynamicObject getExecParams(DynamicObject operator) {
        // Loads the step's parameter record afresh by its execparamid, unlike getDynamicObject,
        // which reads through the cache.
        return BusinessDataServiceHelper.loadSingle(operator.getLong("execparamid"), "bcm_dspparamentity");
    }

    protected DynamicObject getDynamicObject(long id, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
    }

    /** Takes scenario, year and period from the step parameters; a missing year or period throws. */
    protected void calYearAndPeriod(DynamicObject param) {
        scenarioId = param.getLong("scenario_id");
        yearId = param.getLong("year_id");
        periodId = param.getLong("period_id");
        if (yearId == 0 || periodId == 0) {
            throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", "fi-bcm-formplugin", new Object[0]));
        }
        // Reads modelId, so initParams must have run first.
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        scenarioMemberEnum = null;
        // There is no break: if several constants shared the number, the last one in declaration
        // order would win.
        for (ScenarioMemberEnum e : ScenarioMemberEnum.values()) {
            if (e.number.equals(scenarioNumber)) {
                scenarioMemberEnum = e;
            }
        }
    }

    /** Throws when the executor lacks the function permission on the model. */
    protected void checkPermission(long modelId, String entityNum, String permItemId, long userId) {
        // A result of 0 from the permission check means no permission. The app id passed is that
        // of the CM application type, not the model.
        if (BcmBasePluginUtil.checkPermission(userId, modelId,
                AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId) == 0) {
            throw new KDBizException(ResManager.loadKDString("执行人无该操作的功能权限，请联系管理员。", "Operator_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /** Drops the orgs whose data period is not open. */
    protected void checkPeriodStatus(Set<Long> orgList) {
        InvRelationSearchService.dealPeriodOpen(modelId, orgList, scenarioId, yearId, periodId);
    }

    /** Drops the orgs the executor cannot write. */
    protected void dealNoPermOrg(Set<Long> orgList) {
        InvRelationSearchService.dealNoPermOrg(orgList, modelId);
    }

    /** Keeps only the orgs in effect in the year and period. */
    protected void getEffectiveEntity(Set<Long> orgList) {
        // retainAll narrows the caller's set to its intersection with the orgs the service
        // reports, so this depends on the year and period fields that calYearAndPeriod set.
        orgList.retainAll(InvRelationSearchService.getEffectiveEntity(orgList, modelId, scenarioId, yearId, periodId));
    }

    /** Org ids of the stored selection (a JSON list of id and scope), each widened by its scope. */
    @SuppressWarnings("unchecked")
    protected Set<Long> getEntitySet(String entityStr) {
        Set<Long> ids = new HashSet<>(16);
        // A null or empty selection yields an empty, modifiable set rather than an error.
        if (StringUtils.isEmpty(entityStr)) {
            return ids;
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) (List<?>) SerializationUtils.fromJsonStringToList(entityStr, Map.class);
        for (Map<String, Object> member : list) {
            Long id = LongUtil.toLong(member.get("id"));
            Object scope = member.get("scope");
            // A member without a scope is expanded with range 10. A scope that is not an integer
            // string makes parseInt throw NumberFormatException.
            int range = scope == null ? 10 : Integer.parseInt(scope.toString());
            // The hash set merges overlapping expansions, so a member reached from two selected
            // ids is kept once.
            ids.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", id, range, String.valueOf(modelId), DetailTypeEnum.OTHERS));
        }
        return ids;
    }

    /** Replaces shared (copied) members by the ids of their base members. */
    protected Set<Long> toBaseId(String entityName, Set<Long> ids) {
        Set<Long> baseIds = new HashSet<>(ids.size());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entityName, id);
            // Members without a base node keep their own id. Two copies of the same base collapse
            // into one id, so the result can be smaller than the input.
            baseIds.add(node.getBaseTreeNode() == null ? id : node.getBaseTreeNode().getId());
        }
        return baseIds;
    }
}
