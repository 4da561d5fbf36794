/*
 * Cancels the archive status of the selected consolidation entities and all their descendants for
 * one model, scenario, year and period. doSubmit fixes the order: init expands and filters the
 * entity list and preloads merge data, open-period numbers and the CM012 flag into fields. check
 * reads those fields and fills checkedList, and submit writes only the records in checkedList.
 * Because these calls share instance state, they must run in this order on one context. The
 * returned box holds the submit outcome followed by the check messages.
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
 * 合并控制-取消归档
 */
public class MergeCancelArchiveExecutor implements IMergeExecutor {
    public static final Log logger = LogFactory.getLog(MergeCancelArchiveExecutor.class);
    /**
     * Set by doSubmit before anything else; init reads the model, scenario, year and period ids
     * from it, so it must be set first.
     */
    private McContext ctx;


    /**
     * 待取消归档组织的合并数据（包含本级、下级）
     */
    private Map<Long, MergeData> mcDataMap = new HashMap<>();
    /**
     * 待取消归档组织（包含本级、下级）
     */
    private List<DynamicObject> sortOrg = new ArrayList<>();
    /**
     * 校验通过的组织
     */
    private List<DynamicObject> checkedList = new ArrayList<>();
    /**
     * Value of model parameter CM012, loaded in init; when true, check rejects any entity whose
     * number is missing from periodStatusOpenOrgNumbers.
     */
    private boolean OPEN_CM012 = false;
    /**
     * Numbers of entities, among those kept by init, whose period status is open for the
     * datastatus field; read by check only when OPEN_CM012 is true.
     */
    private Set<String> periodStatusOpenOrgNumbers = new HashSet<>();
    private boolean isNotLeaf = false;

    @Override
    public ResultBox doSubmit(McContext mcContext) {
        this.ctx = mcContext;
        // 初始化，部分参数
        this.init();
        // 校验
        ResultBox check = this.check();
        // 提交
        ResultBox result = this.submit();
        // Check messages are appended after the submit result, so skipped entities are still
        // reported when the update succeeds.
        result.append(check);
        return result;
    }

    public void init() {
        long modelId = this.ctx.getModelId();
        long scenarioId = this.ctx.getScenarioId();
        long yearId = this.ctx.getFyId();
        long periodId = this.ctx.getPeriodId();
        Collection<SimpleItem> orgList = this.ctx.getOrgList();
        List<Long> orgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toList());
        // 选中组织及其全部下级
        this.sortOrg = this.getAllCancelArchiveOrgList(modelId, orgIds);
        this.isNotLeaf = sortOrg.stream().anyMatch(o -> !o.getBoolean("isleaf"));
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId,
                scenarioId, ctx.getFyNum(), periodId);
        // Applies the merge-structure filter for this scenario, year and period to the expanded
        // list before the permission filter runs.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, sortOrg);
        // Entities without permission in bcm_entitymembertree are dropped here without any
        // message, so check never reports them.
        Set<Long> noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree", modelId);
        sortOrg = sortOrg.stream().filter(o -> !noPermMembers.contains(o.getLong("id")))
                .collect(Collectors.toList());
        // 引用场景，要过滤掉原始场景里面没有版本的组织
        boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, scenarioId);
        if (quoteScene) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, ctx.getFyId(), ctx.getPeriodId());
            // An empty versioned set disables this filter, so in a quote scenario with no
            // versioned entities every entity stays in the list.
            if (!allVersionedOrgs.isEmpty()) {
                sortOrg = sortOrg.stream().filter(e -> allVersionedOrgs.contains(e.getString("number"))).collect(Collectors.toList());
            }
        }
        List<Long> sortOrgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // Merge data and open-period numbers are loaded in bulk for the final filtered list only;
        // check and submit then look them up by id or number from these fields.
        this.mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId,
                sortOrgIds);
        // 期间已打开的组织编码
        Set<String> sortOrgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        this.periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, sortOrgNumbers, scenarioId, yearId, periodId, "datastatus");
        this.OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
    }

    /**
     * 取选中组织及其全部下级，按层级倒序排列
     */
    private List<DynamicObject> getAllCancelArchiveOrgList(long modelId, List<Long> orgIds) {
        // Expands the selection to each selected id plus all of its descendants, then loads the
        // entity records and orders them by level.
        List<Long> scopeOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // Only ids whose cache node has a positive id are kept; any other selected id is
            // dropped together with its children.
            if (orgNode.getId() > 0L) {
                scopeOrgIds.add(orgId);
                if (!orgNode.isLeaf()) {
                    // All descendants are added, not just direct children; when a parent and its
                    // child are both selected the child id is added twice, and check skips a
                    // repeated number.
                    scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                }
            }
        });
        DynamicObjectCollection sortOrg = OrgServiceHelper.getOrgList(modelId, scopeOrgIds);
        // Sorts by level descending, so an entity with level 4 comes before one with level 3 and
        // is checked and updated first.
        return sortOrg.stream().sorted(Comparator.comparingInt((DynamicObject org) -> org.getInt("level")).reversed())
                .collect(Collectors.toList());
    }

    public ResultBox check() {
        ResultBox result = ResultBox.of();
        // When init's filters leave nothing, only the empty-data message is returned and
        // checkedList is not rebuilt, so on a fresh executor submit updates no records.
        if (this.sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        Set<String> dealOrgNumber = new HashSet<>(this.sortOrg.size());
        this.checkedList = new ArrayList<>(this.sortOrg.size());
        for (DynamicObject org : sortOrg) {
            String orgNumber = org.getString("number");
            // Set.add returns false for a number already seen, so each entity number is checked
            // and added to checkedList at most once.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }
            // 启用CM012参数时，组织的期间须已打开
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            long orgId = org.getLong("id");
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            // Only entities whose merge status shows them archived pass; a failing entity gets one
            // message for the first rule it breaks and is left out of checkedList.
            if (!mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.NOT_ARCHIVE.getText(), orgNumber));
                continue;
            }
            checkedList.add(org);
        }
        return result;
    }

    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(this.checkedList.size());
        for (DynamicObject dyn : this.checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData = mergeData.getEcData();
            // archivestatus is set to an empty string; no other field of the merge-data record is
            // changed here, and all records are saved together below.
            mcData.set("archivestatus", "");
            mcList.add(mcData);
        }
        // The update runs in a required transaction; on any exception the transaction is marked
        // for rollback and the exception text is returned as an error rather than thrown.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                // Logs updated records over all candidates, e.g. 3/5 when two of five entities
                // failed the checks.
                logger.debug(OpItemEnum.CANCEL_ARCHIVE.getName() + ResultStatusEnum.SUCCESS.getName()
                        + mcList.size() + "/" + this.sortOrg.size());
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }

        return result;
    }
}
