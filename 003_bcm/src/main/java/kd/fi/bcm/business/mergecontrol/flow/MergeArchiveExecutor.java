/*
 * Sets the archive status of consolidation data for the selected organisations and all their
 * descendants. doSubmit calls init, check and submit in that order on shared instance state. init
 * builds the level-sorted organisation list, filters it, and loads each organisation's data and
 * period status. check copies the organisations that may be archived into checkedList, and submit
 * saves archivestatus "D" on their records in one transaction. The check messages are appended
 * after the submit messages in the returned box.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * description: 整体归档
 */
public class MergeArchiveExecutor implements IMergeExecutor {
    public static final Log logger = LogFactory.getLog(MergeArchiveExecutor.class);


    protected McContext ctx;

    /**
     * Consolidation data per organisation id, loaded in init for every organisation left in
     * sortOrg.
     */
    private Map<Long, MergeData> mcDataMap = new HashMap<>();
    /**
     * Candidate organisations, sorted by ascending level; it can hold the same organisation twice
     * when a selected organisation is also below another selected one.
     */
    private List<DynamicObject> sortOrg = new ArrayList<>();
    /**
     * Filled by check and read by submit, so submit archives nothing unless check has run first.
     */
    private List<DynamicObject> checkedList = new ArrayList<>();

    /**
     * Value of model parameter CM012; when true, only organisations whose period is open may be
     * archived.
     */
    private boolean OPEN_CM012 = false;
    /**
     * Numbers of the organisations whose "datastatus" period status is open for this scenario,
     * year and period.
     */
    private Set<String> periodStatusOpenOrgNumbers = new HashSet<>();

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        ctx = mcContext;
        init();
        ResultBox check = check();
        // Submit runs even when check reported errors, because the errors have already removed
        // organisations from checkedList.
        ResultBox result = submit();
        result.append(check);
        return result;
    }

    public void init() {
        final long modelId = ctx.getModelId();
        final long scenarioId = ctx.getScenarioId();
        final long yearId = ctx.getFyId();
        final long periodId = ctx.getPeriodId();

        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toList());
        this.sortOrg = getAllArchiveOrgList(modelId, orgIds);

        //过滤合并组织结构
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, this.sortOrg);

        //过滤:无权限的组织
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        this.sortOrg = this.sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id"))).collect(Collectors.toList());

        //引用场景
        if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, ctx.getFyId(),
                    ctx.getPeriodId());
            // An empty versioned set leaves the list unfiltered rather than emptying it.
            if (!allVersionedOrgs.isEmpty()) {
                this.sortOrg = this.sortOrg.stream().filter(
                        e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }

        List<Long> sortOrgIds = this.sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // The list has its final contents at this point, so data is loaded only for organisations
        // that passed every filter.
        this.mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, sortOrgIds);

        //期间状态
        Set<String> sortOrgNumbers = this.sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        this.periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, sortOrgNumbers, scenarioId, yearId, periodId, "datastatus");
        this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
    }

    /**
     * 获取所选组织及其所有下级组织，按层级从小到大排序
     */
    private List<DynamicObject> getAllArchiveOrgList(long modelId, List<Long> orgIds) {
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // Ids whose node has a non-positive id are dropped together with their descendants.
            if (orgNode.getId() > 0) {
                scopeOrgIds.add(orgId);
                if (!orgNode.isLeaf()) {
                    scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                }
            }
        });
        DynamicObjectCollection sortOrg = OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
        // The sort is stable, so organisations on the same level keep the order returned by the
        // query.
        return sortOrg.stream().sorted(Comparator.comparingInt(org -> org.getInt("level"))).collect(Collectors.toList());
    }


    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (this.sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        Set<String> dealOrgNumber = new HashSet<>(this.sortOrg.size());
        this.checkedList = new ArrayList<>(this.sortOrg.size());
        boolean isClear = false;
        for (DynamicObject org : this.sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");

            // Skips duplicate numbers. For example, if both P and its child C are selected, C is
            // collected twice but checked only once.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }

            //CM012=false 不控制此校验
            if (OPEN_CM012 && !this.periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }


            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();

            if (!mcStatus.getFlow().isSubmit()) {
                result.addError(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                // Records that some organisation was not submitted; this can block the whole
                // archive further down.
                isClear = true;
                continue;
            }

            if (mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }
            this.checkedList.add(org);
        }


        // If any candidate is a non-leaf and any organisation was not submitted, nothing is
        // archived. For example, with parent P submitted and child C not, P is dropped as well. If
        // every candidate is a leaf, the submitted leaves are still archived.
        boolean isNotLeaf = this.sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        if (isNotLeaf && isClear) {
            ResultBox newResult = ResultBox.of();
            // The skip error is placed ahead of the per-organisation messages.
            newResult.addError(MergeMessage.SKIP_SUBMIT.getText());
            newResult.append(result);
            result = newResult;
            this.checkedList.clear();
        }
        return result;
    }

    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : this.checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData = mergeData.getEcData();
            // Archives the record only in memory; nothing is persisted until the update below.
            mcData.set("archivestatus", "D");
            mcList.add(mcData);
        }
        try (TXHandle tx = TX.required()) {
            try {
                // All checked records are saved in one call. When checkedList is empty, an empty
                // array is passed.
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                // Logs the number archived against the number of candidates, for example 3/5.
                logger.debug(OpItemEnum.ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + this.sortOrg.size());
            } catch (Exception e) {
                // Rolls back every record in the batch, and the exception text is returned as an
                // error instead of being thrown.
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }


}
