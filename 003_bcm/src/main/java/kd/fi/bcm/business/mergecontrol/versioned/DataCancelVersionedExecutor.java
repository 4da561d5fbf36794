/*
 * Cancels the data version of consolidation entities for one model, scenario, year and period.
 * check prunes the inherited orgIds in place, keeping only entities that are versioned, have an
 * open period, are writable and are neither archive- nor flow-submitted. It records one message
 * for each entity it removes. submit then clears isversioned on the remaining entities' records
 * and removes their cube data scope in one transaction, then invalidates the cache entry for the
 * model, scenario, year and period. submit relies on check having pruned orgIds first.
 */
package kd.fi.bcm.business.mergecontrol.versioned;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 *数据取消版本
 */
public class DataCancelVersionedExecutor extends DataVersionedExecutor {

    /**
     * Merge data keyed by entity id, filled by check; an id with no merge data maps to null and
     * passes the archive and flow checks.
     */
    Map<Long, MergeData> mcDataMap = new HashMap<>();


    @Override
    public ResultBox check() {
        ResultBox result = ResultBox.of();
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // Numbers of entities currently versioned in this period; an entity missing from this set
        // fails the first check.
        Set<String> versionedOrgNumbers =meService.getAllVersionedOrgs(modelId,scenarioId,fyId,periodId);
        //打开期间的组织编码
        Set<String> periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, fyId, periodId, "datastatus");
        //获取写权限的组织
        Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        // Returns the members of orgIds that match a write permission on the Entity dimension;
        // every other entity is rejected below.
        Set<Long> writePermMembers = PermissionServiceImpl.getInstance(modelId)
                .matchWritePermMembers(dimId, "bcm_entitymembertree", orgIds);
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId,
                orgIds);

        // removeIf mutates the inherited orgIds, so submit and execCubeDataScope see only the
        // entities that passed. The rules run in order and only the first failure is reported,
        // e.g. an unversioned entity with a closed period gets only the not-versioned message.
        orgIds.removeIf(o -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, o);
            if (!versionedOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.NOT_VERSIONED.getText(), orgNode.getNumber()));
                return true;
            }
            if (!periodStatusOpenOrgNumbers.contains(orgNode.getNumber())) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNode.getNumber()));
                return true;
            }
            if (!writePermMembers.contains(orgNode.getId())) {
                result.add(String.format(MergeMessage.NONE_WRITEPERM.getText(), orgNode.getNumber()));
                return true;
            }
            MergeData mergeData = mcDataMap.get(o);
            // An entity whose archive or flow is already submitted keeps its version and is
            // removed from orgIds.
            if (mergeData != null && mergeData.getMergeStatus().getArchive().isSubmit()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNode.getNumber()));
                return true;
            }
            if (mergeData != null && mergeData.getMergeStatus().getFlow().isSubmit()) {
                result.add(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNode.getNumber()));
                return true;
            }
            return false;
        });
        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // When check removed every entity, an empty result is returned and no transaction is
        // opened.
        if (orgIds.isEmpty()) {
            //无需处理组织
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        // Loads the stored entity records for the remaining ids and stamps each with isversioned
        // false and the current server time as modifytime.
        DynamicObject[] mcData = MergeEntityService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        for (DynamicObject dyn : mcData) {
            dyn.set("isversioned", false);
            dyn.set("modifytime", TimeServiceHelper.now());
        }
        // When no id has a stored record, nothing is saved and the cache is left untouched.
        if (mcData.length == 0) {
            return result;
        }
        // 事务
        try (TXHandle tx = TX.required()) {
            try {
                // The save and the cube scope removal share one transaction; a failure in either
                // marks it for rollback, and the exception message is returned as an error.
                SaveServiceHelper.save(mcData);
                execCubeDataScope();
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.getMessage());
            }
        }

        // The cache entry is invalidated after the transaction even when it was rolled back, so
        // the next read reloads the stored state.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(meService.packKey(modelId, scenarioId, fyId, periodId));
        return result;
    }

    @Override
    protected void execCubeDataScope() {
        long modelId = ctx.getModelId();

        // The scope starts from the numbers of the remaining entities; the loop then adds the
        // String side of each pair from each entity's getMergeChildrenRelaWithParentPair, and the
        // Set removes repeats.
        Collection<String> orgNumbers = meService.getOrgNumber4Id(modelId, orgIds);

        Set<String> versionedOrgs = new HashSet<>(orgNumbers);
        for (String orgNumber : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNumber);
            // A new builder is created for each entity from the context's model, scenario, year
            // and period, and only direct children are expanded before the pairs are read.
            OrgBuilder build = OrgBuilder.build(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
            OrgNode orgNode = build.genOrgNode(org.getId());
            build.extendDirectChildren(orgNode);
            PairList<Long, String> pair = orgNode.getMergeChildrenRelaWithParentPair();
            versionedOrgs.addAll(pair.toList().stream().map(p -> p.p2).collect(Collectors.toSet()));
        }
        PairList<String, Object> pairList = new PairList<>();
        // The year, period and entity filters are added only when the collected set is non-empty.
        if(!versionedOrgs.isEmpty()){
            pairList.addPair(PresetConstant.FY_DIM, ctx.getFyNum());
            pairList.addPair(PresetConstant.PERIOD_DIM, ctx.getPeriodNum());
            pairList.addPair(PresetConstant.ENTITY_DIM, versionedOrgs);
        }
        // Removes the point scope for the collected year, period and entity filters in the cube of
        // the context's model and scenario.
        OlapServiceHelper.removePointScope(ctx.getModelNum(), ctx.getScenariodNum(), pairList);
    }
}
