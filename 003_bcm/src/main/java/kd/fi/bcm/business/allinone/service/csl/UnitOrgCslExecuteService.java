/*
 * Runs the consolidation steps for one organisation node in the model, scenario, year and period
 * held by `_ctx`, using state shared with the base class (`orgNode`, `status`, `logger`). In
 * consolidation mode it only runs the adjustment and elimination business rules. Otherwise, when
 * the flow step is needed, it handles investment changes and generates eliminations under a
 * distributed lock. It then sums the children, writes the consolidated report, runs report rules
 * and rewrites CWP text cells, and finally generates current-period or year-to-date data. Most
 * steps build run-script equations over the Process dimension and execute them through base-class
 * helpers, while the generation steps catch their errors, log them and collect them so the later
 * steps still run.
 */
package kd.fi.bcm.business.allinone.service.csl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustBatchCreateCommonEntryOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.script.MultiDimAggCommandBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.BcmTransferException;

public class UnitOrgCslExecuteService extends AbstractCslExecuteService {
    public UnitOrgCslExecuteService(OrgNode orgNode) {
        super(orgNode);
    }

    @Override
    protected void doExecuteService() {
        logger.startWatch();
        // In consolidation mode only the business rules run; summing, report building and the
        // period/YTD generation are all skipped, and a node marked skip-merge does nothing at all.
        if(_ctx.isCsl()) {
            if(!orgNode.isSkipMerge()) {
                executeAdjAndElimBizRule();
            }
        }
        else{
            //如果组织合并已成功，并且非立即重新执行合并则直接返回
            if (!_ctx.isForceExec() && status.getCalculate().isSuccess()){
                return;
            }
            // The whole elimination/sum/report chain runs only when the flow step is needed and
            // the base class reports that the calculation status must be updated;
            // `generateDataOfCurrPeriodOrYDT` runs in either case.
            if(status.getFlow().isNeeded() && needUpdateCalStatus()) {
                InvChangeHandleServiceHelper.handleAfterMerge(_ctx);
                // The lock key joins the model, scenario, year, period and organisation numbers
                // and encodes them, so two runs for the same organisation and period contend for
                // one lock while other organisations run in parallel.
                Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
                String encryptKey = encrypt.ecode(String.format("/UnitOrgCslExecuteService/%s/%s/%s/%s/%s",
                        _ctx.getModel().getNumber(), _ctx.getScenario().getNumber(), _ctx.getFy().getNumber(), _ctx.getPeriod().getNumber(), orgNode.getNumber()));
                try (DLock lock = DLock.create(encryptKey)) {
                    // If the lock is not obtained, `doElim` is skipped but summing and report
                    // building below still run; `unlock` sits in a finally block so an elimination
                    // error cannot leave the lock held.
                    if (lock.tryLock(36000)){
                        try {
                            doElim();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
                doSum();
                doCsl();
                doExecuteCsRptRule();
                dealCwpText();
            }
            generateDataOfCurrPeriodOrYDT();
        }
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]执行[doExecuteService]耗时", "UnitOrgCslExecuteService_17", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
    }

    @Override
    protected ScopeBuilder genRunScriptScope() {
        // The scope pins year, period and scenario; the currency is `getCslCurrency()` in
        // consolidation mode and `getEC()` otherwise.
        ScopeBuilder ss = new ScopeBuilder();
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().number);
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
        // When triggered from a report, every dimension of the temporary scope is added with its
        // full member list, narrowing the script to that report's cells.
        if (_ctx.isFromRpt()) {
            for (String k : _ctx.getTmpscope().keySet()) {
                ss.addDimensionScope(k, _ctx.getTmpscope().get(k).toArray(new String[0]));
            }
        }
        return ss;
    }

    protected void doSum() {
        // For CSTE nodes the summed data comes from the "CSTE" business rule rather than from
        // aggregating children; the rule is not run when the call comes from a report or from a
        // merge-sum run.
        if(orgNode.getMergeType() == MergeDataSourceEnum.CSTE) {
            if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
                executeBizRule("CSTE", orgNode.getEC());
            }
        }
        else{
            String[] childrenNums = this.orgNode.getNoSkipAggOprtChildrenNums();
            // With at least one non-skipped child, the children are aggregated first; then the
            // elimination, adjustment, SCADJ and SCCADJ copies are concatenated into one script
            // and executed in a single run, after which the DEJE and DADJ rules run under the same
            // report/merge-sum condition as CSTE.
            if (childrenNums.length > 0) {
                executeSumCommand();
                StringBuilder script = new StringBuilder();
                script.append(buildEliminationScript());
                script.append(buildAdjustScript());
                script.append(buildSCADJScript());
                script.append(buildSCCADJScript());
                executeTheRunScript(script.toString());
                if (!_ctx.isFromRpt() && !_ctx.isMergeSum()) {
                    executeBizRule(Arrays.asList("DEJE", "DADJ"), orgNode.getEC());
                }
                //不进行汇总但是需要默认值的维度
            } else{
                // No child to aggregate: each summed process cell of this organisation is set to
                // null so that values from an earlier run do not remain.
                RunScriptBuilder runs = new RunScriptBuilder(_ctx.getModel().getNumber());
                //默认合并报表数据，调整分录数据,内部交易及内部往来报表数据,默认“抵消分录”、“抵消往来事项”、“非全资组织持股比例计算表”、“权益/损益确认表”底稿数据
                final List<String> processes = new ArrayList<>(6);
                //CM02模型单独处理
                if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) {
                    processes.add("SEJE");
                }else {
                    processes.add("SECF");
                    processes.add("SEIC");
                    processes.add("SEIT");
                    processes.add("SEOE");
                    processes.add("SEOther");
                }
                processes.add("SADJ");
                processes.add("SCADJ");
                processes.add("SCCADJ");
                processes.add("SRPT");
                processes.forEach(p -> buildEqualsNullRunScript(runs, p));
                // The full scope filters are added so that the null assignments touch only the
                // cells of the current run.
                getFullScopeInfo().getFilters().forEach(
                        f -> runs.addDimensionScope(f.getName(), f.getValues().toArray(new String[0])));
                runs.runScript();
            }
        }
    }

    protected void doCsl() {
        doCslRpt();
    }

    private void doElim() {
        //抵销分录、单户抵销往来事项汇总数据--按抵销分录或者单户抵销往来事项
        calculateRpt();
        if(!_ctx.isSkipIntrElim()){
            // Internal-trade papers are generated once for the organisation, before the
            // per-process loop that turns them into entries.
            doGenIntrElim();
        }
        long modelId = (Long) _ctx.getModel().getId();
        // The children's relation-with-parent pairs are read once and reused for every process
        // group's business rules.
        PairList<Long, String> pair = this.orgNode.getMergeChildrenRelaWithParentPair();
        List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(modelId);
        // Each element is a group of process numbers from the merge-control settings, handled in
        // the order returned; within a group the steps run as numbered, so entries exist before
        // sheets, checks and rules use them.
        elimProcess.forEach(p -> {
            //1生成普通分录预储存调整数据
            if(!_ctx.isSkipCommPaperElim()) {
                doGenCommonPaperTmp(1, p);
            }
            //2生成内部交易往来
            if(!_ctx.isSkipIntrElim()) {
                doGenInnerTransaction(p);
            }
            //5生成权益损益抵销分录
            if(!_ctx.isSkipInvElim()) {
                doGenInvElim(1, p);
                //6生成权益损益抵销底稿
                doGenInvSheet(p);
                //7 生成权益损益抵销底稿分录
                doGenInvSheetElim(p);
            }
            //6,内部往来对账，生成抵销分录时，对账检查结果作为结果汇总标记。
            if (p.contains("EJE") && !_ctx.isSkipCheck()) {
                doChecking();
            }
            // 执行业务规则中 ADJ、EJE、CADJ、CCADJ 流程对应的业务规则
            if (p.contains("ADJ") || p.contains("CADJ") || p.contains("EJE") || p.contains("CCADJ")) {
                executeMultiOrgBizRule(p, this.orgNode.getEC(), pair);
            }
        });
        // CM02 models skip the final EJE aggregation; all other models aggregate EJE after every
        // group has been generated.
        if (!DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) {
            doCalcEJE();
        }
    }

    private void doCalcEJE() {
        PairList<String, String> aggList = new PairList<>();
        aggList.addPair(PresetConstant.PROCESS_DIM, "EJE");
        // Aggregates the EJE process limited to this organisation's `getEC()` currency and its
        // children's relation-with-parent members.
        executeAggRule(aggList, ss -> {
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, this.orgNode.getEC());
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, this.orgNode.getChildrenRelaWithParent());
        });
    }

    private void doChecking() {
        logger.startWatch();
        try {
            // Checks one organisation in one currency: the currency pair carries id 0 and the
            // `getEC()` number.
            CheckResult checkResult;
            //只对rpt执行单户检查
            checkResult = CheckServiceHelper.check(SimpleItem.toPair(_ctx.getModel()), SimpleItem.toPair(_ctx.getScenario()),
                    SimpleItem.toPair(_ctx.getFy()), SimpleItem.toPair(_ctx.getPeriod()),
                    Pair.onePair(orgNode.getId(), orgNode.getNumber()), Pair.onePair(0L, orgNode.getEC()));

            // A failed result does not throw; its message is wrapped and collected, so the merge
            // continues and reports it later.
            if (!checkResult.getSuccess()) {
                collectLog(new BcmTransferException(String.format(ResManager.loadKDString("组织%1$s对账发生异常: %2$s", "UnitOrgCslExecuteService_12", "fi-bcm-business", new Object[0]), orgNode.getNumber(), checkResult.getMessage())));
            }

        } catch (Exception e) {
            String errmsg = String.format(ResManager.loadKDString("组织%1$s对账发生异常:", "UnitOrgCslExecuteService_11", "fi-bcm-business", new Object[0]), orgNode.getNumber());
            logger.error(errmsg, e);
            // Any exception is logged; it is also collected unless it is a `KDBizException` with
            // error code "inner_chk_100", which is only logged.
            if(!(e instanceof KDBizException) || !"inner_chk_100".equals(((KDBizException) e).getErrorCode().getCode())){
                collectLog(new BcmTransferException(errmsg, e));
            }
        }
        logger.infoEnd(String.format(String.format(ResManager.loadKDString("组织[%s]合并执行对账耗时", "UnitOrgCslExecuteService_18", "fi-bcm-business", new Object[0]), orgNode.getNumber())));
    }


    private void doCslRpt() {
        executeTheRunScript(buildCslScript());
    }

    private void buildEqualsNullRunScript(RunScriptBuilder runs, String process) {
        // Appends one assignment of the form V(process, entity = this org) = null and closes the
        // expression, so several calls can be chained in one builder.
        runs.appendV(PairList.newWithParam(PresetConstant.PROCESS_DIM, process)
                .addPair(PresetConstant.ENTITY_DIM, orgNode.getNumber()));
        runs.appendEqualSign();
        runs.appendStr("null");
        runs.endRunExpress();
    }

    private void doExecuteCsRptRule() {
        doCalcBizRule();
    }

    private String buildCslScript() {
        StringBuilder script = new StringBuilder();
        // The left side is this organisation's IRpt cell, tagged EntityInput on the audit-trail
        // dimension when the model has one; each right-side term is tagged ATTotal in that case.
        PairList<String, String> dimpairList = PairList.newWithParam(PresetConstant.PROCESS_DIM, "IRpt");
        if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
            dimpairList.addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        }
        PairList<String, String> left = buildLeft(dimpairList, this.orgNode.getNumber());
        List<PairList<String, String>> rightList = new ArrayList<>(10);
        MergeDataSourceEnum mergeType = this.orgNode.getMergeType();
        Pair<String, String> atPair = Pair.onePair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        // SIRpt builds IRpt from SRPT, ADJT and EJET; CSTE builds it from CSTE alone; any other
        // merge type throws, so `doCsl` supports only these two types.
        switch (mergeType) {
            case SIRpt: {
                PairList<String, String> tempPair1 = new PairList<>();
                PairList<String, String> tempPair2 = new PairList<>();
                PairList<String, String> tempPair3 = new PairList<>();
                tempPair1.addPair(PresetConstant.PROCESS_DIM, "SRPT");
                tempPair2.addPair(PresetConstant.PROCESS_DIM, "ADJT");
                tempPair3.addPair(PresetConstant.PROCESS_DIM, "EJET");
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
                    tempPair1.add(atPair);
                    tempPair2.add(atPair);
                    tempPair3.add(atPair);
                }
                rightList.add(buildLeft(tempPair1, this.orgNode.getNumber()));
                rightList.add(buildLeft(tempPair2, this.orgNode.getNumber()));
                rightList.add(buildLeft(tempPair3, this.orgNode.getNumber()));
                break;
            }
            case CSTE: {
                PairList<String, String> tempPair4 = new PairList<>();
                tempPair4.addPair(PresetConstant.PROCESS_DIM, "CSTE");
                if (MemberReader.isExistAuditTrailDimension(_ctx.getModel().number)) {
                    tempPair4.add(atPair);
                }
                rightList.add(buildLeft(tempPair4, this.orgNode.getNumber()));
                break;
            }
            default: throw new KDBizException("Invalidata MergeType:" + mergeType);
        }
        // The equation is wrapped in a run function and ended with ';' so it can be run on its own
        // or appended to other statements.
        script.append(wrapRunFunction(buildEquation(left, rightList))).append(';');
        return script.toString();
    }

    private void executeSumCommand() {
        // Two aggregation axes go into one command: the organisation becomes the sum of its
        // non-skipped children with the default add operator, and SRPT becomes Rpt.
        MultiDimAggCommandBuilder builder = new MultiDimAggCommandBuilder(_ctx.getModel().number);
        //添加组织聚合
        builder.builtAggAxis()
                .setMainDimensionName(PresetConstant.ENTITY_DIM)
                .setLeftAggExpressionItem(this.orgNode.getNumber())
                .setRightAggExpressionItemsByDefaultAddOprt(this.orgNode.getNoSkipAggOprtChildrenNums())
                .endBuilt();
        //添加合并报表聚合
        builder.builtAggAxis()
                .setMainDimensionName(PresetConstant.PROCESS_DIM)
                .setLeftAggExpressionItem("SRPT")
                .setRightAggExpressionItemsByDefaultAddOprt("Rpt")
                .endBuilt();
        //执行命令需要加入所有的过滤条件
        builder.builtFilter()
                .setDimensionFilter(new ArrayList<>(getFullScopeInfo().getFilters()))
                .endBuilt();
        // The command is posted only here, after both axes and the filter are built.
        builder.postCommand();
    }


    private String buildAdjustScript() {
        StringBuilder script = new StringBuilder();
        // SADJ of this organisation is built from the ADJ process of each non-skipped child's
        // relation-with-parent member.
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SADJ"), this.orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"),
                this.orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return script.toString();
    }

    private String buildSCADJScript() {
        // If the model has no SCADJ process member the script is an empty string, so `doSum`
        // appends nothing and no equation refers to a missing member; SCCADJ below works the same
        // way.
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCADJ")) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCADJ"), this.orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"),
                this.orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return script.toString();
    }

    private String buildSCCADJScript() {
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "SCCADJ")) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SCCADJ"), this.orgNode.getNumber());
        List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CCADJ"),
                this.orgNode.getNoSkipAggOprtChildrenRelaWithParent());
        script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        return script.toString();
    }

    private String buildEliminationScript() {
        String[] orgRelaWithParent = this.orgNode.getNoSkipAggOprtChildrenRelaWithParent();
        StringBuilder script = new StringBuilder();
        //CM02模型单独处理
        if (DimensionServiceHelper.isCM02Model((Long) _ctx.getModel().getId())) {
            PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEJE"), this.orgNode.getNumber());
            List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        }else {
            PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SECF"), this.orgNode.getNumber());
            List<PairList<String, String>> right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ECF"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
            left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIC"), this.orgNode.getNumber());
            right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EICA"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
            left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEIT"), this.orgNode.getNumber());
            right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EIT"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
            left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOE"), this.orgNode.getNumber());
            right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOE"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
            left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "SEOther"), this.orgNode.getNumber());
            right = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EOther"), orgRelaWithParent);
            script.append(wrapRunFunction(buildEquation(left, right))).append(';');
        }
        return script.toString();
    }

    private void dealCwpText() {
        //判断cwp是否存在
        if (IDNumberTreeNode.NotFoundTreeNode ==
                MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.AUDITTRIAL_DIM, "CWP")) {
            return;
        }
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        // This query and the save below filter the entity with `_ctx.getOrg()`, not with
        // `orgNode`.
        sql.addFilter(PresetConstant.ENTITY_DIM, _ctx.getOrg().number);
        sql.addFilter(PresetConstant.PROCESS_DIM, "IRpt");
        sql.addFilter(PresetConstant.AUDITTRIAL_DIM, "CWP");
        List<String> dimNumList = new ArrayList<>(QueryDimensionServiceHelper.getDimensionNums((Long) _ctx.getModel().getId()));
        // The select list holds every dimension of the model, so each row carries a full member
        // key.
        sql.addSelectField(dimNumList.toArray(new String[0]));
        MDResultSet set = OlapServiceHelper.queryData(sql);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // The save fixes scenario, year, period, entity, IRpt and ATTotal, so CWP values are
        // written onto the ATTotal audit-trail member of the same cells.
        info.addfixedDimension(new String[]{PresetConstant.SCENE_DIM, _ctx.getScenario().number});
        info.addfixedDimension(new String[]{PresetConstant.FY_DIM, _ctx.getFy().number});
        info.addfixedDimension(new String[]{PresetConstant.PERIOD_DIM, _ctx.getPeriod().number});
        info.addfixedDimension(new String[]{PresetConstant.ENTITY_DIM, _ctx.getOrg().number});
        info.addfixedDimension(new String[]{PresetConstant.PROCESS_DIM, "IRpt"});
        info.addfixedDimension(new String[]{PresetConstant.AUDITTRIAL_DIM, "ATTotal"});
        List<String> fixDim = Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.ENTITY_DIM, PresetConstant.PROCESS_DIM, PresetConstant.AUDITTRIAL_DIM);
        // The fixed dimensions are removed so that the cell keys built below hold only the free
        // dimensions, in the same order as `addDimensions`; the query above has already taken its
        // full field list.
        dimNumList.removeAll(fixDim);
        info.addDimensions(dimNumList.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimNumList.toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // Numeric values are skipped; only text is copied, and text ending with the localised
            // "deleted" marker is written as null, which clears the target cell.
            if (!(value instanceof Number)) {
                if (value != null && value.toString().endsWith(ResManager.loadKDString("已删除", "UnitOrgCslExecuteService_0", "fi-bcm-business", new Object[0]))) {
                    cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                } else {
                    cellSets.set(buildKey(row, dimNumList), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
                }
            }
        }
        // The cell set is saved only after every row has been read, in one call.
        OlapServiceHelper.saveData(info, cellSets, _ctx.getModel().number, true, true);
    }

    private String[] buildKey(Row row, List<String> dim) {
        // The key follows the order of `dim`; for dims [Account, Currency] and a row with A1 and
        // CNY the key is {"A1", "CNY"}, which must match the order given to the CellSet.
        String[] key = new String[dim.size()];
        for (int i = 0; i < dim.size(); i++) {
            key[i] = row.getString(dim.get(i));
        }
        return key;
    }

    private void doGenInvSheet(List<String> process) {
        try {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().number, this.orgNode.getId());
            long unitId = org.getId();
            // For a leaf organisation the sheet is generated for its parent entity, and for any
            // other node for the node itself.
            if (this.orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
                    (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId);
            paperGenService.setSpecifiedProcess(process);
            paperGenService.generatePaper();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿发生异常：", "UnitOrgCslExecuteService_15", "fi-bcm-business", new Object[0]), this.orgNode.getNumber());
            logger.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    /**
     * Same parent-for-leaf rule as `doGenInvSheet`, but it generates the entries of the investment
     * elimination sheets.
     */
    private void doGenInvSheetElim(List<String> process) {
        try {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), this.orgNode.getId());
            long unitId = org.getId();
            if (this.orgNode.isLeaf()) {
                IDNumberTreeNode parent = org.getParent();
                unitId = parent.getId();
            }
            InvElimSpreadGenerateService elimGenService = new InvElimSpreadGenerateService((Long) _ctx.getModel().getId(),
                    (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId);
            elimGenService.setSpecifiedProcess(process);
            elimGenService.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销底稿分录发生异常：", "UnitOrgCslExecuteService_16", "fi-bcm-business", new Object[0]), this.orgNode.getNumber());
            logger.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    private void doGenInvElim(int genType, List<String> processes) {
        try {
            long unitId = this.orgNode.getId();
            //通过组织编码查询组织节点
            IDNumberTreeNode unitNode = MemberReader.findEntityMemberById(_ctx.getModel().getNumber(), unitId);
            //生成来源于子节点时，则按父节点来生成
            //高级权益抵销时，同样需要按父组织来生成一套
            if (this.orgNode.isLeaf()) {
                IDNumberTreeNode parent = unitNode.getParent();
                unitId = parent.getId();
            }
            //通过组织获取方案号
            long schemeId = (long) unitNode.getProperty("cslscheme.id");
            InvElimGenerateService service = new InvElimGenerateService((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(),
                    (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId(), unitId, schemeId, true);
            service.setElimTemplateType(genType);
            service.setSpecifiedProcess(processes);
            // For a leaf the organisation and its `getEC()` currency member are passed as detail
            // entity, so entries generated under the parent keep this child as their source.
            if (this.orgNode.isLeaf()) {
                service.setDetailEntity(Pair.onePair(this.orgNode.getId(), this.orgNode.getNumber()));
                service.setDetailEntityCurrency(Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getModel().getNumber(), this.orgNode.getEC()).getId(), this.orgNode.getEC()));
            }
            service.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成权益抵销分录发生异常：", "UnitOrgCslExecuteService_13", "fi-bcm-business", new Object[0]), this.orgNode.getNumber());
            logger.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    private void doGenCommonPaperTmp(int genType, List<String> processes) {
        try {
            AdjustOperationContext actx = new AdjustOperationContext((Long) _ctx.getModel().getId(), (Long) _ctx.getScenario().getId(), (Long) _ctx.getFy().getId(), (Long) _ctx.getPeriod().getId());
            AdjustBatchCreateCommonEntryOperation commonEntryOperation = new AdjustBatchCreateCommonEntryOperation(actx, this.orgNode.getId());
            commonEntryOperation.setElimTemplateType(genType);
            // Only template type 1 limits generation to the given processes; other types ignore
            // `processes`.
            if (genType == 1) {
                commonEntryOperation.setSpecifiedProcess(processes);
            }
            commonEntryOperation.generate();
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("组织%1$s生成普通抵销底稿发生异常：", "UnitOrgCslExecuteService_14", "fi-bcm-business", new Object[0]), this.orgNode.getNumber());
            logger.error(msg, e);
            collectLog(new BcmTransferException(msg, e));
        }
    }

    private void doGenIntrElim(){
        try {
            // 组织节点
            SimpleItem entity = SimpleItem.newOne(this.orgNode.getId(), this.orgNode.getNumber());
            // 正常生成内部交易底稿
            IntrMergeHelper.generate4SmartMerge(UserServiceHelper.getCurrentUserId(), _ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod(), entity);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("组织 %1$s 生成内部交易底稿发生异常:", "UnitOrgCslExecuteService_20", "fi-bcm-business", new Object[0]), orgNode.getNumber());
            logger.error(errorMsg, e);
            collectLog(new BcmTransferException(errorMsg, e));
        }
    }

    private void doGenInnerTransaction(List<String> processes) {
        // 生成内部交易分录 只对内部交易和内部往来的流程生成
        if(processes.contains("ADJ") || processes.contains("CADJ") || processes.contains("EJE") || processes.contains("CCADJ")) {
            String processNumber = processes.get(0); // 单报表过程只有一个元素 多报表过程会有两个以上 多报表过程生成调整分录不能使用
            try {
                long modelId = (Long) _ctx.getModel().getId();
                String modelNumber = _ctx.getModel().getNumber();
                long scenarioId = (Long) _ctx.getScenario().getId();
                long fyId = (Long) _ctx.getFy().getId();
                long periodId = (Long) _ctx.getPeriod().getId();
                long orgId = this.orgNode.getId();
                // The currency and process numbers are resolved to member ids of the model before
                // the call; a failed lookup lands in the catch and is collected like other
                // generation errors.
                Long ecId = MemberReader.findCurrencyMemberByNum(modelNumber, this.orgNode.getEC()).getId();
                Long processId = MemberReader.findProcessMemberByNum(modelNumber, processNumber).getId();
                // 调用接口生成调整分录 与现有的内部交易调整分录生成方式可能不一样
                AdjustRecordHelper.generateAdj4SmartMerge(modelId, scenarioId, fyId, periodId, ecId, orgId, processId);
            } catch (Exception e) {
                String errorMsg = String.format(ResManager.loadKDString("组织 %1$s 在过程 %2$s 上生成内部交易分录发生异常:", "UnitOrgCslExecuteService_19", "fi-bcm-business", new Object[0]), this.orgNode.getNumber(), processNumber);
                logger.error(errorMsg, e);
                collectLog(new BcmTransferException(errorMsg, e));
            }
        }
    }
}
