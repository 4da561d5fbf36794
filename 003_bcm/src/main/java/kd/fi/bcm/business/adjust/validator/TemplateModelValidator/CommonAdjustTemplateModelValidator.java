/*
 * Filters a list of common adjustment template models in place, removing templates, organizations
 * and entry rows that fail status or dimension-member checks and logging each reason under the
 * template number. Callers set the check data and context before calling validate. validate first
 * batch-loads organization numbers, flow status, the period-open set and phase status into fields.
 * It then prunes each template's organization scope and entries against that state. Finally
 * afterValidate clears the fields, so they hold data only for the duration of one validate call.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.DebugLogCollector;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.IValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Validates by mutation: nothing is returned, and the caller's list, org scopes and entry lists
 * shrink directly.
 */
public class CommonAdjustTemplateModelValidator implements IValidator<List<CommonAdjustTemplateModel>> {

    /**
     * Supplies model, scenario, year, period and the dimension list used by every lookup; must be
     * set via setCtx before validate.
     */
    private AdjustOperationContext ctx;

    /**
     * Same list object the caller passed in, so removals here are visible to the caller.
     */
    private List<CommonAdjustTemplateModel> checkDataList;
    /** 组织
     * @key 组织
     * @value 组织Number
     */
    private final Map<Long, String> orgIdMap = new HashMap<>(100);
    /** 流程状态*/
    private Map<Long, McStatus> mcStatusMap = null;
    /** 期间管理启用*/
    private Set<String> periodStatusOpenOrgNum ;
    /**
     * 阶段管理*/
    private Map<Long, McStatus> org2MC;

    /**
     * May be null, in which case every failure reason is silently discarded.
     */
    private final DebugLogCollector debugLogCollector;

    public CommonAdjustTemplateModelValidator(DebugLogCollector debugLogCollector) {
        this.debugLogCollector = debugLogCollector;
    }

    /**
     * Records one failure reason keyed by template number, only when a collector was supplied.
     */
    private void addLog(String tmpNum,String logInfo) {
        if (debugLogCollector != null) {
            debugLogCollector.addDebugLog(tmpNum,logInfo);
        }
    }

    /**
     * Collects every organization that will be checked, then loads all per-organization state in
     * batch so the per-template checks need no further queries.
     */
    private void beforeValidate() {
        checkDataList.forEach(tmp -> {
            // Merge-related processes are checked through their merge node only, so the individual
            // scope organizations are not added.
            if(OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess())) {
                orgIdMap.put(tmp.getMergeNode().getId(),tmp.getMergeNode().getNumber());
            }else{
                tmp.getOrgScope().forEach(org -> {
                    String s = orgIdMap.put(org, MemberReader.findEntityMemberById(ctx.getModelNum(), org).getNumber());
                });
            }

        });

        // Flow and archive status keyed by organization id, for the current scenario, year and
        // period.
        mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(),ctx.getPeriodId());

        // When model parameter CM012 is off, the period-open set stays null, and checkPeriodStatus
        // lets every organization pass.
        if(ConfigServiceHelper.getBoolParam(Long.valueOf(ctx.getModelId()), "CM012")){
            periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(),
                    new HashSet<>(orgIdMap.values()), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
        }

        // Loaded with the same arguments as mcStatusMap; read only by the phase check.
        org2MC = McStatus.batchGetMcStatus(ctx.getModelId(), orgIdMap.keySet(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());

    }

    /**
     * Delegates to the context's cache, which runs the loader for the key through the context.
     */
    public <T> T getFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        return ctx.getUsetObjectFromCache(key, loader);
    }

    @Override
    public void validate() {
        // A null or empty list returns before any state is loaded, so afterValidate is not needed.
        if (CollectionUtils.isEmpty(checkDataList)){
            return;
        }
        /*先把组织流程、期间管理、智能合并阶段先获取*/
        beforeValidate();
        /*校验Model，如果不通过，直接移除*/
        checkDataList.removeIf(tmp -> {
            // A template that fails the model check is dropped without its entries being examined.
            if(!checkTemplateModel(tmp)){
                return true;
            }else {
                // Entries are pruned only for templates that passed, and a template left with no
                // entries is dropped as well.
                tmp.getEntries().removeIf(entry -> !checkTemplateEntry(tmp,entry));
                if (tmp.getEntries().isEmpty()){
                    addLog(tmp.getNumber(),ResManager.loadKDString("无可用明细分录。","CommonAdjustTemplateModelValidator_0", "fi-bcm-business"));
                    return true;
                }
                return false;
            }
        });
        // Runs only after a non-empty validation, clearing state so the next call cannot reuse
        // stale statuses.
        afterValidate();
    }


    /**
     * Returns true when the template survives. As a side effect, failing organizations are removed
     * from its scope.
     */
    private boolean checkTemplateModel(CommonAdjustTemplateModel tmp) {

        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess());

        // For a merge process a single failing merge node rejects the whole template.
        if (hasMerge && checkFlowAndPeriodControlStatus(tmp,tmp.getMergeNode())) {
            return false;
        }

        // Every scope organization is checked to confirm it exists, but status checks apply only
        // when the process is not merge-related.
        tmp.getOrgScope().removeIf(org -> {
            final IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(ctx.getModelNum(), org);
            //1、组织不存在
            if(IDNumberTreeNode.NotFoundTreeNode == orgNode){
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("组织%s不存在","CommonAdjustTemplateModelValidator_1", "fi-bcm-business"),org));
                return true;
            }
            //若不合并，需校验流程状态与期间管理状态
            if(!hasMerge) {
                return checkFlowAndPeriodControlStatus(tmp, orgNode);
            }

            return false;
        });

        // Example: scope {1, 2} where 1 is unknown and 2 is archived ends up empty, so the
        // template is rejected.
        if (tmp.getOrgScope().isEmpty()){
            addLog(tmp.getNumber(),ResManager.loadKDString("可用组织范围为空","CommonAdjustTemplateModelValidator_7","fi-bcm-business"));
            return false;
        }

        return true;
    }

    /**
     *
     * @param tmp 取数模型
     * @param org 组织实体成员
     * @return 合格返回false
     */
    private boolean checkFlowAndPeriodControlStatus(CommonAdjustTemplateModel tmp,IDNumberTreeNode org) {

        // An organization with no status record passes all four checks, including the period check
        // nested below.
        McStatus mc = mcStatusMap.get(org.getId());
        if (mc != null) {
            //2、若已归档
            if (mc.getArchive().isArchive()) {
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("组织%s已归档","CommonAdjustTemplateModelValidator_3", "fi-bcm-business"),org.getNumber()));
                return true;
            }
            //3、若标准流程、合并规则流程、上报流程，根据流程不同，检查该流程是否已经提交
            if (!checkFlowStatus(mc, tmp, org.getId())) {
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("组织%s已提交","CommonAdjustTemplateModelValidator_4", "fi-bcm-business"),org.getNumber()));
                return true;
            }
            //4、期间管理状态
            if (!checkPeriodStatus(org.getId())) {
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("组织%s期间管理未开启","CommonAdjustTemplateModelValidator_5", "fi-bcm-business"),org.getNumber()));
                return true;
            }
            //5、智能合并中对应的阶段状态是否已提交
            if (!checkPhaseSubmitGrpStatus(tmp, org.getId())) {
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("组织%s在智能合并中对应的状态不是处理中","CommonAdjustTemplateModelValidator_6", "fi-bcm-business"),org.getNumber()));
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the organization number through orgIdMap. Example: id 1001 mapped to "A01" passes
     * only if "A01" is in the open set.
     */
    private boolean checkPeriodStatus(long org) {
        return periodStatusOpenOrgNum == null || periodStatusOpenOrgNum.contains(orgIdMap.get(org));
    }

    /**
     * 检查流程状态
     *
     * @param mc 组织的流程状态对象实例
     * @param tmp 取数模型
     * @param org 组织ID
     * @return 返回false代表检查不通过，true则通过
     */
    private boolean checkFlowStatus(McStatus mc, CommonAdjustTemplateModel tmp, long org) {
        //针对依赖组织的流程，则直接处理
        if(OrgRelaProcessMembPool.isRelaProcess(tmp.getProcess()) && AdjustCheckDataSysToMDDValidator.submitProcessList.contains(tmp.getProcess())) {
            //提交过的流程不可用,直接校验已上报
            return !mc.getFlow().isSubmit();
        }

        // RAdj templates are judged by the pc flow submit flag rather than the main flow.
        if("RAdj".equals(tmp.getProcess())) {
            //提交过的流程不可用
            return !mc.getPcFlow().isSubmit();
        }

        // Processes matching neither branch always pass the flow check.
        return true;
    }

    /**
     * 校验智能合并中对应的阶段状态，RAdj流程不校验
     *
     * @param tmp 取数模型
     * @param orgId 组织ID
     * @return 已提交返回false，否则返回true
     */
    private boolean checkPhaseSubmitGrpStatus(CommonAdjustTemplateModel tmp, long orgId) {
        String process = tmp.getProcess();
        // RAdj is exempt here because its flow state was already judged in checkFlowStatus.
        if ("RAdj".equals(process)) {
            return true;
        }
        McStatus mcstatus = org2MC.get(orgId);
        // Passes when no phase status exists; fails only on an explicit submit flag.
        if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
            return false;
        }
        return true;
    }

    private boolean checkTemplateEntry(CommonAdjustTemplateModel tmp, CommonTemplateEntry entry) {

        // Collectors.toMap throws IllegalStateException if two common entries share a dimension
        // number.
        Map<String,Long> comDimMap = tmp.getCommDimensionEntries().stream().collect(Collectors.toMap(com -> com.getDimension().getNumber(), p -> p.getMember().getId()));

        // A row without Account uses id 0, which then fails the member-existence check in the
        // loop.
        long accId = (long) entry.getRowData().getOrDefault("Account",0L);
        //科目
        IDNumberTreeNode accNode = MemberReader.findMemberById(tmp.getModelId(), "bcm_accountmembertree", accId);
        IDNumberTreeNode dimTree = null;
        //科目有效性
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, ctx.getModelId());
        for(Dimension dim:ctx.getSctx().getDimensions()){
            //不分析特殊维度
            if ("Entity".equals(dim.getNumber()) || "Scenario".equals(dim.getNumber()) || "Year".equals(dim.getNumber()) || "Period".equals(dim.getNumber())) {
                continue;
            }
            //数据行是否有赋值，有则优先级高
            long memId = (long) entry.getRowData().getOrDefault(dim.getNumber(), comDimMap.getOrDefault(dim.getNumber(),0L));

            dimTree = MemberReader.findMemberById(ctx.getModelNum(), dim.getEntity(), memId);

            //"关联组织"需特殊处理
            if ("MyCompany".equals(dim.getNumber()) && SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber()) && SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())){

                for(Long orgId : tmp.getOrgScope()){

                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById( ctx.getModelNum(), orgId);
                    IDNumberTreeNode realMcNode = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber() , orgNode.getNumber());

                    if (realMcNode == IDNumberTreeNode.NotFoundTreeNode || StorageTypeEnum.LABEL == realMcNode.getStorageType()){
                        dimTree = realMcNode;
                        break;
                    }
                }
            }

            //1、判定维度成员是否存在
            if(IDNumberTreeNode.NotFoundTreeNode .equals(dimTree)){
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("%s成员不存在","CommonAdjustTemplateModelValidator_8","fi-bcm-business"),dim.getName()));
                return false;
            }
            //2、判定成员是否为非明细
            if(!dimTree.isLeaf()){
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("维度%1$s成员%2$s(%3$s)不能为非明细","CommonAdjustTemplateModelValidator_9","fi-bcm-business"),dim.getName(),dimTree.getNumber(),dimTree.getName()));
                return false;
            }
            //3、判定科目有效性
            Set<Long> accDimVal = accountDimValMap.get(dim.getNumber());
            if (accDimVal != null && !accDimVal.contains(memId)) {
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("维度%1$s下%2$s成员不满足科目(%3$s)的有效性","CommonAdjustTemplateModelValidator_11","fi-bcm-business"),dim.getName(),dimTree.getName(),accNode.getNumber() ));
                return false;
            }
            //4、存储类型为标签成员
            if(StorageTypeEnum.LABEL == dimTree.getStorageType()){
                addLog(tmp.getNumber(),String.format(ResManager.loadKDString("维度%1$s下%2$s成员存储类型为标签成员","CommonAdjustTemplateModelValidator_12","fi-bcm-business"),dim.getName(),dimTree.getName()) );
                return false;
            }
            //5、科目校验
            if("Account".equals(dim.getNumber())){
                DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                //5.1数据类型为文本，日期，枚举类型
                if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType){
                    addLog(tmp.getNumber(),String.format(ResManager.loadKDString("科目下%s成员数据类型为文本，日期，枚举成员","CommonAdjustTemplateModelValidator_13","fi-bcm-business"),dimTree.getName()) );
                    return false;
                }
                //5.2不为借方或贷方的科目，不可选取
                else if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))){
                    addLog(tmp.getNumber(),String.format(ResManager.loadKDString("科目下%s成员不存在借贷方向","CommonAdjustTemplateModelValidator_14","fi-bcm-business"),dimTree.getName()) );
                    return false;
                }

                //5.3计算类科目，不可选取
                else if ((Boolean) dimTree.getProperty("iscaltype")){
                    addLog(tmp.getNumber(),String.format(ResManager.loadKDString("科目下%s成员为计算类科目","CommonAdjustTemplateModelValidator_15","fi-bcm-business"),dimTree.getName()) );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resets shared state; orgIdMap is final, so it is cleared rather than replaced.
     */
    private void afterValidate() {
        mcStatusMap = null;
        periodStatusOpenOrgNum = null;
        org2MC = null;
        orgIdMap.clear();
    }

    @Override
    public void setCheckData(final List<CommonAdjustTemplateModel> checkData) {
        checkDataList = checkData;
    }

    @Override
    public void setCtx(final AdjustOperationContext context) {
        ctx = context;
    }

    /**
     * Ignored; failures surface only through addLog and the removals.
     */
    @Override
    public void setValidateResult(OperationResult op) {

    }

    @Override
    public void setAdjLog(AdjRecordLog log) {

    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {

    }

    @Override
    public Boolean isOnlyWarning() {
        return false;
    }

    @Override
    public Boolean isContinueValidate(List<CommonAdjustTemplateModel> checkData) {
        // Validation continues only when at least one template is present.
        if (checkData == null || checkData.size() < 1){
            return false;
        }
        return true;
    }

}
