/*
 * Runs one organisation's step of a consolidation batch: it waits for related organisations, marks
 * the run as computing, then runs the entity-currency business rules, the currency conversion and
 * the extended-dimension conversion, and finally records success or failure. executeService may
 * switch the context's scenario to a quoted scenario before handing control to the parent class,
 * which drives beforeExecuteService, willSkipExecuteService and afterExecuteService. Those hooks
 * share the context _ctx, the organisation node orgNode, the status object that updateMcStatus
 * reloads, and logCollector. Any exception passed to collectLog lands in logCollector, and
 * afterExecuteService reads its length to choose the final status. Subclasses supply the
 * run-script scope, and the helpers build "v('dim@member,...')" equations executed as OLAP
 * scripts.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.IAggSpecialScopeAdd;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.ScopeInfo;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractCslExecuteService extends AbstractExecuteService {
    // 明细组织无数据时跳过执行的标记
    protected boolean willBeSkipExecute = false;
    /**
     * Set together with willBeSkipExecute by willSkipExecuteService; true when the organisation is
     * skipped for status, archive or period reasons, in which case afterExecuteService writes no
     * status at all.
     */
    protected boolean willBeSkipExecuteNotUpdateStatus = false;

    /**
     * 指定组织
     * @param orgNode 组织
     */
    protected AbstractCslExecuteService(OrgNode orgNode) {
        // The organisation is fixed per instance, so one service object handles exactly one node
        // of the organisation tree.
        this.orgNode = orgNode;
    }

    /**
     * When the scenario's quoting scheme is locked, the run is redirected to the quoted scenario
     * by mutating the same ctx object that _ctx points to. If the scenario node carries no
     * positive "scenequote.id", the method returns before super.executeService, so nothing runs
     * for this organisation. If the quoted scenario is not found, the original scenario is kept.
     */
    @Override
    public void executeService(ExecuteContext ctx) {
        _ctx = ctx;
        // 该场景引用方案是否被锁
        if (MergeControlHelper.isQuoteLocked((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), (Long) _ctx.getOrg().getId())) {
            // 被锁状态的场景，执行时转换为引用的场景执行
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), (Long) _ctx.getScenario().getId());
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            if (quoteSceneId == null || quoteSceneId <= 0L) {
                return;
            }
            IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(), quoteSceneId);
            // toDo: 引用的场景不存在，是否给提示
            if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
            }
        }
        super.executeService(ctx);
    }

    // 执行逻辑之前做的处理
    @Override
    protected void beforeExecuteService() {
        // Order matters: waiting must finish before the status is set to computing. Each branch
        // below is chosen from leaf and merge flags, and an exception in any branch stops the
        // later branches and is recorded through collectLog.
        logger.startWatch();//记录开始时间

        // A failure while waiting is only logged, not collected, so it does not make the final
        // status an error and execution continues.
        try {
            wait4Processing();
        } catch (Exception e) {
            logger.error("wait4Processing error: ", e);
        }

        // 更新为计算中状态
        updateMcStatus("Z", true);
        // Example: a leaf under merge-all runs business rules and conversion but no
        // extended-dimension conversion; a parent with isCsl false and merge-all true skips the
        // rules, skips conversion, and runs the extended conversion.
        try {
            // 只有子公司且全部合并时执行本方
            if (orgNode.isLeaf() && _ctx.isMergeAll()) {
                // 执行本方
                doCalcBizRule();
            }
            // 执行折算
            if (orgNode.isLeaf() || _ctx.isCsl() || !_ctx.isMergeAll()) {
                doConvert();
            }
            // 非子公司且非合并时执行拓展维度折算
            if (!orgNode.isLeaf() && !_ctx.isCsl()) {
                doExtDimensionDataConvert();
            }
        } catch (Exception e) {
            logger.error(e);
            collectLog(e);
        }
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]执行[beforeExecuteService]耗时", "AbstractCslExecuteService_10", "fi-bcm-business"), orgNode.getNumber()));//记录结束时间
    }

    //执行逻辑之后做的处理
    @Override
    protected void afterExecuteService() {
        // willSkipExecuteService is evaluated again here and refreshes both skip flags. A
        // non-skipped run records success or error with an end time. A run skipped only for lack
        // of detail data records success or error without touching times. Any other skip leaves
        // the status rows unchanged.
        logger.startWatch();//记录开始时间
        try {
            if (!willSkipExecuteService()) {
                if (logCollector.length() == 0) {
                    // 更新计算成功状态
                    updateMcStatus("C", false);

                } else {
                    // 更新失败状态
                    updateMcStatus("E", false);

                }
            } else if (willBeSkipExecute) {
                if (logCollector.length() == 0) {
                    // 更新计算成功状态
                    updateMcStatus("C");

                } else {
                    // 更新失败状态
                    updateMcStatus("E");

                }
            }
        } catch (Exception e) {
            // An exception while writing the status is also collected, but the final status has
            // already been decided, so it only affects what later code reads from logCollector,
            // such as checkUp.
            logger.error("All_in_One updateStatus Exception.-" + _ctx.getOrg().number, e);
            collectLog(e);
        } finally {
            // 更新进度为完成
            if (orgNode.isLeaf() || !_ctx.isCsl()) {
                // Progress is advanced for leaves, and for parents only when not in the
                // currency-conversion pass, so a parent's conversion pass does not count twice.
                ProgressCacheHelper.setProcess(_ctx.getProgressId(), orgNode.isLeaf());
            }
        }
        // Only the entry context, the run the user started, clears the shared progress entry, the
        // shutdown-hook monitor and the outline caches, then optionally runs the consistency check
        // and sends the completion message.
        if (_ctx.isEntryCtx()) {
            try {
                //移除进度
                ProgressCacheHelper.removeProcess(_ctx.getProgressId());
                // 取消监听
                JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
                MsServiceHelper.invalidateAllCurrOutlineCache(_ctx.getProgressId() + "");
                MsServiceHelper.invokeInvalidateOutlineCache(_ctx.getProgressId() + "");

                // 全部合并且开启参数CM029时执行上报一致性检查
                if (_ctx.isMergeAll() && ConfigServiceHelper.getBoolParam((Long) _ctx.getModel().getId(), "CM029")) {
                    checkUp();
                }

                // 发送消息
                sendMessageByCalc();

            } catch (Exception e) {
                logger.error(e);
                collectLog(e);
            }
        }

        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]执行[afterExecuteService]耗时", "AbstractCslExecuteService_11", "fi-bcm-business"), orgNode.getNumber()));//记录结束时间
    }

    /**
     * 是否跳过组织整体的执行
     *
     * @return
     */
    @Override
    protected boolean willSkipExecuteService() {
        // 明细组织无数据时跳过执行
        willBeSkipExecute = !isExistsData4DetailEntity();
        // Because && binds tighter than ||, the entity-currency flow clause only applies when EC
        // equals PC. The status fields read here come from this.status, which updateMcStatus
        // loads, so a status update must have run first.
        willBeSkipExecuteNotUpdateStatus = (super.willSkipExecuteService()
                // 折算币流程已提交不执行
                || status.getPcFlow().isSubmit()
                // 归档不执行
                || status.getArchive().isArchive()
                // 本位币与折算币相同且流程已提交不执行
                || status.getFlow().isSubmit() && orgNode.getEC().equals(orgNode.getPC())
                // 周期非开启不执行
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus((Long) _ctx.getModel().getId(), _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId()));
        // Returns true if either reason applies; the two flags stay separate because
        // afterExecuteService treats the no-data skip differently.
        return willBeSkipExecute || willBeSkipExecuteNotUpdateStatus;
    }

    /**
     * 给合并规则引擎中添加币别和组织维度范围
     *
     * @return
     */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {
        // The method reference defers the scope additions until the rule engine calls it, so
        // orgNode and _ctx are read at that time, not when this is called.
        return this::addCslCommonScope;
    }

    /**
     * 合并规则中的维度方案添加
     *
     * @param ss
     */
    protected void addCslCommonScope(AggScriptBuilder ss) {
        // For a leaf, the currency scope is the conversion currency and the entity scope is the
        // relation-with-parent member. For a parent, the same applies in the conversion pass
        // (isCsl); otherwise the parent's own entity currency and number are used.
        if (orgNode.isLeaf()) {
            // 子公司
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getRelaWithParent());
        } else {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.isCsl() ? orgNode.getRelaWithParent() : orgNode.getNumber());
        }
    }

    /**
     * 计算贡献值：
     * <p>
     * 不存在ARPT时：CC=EJE+PC+ADJ
     * 存在ARPT时：CC=EJE+ARPT+CADJ
     */
    protected void calculateContribution() {
        // ARPT is calculated first because, when that member exists, CC sums ARPT. Dynamic-storage
        // CC members are derived at query time, so no stored value is written.
        calculateARpt();
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "CC")) {
            //维度加载模式为动态加载模式不计算
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Every term uses the relation-with-parent entity member, so the script writes the
        // contribution into the parent-relation slice of this organisation.
        String relaWithParent = orgNode.getRelaWithParent();
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CC"), relaWithParent);
        List<PairList<String, String>> combine = new ArrayList<>(3);
        // EJE
        List<PairList<String, String>> eje = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), relaWithParent);
        combine.addAll(eje);
        // Example without ARPT: the script becomes
        // run(SCOPE_4_AllInOne,"v('E@r,P@CC')=v('E@r,P@EJE')+v('E@r,P@PC')+v('E@r,P@ADJ')");,
        // where E and P stand for the entity and process dimension numbers and r for
        // relaWithParent.
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") == IDNumberTreeNode.NotFoundTreeNode) {
            // PC
            List<PairList<String, String>> pc = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "PC"), relaWithParent);
            // ADJ
            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
            combine.addAll(pc);
            combine.addAll(adj);
        } else {
            List<PairList<String, String>> arpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
            List<PairList<String, String>> cadj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"), relaWithParent);
            combine.addAll(arpt);
            combine.addAll(cadj);
        }

        sb.append(wrapRunFunction(buildEquation(left, combine))).append(';');
        executeTheRunScript(sb.toString());
    }

    /**
     * Runs the aggregation rule onto the Rpt process member only when Rpt exists and is stored;
     * the empty lambda adds no extra scope.
     */
    protected void calculateRpt() {
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")) {
            return;
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt") != IDNumberTreeNode.NotFoundTreeNode) {

            executeAggRule(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), ss -> {
            });
        }
    }

    /**
     * Computes ARPT = ADJ + Rpt. The ADJ term reads the relation-with-parent member, while the Rpt
     * term reads the organisation's own number, so report data from the plain entity is carried
     * into the parent-relation slice.
     */
    private void calculateARpt() {
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT")) {
            return;
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") != IDNumberTreeNode.NotFoundTreeNode) {
            // 需要计算ARPT=Rpt+ADJ
            String relaWithParent = orgNode.getRelaWithParent();
            PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"), relaWithParent);
            // ADJ
            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"), relaWithParent);
            List<PairList<String, String>> rpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"), orgNode.getNumber());

            List<PairList<String, String>> combine = new ArrayList<>(2);
            combine.addAll(adj);
            combine.addAll(rpt);
            executeTheRunScript(wrapRunFunction(buildEquation(left, combine)) + ';');
        }
    }

    /**
     * Returns true, meaning "do not skip", when the global notSkipNoDataOrg parameter is on, or
     * for any non-leaf organisation. Only leaves are checked against stored data.
     */
    private boolean isExistsData4DetailEntity() {
        if (ConfigServiceHelper.getGlobalBoolParam("notSkipNoDataOrg")) {
            return true;
        }
        if (!orgNode.isLeaf()) {
            return true;
        }
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
        // The entity filter covers both the organisation's number and its relation-with-parent
        // member, and setTop(1) stops at the first row because only existence matters.
        sql.addFilter(PresetConstant.ENTITY_DIM, orgNode.getNumber(), orgNode.getRelaWithParent());
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        sql.setTop(1);
        sql.addSelectField(PresetConstant.ENTITY_DIM);
        return OlapServiceHelper.queryData(sql).getFetchSize() > 0;
    }

    protected void doCalcBizRule() {
        // The entity-currency flow and calculate status decide whether to run; the rules EIRpt and
        // ERAdj are executed in the entity currency, and the organisation cache is saved only when
        // they ran.
        if (willExecByStatus(true, _ctx.isSkipEcRule())) {
            getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt", "ERAdj"), orgNode.getEC());
            logger.info(String.format(ResManager.loadKDString("组织[%s]合并执行[报表计算]耗时", "AbstractCslExecuteService_12", "fi-bcm-business"), orgNode.getNumber()));
            // 【执行经济业务时，保存idCache】
            saveOrgCacheByCalc();
        }
    }


    private void doConvert() {
        // Uses the conversion-currency flow and convert status, with the context's skip-PC flag,
        // to decide whether to convert.
        if (willExecByStatus(false, _ctx.isSkipPcRule())) {
            executeConvert();
            logger.info(String.format(ResManager.loadKDString("组织[%s]合并执行[报表折算]耗时", "AbstractCslExecuteService_13", "fi-bcm-business"), orgNode.getNumber()));
        }
    }

    /**
     * The literal SCOPE_4_AllInOne must match the parameter key that executeTheRunScript puts into
     * the script parameters, otherwise the script has no scope. Double quotes inside the script
     * would end the string early.
     */
    protected String wrapRunFunction(String script) {
        return "run(SCOPE_4_AllInOne,\"" + script + "\")";
    }

    /**
     * Returns one dimension-member list per organisation; used for the right-hand terms of an
     * equation.
     */
    protected List<PairList<String, String>> buildRight(PairList<String, String> vs, String... orgs) {
        return buildV(vs, orgs);
    }

    /**
     * Takes only the first organisation's list, so exactly one org is expected; with no orgs,
     * get(0) throws IndexOutOfBoundsException.
     */
    protected PairList<String, String> buildLeft(PairList<String, String> vs, String... orgs) {
        return buildV(vs, orgs).get(0);
    }


    /**
     * Each list starts with the entity pair and then copies the pairs of vs in order. Example: vs
     * = [(P, EJE)] and orgs = ("a", "b") give [[(E,a),(P,EJE)], [(E,b),(P,EJE)]].
     */
    protected List<PairList<String, String>> buildV(PairList<String, String> vs, String... orgs) {
        List<PairList<String, String>> pairs = new ArrayList<>(orgs.length);
        for (String org : orgs) {
            PairList<String, String> p = new PairList<>();
            p.addPair(PresetConstant.ENTITY_DIM, org);
            vs.forEach(e -> p.addPair(e.p1, e.p2));
            pairs.add(p);
        }
        return pairs;
    }

    /**
     * Joins the terms as left=t1+t2+... and deletes the trailing '+'. If right is empty, that
     * deletion removes the '=' instead, leaving only the left term.
     */
    protected String buildEquation(PairList<String, String> left, List<PairList<String, String>> right) {
        StringBuilder sb = new StringBuilder();
        sb.append(buildVParameter(left));
        sb.append('=');
        for (PairList<String, String> v : right) {
            sb.append(buildVParameter(v));
            sb.append('+');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * The scope is rebuilt on every call through getFullScopeInfo, so each script sees the current
     * account and change-type limits.
     */
    protected void executeTheRunScript(String script) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("SCOPE_4_AllInOne", getFullScopeInfo());
        OlapServiceHelper.excuteScript(_ctx.getModel().number, script, params);
    }

    /**
     * 获取合并计算过程中用到的所有维度成员增加维度值
     *
     * @return ScopeInfo
     */
    protected ScopeInfo getFullScopeInfo() {
        // Limits the subclass scope so scripts touch only members consolidation may handle. An
        // existing account scope is intersected with the model's merge accounts, and an existing
        // change-type scope with the default handled change types. Missing scopes are added in
        // full; change types only if the model has that dimension. Example: scope accounts {A1,A9}
        // with merge accounts {A1,A2} become {A1}.
        ScopeBuilder ss = genRunScriptScope();
        List<String> mergeAccounts = MergeControlHelper.getMergeAccounts(_ctx.getModel().getId());
        // 科目与变动类型范围限定在合并可处理的成员内
        Recorder<Boolean> accountRecorder = new Recorder<>(true);
        Recorder<Boolean> changeTypeRecorder = new Recorder<>(true);
        ss.getScopes().forEach(scope -> {
            if (scope.getDimNum().equals(PresetConstant.ACCOUNT_DIM)) {
                accountRecorder.setRecord(false);
                mergeAccounts.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeAccounts.toArray(new String[0]));
            }
            if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                changeTypeRecorder.setRecord(false);
                List<String> handleChangeTypes = defaultHandleChangeTypes;
                handleChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(handleChangeTypes.toArray(new String[0]));
            }
        });
        if (accountRecorder.getRecord()) {
            ss.addDimensionScope(PresetConstant.ACCOUNT_DIM, mergeAccounts.toArray(new String[0]));
        }
        boolean isExistChangeType = MemberReader.isExistChangeTypeDimension(_ctx.getModel().number);
        if (changeTypeRecorder.getRecord() && isExistChangeType) {
            ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, defaultHandleChangeTypes.toArray(new String[0]));
        }
        return ss.genScopeInfo();
    }

    /**
     * Subclasses return the base scope; getFullScopeInfo then adjusts its account and change-type
     * entries.
     */
    protected abstract ScopeBuilder genRunScriptScope();

    /**
     * 在常规汇总维度上加入过程维度
     *
     * @return PairList
     */
    protected PairList<String, String> getAggDims(String modelNumber) {
        // The process member is EJE for leaves and for parents in the conversion pass, and CT for
        // parents in the entity-currency pass.
        PairList<String, String> aggDims = getNormalAggDims(true, modelNumber);
        //如果不是子公司取CT,子公司取EJE
        if (orgNode.isLeaf()) {
            aggDims.addPair(PresetConstant.PROCESS_DIM, "EJE");
        } else {
            aggDims.addPair(PresetConstant.PROCESS_DIM, _ctx.isCsl() ? "EJE" : "CT");
        }
        return aggDims;
    }

    /**
     * 按单元过程执行业务规则
     */
    protected void executeAdjAndElimBizRule() {
        // Unit-process rules from merge control run in the conversion currency, not the entity
        // currency.
        executeBizRule(MergeControlHelper.getUnitProcess((long) _ctx.getModel().getId()), orgNode.getPC());
    }

    /**
     * 根据流程状态和计算或折算状态判断是否执行
     *
     * @param isEC
     * @param isSkipExec
     * @return
     */
    private boolean willExecByStatus(boolean isEC, boolean isSkipExec) {
        // 流程+计算或者折算状态
        boolean isFlowNeed, isCalcNeed;
        // isEC picks the entity-currency flow and calculate status; otherwise the
        // conversion-currency flow and convert status are used.
        if (isEC) {
            isFlowNeed = status.getFlow().isNeeded();
            isCalcNeed = status.getCalculate().isNeeded();
        } else {
            isFlowNeed = status.getPcFlow().isNeeded();
            isCalcNeed = status.getConvert().isNeeded();
        }
        // Truth table: flow not needed gives false; flow and calculation needed gives true; flow
        // needed and calculation not needed gives true only when the skip flag is off.
        logger.info(String.format("org[%s] willExecByStatus params: isEC=%s,isFlowNeed=%s,isCalcNeed=%s,isSkipExec=%s", orgNode.getNumber(), isEC, isFlowNeed, isCalcNeed, isSkipExec));
        //状态需要
        if (isFlowNeed) {
            // 计算状态需要时执行
            if (isCalcNeed) {
                return true;
            } else {
                // 否则未设置跳过时执行
                return !isSkipExec;
            }
        }
        return false;
    }

    /**
     * Each pair is written as p1@p2 followed by a comma, and the last comma is removed. Example:
     * [(E,a),(P,CC)] becomes v('E@a,P@CC').
     */
    private String buildVParameter(PairList<String, String> p) {
        StringBuilder str = new StringBuilder();
        str.append("v('");
        p.forEach(e ->
                str.append(String.format("%s%s%s,", e.p1, "@", e.p2)));
        // 移除最后一个逗号
        str.deleteCharAt(str.length() - 1);
        str.append("')");
        return str.toString();
    }

    /**
     * 报表折算
     */
    private void executeConvert() {
        // 顶层节点不折算
        if (orgNode.getLevel() <= 2L) {
            // Nodes at level 2 or above (level value 2 or less) are never converted, and neither
            // are nodes whose entity and conversion currencies match.
            logger.info(String.format(ResManager.loadKDString("组织[%s]顶级节点不折算", "AbstractCslExecuteService_14", "fi-bcm-business"), orgNode.getNumber()));
            return;
        }
        //个别币别与本位币币别相同的不折算
        if (orgNode.getEC().equals(orgNode.getPC())) {
            logger.info(String.format(ResManager.loadKDString("组织[%s]相同币别不折算", "AbstractCslExecuteService_15", "fi-bcm-business"), orgNode.getNumber()));
            return;
        }
        // The paths are also stored on the context, so later steps in the same thread can read
        // which conversions apply.
        PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath((Long) _ctx.getModel().getId(), (Long) _ctx.getOrg().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
        //获取到当前组织的所有的折算路径存到当前线程_ctx中
        _ctx.setNowPaths(cvtPaths.toList());
        try {
            // 没有折算路径的只执行规则
            if (CollectionUtils.isEmpty(cvtPaths.toList())) {
                logger.info(String.format(ResManager.loadKDString("组织[%s]合并不存在折算路径，只执行规则", "AbstractCslExecuteService_17", "fi-bcm-business"), orgNode.getNumber()));
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt", "RAdj"), orgNode.getPC());
            } else {
                Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
                Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
                Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
                Pair<Long, String> scenario = SimpleItem.toPair(_ctx.getScenario());
                // 指定了模板时按模板逐个折算
                if (CollectionUtils.isNotEmpty(_ctx.getTempids())) {
                    for (Long tmplId : _ctx.getTempids()) {
                        Set<String> msg = ConvertServiceHelper.convertByPath(tmplId, cvtPaths.toList(), model, entity, fy, period, scenario);
                        _ctx.appendErrorMsg(msg);
                    }
                } else {
                    Set<String> msg = ConvertServiceHelper.convertByPath(cvtPaths.toList(), model, entity, fy, period, scenario, false, _ctx.isForceExec());
                    _ctx.appendErrorMsg(msg);
                }
            }
        } catch (Exception e) {
            //折算异常时记录日志
            collectLog(e);
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 异步执行上报一致性检查
     */
    private void checkUp() {
        //日志为空,且未接收到停止指令,一致性处理
        if (logCollector.length() == 0 && !AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
            // Starts only when no error was collected and the batch was not aborted. It runs on
            // the pool thread, so afterExecuteService does not wait for it. A progress record of
            // type CheckUp is saved first and its id is passed to the check.
            ThreadPoolService.runInThread(() -> {
                FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, (Long) _ctx.getOrg().getId(), MergeTaskTypeEnum.CheckUp.getCode());
                MergeControlService.getInstance().checkUpChk(fixedItem, _ctx.getOrg(), obj.getLong("id"), true, "0");
            });
        }
    }

    /**
     * 将本位币及折算币的数据生成到当期或年初数
     */
    protected void generateDataOfCurrPeriodOrYDT() {
        // ec数据转到当期
        // 流程需要时才落库当期或年初数
        if (orgNode.getEC() != null && status.getFlow().isNeeded()) {
            // The entity-currency data is written only when the entity-currency flow is needed and
            // EC is set.
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                    SimpleItem.toPair(_ctx.getModel()),
                    SimpleItem.toPair(_ctx.getOrg()),
                    SimpleItem.toPair(_ctx.getFy()),
                    SimpleItem.toPair(_ctx.getPeriod()),
                    SimpleItem.toPair(_ctx.getScenario()),
                    Pair.onePair(null, orgNode.getEC()),
                    false);
        }
        // pc数据转到当期
        // 折算币流程需要时才落库当期或年初数
        if (orgNode.getPC() == null || orgNode.getEC().equals(orgNode.getPC()) || !status.getPcFlow().isNeeded()) {
            // The conversion-currency part stops when PC is missing, equals EC, or its flow is not
            // needed. Note that orgNode.getEC() is dereferenced here even if EC was null above.
            return;
        }
        // 查询组织汇率设置是否自动折算
        Object id = _ctx.getOrg().getId();
        // The organisation's exchange-rate setting for this model, scenario, year and period
        // decides whether converted data is also written to the current period or year-start
        // figures.
        boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate(
                (long) _ctx.getModel().getId(),
                LongUtil.toLong(id),
                (long) _ctx.getScenario().getId(),
                (long) _ctx.getFy().getId(),
                (long) _ctx.getPeriod().getId()).get("isautoconvert");
        if (isAutoConvert) {
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(
                    SimpleItem.toPair(_ctx.getModel()),
                    SimpleItem.toPair(_ctx.getOrg()),
                    SimpleItem.toPair(_ctx.getFy()),
                    SimpleItem.toPair(_ctx.getPeriod()),
                    SimpleItem.toPair(_ctx.getScenario()),
                    Pair.onePair(null, orgNode.getPC()),
                    false);
        }
    }

    /**
     * 修改“状态”
     *
     * @param status
     */
    private void updateMcStatus(String status, boolean isBegin) {
        // Reloads the merge data and replaces this.status, so any status check made after this
        // call sees fresh state. A begin call stamps begintime and clears endtime; an end call
        // stamps endtime.
        MergeData mergeData = loadMergeData();
        this.status = mergeData.getMergeStatus();
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();
        List<DynamicObject> dynList = new ArrayList<>();
        // The entity-currency row is updated only when needUpdateCalStatus allows it. The
        // conversion-currency row is updated only when its currency differs from EC, so with equal
        // currencies one row is not written twice.
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }
        if (pcData != null && !Objects.equals(orgNode.getEC(), orgNode.getPC())) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            pcData.set("progressid", _ctx.getProgressId());
            dynList.add(pcData);
        }
        // Both rows go in one batch update, and no save happens when neither qualified.
        if (!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改“状态”
     *
     * @param status
     */
    private void updateMcStatus(String status) {
        // Same selection of rows as the overload above but without timestamps. It is used for
        // organisations skipped for lack of data, so no begin or end time is recorded.
        MergeData mergeData = loadMergeData();
        this.status = mergeData.getMergeStatus();
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();
        List<DynamicObject> dynList = new ArrayList<>();
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }
        if (pcData != null && !Objects.equals(orgNode.getEC(), orgNode.getPC())) {
            pcData.set("calculatestatus", status);
            pcData.set("progressid", _ctx.getProgressId());
            dynList.add(pcData);
        }
        if (!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 拓展维度的数据折算
     */
    private void doExtDimensionDataConvert() {
        // Runs only when the model parameter isConvertExtend is on and the inherited
        // isExistExtDimension flag is set.
        long modelId = (Long) _ctx.getModel().getId();
        boolean isConvertExtend = ConfigServiceHelper.getBoolParam(modelId, "isConvertExtend");
        if (!isConvertExtend) {
            return;
        }
        if (!isExistExtDimension) {
            return;
        }
        try {
            Pair<Long, String> model = SimpleItem.toPair(_ctx.getModel());
            Pair<Long, String> entity = SimpleItem.toPair(_ctx.getOrg());
            Pair<Long, String> scene = SimpleItem.toPair(_ctx.getScenario());
            Pair<Long, String> fy = SimpleItem.toPair(_ctx.getFy());
            Pair<Long, String> period = SimpleItem.toPair(_ctx.getPeriod());
            // The conversion path goes from EC to EC, so extended-model data is processed within
            // the entity currency rather than between currencies.
            Pair<String, String> cvtPath = Pair.onePair(orgNode.getEC(), orgNode.getEC());
            Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(cvtPath, entity, fy, period, scene);

            // Only enabled, convertible extended models whose group takes part in merging are
            // loaded, excluding group type "3". Each model becomes one ConvertExtParam, and all
            // are converted in one call.
            QFilter qFilter = new QFilter("model", "=", _ctx.getModel().getId())
                    .and("enable", "=", '1')
                    .and("isconvert", "=", '1')
                    .and("extendsgroup.isparticipmerge", "=", '1')
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObject[] allEnableDataModel = BusinessDataServiceHelper.load("bcm_extendsmodel", "id,number,extendsgroup.number", qFilter.toArray());
            if (allEnableDataModel != null && allEnableDataModel.length > 0) {
                List<ConvertExtParam> params = new ArrayList<>(16);
                for (DynamicObject extModel : allEnableDataModel) {
                    ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPath, map, extModel.getString("extendsgroup.number"), extModel.getString("number"), model, entity, fy, period, scene);
                    params.add(param);
                }
                ExtConvertServiceHelper.convertByPathOfExtendModel(params);
            }
        } catch (Exception e) {
            // The original exception is wrapped in BcmTransferException with an
            // organisation-specific message before being collected, so the error log names the
            // organisation.
            String errorExtMsg = String.format(ResManager.loadKDString("组织[%s]合并执行拓展维折算异常:", "AbstractCslExecuteService_16", "fi-bcm-business"), orgNode.getNumber());
            logger.error(errorExtMsg, e);
            collectLog(new BcmTransferException(errorExtMsg, e));
        }
    }

    /**
     * 等待相关的父组织和子组织处理完成
     * <p>
     */
    private void wait4Processing() {
        // Related organisations are this organisation, the parents of each of its shared nodes and
        // of its base node, and its direct children. Waiting happens only when the organisation
        // belongs to the shared set of the entry organisation.
        long modelId = (long) _ctx.getModel().getId();
        long scenarioId = (long) _ctx.getScenario().getId();
        long fyId = (long) _ctx.getFy().getId();
        long periodId = (long) _ctx.getPeriod().getId();
        long entryOrgId = _ctx.getEntryOrgId();
        long orgId = (long) _ctx.getOrg().getId();
        long progressId = _ctx.getProgressId();
        String orgNumber = _ctx.getOrg().getNumber();

        Set<String> allShareNumbers = MergeControlHelper.getAllShareNumbers(modelId, entryOrgId);
        // 如果当前组织在共享组织下，检查父组织和子组织
        if (!allShareNumbers.contains(orgNumber)) {
            return;
        }

        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        List<IDNumberTreeNode> shareNodes = org.getBaseTreeNode().getShareNodes();
        // The shared-node list returned by the tree is appended to directly, so the base node is
        // handled like any share when collecting parents.
        shareNodes.add(org.getBaseTreeNode());

        // 共享组织父级及当前组织的父级
        Set<String> parentNumbers = shareNodes.stream().map(o -> o.getParent().getNumber()).collect(Collectors.toSet());

        Set<String> childrenNumbers = org.getChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());

        Set<String> allNumbers = new HashSet<>(16);
        allNumbers.add(orgNumber);
        allNumbers.addAll(parentNumbers);
        allNumbers.addAll(childrenNumbers);

        // Since i is incremented in the condition, the body sees i = 1 to 50. Each round waits up
        // to 10 s for the lock and then sleeps 10 s, so the wait can last about 1000 s. After the
        // last round the method returns and execution continues anyway.
        int maxTimes = 50;
        long millis = 1000 * 10;
        Set<String> onNumbers;
        for (int i = 0; i++ < maxTimes; ) {
            // 被外部终止时直接返回
            boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
            if (isAbort) {
                return;
            }
            onNumbers = new HashSet<>(16);
            // The lock key joins progress, model, scenario, year and period, so all orgs in the
            // same progress and period contend for it.
            try (DLock lock = DLock.create("MergeControlWait4Processing-" + progressId + modelId + scenarioId + fyId + periodId)) {
                // 取锁最多等待10秒钟
                if (lock.tryLock(millis)) {
                    try {
                        // The check and the switch to computing happen under the lock, so two
                        // related organisations cannot both see "none in progress" and start
                        // together.
                        onNumbers = MergeControlHelper.batchGetMcDataInProgress(modelId, scenarioId, fyId, periodId, allNumbers, progressId);
                        if (onNumbers.isEmpty()) {
                            // 无处理中的相关组织时更新为计算中
                            updateMcStatus("Z", true);
                            return;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }

            // When the lock was not obtained, onNumbers is still empty, so the message lists
            // nothing. The message is also stored in the app cache under the organisation's key
            // for progress display.
            String msg = String.format("Org [%s-%d] waiting for [%s] has on processing %d times", orgNumber, orgNode.getId(), Joiner.on(",").join(onNumbers), i);
            AppCacheServiceHelper.put(packCacheKey(orgNumber), "\n###############" + msg + "##############\n");

            logger.info(msg);
            try {
                // An interrupt is only logged; the loop keeps going and the thread's interrupt
                // flag is not restored.
                Thread.sleep(millis);
            } catch (InterruptedException interruptedException) {
                logger.error(interruptedException);
            }
        }
    }

    /**
     * 【执行经济业务时，保存idCache】
     */
    private void saveOrgCacheByCalc() {
        // Stores the organisation's id cache under the current progress id, and is called right
        // after the entity-currency rules run.
        MergeControlService.getInstance().saveOrgCacheByCalc(_ctx.getProgressId(), _ctx.getOrg().getNumber(), (long) _ctx.getModel().getId());
    }

    /**
     * 发送消息通知
     */
    private void sendMessageByCalc() {
        // Sends the completion notice for the entry organisation and this model, scenario, year
        // and period; it is called only from the entry context.
        MergeControlService.getInstance().sendMessageByCalc(_ctx.getProgressId(), _ctx.getEntryOrgId(), FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod()));
    }

    /**
     * 是否允许跟新计算状态
     *
     * @return
     */
    protected boolean needUpdateCalStatus() {
        // Equivalent to isMergeAll() || isEntryCtx(): in a partial merge, only the entry
        // organisation's entity-currency row gets its calculation status written.
        return _ctx.isMergeAll() || (!_ctx.isMergeAll() && _ctx.isEntryCtx());
    }
}
