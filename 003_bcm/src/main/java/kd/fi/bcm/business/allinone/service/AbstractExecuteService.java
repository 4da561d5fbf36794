/*
 * Runs one organisation's step of a progress-tracked batch run. executeService stores the context,
 * then initEnv builds the organisation node, checks its currencies, loads the merge status and
 * records which optional dimensions the model has. It then checks for an abort and calls the
 * subclass hooks in the order before, do, after. In the finally block the error log and the
 * per-organisation rule logs are written to the progress record under a distributed lock, and the
 * heartbeat is refreshed. Rule logs are shared between organisations through the app cache under
 * the key "progressId|orgNumber", and the entry context gathers them into one tree-shaped log.
 * Subclasses use the helpers here to run business rules and aggregation scripts.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.ProcessStatusHeartBeatChecker;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

/**
 * 组织处理抽象类
 */
public abstract class AbstractExecuteService implements IExecuteService {

    protected WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Scope name given to every AggScriptBuilder made in buildAggScript.
     */
    protected static final String KEY_SCOPE = "SCOPE_4_AllInOne";
    /**
     * Set at the start of executeService; nearly every other method reads it, so they need it set
     * first.
     */
    protected ExecuteContext _ctx;
    protected McStatus status;
    /**
     * Built once by initEnv when still null, so a subclass can preset it to skip the build.
     */
    protected OrgNode orgNode;
    /**
     * Created on first use from the _ctx and orgNode of that moment and reused afterwards.
     */
    private BizRuleExecuteService bizRuleSrv;
    /**
     * This flag and the next two are only set to true, by initEnv, when the model's dimension list
     * contains the matching preset dimension; getNormalAggDims reads them.
     */
    protected boolean isExistMultiGAAP = false;
    protected boolean isExistDataSort = false;
    protected boolean isExistMyCompany = false;
    protected List<String> defaultHandleChangeTypes;
    /**
     * Holds the error text from collectLog; when it is non-empty, saveProcessRecord appends it to
     * the failed log and marks the progress as failed.
     */
    protected StringBuilder logCollector = new StringBuilder();
    protected boolean isExistExtDimension = false;

    @Override
    public void executeService(ExecuteContext ctx) {
        this._ctx = ctx;
        logger.startWatch();
        // Puts the progress id as a node prefix and an all-in-one flag in the per-thread cache for
        // code that runs later on this thread.
        ThreadCache.put("cache_node_prefix", "" + ctx.getProgressId());
        ThreadCache.put("all_in_one_thread", true);
        // 组织的AOE处理
        try {
            // Throws KDBizException when a required currency is missing; the catch below logs it
            // and wraps it.
            initEnv();
            // 判断是否要执行service
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            } else {
                logger.info(String.format(ResManager.loadKDString("组织[%s]-财年[%s]期间[%s]跳过执行。", "AbstractExecuteService_6", "fi-bcm-business", new Object[0]), _ctx.getOrg().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber()));
            }
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织[%s]执行时出现异常。 ", "AbstractExecuteService_7", "fi-bcm-business", new Object[0]), _ctx.getOrg().getNumber());
            logger.error(msg, e);
            collectLog(e);
            throw new BcmCslException(msg, e);
        } finally {
            // Runs after a skip, a success or a failure alike; an exception thrown here would
            // replace the one being rethrown.
            this.afterExecuteService();
            // 归集日志
            if (ctx.isNeedOutputLog()
                    && (ctx.getBizRuleLogInfos().length() > 0
                    || logCollector.length() > 0
                    || ctx.isEntryCtx()
                    || ctx.isSingleCalc())) {
                // The lock name includes the progress id, so only writers of the same progress
                // record are serialised; a writer waits until the lock is obtained before saving
                // the record.
                try (DLock currentLock = DLock.create("Process-Lock" + ctx.getProgressId())) {
                    currentLock.lock();
                    try {
                        this.saveProcessRecord(ctx);
                    } finally {
                        currentLock.unlock();
                    }
                } catch (Exception e) {
                    logger.error("All_in_One get DLock Exception.-" + ctx.getOrg().number, e);
                    // 加锁出现异常时，也必须更新进度。
                    this.saveProcessRecord(ctx);
                }
            }
            // The heartbeat is refreshed only for contexts that are not the entry context.
            if (!ctx.isEntryCtx()) {
                ProcessStatusHeartBeatChecker.updateHeartBeat(ctx.getProgressId());
            }
        }
        // Not reached when an exception is rethrown above.
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]整个执行耗时。", "AbstractExecuteService_8", "fi-bcm-business", new Object[0]), _ctx.getOrg().number));

    }

    protected abstract void beforeExecuteService();

    protected abstract void afterExecuteService();

    protected abstract void doExecuteService();

    /**
     * The answer is cached per thread under org number plus progress id (for example "A" and 123
     * give "A123"), so the abort flag is read once per organisation and progress on a thread. On
     * abort a termination banner is appended to that organisation's cached rule log, and
     * buildRuleLog later picks it up.
     */
    protected boolean willSkipExecuteService() {
        // 1. 判断进程是否被终止
        long progressId = _ctx.getProgressId();
        String number = _ctx.getOrg().number;

        return ThreadCache.get(number + "" + progressId, () -> {
            boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
            if (isAbort) {
                // 2. 将组织的执行日志置为终止
                String log = getRuleLogInfo(number);
                log += "\n ###############" + String.format(ResManager.loadKDString("组织[%s]进程已被终止", "AbstractExecuteService_3", "fi-bcm-business", new Object[0]), number) + "##############\n";
                AppCacheServiceHelper.put(packCacheKey(number), log);
            }
            return isAbort;
        });
    }


    protected void initEnv() {
        if (this.orgNode == null) {
            // 初始化环境
            OrgBuilder build = OrgBuilder.build((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
            this.orgNode = build.genOrgNode((Long) _ctx.getOrg().getId());
        }

        // The default currency (EC) must exist. For nodes whose level is above 2, a PC is also
        // required, and the error message names the parent.
        if (orgNode.getEC() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s默认币为空，请先维护默认币。", "AbstractExecuteService_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        }
        if (orgNode.getLevel() > 2 && orgNode.getPC() == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("上级组织%s折算币为空，请先维护上级默认币。", "AbstractExecuteService_5", "fi-bcm-business", new Object[0]), orgNode.getParent()));
        }
        // Reads the merge data for model, scenario, year, period and organisation, creating it if
        // it is absent.
        this.status = getStatus();
        List<String> dimensionNums = QueryDimensionServiceHelper.getDimensionNums((Long) _ctx.getModel().getId());
        for (String number : dimensionNums) {
            if (PresetConstant.RULE_DIM.equals(number)) {
                isExistMultiGAAP = true;
            } else if (PresetConstant.DATASORT_DIM.equals(number)) {
                isExistDataSort = true;
            } else if (PresetConstant.MYCOMPANY_DIM.equals(number)) {
                isExistMyCompany = true;
            }
        }
        // Records whether any extension-dimension row exists for this model.
        QFilter qf = new QFilter("model", "=", _ctx.getModel().getId());
        isExistExtDimension = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
        defaultHandleChangeTypes = MergeControlHelper.getDefaultHandleChangeType((Long) _ctx.getModel().getId());
    }

    /**
     * Each call queries MergeStatusService again; the result is not cached here.
     */
    public McStatus getStatus() {
        return loadMergeData().getMergeStatus();
    }

    protected MergeData loadMergeData() {
        Long modelId = (Long) _ctx.getModel().getId();
        Long scenarioId = (Long) _ctx.getScenario().getId();
        Long fyId = (Long) _ctx.getFy().getId();
        Long periodId = (Long) _ctx.getPeriod().getId();
        Long orgId = (Long) _ctx.getOrg().getId();

        MergeData mcData = MergeStatusService.getInstance().getOrInitMcData(modelId, scenarioId, fyId, periodId, orgId);
        return mcData;
    }

    protected boolean executeBizRule(List<String> processes, String currency) {
        return getBizRuleExecuteService().executeRule(processes, currency);
    }

    protected boolean executeBizRule(String process, String currency) {
        return getBizRuleExecuteService().executeRule(process, currency);
    }

    protected boolean executeMultiOrgBizRule(List<String> processes, String currency, PairList<Long, String> orgNums) {
        return getBizRuleExecuteService().executeMultiOrgRule(processes, currency, orgNums);
    }

    protected BizRuleExecuteService getBizRuleExecuteService() {
        if (this.bizRuleSrv == null) {
            this.bizRuleSrv = new BizRuleExecuteService(_ctx, orgNode);
        }
        return this.bizRuleSrv;
    }

    /**
     * The aggregation is limited to the context's year, period and scenario plus whatever
     * specialScope adds; the data status update is switched off for this run.
     */
    protected void executeAggRule(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {
        AggScriptBuilder builder = buildAggScript(aggDims, specialScope);
        builder.setNeedUpdateDataStatus(false);
        OlapServiceHelper.excuteAggScript(_ctx.getModel().getNumber(), builder);
    }

    /**
     * @param isOnlyAggAt 是否只执行审计维
     */
    protected PairList<String, String> getNormalAggDims(boolean isOnlyAggAt, String modelNum) {
        PairList<String, String> aggDims = new PairList<>();
        // 执行审计跟踪维
        if (MemberReader.isExistAuditTrailDimension(modelNum)) {
            aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, PresetConstant.AUDITTRIAL_DIM);
        }
        if (!isOnlyAggAt) {
            if (MemberReader.isExistChangeTypeDimension(modelNum)) {
                aggDims.addPair(PresetConstant.CHANGETYPE_DIM, PresetConstant.CHANGETYPE_DIM);
            }
            aggDims.addPair(PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.INTERNALCOMPANY_DIM);
            DimensionServiceHelper.getUserDefineDimensionNumListByModel(_ctx.getModel().getId())
                    .forEach(e -> aggDims.addPair(e, e));
            if (isExistMultiGAAP) {
                aggDims.addPair(PresetConstant.RULE_DIM, PresetConstant.RULE_DIM);
            }
            if (isExistDataSort) {
                aggDims.addPair(PresetConstant.DATASORT_DIM, PresetConstant.DATASORT_DIM);
            }
            if (isExistMyCompany) {
                aggDims.addPair(PresetConstant.MYCOMPANY_DIM, PresetConstant.MYCOMPANY_DIM);
            }
            aggDims.addPair(PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
        }

        return aggDims;
    }


    /**
     * The cap is checked before appending, so the log can pass 10000 characters. For example, at
     * 9,990 characters a 500-character message is still added, giving 10,490, and later calls add
     * nothing.
     */
    protected void collectLog(Throwable exception) {
        // 日志过长，忽略后续收集
        if (logCollector.length() > 10000) return;
        String msg = String.format(ResManager.loadKDString("组织[%1$s]执行时出现异常： %2$s", "AbstractExecuteService_9", "fi-bcm-business", new Object[0]), _ctx.getOrg().getNumber(), ThrowableHelper.toString(exception));
        logCollector.append(msg).append("\n\r");
    }

    /**
     * A progress id of 0 means there is no record to update.
     */
    public void saveProcessRecord(ExecuteContext ctx) {
        long progressId = ctx.getProgressId();
        if (progressId == 0) { // 合并进度id为0时不保存进度状态，直接退出
            return;
        }
        DynamicObject updateObj = null;
        String operateLogResult = ResManager.loadKDString("操作成功", "AbstractExecuteService_0", "fi-bcm-business", new Object[0]);

        // Errors add to the stored failed log unless that log already holds at least 100000
        // characters. Either way the status becomes FAIL.
        if (logCollector.length() > 0) {
            updateObj = getMergeProcessDynamic(progressId);
            // 日志太长导致写入数据失败时忽略
            if (!isLimitMaxSize(progressId)) {
                updateObj.set("failedlog", updateObj.getString("failedlog") + logCollector.toString());
            }
            updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
            operateLogResult = ResManager.loadKDString("操作失败", "AbstractExecuteService_1", "fi-bcm-business", new Object[0]);
        }
        // 有校验日志，则缓存，等待后续获取
        if (ctx.getBizRuleLogInfos().length() > 0) {
            String log = getRuleLogInfo(ctx.getOrg().number);
            AppCacheServiceHelper.put(packCacheKey(ctx.getOrg().number), log + ctx.getBizRuleLogInfos());
        }
        // 保存过程日志
        if (ctx.isEntryCtx() || ctx.isSingleCalc()) {
            updateObj = getMergeProcessDynamic(progressId);
            StringBuilder ruleLogs = new StringBuilder(500);
            OrgBuilder build = OrgBuilder.build((Long) ctx.getModel().getId(), (Long) ctx.getScenario().getId(), (Long) ctx.getFy().getId(), (Long) ctx.getPeriod().getId());
            OrgNode rootNode = build.genOrgNode((Long) ctx.getOrg().getId());
            // 扩展到所有子组织
            build.extendAllChildren(rootNode);
            buildRuleLog(rootNode, !ctx.isSingleCalc(), ruleLogs);
            String s = ruleLogs.toString();
            updateObj.set("bizrulelog", updateObj.getString("bizrulelog") + s);
            // 判断进度是否已终止，若终止，则设置为已终止，未终止，则判断是否有错误，如有，则为失败，否则为成功
            if (AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
                updateObj.set("fstatus", ProgressStatusEnum.TERMINATION.getCode());
                operateLogResult = ResManager.loadKDString("操作终止", "AbstractExecuteService_2", "fi-bcm-business", new Object[0]);
            } else {
                updateObj.set("fstatus", StringUtils.isNotEmpty(updateObj.getString("failedlog")) ? ProgressStatusEnum.FAIL.getCode() : ProgressStatusEnum.SUCCESS.getCode());
            }
            // 必须移除缓存
            this.removeCacheLog(rootNode);
            // 更新结束标识
            updateObj.set("endtime", TimeServiceHelper.now());
            // Only one-key merges write an operation log, and the text depends on whether all
            // levels or only direct children were merged.
            MergeTaskTypeEnum taskTypeEnum = MergeTaskTypeEnum.getEnumByValue(updateObj.getString("tasktype"));
            if (taskTypeEnum == MergeTaskTypeEnum.OneKeyMerge) {
                String mergeScope;
                if (ctx.isMergeAll()) {
                    mergeScope = ResManager.loadKDString("合并执行范围（所有下级）", "AbstractExecuteService_10", "fi-bcm-business", new Object[0]);
                } else {
                    mergeScope = ResManager.loadKDString("合并执行范围（当前组织及直接下级）", "AbstractExecuteService_11", "fi-bcm-business", new Object[0]);
                }
                String opDescription = updateObj.getString("orgid.number") + updateObj.getString("orgid.name") + " "
                        + ctx.getFy().number + " " + ctx.getPeriod().number + " " + mergeScope
                        + taskTypeEnum.getText() + operateLogResult;
                OperationLogUtil.writeOperationLog(taskTypeEnum.getText(), opDescription, (Long) updateObj.getLong("issueid.id"), "bcm_mergecontrollist");
            }
        }

        // Set only if one of the branches above loaded the record; all their changes are saved
        // together.
        if (updateObj != null) {
            // 保存进度记录
            SaveServiceHelper.save(new DynamicObject[]{updateObj});
        }
    }

    /**
     * Loaded once per service instance and shared by every caller, so changes pile up on the same
     * object until the single save.
     */
    private DynamicObject processObj = null;

    /**
     * After the first load, the progressId argument is ignored.
     */
    private DynamicObject getMergeProcessDynamic(long progressId) {
        if (processObj == null) {
            processObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        }
        return processObj;
    }


    /**
     * The check uses the stored length before appending. For example, a stored 99,000 characters
     * plus 5,000 new ones is still written.
     */
    private boolean isLimitMaxSize(long progressId) {
        DynamicObject updateObj = getMergeProcessDynamic(progressId);
        String failedlog = updateObj.getString("failedlog");
        return StringUtils.isNotEmpty(failedlog) && failedlog.length() >= 100000;
    }

    /**
     * For progress 123 and organisation "A" the key is "123|A"; it is used for both the app cache
     * and the script debug logs.
     */
    protected String packCacheKey(String orgNumber) {
        return _ctx.getProgressId() + "|" + orgNumber;
    }

    /**
     * 移除相关执行日志
     *
     * @param rootNode
     */
    private void removeCacheLog(OrgNode rootNode) {
        // Recursion reaches the leaves, and only leaf keys are removed.
        if (rootNode.isLeaf()) {
            AppCacheServiceHelper.remove(packCacheKey(rootNode.getNumber()));
            ScriptDebugLogInfoUtil.removeCollectLogs(packCacheKey(rootNode.getNumber()));
        } else {
            rootNode.getChildren().forEach(this::removeCacheLog);
        }
    }

    /**
     * 递归构建组织树的执行日志
     *
     * @param node
     * @param isRoot
     * @param ruleLogs
     */
    private void buildRuleLog(OrgNode node, boolean isRoot, StringBuilder ruleLogs) {
        if (node.isLeaf() && !isRoot) {
            ruleLogs.append(getRuleLogInfo(node.getNumber()));
        } else {
            // Looked up again for every non-leaf node visited.
            IDNumberTreeNode org = MemberReader.findEntityMemberById((Long) _ctx.getModel().getId(), (Long) _ctx.getOrg().getId());
            // 如果顶层，则需要单独构建执行条件日志，其他非顶层的一律从缓存中取
            if (node.getNumber().equals(org.getNumber())) {
                String condition = String.format("isMergeAll[%s], isForceExec[%s], isSkipEcRule[%s], isSkipPcRule[%s], isSkipCheck[%s], isSkipInvElim[%s], isSkipCommPaperElim[%s], isSkipIntrElim[%s]",
                        _ctx.isMergeAll(), _ctx.isForceExec(), _ctx.isSkipEcRule(), _ctx.isSkipPcRule(), _ctx.isSkipCheck(), _ctx.isSkipInvElim(), _ctx.isSkipCommPaperElim(), _ctx.isSkipIntrElim());
                ruleLogs.append("******").append(condition).append("******").append("\n\n");
                addLineFlag(ruleLogs, false);
                ruleLogs.append(String.format("Entry Org Longnumber[%s]", org.getLongNumber()));
                addLineFlag(ruleLogs, true);
                ruleLogs.append("\n");
            }
            addLineFlag(ruleLogs, false);
            ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]start", node.getNumber(), _ctx.getFy().number, _ctx.getPeriod().number, _ctx.getScenario().number));
            addLineFlag(ruleLogs, true);
            node.getChildren().forEach(n -> buildRuleLog(n, false, ruleLogs));
            ruleLogs.append(getRuleLogInfo(node.getNumber()));
            addLineFlag(ruleLogs, false);
            ruleLogs.append(String.format("all_in_one[%s,%s,%s,%s]end", node.getNumber(), _ctx.getFy().number, _ctx.getPeriod().number, _ctx.getScenario().number));
            addLineFlag(ruleLogs, true);
        }
    }

    /**
     * Appends 32 asterisks, followed by a newline when withNewLine is true.
     */
    private void addLineFlag(StringBuilder ruleLogs, boolean withNewLine) {
        ruleLogs.append("********************************");
        if (withNewLine) {
            ruleLogs.append("\n");
        }
    }

    /**
     * Returns "" when the key is missing or holds an empty string, so callers can concatenate
     * without a null check.
     */
    private String getRuleLogInfo(String orgNum) {
        String log = AppCacheServiceHelper.get(packCacheKey(orgNum), String.class);
        return StringUtils.isNotEmpty(log) ? log : "";
    }

    /**
     * The context's fixed scopes are added before specialScope, so specialScope can add further
     * dimensions to the same builder.
     */
    private AggScriptBuilder buildAggScript(PairList<String, String> aggDims, IAggSpecialScopeAdd specialScope) {
        AggScriptBuilder builder = new AggScriptBuilder(KEY_SCOPE, aggDims);
        builder.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        builder.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        builder.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        specialScope.accept(builder);
        return builder;
    }
}
