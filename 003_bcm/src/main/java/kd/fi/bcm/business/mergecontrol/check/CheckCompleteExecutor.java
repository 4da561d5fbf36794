/*
 * Marks consolidation orgs as review-complete by setting checkstatus to "C" on their merge status
 * rows. doSubmit runs three steps in a fixed order. First, init resolves the org scope from the
 * context and loads one MergeData per org id into mcStatusMap. Next, check screens each org and
 * collects those that may change in checkedList. Last, submit writes "C" to those rows in one
 * update inside a transaction. The check messages are appended after the save result in a single
 * ResultBox, and subclasses override only check and submit.
 */
package kd.fi.bcm.business.mergecontrol.check;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.IMergeExecutor;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.model.ResultBox;

public class CheckCompleteExecutor implements IMergeExecutor {
    protected MergeControlService mergeService = MergeControlService.getInstance();
    protected McContext ctx;

    /**
     * Ids and numbers of the scoped orgs, used only by init to drive the batch loads.
     */
    private Set<Long> orgIds = new HashSet<>();
    private Set<String> orgNumbers = new HashSet<>();

    protected Map<Long, MergeData> mcStatusMap = new HashMap<>();
    protected List<DynamicObject> needOrgList = new ArrayList<>();
    protected List<DynamicObject> checkedList = new ArrayList<>();

    /**
     * Read from model parameter CM012 in init. When it is true, check also requires the org number
     * to be in periodStatusOpenOrgNumbers.
     */
    protected boolean OPEN_CM012 = false;
    protected Set<String> periodStatusOpenOrgNumbers = new HashSet<>();


    @Override
    public ResultBox doSubmit(McContext mcContext) {
        ctx = mcContext;
        init();
        // submit runs even when check reported errors, because it touches only rows that check
        // placed in checkedList. If none passed, it updates an empty array.
        ResultBox check = check();
        ResultBox result = submit();
        result.append(check);
        return result;
    }

    public void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long fyId = ctx.getFyId();
        long periodId = ctx.getPeriodId();

        // 取数处理范围
        Map<String, Object> dataMap = ctx.getDataMap();
        Boolean includeAllChildren = (Boolean) dataMap.get("includeChildren");
        Collection<SimpleItem> orgList = ctx.getOrgList();
        List<Long> selectOrgIds = orgList.stream().map(SimpleItem::<Long>getId).collect(Collectors.toList());

        needOrgList = getOrgListByScope(modelId, selectOrgIds, includeAllChildren);
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
        // The ids and numbers below are read from needOrgList after it has gone through this
        // merge-structure filter, so the batch loads cover the same list that check later
        // iterates.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, needOrgList);
        orgIds = needOrgList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        orgNumbers = needOrgList.stream().map(e -> e.getString("number")).collect(Collectors.toSet());

        // 初始化NULL数据
        MergeStatusService.getInstance().batchInitMcData(modelId, scenarioId, fyId, periodId, orgIds);
        mcStatusMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, fyId, periodId, orgIds);
        // Holds the org numbers whose period status, read from the datastatus field, is open for
        // this scenario, year and period.
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, fyId, periodId, "datastatus");
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
    }

    public ResultBox check() {
        ResultBox result = ResultBox.of();
        if (needOrgList.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }

        Set<String> dealOrgNumber = new HashSet<>(needOrgList.size());
        for (DynamicObject org : needOrgList) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
            // Orgs are deduplicated by number, not by id. The first row in the query's level, dseq
            // order is screened, and later rows with the same number are skipped silently.
            if (!dealOrgNumber.add(orgNumber)) {
                continue;
            }

            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                // Added with add rather than addError, so a closed period produces a plain
                // message, while the flow and status conflicts below produce errors.
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            MergeData mergeData = mcStatusMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject ecData = mergeData.getEcData();

            // 归并中 无法操作
            if (mcStatus.getFlow().isSubmit()) {
                result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                continue;
            }

            // 已复核
            if ("C".equals(ecData.getString("checkstatus"))) {
                result.addError(String.format(MergeMessage.HAS_CHECKED.getText(), orgNumber));
                continue;
            }

            checkedList.add(org);
        }

        return result;
    }

    public ResultBox submit() {
        ResultBox result = ResultBox.of();
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            MergeData mergeData = mcStatusMap.get(memberId);

            DynamicObject mcData = mergeData.getEcData();
            mcData.set("checkstatus", "C");
            mcList.add(mcData);
        }

        // On failure the transaction is marked for rollback, and the exception text is returned in
        // the result instead of being thrown.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }


    // 获取指定的组织层级 范围内组织集合
    private DynamicObjectCollection getOrgListByScope(long modelId, List<Long> orgIds, boolean includeAllChildren) {
        // When includeAllChildren is set, each selected id whose member-cache node has an id above
        // zero is kept, and a non-leaf also brings all its descendants. Ids without such a node
        // are dropped. For example, selecting P, whose children are A and B with A1 under A, gives
        // {P, A, B, A1}. When the flag is not set, the selected ids are used as given.
        Set<Long> scopeOrgIds = new HashSet<>(orgIds.size());
        if (includeAllChildren) {
            orgIds.forEach(orgId -> {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                if (orgNode.getId() > 0) {
                    if (orgNode.isLeaf()) {
                        scopeOrgIds.add(orgId);
                    } else {
                        scopeOrgIds.add(orgId);
                        scopeOrgIds.addAll(orgNode.getAllChildrenIds());
                    }
                }
            });
        } else {
            scopeOrgIds.addAll(orgIds);
        }

        // The query keeps only members of this model that are in scope, excludes rows whose
        // isexchangerate is not "0", and applies the user's read-or-write permission on the entity
        // dimension. It sorts by level, then dseq.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("id", "in", scopeOrgIds));
        // 排除组织汇率表
        filter.and(new QFilter("isexchangerate", "=", "0"));
        //集成组织权限
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
        filter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));
        DynamicObjectCollection sortOrg = QueryServiceHelper.query("bcm_entitymembertree",
                "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber," +
                        "currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                filter.toArray(), "level,dseq");
        return sortOrg;
    }

}
