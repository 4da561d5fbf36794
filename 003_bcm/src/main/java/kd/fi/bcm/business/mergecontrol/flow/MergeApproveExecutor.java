/*
 * Runs one approval or commit step of a consolidation flow over a set of organizations, working on
 * either the entity-currency (EC) or the parent-currency (PC) merge data. The groups are ordered
 * from the highest group number down. init loads shared state into fields: which periods are open,
 * the merge data for each org, and the flow tasks that data points to. check then walks sortOrg,
 * adds a message for each org that fails a rule, and collects the orgs that pass into checkedList.
 * submit writes a new flow task for each checked org in one transaction, so init, check and submit
 * must run in that order.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 审批：逐个组织校验，校验通过的组织保存审批意见、步骤和状态。
 * </p>
 *
 */
public class MergeApproveExecutor extends AbstractMergeFlowExecutor {
    
    public static final Log logger = LogFactory.getLog(MergeApproveExecutor.class);
    
    /**
     * 按分组序号倒序排列
     */
    @Override
    protected TreeMap<Integer, List<DynamicObject>> sortGroup(){
        Map<Integer, List<DynamicObject>> orgGroup = super.getOrgGroup();
        // The comparator reverses natural order, so group numbers 1, 2 and 3 are iterated as 3, 2,
        // 1; putAll copies the base grouping into the reordered map.
        TreeMap<Integer, List<DynamicObject>> treeMap = new TreeMap<>((o1, o2) -> o2 - o1);
        treeMap.putAll(orgGroup);
        return treeMap;
    }
    
    /**
     * Fills the shared fields that check and submit read, with one batch load for each kind of
     * data rather than one query per org.
     */
    @Override
    protected void init(){
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        
        Map<String, Object> resultMap = ctx.getDataMap();
        // Only the exact value "EC" selects entity-currency data; any other value, including null,
        // falls through to the PC data.
        String ecOrPc = (String) resultMap.get("isEc");
        
        // 预加载期间状态、合并数据状态信息
        List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        // Holds the numbers of the orgs whose period datastatus is open; check consults it only
        // when CM012 is on.
        periodStatusOpenOrgNumbers = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus");
        OPEN_CM012 = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // Keyed by org id; check and submit look orgs up here without a null check, so each org in
        // sortOrg is expected to have an entry.
        mcDataMap = MergeStatusService.getInstance().batchLoadMcData(modelId, scenarioId, yearId, periodId, orgIds);
        
        // 批量加载阶段任务附加信息
        Set<Long> taskIds = new HashSet<>(orgIds.size());
        // A task id of 0 means the merge data has no flow task yet, so it is not fetched; the set
        // drops duplicate ids.
        mcDataMap.forEach((o, m) -> {
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = m.getEcData();
            } else {
                mcData = m.getPcData();
            }
            if (mcData != null) {
                long taskId = mcData.getLong("flowtask.id");
                if (taskId != 0L) {
                    taskIds.add(taskId);
                }
            }
        });
        DynamicObjectCollection flowTasks = FlowStepServiceHelper.getFlowTasks(taskIds);
        // Lets check compare each org's current task step without a query per org.
        taskMap = flowTasks.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t));
    }
    
    
    /**
     * Runs the rules for each org in a fixed order, and the first rule an org fails records a
     * message and moves on to the next org. An empty org list gives a message from add, while a
     * missing flow step gives an error from addError, and both return before any loading.
     */
    @Override
    protected ResultBox check(){
        ResultBox result = ResultBox.of();
        if (sortOrg.isEmpty()) {
            result.add(MergeMessage.EMPTY_DATA.getText());
            return result;
        }
        DynamicObject flowStep = ctx.getFlowStep();
        if (flowStep == null) {
            result.addError(MergeMessage.NONE_STEP.getText());
            return result;
        }
        long modelId = ctx.getModelId();
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        
        long stepId = flowStep.getLong("id");
        int stepSort = flowStep.getInt("sort");
        Map<String, Object> resultMap = ctx.getDataMap();
        String opType = (String) resultMap.get("stageoptype");
        String ecOrPc = (String) resultMap.get("isEc");
        String yearNum = ctx.getFyNum();
        String periodNum = ctx.getPeriodNum();
        String scenarioNum = ctx.getScenariodNum();
        
        Set<String> excludeOrgNumbers = new HashSet<>();
        // CM004
        boolean isCommitCheck = !Boolean.TRUE.equals(resultMap.get("forcecommit"));
        // The reconciliation-check gate is on only when the call is not forced, the operation is a
        // commit, and CM004 is enabled.
        isCommitCheck = isCommitCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        isCommitCheck = isCommitCheck && ConfigServiceHelper.getBoolParam(modelId, "CM004");
        Map<Long, Pair<String, String>> chkResultMap = new HashMap<>();
        Set<String> notCheckChkOrg = new HashSet<>();
        if (isCommitCheck) {
            List<Long> orgIds = sortOrg.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Each pair holds the EC result in p1 and the PC result in p2, and "U" blocks the org.
            // When isCommitCheck is false the map stays empty, so the PC test further down can
            // never fire either.
            chkResultMap = mergeService.getChkCheckResult(modelId, scenarioId, yearId, periodId, orgIds, null);
            // Orgs listed here are exempt from the EC reconciliation test only.
            notCheckChkOrg = ConfigServiceHelper.getConfigOfCMO04(modelId).p2;
        }
        //CM018 空前关账校验
        boolean isSettleCheck = ConfigServiceHelper.getBoolParam(modelId,"CM018");
        isSettleCheck = isSettleCheck && StageOpTypeEnum.COMMIT.getCode().equals(opType);
        // The closing check applies only to the monthly report scenario, with a year number that
        // begins with "FY" and a period number that begins with "M_M".
        boolean isMonth = "MRpt".equals(scenarioNum) && yearNum != null && yearNum.startsWith("FY") &&  periodNum != null && periodNum.startsWith("M_M");
        isSettleCheck = isSettleCheck && isMonth;
        String settleYearNum = yearNum;
        String settlePeriodNum = periodNum;
        if(isSettleCheck){
            // The stripped year and period numbers are kept apart for the ledger closing check;
            // the reconciliation key still uses the original numbers.
            settleYearNum = yearNum.substring(2);
            // Strips the prefixes, so a period "M_M05" becomes "05" for the ledger service.
            settlePeriodNum = periodNum.substring(3);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("number", "=", "CM018");
            qf.add("dentity.isshow", "=", "1");
            // Each visible CM018 setting row names an entity member and a range type; the range is
            // expanded into member numbers, and those orgs skip the ledger closing check.
            DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_checkledgersetting","number, dentity.num, dentity.rangevalue, dentity.oid",qf.toArray());
            dyc.forEach( p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", LongUtil.toLong(p.getString("dentity.oid")), p.getString("dentity.num"), p.getInt("dentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                //把不用检查的单位过滤出来
                excludeOrgNumbers.addAll(entitySet);
            });
        }

        
        Set<String> orgNumbers = sortOrg.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
        Map<String, DynamicObject> org2Perm = mergeService.getApprPerm(modelId, orgNumbers);
        // Only the PC branch uses this set: those orgs are dropped without a message.
        Set<String> nonMergeOrgs = mergeService.getNonMergeOrgs(modelId, scenarioId, yearId, periodId, orgNumbers);
        
        // Rebuilt on every call, so submit sees only the orgs that passed this run.
        checkedList = new ArrayList<>(sortOrg.size());
        // CM044
        boolean checkParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM044.getNumber());
        
        for (DynamicObject org : sortOrg) {
            long orgId = org.getLong("id");
            String orgNumber = org.getString("number");
         // 校验当前组织实体是否是开启状态
            if (OPEN_CM012 && !periodStatusOpenOrgNumbers.contains(orgNumber)) {
                // When CM012 is on, an org whose period is not open is reported and skipped.
                result.add(String.format(MergeMessage.NOT_OPENPERIOD.getText(), orgNumber));
                continue;
            }
            
            boolean isLeaf = org.getBoolean("isleaf");
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String ecCurrency = orgNode.getCurrency();
            // pcCurrency stays null for a node without a parent.
            String pcCurrency = null;
            if (orgNode.getParent()!=null) {
            	pcCurrency = orgNode.getParent().getCurrency();
            }

            if ("PC".equals(ecOrPc)) {
                if (orgNode.getParent() != null && "Entity".equals(orgNode.getParent().getNumber())) {
                    // For PC, a direct child of the root "Entity" is refused, and an org whose
                    // currency equals its parent's is skipped; Objects.equals also treats two null
                    // currencies as equal.
                    result.add(String.format(MergeMessage.ROOT_CANTPC.getText(), orgNumber));
                    continue;
                }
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
        // 货币基础上去重
            String orgAndCurrency;
            if ("EC".equals(ecOrPc)) {
                // The dedup key pairs the org with the relevant currency, for example "E01|USD". A
                // second org with the same key is skipped silently because dealOrgNumber already
                // holds it.
                orgAndCurrency = orgNumber + '|' + ecCurrency;
            } else {
                orgAndCurrency = orgNumber + '|' + pcCurrency;
            }
            if (!dealOrgNumber.add(orgAndCurrency)) {
                continue;
            }
            
            // 非法合并组织，跳过
            if ("PC".equals(ecOrPc) && nonMergeOrgs.contains(orgNumber)) {
                // Skipped with no message, unlike the other rules.
                continue;
            }
            
            // 是否有权限
            if (!mergeService.checkApprPerm(org2Perm, orgNumber, stepId)) {
                result.add(String.format(MergeMessage.NONE_PERM.getText(), orgNumber));
                continue;
            }
            if ("EC".equals(ecOrPc)) {
                // 是否归档、是否提交、是否试算
                if (mcStatus.getArchive().isArchive()) {
                    // For EC, an archived org gives a warning, while an org already submitted or
                    // not yet calculated gives an error.
                    result.add(String.format(MergeMessage.HAS_ARCHIVE.getText(), orgNumber));
                    continue;
                }
                if (mcStatus.getFlow().isSubmit()) {
                    result.addError(String.format(MergeMessage.HAS_SUBMIT.getText(), orgNumber));
                    continue;
                }
                if (!mcStatus.getCalculate().isSuccess()) {
                    result.addError(String.format(MergeMessage.NOT_CALC.getText(), orgNumber));
                    continue;
                }

                // 需要判断业务系统账簿是否已经关账
                if(isSettleCheck && !excludeOrgNumbers.contains(orgNumber) && isLeaf){
                    // Only leaf orgs outside the exclusion set are checked, using the stripped
                    // year and period. Only an explicit FALSE blocks the org, so a null reply lets
                    // it pass.
                    Boolean disResult = (Boolean)DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService", "isAccountBookClose" , new Object[] {orgNumber,null, settleYearNum, settlePeriodNum});
                    if(Boolean.FALSE.equals(disResult)){
                        result.add(String.format(MergeMessage.NOT_SETTLE.getText(), orgNumber));
                        continue;
                    }
                }
                
                // 勾稽检查是否执行中
                String model = MemberReader.findModelNumberById(modelId);
                // The key is built from the model number, org, scenario and the original year and
                // period numbers; a valid key means a reconciliation check is still running for
                // that org.
                String key = ChkCheckServiceHelper.generateKey(model, orgNumber, scenarioNum, yearNum, periodNum);
                if (ChkCheckServiceHelper.isKeyValid(key)) {
                    result.add(String.format(MergeMessage.CHK_CHECKING.getText(), orgNumber));
                    continue;
                }
                
                // 是否勾稽检查-平台的
                Pair<String, String> checkresult = chkResultMap.get(orgId);
                // EC uses p1 and is skipped for exempt orgs.
                if (isCommitCheck && !notCheckChkOrg.contains(orgNumber) && checkresult != null && "U".equals(checkresult.p1)) {
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }
                
                // 是否可操作
                if (!isLeaf) {
                    // For a parent org, a non-blank result names a sub-org that blocks this step
                    // sort, and that number goes into the message.
                    String subOrgNumber = mergeService.checkSubLevel(modelId, scenarioId, yearId, periodId, orgId, stepSort);
                    if (StringUtils.isNotBlank(subOrgNumber)) {
                        result.add(String.format(MergeMessage.CANT_HIGN.getText(), orgNumber, subOrgNumber));
                        continue;
                    }
                }
                
                // 是否全部PC组织都提交
                if (!isLeaf && StageOpTypeEnum.COMMIT.getCode().equals(opType)) {
                    // On commit, a parent org also needs every PC sub-org committed, and the
                    // blocking sub-org is named in the message.
                    String subOrgNumber = mergeService.checkSubPcStatus(modelId, scenarioId, yearId, periodId, orgId);
                    if (StringUtils.isNotBlank(subOrgNumber)) {
                        result.add(String.format(MergeMessage.HAS_PCNOTCOMMIT.getText(), orgNumber, subOrgNumber));
                        continue;
                    }
                }
                
                // CM044
                if (checkParam && StageOpTypeEnum.COMMIT.getCode().equals(opType) && !Objects.equals("C", mcData.getString("checkstatus"))) {
                    // With CM044 on, a commit needs the merge data checkstatus to be "C".
                    result.add(String.format(MergeMessage.NO_CHECKSTATUS.getText(), orgNumber));
                    continue;
                }
            }
            if ("PC".equals(ecOrPc)) {
                // 是否折算、提交
                if (!mcStatus.getConvert().isSuccess()) {
                    // For PC, conversion must have succeeded and the flow must already be
                    // submitted.
                    result.add(String.format(MergeMessage.NOT_CONVERT.getText(), orgNumber));
                    continue;
                }
                if (!mcStatus.getFlow().isSubmit()) {
                    result.add(String.format(MergeMessage.NOT_SUBMIT.getText(), orgNumber));
                    continue;
                }
                
                // 是否勾稽检查-平台的
                Pair<String, String> checkresult = chkResultMap.get(orgId);
                // PC uses p2 and has no exemption list.
                if (checkresult != null && "U".equals(checkresult.p2)) {
                    result.add(String.format(MergeMessage.NOT_CHECKUP.getText(), orgNumber));
                    continue;
                }
            }
            
            // 任务运行到当前节点或之后，不能退回之前节点
            long taskId = mcData.getLong("flowtask.id");
            // A taskId of 0 means no earlier task, so the org passes. A task id missing from
            // taskMap is reported. For example, a current task at sort 3 blocks steps with sort 3
            // or lower, while a step with sort 4 passes.
            if (taskId != 0) {
                DynamicObject curTask = taskMap.get(taskId);
                if (curTask == null) {
                    logger.debug("Flow task is not exist");
                    result.add(String.format(MergeMessage.NONE_TASK.getText(), orgNumber));
                    continue;
                }
                if (curTask.getInt("flowstep.sort") >= stepSort) {
                    result.add(String.format(MergeMessage.MUST_HIGN.getText(), orgNumber));
                    continue;
                }
            }
            // Only an org that passed every rule reaches this line.
            checkedList.add(org);
        }
        return result;
    }
    
    
    /**
     * Builds the new task rows and the changed merge data for checkedList, then saves both inside
     * one transaction. On failure the transaction rolls back and the exception text comes back as
     * an error rather than being thrown.
     */
    @Override
    protected ResultBox submit(){
        ResultBox result = ResultBox.of();
        
        long stepId = ctx.getFlowStep().getLong("id");
        Map<String, Object> resultMap = ctx.getDataMap();
        String ecOrPc = (String) resultMap.get("isEc");
        String opinion = (String) resultMap.get("opinion");
        String opType = (String) resultMap.get("stageoptype");
        
        List<DynamicObject> taskList = new ArrayList<>(checkedList.size());
        List<DynamicObject> mcList = new ArrayList<>(checkedList.size());
        for (DynamicObject dyn : checkedList) {
            long memberId = dyn.getLong("id");
            // A new global id for each org, so the merge data can point at its task before either
            // row is saved.
            long taskId = GlobalIdUtil.genGlobalLongId();
            MergeData mergeData = mcDataMap.get(memberId);
            DynamicObject mcData;
            if ("EC".equals(ecOrPc)) {
                mcData = mergeData.getEcData();
            } else {
                mcData = mergeData.getPcData();
            }
            // These must be read before the set calls below overwrite flowtask; otherwise lasttask
            // would point at the new task and break the chain to the earlier step.
            long lastTaskId = mcData.getLong("flowtask.id");
            long lastStepId = mcData.getLong("flowtask.flowstep.id");
            
            mcData.set("flowtask", taskId);
            mcData.set("flowstatus", opType);
            mcList.add(mcData);
            
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            task.set("id", taskId);
            // bizid links the task to the merge data row rather than to the org.
            task.set("bizid", mcData.getLong("id"));
            task.set("flowstep", stepId);
            task.set("laststep", lastStepId);
            task.set("lasttask", lastTaskId);
            task.set("action", opType);
            task.set("actor", UserServiceHelper.getCurrentUserId());
            task.set("finishtime", TimeServiceHelper.now());
            task.set("opinion", opinion);
            task.set("traceid", RequestContext.get().getTraceId());
            taskList.add(task);
        }
        try (TXHandle tx = TX.required()) {
            try {
                // The merge data is updated first and the new tasks saved second; a failure in
                // either rolls back both.
                SaveServiceHelper.update(mcList.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
                // Logs the saved count against all orgs, for example 3/5 when two orgs failed
                // check.
                logger.debug(StageOpTypeEnum.getEnumByCode(opType).getText() + ResultStatusEnum.SUCCESS.getName() + mcList.size() + "/" + sortOrg.size());
            } catch (Exception e) {
                // Marks the transaction for rollback so that the earlier update is undone if the
                // save throws.
                tx.markRollback();
                result.addError(e.toString());
            }
        }
        return result;
    }
    
}
