/*
 * Returns selected organizations' merge-control records to the flow task they held before their
 * current one, for either EC or PC data as chosen by the "isEc" entry of the context data map.
 * init batch-loads everything later steps read into fields: merge data for the organizations and
 * for the parents of their share rows, open-period numbers, share rows filtered by merge
 * structure, the referenced flow tasks and config flags. check reads those fields, collects a
 * message for each rejected organization, and fills checkedList. submit reads checkedList and
 * taskMap, so the calls must run in the order init, check, submit. submit points each record back
 * at its last task, restores a status, adds one back-action task row per organization, and saves
 * both in one transaction.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Executes the back step of the merge flow, returning organizations to their previous task.
 */
public class MergeBackExecutor extends AbstractMergeFlowExecutor {

    /**
     * Merge data of the parent organizations, keyed by parent id.
     */
    private Map<Long, MergeData> parentDataMap = new HashMap<>(16);

    /**
     * Share organization records, keyed by organization number.
     */
    private Map<String, List<DynamicObject>> orgShareMap = new HashMap<>(16);

    /**
     * When set, parents whose merge structure marks the organization as not merged are skipped.
     */
    private boolean isBackNotCheckNotMergeOrg = false;

    /**
     * Merge-structure flags keyed by parent number (row) and organization number (column). Only a
     * cell holding FALSE causes a parent to be skipped, and only when isBackNotCheckNotMergeOrg is
     * set. A missing cell returns null and does not skip.
     */
    private Table<String, String, Boolean> orgIsMergeTable = HashBasedTable.create();

    /**
     * Copies the inherited group map into a TreeMap so the groups are walked in ascending integer
     * key order.
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup() {
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        return new TreeMap<>(orgGroup);
    }

    /**
     * Loads all lookups with batch calls up front, so check and submit do no per-organization
     * queries for merge data or tasks.
     */
    @Override
    protected void init() {
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        // Ids feed the merge-data load and numbers feed the open-period lookup. Both come from the
        // same sortOrg list.
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // The share rows are fetched by organization number and then filtered in place against the
        // merge structure for the fiscal year number and period. As a result, orgShareMap and
        // parentIds only reflect the rows that survive. One number can map to several rows, one
        // per parent.
        DynamicObjectCollection orgColl = OrgServiceHelper.getShareOrgList(modelId, sortOrg.stream().map(o -> o.getString("number")).collect(Collectors.toSet()));
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, ctx.getFyNum(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgColl);
        orgShareMap = orgColl.stream().collect(Collectors.groupingBy(o -> o.getString("number")));
        Set<Long> parentIds = orgColl.stream().map(o -> o.getLong("parent")).collect(Collectors.toSet());
        // Parent merge data is loaded with the same batch call, keyed by the parent ids taken from
        // the surviving share rows.
        parentDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, parentIds);
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        // For each organization, gathers the current and last task ids from its EC or PC record,
        // with 0 meaning no task. For example, current task 101 with last task 90 adds both ids.
        mcDataMap.forEach((orgId, mergeData) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0) {
                    taskIds.add(taskId);
                }
                long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                if (lastTaskId != 0) {
                    taskIds.add(lastTaskId);
                }
            }

        });
        // Parent tasks are collected from the parent's EC record only, whichever of EC or PC is
        // being returned. Parents without EC data add nothing.
        parentDataMap.forEach((parentId, pmcData) -> {
            if (pmcData == null || pmcData.getEcData() == null) {
                return;
            }
            long taskId = pmcData.getEcData().getLong("flowtask.id");
            if (taskId != 0) {
                taskIds.add(taskId);
            }
        });
        // A single query resolves every collected task id. check and submit read the step sort and
        // step type from taskMap.
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
        // The field is filled from the config parameter "isBackCheckOrgIsMerge".
        isBackNotCheckNotMergeOrg = ConfigServiceHelper.getBoolParam(modelId, "isBackCheckOrgIsMerge");
        orgIsMergeTable = InvestServiceHelper.getMergeStructInfoSetting(modelId, scenarioId, yearId, periodId);
    }

    @Override
    public ResultBox check() {

        // Messages are accumulated rather than thrown, so one call reports every rejected
        // organization. Only those that pass reach checkedList.
        ResultBox result = ResultBox.of();
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");

        // Ids of passing organizations and their parents, gathered for one permission lookup after
        // the loop.
        Set<Long> permOrgIds = new HashSet<>(16);

        checkedList = new ArrayList<>(sortOrg.size());
        for (DynamicObject org : sortOrg) {
            String orgNumber = org.getString("number");

            // Organizations whose period is not open are rejected when CM012 is on
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }

            long orgId = org.getLong("id");
            // The organization's own currency is its EC currency. The parent's currency serves as
            // the PC currency and stays null when there is no parent.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            String pcCurrency = null;
            if (orgNode.getParent() != null) {
                pcCurrency = orgNode.getParent().getCurrency();
            }
            if ("PC".equals(ecOrPc)) {
                // A parent numbered "Entity" means the organization sits directly under the root,
                // which cannot have PC data.
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
                // Same currency as the parent means there is no PC data
                if (Objects.equals(ecCurrency, pcCurrency)) {
                    result.add(String.format(MergeMessage.SKIP_NONEPC.getText(), orgNumber));
                    continue;
                }
            }
            MergeData mergeData = mcDataMap.get(orgId);
            McStatus mcStatus = mergeData.getMergeStatus();
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            // The key is the number and currency, for example "A01|CNY". A repeat of the same key
            // is skipped with no message. The dedupe runs after the period and currency checks but
            // before the missing-record check.
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }

            // Each organization and currency pair is handled only once
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }

            if (mcData == null) {
                result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                continue;
            }

            // Step permission is judged by the sort of the step of the organization's current
            // task. When the task is not in taskMap, this check is skipped.
            long taskId = mcData.getLong("flowtask.id");
            DynamicObject curTask = taskMap.get(taskId);
            if (curTask != null) {
                int stepSort = curTask.getInt("flowstep.sort");
                if (!mergeService.hasStepAuth(modelId, RequestContext.get().getCurrUserId(), stepSort, orgId)) {
                    result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                    continue;
                }
            }

            // The archive state only blocks an EC return.
            if ("EC".equals(ecOrPc) && mcStatus.getArchive().isArchive()) {
                result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                continue;
            }

            // Without a current task only the statuses "C" and "B" can be returned
            if (curTask == null) {
                String flowStatus = mcData.getString("flowstatus");
                if (!"C".equals(flowStatus)
                        && !"B".equals(flowStatus)) {
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
            } else {
                // A current task at a START step is reported as still processing.
                if (FlowStepTypeEnum.START.getValue().equals(curTask.getString("flowstep.steptype"))) {
                    result.add(String.format(MergeMessage.HAS_PROCESSING.getText(), orgNumber));
                    continue;
                }
            }

            // An organization with no share rows left after the merge-structure filter is dropped
            // without a message. It is never added to checkedList, so submit does not touch it.
            List<DynamicObject> shareOrgs = orgShareMap.get(orgNumber);
            if (shareOrgs == null) {
                continue;
            }
            if ("EC".equals(ecOrPc)) {
                // Converted data already committed for a parent currency blocks the return
                if (mcStatus.getConvertFlow().isSubmit()) {
                    // Only parents whose currency differs from the EC currency are examined. A
                    // convert row in that currency with flowstatus "C" records the parent. For
                    // example, an organization in CNY under a USD parent, holding a USD convert
                    // row at "C", is blocked and the message names the parent.
                    Set<String> pcOrgNumbers = new HashSet<>(shareOrgs.size());
                    for (DynamicObject orgDyn : shareOrgs) {
                        Long parentId = orgDyn.getLong("parent");
                        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                        String parentNumber = parentNode.getNumber();
                        String parentCurrency = parentNode.getCurrency();
                        List<DynamicObject> allConvertData = mergeData.getAllConvertData();

                        if (Objects.equals(parentCurrency, ecCurrency)) {
                            continue;
                        }
                        for (DynamicObject dyn : allConvertData) {
                            String currencyNumber = dyn.getString("currencynumber");
                            String flowStatus = dyn.getString("flowstatus");
                            if (Objects.equals(currencyNumber, parentCurrency) && "C".equals(flowStatus)) {
                                pcOrgNumbers.add(parentNumber);
                            }
                        }
                    }

                    if (!pcOrgNumbers.isEmpty()) {
                        result.add(String.format(MergeMessage.HAS_PCCOMMIT.getText(), orgNumber, String.join(",", pcOrgNumbers)));
                        continue;
                    }
                }

                // A parent that has submitted or is at a later step than this organization's last task blocks the return
                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                for (DynamicObject orgDyn : shareOrgs) {
                    Long parentId = orgDyn.getLong("parent");
                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                    String parentNumber = parentNode.getNumber();
                    // The root parent is skipped. When the flag is set, so is any parent whose
                    // merge-structure cell is FALSE for this organization.
                    if ("Entity".equals(parentNumber) || (isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {
                        continue;
                    }
                    // Both steps default to 0. A parent with no EC data or no known task therefore
                    // never blocks by the step comparison. If this organization's last task is
                    // unknown, any parent with a step sort above 0 blocks.
                    int parStep = 0;
                    int lastStep = 0;
                    MergeData pmcData = parentDataMap.get(parentId);
                    if (pmcData != null && pmcData.getEcData() != null) {
                        // A parent whose flow is already submitted is recorded without comparing
                        // steps.
                        if (pmcData.getMergeStatus().getFlow().isSubmit()) {
                            tipNumbers.add(parentNumber);
                            continue;
                        }

                        long parTaskId = pmcData.getEcData().getLong("flowtask.id");
                        DynamicObject parTask = taskMap.get(parTaskId);
                        if (parTask != null) {
                            parStep = parTask.getInt("flowstep.sort");
                        }
                    }
                    long lastTaskId = mcData.getLong("flowtask.lasttask.id");
                    DynamicObject lastTask = taskMap.get(lastTaskId);
                    if (lastTask != null) {
                        lastStep = lastTask.getInt("flowstep.sort");
                    }

                    // For example, a last task at step sort 2 against a parent at step sort 3
                    // blocks the return. Equal sorts pass.
                    if (lastStep < parStep) {
                        tipNumbers.add(parentNumber);
                        continue;
                    }
                }
                if (!tipNumbers.isEmpty()) {
                    result.add(String.format(MergeMessage.CANT_LOW.getText(), orgNumber, String.join(",", tipNumbers)));
                    continue;
                }
            }

            // For PC, a submitted parent with the same currency blocks the return
            if ("PC".equals(ecOrPc)) {
                Set<String> tipNumbers = new HashSet<>(shareOrgs.size());
                for (DynamicObject orgDyn : shareOrgs) {
                    Long parentId = orgDyn.getLong("parent");
                    IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, parentId);
                    String parentNumber = parentNode.getNumber();
                    if ("Entity".equals(parentNumber) || (isBackNotCheckNotMergeOrg && Boolean.FALSE.equals(orgIsMergeTable.get(parentNumber, orgNumber)))) {
                        continue;
                    }

                    // Only parents in the same currency as the PC currency can block. Parents in
                    // other currencies are passed over.
                    String sharePcCurrency = parentNode.getCurrency();

                    if (!Objects.equals(pcCurrency, sharePcCurrency)) {
                        continue;
                    }

                    McStatus parentMc = parentDataMap.get(parentId).getMergeStatus();

                    if (parentMc.getFlow().isSubmit()) {
                        tipNumbers.add(parentNumber);
                    }
                }
                if (!tipNumbers.isEmpty()) {
                    result.add(String.format(MergeMessage.PARENT_HASSUBMIT.getText(), orgNumber, String.join(",", tipNumbers)));
                    continue;
                }
            }

            // The parent id is added so that the CM021 branch below finds the parent's permission
            // in the same batch result.
            permOrgIds.add(orgId);
            if (orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                permOrgIds.add(orgNode.getParent().getId());
            }
            checkedList.add(org);
        }

        if (!permOrgIds.isEmpty()) {
            // Remove organizations without read-write permission on themselves or, with CM021, on their parent
            IDNumberTreeNode firstNode = MemberReader.findEntityMemberById(modelId, permOrgIds.iterator().next());
            Map<Long, PermEnum> permByMemberIds = MemberPermHelper.getPermByMemberIds("bcm_entitymembertree", modelId, permOrgIds, firstNode.getDimId());
            for (Iterator<DynamicObject> iterator = checkedList.iterator(); iterator.hasNext(); ) {
                DynamicObject org = iterator.next();
                long orgId = org.getLong("id");
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                IDNumberTreeNode parentNode = orgNode.getParent();
                String orgNumber = orgNode.getNumber();

                // CM021 and its exception set are re-read for every organization in checkedList.
                boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber());

                Set<String> exceptOrgs = new HashSet<>(8);
                if (boolParam) {
                    exceptOrgs = MemberPermHelper.getExceptOrgs(modelId);
                }

                PermEnum permEnum;
                // For example, with CM021 on, organization A under B, and B granted less than
                // READWRITE, A is removed. A missing map entry yields null, which also fails the
                // READWRITE test.
                if (parentNode != IDNumberTreeNode.NotFoundTreeNode
                        && !"Entity".equals(parentNode.getNumber())
                        && boolParam && !exceptOrgs.contains(orgNumber)) {
                    permEnum = permByMemberIds.get(parentNode.getId());
                } else {
                    permEnum = permByMemberIds.get(orgId);
                }

                if (PermEnum.READWRITE != permEnum) {
                    result.add(String.format(MergeMessage.NONE_PARENTPERM.getText(), orgNumber));
                    iterator.remove();
                }
            }

        }
        return result;
    }

    @Override
    protected ResultBox submit() {
        ResultBox result = ResultBox.of();
        // The step of the flow context becomes the step of every new back-action task.
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // Each organization gets a freshly generated global id for its new task row.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }

            long curTaskId = mcData.getLong("flowtask.id");

            long curStepId = mcData.getLong("flowtask.flowstep.id");

            long lastTaskId = mcData.getLong("flowtask.lasttask.id");

            // Status restored from the step type of the previous task
            String lastOpType = "";
            // A last task at a COMMIT step restores the COMMIT code, and one at a NOMAL step
            // restores the APPR code. Any other step type restores "B", as does having no last
            // task at all. A nonzero last task id that is missing from taskMap leaves the status
            // as the empty string.
            if (lastTaskId != 0) {
                DynamicObject lastTask = taskMap.get(lastTaskId);
                if (lastTask != null) {
                    String stepType = lastTask.getString("flowstep.steptype");
                    if (FlowStepTypeEnum.COMMIT.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.COMMIT.getCode();
                    } else if (FlowStepTypeEnum.NOMAL.getValue().equals(stepType)) {
                        lastOpType = StageOpTypeEnum.APPR.getCode();
                    } else {
                        lastOpType = "B";
                    }
                }
            } else {
                lastOpType = "B";
            }

            // The record now points at its previous task, or 0 when it had none, which undoes one
            // step of the flow.
            mcData.set("flowtask", lastTaskId);
            mcData.set("flowstatus", lastOpType);
            mcList.add(mcData);

            // The new task records the back action itself. bizid links it to the merge record,
            // while laststep and lasttask point at the step and task being left.
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", curStepId);
            task.set("lasttask", curTaskId);
            task.set("action", StageOpTypeEnum.BACK.getCode());
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);

        }
        // The record updates and the task inserts share one transaction. On any exception it is
        // marked for rollback so neither set persists, and the exception text is returned as an
        // error instead of being rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }

}
