/*
 * Generates automatic adjustment vouchers for one consolidation unit, using the common adjustment
 * templates assigned to it, for the context's model, scenario, year and period. generate first
 * deletes earlier vouchers of the common-paper source type. It then collects the templates whose
 * process is in scope, resolves each template's organisation scope and groups the templates by
 * ascending execution order. For each group it builds a fresh calculation service and turns every
 * template entry into calculation lines per organisation. It evaluates those lines, then, inside a
 * new transaction, builds vouchers with balancing rows and saves and audits them. The adjusts and
 * entries buffers are filled by the build step and emptied by saveData, while the
 * unbalanced-voucher ids and the debug log carry over from group to group.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * The state here is built up during generate, so setElimTemplateType and setSpecifiedProcess must
 * be called before it; every query and filter reads the process scope from getProcesses.
 */
public class AdjustBatchCreateCommonEntryOperation {

    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustBatchCreateCommonEntryOperation.class);

    // 上下文
    private final AdjustOperationContext ctx;

    // 校验类
    private final AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute;

    // 模板类型，决定默认的执行过程范围
    private int elimTemplateType = 1;

    // 生成的单据数量
    private int generatCount = 0;

    // 指定执行过程
    protected List<String> specifiedProcess = null;

    // 通用调整模板model
    private List<CommonAdjustTemplateModel> commonAdjustTemplateModels;

    // 合并单元
    private final IDNumberTreeNode unitOrgTreeNode;

    // 算法上下文
    private CalculateService calcService;

    // 无法平衡的分录：单据的id值--状态置为：暂存
    private final Set<Long> noBlAdjustIds = new HashSet<>(16);

    // 主表
    protected List<DynamicObject> adjusts = new ArrayList<>();

    //分录
    protected List<DynamicObject> entries = new ArrayList<>();

    // 折算服务
    private final AdjustConvertService adjConvertSer;

    /**
     * Adds exchange-rate difference rows after adjConvertSer has converted the multi-currency
     * rows; like the conversion service, it is bound at construction to the context's model,
     * scenario, year and period.
     */
    private final AdjustRateDiffCreateService createRateDiffSer;

    /**
     * Finds the unbalanced groups inside a voucher and tells whether a balancing row's amount must
     * be written negated; in this class only the balance after-handler uses it.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    //测试消息数据收集
    private final DebugLogCollector debugLogCollector;

    /**
     * 构建方式：内部/外部规则
     *
     * @param ctx       上下文
     * @param unitOrgId 合并单元id
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId) {
        // Every service is bound to the context's model, scenario, year and period here, so the
        // context must already carry them; the unit node is resolved by model number from the
        // member cache.
        this.ctx = ctx;
        this.unitOrgTreeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), unitOrgId);
        this.validatorExecute = new AdjustValidatorExecute<>(ctx);
        this.adjConvertSer = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        this.createRateDiffSer = new AdjustRateDiffCreateService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        this.adjustBalanceCheckService = new AdjustBalanceCheckService(ctx.getModelId());
        this.debugLogCollector = new DebugLogCollector();
    }

    /**
     * 内部/外部调整
     *
     * @param elimTemplateType 调整类型
     */
    public void setElimTemplateType(int elimTemplateType) {
        // 1 selects every investment process except the adjustment ones, 2 selects RAdj and ERAdj,
        // and any other value selects the fixed report list in getProcesses; this is ignored once
        // a specified process list is set.
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * 自动分录开始
     * 1. 删除自动生成的调整分录
     * 2. 提取模板
     * 3. 执行公式
     * 4. 保存数据
     *
     * @return 结果
     */
    public Pair<Integer, String> generate() {
        // Any throwable from any stage, including one raised inside a group's transaction, is
        // caught and returned as a zero count with the error text instead of propagating.
        try {
            // 删除所有单据
            deleteAllAutoCommonAdjust();
            // 初始化自动调整
            beforeInitParam();
            // 构建提取数据
            if (buildCommonAdjustTemplateModel()) {
                // Reaching this point means no template survived the filters, so the run ends
                // after the deletion; the count is still zero because only saveData increments it.
                return Pair.onePair(generatCount, debugLogCollector.log());
            }
            afterInitParam();
            // Groups run in ascending execution order, and each one gets a fresh calculation
            // service because calculateExpression clears the previous one. The pool is built from
            // every collected template, and the build step reads from it only under the ids of the
            // current group's templates.
            for (List<CommonAdjustTemplateModel> models : sortCommonAdjustTemplateModel()) {
                // 算法上下文初始化
                initCalService();
                // 计算表达式
                LinkedHashMultimap<Long, CalcLine> calcPool = calculateExpression();
                // Building a group's vouchers and saving them run together inside one new
                // transaction; the calculation above stays outside it.
                PlatUtil.executeWithTXNew(tx -> {
                    buildCommonAdjustRecord(models, calcPool);
                    saveData();
                });

            }
        } catch (Throwable t) {
            return Pair.onePair(0, AdjustmentServiceHelper.toString_Adj(t));
        }
        return Pair.onePair(generatCount, debugLogCollector.log());
    }

    // 删除所有自动生成的调整单据
    private void deleteAllAutoCommonAdjust() {
        // Matches the vouchers of this unit, period and process scope that carry the same
        // common-paper source type genHeadDyna stamps on new heads; manual-source vouchers do not
        // match this filter.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.ctx.getModelId());
        qfBuilder.add("scenario", "=", this.ctx.getScenarioId());
        qfBuilder.add("year", "=", this.ctx.getFyId());
        qfBuilder.add("period", "=", this.ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("entity.number", "=", this.unitOrgTreeNode.getNumber());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() + "");
        // A limit of -1 asks for all matching keys; the ids are normalised to Long before the
        // batch delete, which also receives a localised label and the period keys.
        List<Long> deleteIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust",
                qfBuilder.toArray(), null, -1)
                .stream()
                .map(LongUtil::toLong)
                .collect(Collectors.toList());
        AdjustClearServiceHelper.batchDeleteAutoAdjust(ResManager.loadKDString("通用分录",
                "AdjustBatchCreateCommonEntryOperation_8", "fi-bcm-business", new Object[0]), this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), deleteIds);

    }

    // 对模板model按execute_order排序再分组
    private Collection<List<CommonAdjustTemplateModel>> sortCommonAdjustTemplateModel() {
        // Grouping into a naturally ordered TreeMap makes values() iterate by ascending execution
        // order, and BigDecimal compareTo puts 1 and 1.0 under one key. For orders 2, 1 and 1.0
        // the result is two groups: the templates with 1 and 1.0, then the one with 2. A null
        // execution order makes groupingBy throw, which generate reports as an error.
        TreeMap<BigDecimal, List<CommonAdjustTemplateModel>> listTreeMap = commonAdjustTemplateModels
                .parallelStream()
                .collect(Collectors.groupingBy(CommonAdjustTemplateModel::getExecuteOreder,
                        () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()));
        return listTreeMap.values();
    }

    // 参数初始化
    private void beforeInitParam() {
        // Registered before buildCommonAdjustTemplateModel calls excute, so the validator's
        // findings go into the same debug collector whose log generate returns.
        validatorExecute.addValidator(new CommonAdjustTemplateModelValidator(debugLogCollector));
    }

    // 提取当前公司所有范围符合条件的组织
    private Set<Long> createCommonOrgScopeMap(Long templateId) {

        // Starts from the organisations this template is assigned to under the unit; an empty
        // assignment yields an empty scope, and the caller then drops the template.
        Set<Long> orgIds = AdjustTemplateHelper.getAssignTemplateOrgDataRange(this.ctx.getModelId(), this.unitOrgTreeNode.getId(), templateId);
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptySet();
        }

        // Decided from the whole process scope, not from this template's process, so the path
        // check applies whenever any in-scope process is a relation process.
        boolean isRelaProcess = getProcesses().stream().anyMatch(OrgRelaProcessMembPool::isRelaProcess);
        // Effectiveness is judged against the merge structure for the context's scenario, year
        // number and period; only the organisations returned as keys count as effective.
        Map<Long, String> effectOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyNum(), this.ctx.getPeriodId()), new ArrayList<>(orgIds));

        // Removes entries in place from the set the helper returned and logs each dropped
        // organisation's number under its reason: not effective, or not reachable on the unit's
        // path.
        orgIds.removeIf(
                orgId -> {

                    // 该组织未生效
                    if (!effectOrgMap.containsKey(orgId)) {
                        // 日志
                        debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("已失效组织编码：%s", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[0]),
                                MemberReader.findEntityMemberById(this.ctx.getModelId(), orgId).getNumber()));
                        return true;
                    }

                    // 是否出现在统一对象路径
                    if (isRelaProcess && !InvestServiceHelper.checkOrgAccessFromPath(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(),
                            this.ctx.getPeriodId(), this.unitOrgTreeNode.getId(), orgId)) {

                        // 日志
                        debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("路径不参与合并的组织编码：%s", "AdjustBatchCreateCommonEntryOperation_7", "fi-bcm-business", new Object[0]),
                                MemberReader.findEntityMemberById(this.ctx.getModelId(), orgId).getNumber()));
                        return true;

                    }
                    return false;
                }
        );
        // Closes the debug entries gathered so far under a header naming the current process
        // scope, separated by a comma.
        this.debugLogCollector.end(String.format("/**执行过程为%s的调试日志**/{", this.getProcesses()), ",");
        return orgIds;
    }

    // 构建自动调整模板所有数据的集合
    protected boolean buildCommonAdjustTemplateModel() {

        // 根据条件提取通用调整底稿分录模板
        Collection<Long> tempIdCollection = AdjustTemplateHelper.getAssignOrgNumToTempIdCache(this.ctx.getModelId(), this.ctx.getScenarioId(), this.unitOrgTreeNode.getNumber(),
                TemplateCatalogEnum.PRTADJUST.getTemplatetype());

        // When no template is assigned, the model list stays null and the return statement treats
        // that as nothing to generate.
        if (!tempIdCollection.isEmpty()) {
            List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListCache(this.ctx.getModelId(), this.ctx.getScenarioId(), tempIdCollection);
            // Template numbers that already have a manual voucher for this unit and period are
            // excluded, so a voucher edited by hand is not generated over.
            Collection<String> manualChangedTmpNumSet = collectManualChangedTmp(templs);
            List<String> processScope = this.getProcesses();
            commonAdjustTemplateModels = new ArrayList<>(templs.size());
            for (CommonAdjustTemplateModel temp : templs) {
                // 含有手工修改的单据 不允许生成
                if (manualChangedTmpNumSet.contains(temp.getNumber())) {
                    continue;
                }
                String process = temp.getProcess();
                // A template is skipped when its process is out of scope, or when the unit is a
                // leaf and the process is a relation process, DEJE or DADJ.
                if (!processScope.contains(temp.getProcess())
                        || (this.unitOrgTreeNode.isLeaf() && (OrgRelaProcessMembPool.isRelaProcess(process) || "DEJE".equals(process) || "DADJ".equals(process)))) {
                    continue;
                }

                temp.setMergeNode(this.unitOrgTreeNode);

                // Relation-process templates cover the filtered organisation range; every other
                // template covers only the unit itself, so its scope has exactly one id.
                if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                    temp.setOrgScope(createCommonOrgScopeMap(temp.getId()));
                } else {
                    temp.setOrgScope(Sets.newHashSet(this.unitOrgTreeNode.getId()));
                }
                // Only templates with at least one organisation are kept, so each kept template
                // yields lines per organisation in buildExpression.
                if (temp.getOrgScope().size() > 0) {
                    commonAdjustTemplateModels.add(temp);
                }
            }
            // Validators run on the filtered list after all scopes are set, and the emptiness
            // check below runs after them.
            validatorExecute.excute(commonAdjustTemplateModels);
            this.debugLogCollector.end(String.format("/**执行过程为%s的模板调试日志**/{", this.getProcesses()));
        }
        // True means there is nothing to generate, either because no template was assigned or
        // because none was left after filtering.
        return commonAdjustTemplateModels == null || commonAdjustTemplateModels.isEmpty();
    }

    // 获取存在手工修改的模板
    private Collection<String> collectManualChangedTmp(List<CommonAdjustTemplateModel> tempList) {
        // 单据只能生成一次（手工修改过不可再次生成）
        QFBuilder qfBuilder = new QFBuilder();
        // Looks for manual-source vouchers of this unit and period whose extendfrom names one of
        // the candidate templates; genHeadDyna writes the template number into extendfrom, which
        // links vouchers back to their templates.
        qfBuilder.add("model", "=", this.ctx.getModelId());
        qfBuilder.add("scenario", "=", this.ctx.getScenarioId());
        qfBuilder.add("year", "=", this.ctx.getFyId());
        qfBuilder.add("period", "=", this.ctx.getPeriodId());
        qfBuilder.add("process", "in", this.getProcesses());
        qfBuilder.add("extendfrom", "in", tempList.stream().map(p -> p.getNumber()).collect(Collectors.toList()));
        qfBuilder.add("entity", "=", this.unitOrgTreeNode.getId());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        // Keyed by voucher number, so several manual vouchers from one template repeat that
        // template number in values(), which only feeds a contains check. Two rows with the same
        // voucher number would make toMap throw.
        Map<String, String> noManualChangedTmpMap = QueryServiceHelper.query("bcm_rptadjust", "number,extendfrom", qfBuilder.toArray())
                .parallelStream()
                .collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("extendfrom")));
        // Each blocked template number is logged together with the voucher number that blocks it.
        debugLogCollector.addDebugLog(e -> {
            if (noManualChangedTmpMap.size() > 0) {
                noManualChangedTmpMap.forEach((adjnum, tmpNum) ->
                        e.put(
                                tmpNum,
                                ResManager.loadKDString("此模板已存在手工修改且状态为已审核的自动分录%s，不可自动生成。", "AdjustBatchCreateCommonEntryOperation_3",
                                        "fi-bcm-business", new Object[]{adjnum}))
                );
            }
        });
        return noManualChangedTmpMap.values();
    }

    /**
     * Empty hook called once after the templates are built and before the first group runs.
     */
    private void afterInitParam() {
    }

    // ================公式解析=========================
    // 计算服务初始化
    protected void initCalService() {
        // The context carries the unit's currency, and its id and number as properties; the second
        // constructor argument is left null.
        CalContext calContext = new CalContext(this.ctx.getModelNum(), null, this.ctx.getFyNum(), this.ctx.getPeriodNum(), this.ctx.getScenariodNum(), unitOrgTreeNode.getCurrency());
        calContext.setProperty("orgUnitId", this.unitOrgTreeNode.getId());
        calContext.setProperty("orgUnitNumber", this.unitOrgTreeNode.getNumber());
        this.calcService = new CalculateService(calContext);
    }

    // 计算表达式
    protected LinkedHashMultimap<Long, CalcLine> calculateExpression() {
        // Order matters here. Parsing registers each expression and stores its status on the line,
        // the batch evaluation then reads those statuses, and clear runs only after the values
        // have been copied into the lines.
        LinkedHashMultimap<Long, CalcLine> calcPool = LinkedHashMultimap.create();
        // 构建表达式
        buildExpression(calcPool);
        // 解析表达式
        parseExpression(calcPool);
        // 执行计算
        doCalculate(calcPool);
        //清理数据
        this.calcService.clear();
        return calcPool;
    }

    // 克隆模板分录，并替换我的公司变量
    private CommonTemplateEntry transformAndCloneEntry(Long orgId, CommonTemplateEntry entry) {

        // Works on a clone so the template's shared entry keeps the variable for the next
        // organisation in the scope.
        CommonTemplateEntry clone = entry.clone();
        Object mycompanyId = clone.getRowData().get(DimTypesEnum.MYCOMPANY.getNumber());
        if (mycompanyId != null) {
            IDNumberTreeNode mcNode = MemberReader.findMemberById(ctx.getModelNum(), "bcm_mycompanymembertree", (Long) mycompanyId);
            //替换我的公司单维字段 取内部公司数据
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcNode.getNumber())) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                IDNumberTreeNode realMc = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), org.getNumber());
                if (realMc != IDNumberTreeNode.NotFoundTreeNode) {
                    clone.getRowData().put(DimTypesEnum.MYCOMPANY.getNumber(), realMc.getId());
                }

            }

        }
        return clone;
    }

    // 构建表达式
    private void buildExpression(LinkedHashMultimap<Long, CalcLine> calcPool) {
        // Lines are keyed by template id in insertion order, with one set of lines for each
        // organisation in the scope and each entry of the template.
        for (CommonAdjustTemplateModel temp : commonAdjustTemplateModels) {
            for (Long orgId : temp.getOrgScope()) {
                for (CommonTemplateEntry entry : temp.getEntries()) {
                    CalcLine line = new CalcLine();
                    line.setOrgId(orgId);
                    line.setEntry(transformAndCloneEntry(orgId, entry));
                    line.setTmp(temp);
                    line.setSpreadManager(temp.getSpreadManager());
                    line.setUnitOrgTreeNode(this.unitOrgTreeNode);

                    if (entry.isHasFormula()) {
                        // 平衡行直接加入，其余按浮动公式逐条生成
                        if (entry.isBalanceLine()) {
                            // A balancing line carries no rule expression and no value at this
                            // point; its amount is filled in later from its group's difference.
                            calcPool.put(temp.getId(), line);
                        } else {
                            // Each float formula gets its own clone, and the original line object
                            // is not added itself. An entry with two formulas over three
                            // organisations yields six lines, and an entry with no formulas yields
                            // none.
                            for (String formula : entry.getFloatFormulas()) {
                                line = line.clone();
                                line.setRuleExpr(formula);
                                calcPool.put(temp.getId(), line);
                            }
                        }

                    } else {
                        // Entries without a formula carry their fixed value; a null value becomes
                        // zero in doCalculate.
                        line.setValue(entry.getValue());
                        calcPool.put(temp.getId(), line);
                    }
                }
            }
        }
    }

    // 规则表达式转换
    private void parseExpression(LinkedHashMultimap<Long, CalcLine> calcPool) {
        Expression expr = null;
        for (CalcLine line : calcPool.values()) {
            // Only non-balancing lines with rule text are parsed; the rewritten expression is
            // registered with the calculation service, whose returned status later identifies this
            // line's result.
            if (!StringUtils.isEmpty(line.getRuleExpr()) && !(line.getEntry().isBalanceLine())) {
                try {
                    expr = ExcelFormulaPaserHelper.parse(line.getRuleExpr());
                    expr = AdjustFormulaParseHelper.parseExpress(this.ctx, expr, line);
                    line.setRuleExpr(expr.toString());
                    line.setStatus(this.calcService.addCalculateExpress(line.getRuleExpr()));
                    // 清除无用属性
                    line.setTmp(null);
                    // The template, unit node and spread manager are dropped once the expression
                    // is registered; later steps take the template as a separate argument instead
                    // of reading it from the line.
                    line.setUnitOrgTreeNode(null);
                    line.setSpreadManager(null);
                } catch (Throwable e) {
                    // A parse failure leaves the status null, so the line gets zero in
                    // doCalculate; its rule text ends with a localised failure note, which
                    // genEntryDyna stores in ruleexpr.
                    LOG.error(e);
                    if (line.getRuleExpr() == null) {
                        line.setRuleExpr("");
                    }
                    line.setRuleExpr(line.getRuleExpr().concat(ResManager.loadKDString("公式解析失败，请检查。", "AdjustBatchCreateCommonEntryOperation_6", "fi-bcm-business", new Object[0])));
                }
            }
        }
    }

    // 计算执行
    private void doCalculate(LinkedHashMultimap<Long, CalcLine> calcPool) {
        // All registered expressions are evaluated in one batch before any line reads its result.
        this.calcService.batchCalculate();
        for (CalcLine line : calcPool.values()) {
            // A line whose status has no exception gets the evaluated value as a BigDecimal, plus
            // a debug text made of the formula, '=' and its evaluated form; genEntryDyna appends
            // that text to calculatecontent.
            if (line.getStatus() != null && !line.getStatus().hasException()) {
                Object value = this.calcService.evalExpress(line.getStatus());
                line.setValue(InvestUtils.convertToBigDecimal(value));
                line.setDebugFormula(this.calcService.trans2FormulaEexprss(line.getStatus()) + "=" + this.calcService.trans2EvalExpress(line.getStatus()));
            }
            // Balancing lines, failed parses and null constants all end up as zero rather than
            // null, which the amount filter and setScale in the build step depend on.
            if (line.getValue() == null) {
                line.setValue(BigDecimal.ZERO);
            }
        }

    }

    /**
     * 构造模板
     */
    protected void buildCommonAdjustRecord(List<CommonAdjustTemplateModel> models, LinkedHashMultimap<Long, CalcLine> calcPool) {
        //debug 模式
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();

        // 借贷平衡分录集合
        Map<Long, Map<String, Pair<CommonAdjustTemplateModel, CalcLine>>> groupBanlanceLineMap = new HashMap<>(16);

        // The after-handler registered below is given a head and reads groupBanlanceLineMap, which
        // the loop fills under the current head's id, so a head's balancing lines must be stored
        // before the handler runs for that head.
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), AdjustHeadDyn::new);

        // 借贷平衡助手
        adjustBuilder.addSingleAdjustAfterHandler(adjustHead -> genAdjustBalanceLineData(adjustBuilder, groupBanlanceLineMap, adjustHead));

        for (CommonAdjustTemplateModel template : models) {
            Collection<CalcLine> entries = calcPool.get(template.getId());
            // Templates without lines in the pool are skipped before their common dimensions are
            // filled.
            if (entries.isEmpty()) {
                continue;
            }
            this.fillTemplateModel(template);

            // Relation-process templates get one head for all their organisations; every other
            // template gets a new head per organisation.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());// 是否唯一对象
            Map<Long, List<CalcLine>> orgMap = new LinkedHashMap<>(16);
            entries.forEach(e -> orgMap.computeIfAbsent(e.getOrgId(), v -> new ArrayList<>()).add(e));

            // 模板平衡模式
            boolean isDEblance = BalanceTypeEnum.BALANCE.getIndex() == template.getBalancetype();
            // Amounts are rounded in the template's pre-conversion currency when multiplecurrency
            // is "1", and otherwise in the unit's currency.
            String currencyNum = "1".equals(template.getMultiplecurrency())
                    ? MemberReader.findCurrencyMemberById(this.ctx.getModelNum(), template.getCvtBeforeCurrencyId()).getNumber()
                    : this.unitOrgTreeNode.getCurrency();
            if (hasMerge) {
                adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
            }
            // The group counter is per template and advances only after each organisation of a
            // single-head template. Organisations 101 and 102 of such a template therefore fill
            // groups G1 and G2, while every per-organisation head uses G1.
            AtomicInteger groupIndex = new AtomicInteger(1);
            orgMap.forEach((orgId, lines) -> {
                if (!hasMerge) {
                    adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
                }
                lines.forEach(
                        line -> {
                            String groupNum = "G" + groupIndex.get();
                            // A template group number is appended after a dot, so G1 with group A
                            // becomes G1.A; computeIfAbsent also stores an empty group number in
                            // the cloned row when none was set.
                            String templGroupNum = line.getEntry().getRowData().computeIfAbsent("groupnum", r -> "").toString();
                            if (StringUtils.isNotEmpty(templGroupNum)) {
                                groupNum = groupNum.concat(".").concat(templGroupNum);
                            }
                            if (line.getEntry().isBalanceLine()) {// 借贷平衡行
                                // Balancing lines become entries only later. They are stored under
                                // the current head, keyed by the group number for the BALANCE type
                                // and by the organisation number otherwise, and a second balancing
                                // line with the same key replaces the first.
                                groupBanlanceLineMap
                                        .computeIfAbsent(adjustBuilder.getCurrent().getId(), k -> new HashMap<>(16))
                                        .put(
                                                isDEblance
                                                        ? groupNum
                                                        : MemberReader.findEntityMemberById(this.ctx.getModelId(), orgId).getNumber(),
                                                Pair.onePair(template, line));

                            } else {
                                // 金额为0的不生成分录
                                if (isDebugModel || (line.getValue() != null && line.getValue().compareTo(BCMConstant.Zero) != 0)) {
                                    // Zero amounts produce no entry unless investment-elimination
                                    // debug mode is on. The row's account selects the currency
                                    // scale, and the amount is rounded half up, so 10.005 at scale
                                    // 2 becomes 10.01.
                                    IDNumberTreeNode accountNode = MemberReader.findMemberById(ctx.getModelNum(), "bcm_accountmembertree", (Long) line.getEntry().getRowData().get("Account"));
                                    line.setValue(line.getValue().setScale(CurrencyScaleHandler.getNewCurrencyScale(this.ctx.getModelId(), this.ctx.getScenariodNum(), currencyNum, accountNode.getNumber()).intValue(), RoundingMode.HALF_UP));

                                    // The entry is added to the current head under the computed
                                    // group number, and genEntryDyna fills its fields.
                                    adjustBuilder.addEntry(groupNum, (adjustHead, adjustData) -> genEntryDyna(hasMerge, template, line, adjustData));
                                }

                            }
                        });
                if (hasMerge) {
                    // Advancing only here, after all lines of an organisation, keeps each
                    // organisation's lines in a single group.
                    groupIndex.getAndIncrement();
                }
            });
        }

        // buildDynamic returns the head objects and a map from each head id to its entry objects.
        final Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPs = adjustBuilder.buildDynamic();
        // 删除无分录的单据id
        Set<Long> adjustIds = adjustPs.p2.keySet();
        // Permission entries of heads missing from that map are removed; this also drops the ids
        // of heads saved in earlier groups, since they are not in this pass's map.
        Iterator<Long> iterator = this.permClassCopyMap.keySet().iterator();
        while (iterator.hasNext()) {
            Long next = iterator.next();
            if (!adjustIds.contains(next)) {
                iterator.remove();
            }
        }
        this.adjusts.addAll(adjustPs.p1);
        // this.adjusts holds only this pass's heads here because saveData empties it after each
        // group; each head's entries pass through the multi-currency step before being buffered.
        for (DynamicObject adjust : this.adjusts) {
            Collection<DynamicObject> adjustDatas = adjustPs.p2.get(adjust.getLong("id"));
            this.entries.addAll(dealMutiCurrencyEntries(adjust, (List<DynamicObject>) adjustDatas));
        }
    }

    private List<DynamicObject> dealMutiCurrencyEntries(DynamicObject elim, List<DynamicObject> tempResult) {
        // Only a non-leaf unit with a multi-currency head expands its entries; otherwise the list
        // is returned as given.
        if (!this.unitOrgTreeNode.isLeaf() && elim.getBoolean("multiplecurrency")) {
            // After expansion, the conversion service fills the rows, and the rate-difference
            // service returns the final list including difference rows, which replaces the input
            // list.
            List<DynamicObject> entries = new ArrayList<>(tempResult.size() * 3);
            for (DynamicObject dy : tempResult) {
                entries.add(dy);
                // Each entry is followed by one copy per extra currency for the unit and the
                // head's business type, marked as non-default; two entries with two extra
                // currencies give six rows.
                Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(this.ctx.getModelId(), this.unitOrgTreeNode.getId(), elim.getString("bussnesstype"));
                for (Long curId : currencySet) {
                    DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                    otherCurrDy.set("currency", curId);
                    otherCurrDy.set("isdefaultcurrency", 0);
                    entries.add(otherCurrDy);
                }
            }
            // 分录表计算
            this.adjConvertSer.batchConvert(entries);
            // 生成差额行
            return this.createRateDiffSer.createRateDiffSingleElim(entries, true);
        }
        return tempResult;
    }

    /**
     * Year, Scenario and Period on the common page are pinned to the context's ids; any other
     * common dimension keeps the member set in the template, which genHeadDyna then reads.
     */
    private void fillTemplateModel(CommonAdjustTemplateModel template) {
        // 构建通用页
        template.getCommDimensionEntries().forEach(com -> {
            Member m = new Member();
            if ("Year".equals(com.getDimension().getNumber())) {
                m.setId(this.ctx.getFyId());
                com.setMember(m);
            } else if ("Scenario".equals(com.getDimension().getNumber())) {
                m.setId(this.ctx.getScenarioId());
                com.setMember(m);
            } else if ("Period".equals(com.getDimension().getNumber())) {
                m.setId(this.ctx.getPeriodId());
                com.setMember(m);
            }
        });
    }

    // 权限类集合
    private final Map<Long, Long> permClassCopyMap = new HashMap<>(100);

    /**
     * 生成头
     *
     * @param template
     */
    protected void genHeadDyna(CommonAdjustTemplateModel template, IAdjustHead adjustHead) {
        // Later setters override earlier ones, so the head ends with the AUDIT status and the
        // template's own link-create type.
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(template.getBussnesstype());
        // The name is the template name, an underscore and the context's fiscal year number.
        adjustHead.setName(template.getName() + "_" + this.ctx.getFyNum());
        adjustHead.setBussnesstype(buss);
        adjustHead.setStatus(RptAdjustStatusEnum.TEMPSAVE);
        adjustHead.set("multiplecurrency", template.getMultiplecurrency());
        adjustHead.setCvtBeforeCurrency(template.getCvtBeforeCurrencyId());
        adjustHead.setEntity(this.unitOrgTreeNode.getId());
        adjustHead.setStatus(RptAdjustStatusEnum.AUDIT);
        adjustHead.setJournaltype(JournalTypeEnum.getEumByKey(template.getJournaltype() + ""));
        adjustHead.setBalancetype(BalanceTypeEnum.getEnumByIndex(template.getBalancetype()));
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.searchByStatus(template.getLinkCreateType()));
        adjustHead
                .setDescription(ResManager.loadKDString("自动生成-调整底稿分录",
                        "AdjustBatchCreateCommonEntryOperation_2", "fi-bcm-business", new Object[0]));
        adjustHead.set("entrysource", "0");
        // The source type and extendfrom written here are what the deletion query and the
        // manual-edit query of later runs match on.
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.COMMON_PAPER);
        adjustHead.set("extendfrom", template.getNumber());
        adjustHead.set("extend", template.getId());
        // The permission class id is kept by head id and written after the save;
        // buildCommonAdjustRecord drops it if the head ends up with no entries.
        if (template.getPermClass() != null) {
            permClassCopyMap.put(adjustHead.getId(), ((JSONObject) template.getPermClass()).getLong("id"));
        }

        // 通用页
        template.getCommDimensionEntries()
                .forEach(comm -> adjustHead.addCommonPageMemberDim(comm.getDimension().getId(), comm.getMember().getId(), comm.getSeq()));
        // 取数维度页
        template.getSpreadDimensionEntries()
                .forEach(spreadDimensionEntry -> adjustHead.addSpreadMemberDim(spreadDimensionEntry.getDimension().getId(), spreadDimensionEntry.getSeq()));

    }

    /**
     * 生成分录
     *
     * @param hasMerge
     * @param template
     * @param line
     */
    protected void genEntryDyna(boolean hasMerge, CommonAdjustTemplateModel template, CalcLine line, IAdjustEntry adjustData) {

        // 取数页
        template.getSpreadDimensionEntries()
                .forEach(spread -> adjustData.set(this.ctx.getSctx().getDimensionByNumber(spread.getDimension().getNumber()).getFieldmapped(), line.getEntry().getRowData().get(spread.getDimension().getNumber())));

        // The spread loop copies each row value into the field its dimension maps to. Single-head
        // templates also set the merge unit and use the unit's currency, while per-organisation
        // heads use that organisation's own currency.
        adjustData.setEntity(line.getOrgId());
        String currency = this.unitOrgTreeNode.getCurrency();
        if (hasMerge) {
            adjustData.setMerge(this.unitOrgTreeNode.getId());
        } else {
            currency = MemberReader.findEntityMemberById(this.ctx.getModelNum(), line.getOrgId()).getCurrency();
        }
        adjustData.setCurrencyId(MemberReader.findCurrencyMemberByNum(this.ctx.getModelNum(), currency).getId());
        adjustData.setDescription(line.getEntry().getRowData().computeIfAbsent("description", k -> "").toString());
        String calculatecontent = line.getEntry().getRowData().computeIfAbsent("calculatecontent", k -> "").toString();
        // A calculated line's debug text is appended in brackets, so content Fee with debug text
        // X=5 becomes Fee[X=5].
        if (!StringUtils.isEmpty(line.getDebugFormula())) {
            calculatecontent = calculatecontent.concat("[").concat(line.getDebugFormula()).concat("]");
        }
        adjustData.set("calculatecontent", calculatecontent);
        adjustData.setEntrySource(EntrySourceEnum.MANUALCREATE);
        // 按借贷方向写入金额
        if (line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
            // Debit-direction entries put the value on the debit side; every other direction puts
            // it on credit, negative values included.
            adjustData.setDebit(line.getValue());
        } else {
            adjustData.setCredit(line.getValue());
        }
        adjustData.set("ruleexpr", line.getRuleExpr());

        // My-company variables still present in the generated object are converted last, after all
        // other fields are set.
        AdjustOperationHelper.transformMyCompanyVars(this.ctx.getModelNum(), adjustData.genDynamic());

    }

    // 采集调整平衡所需的数据
    private void genAdjustBalanceLineData(AdjustBuilder<IAdjustHead> adjustBuilder, Map<Long, Map<String, Pair<CommonAdjustTemplateModel, CalcLine>>> groupBanlanceLineMap, IAdjustHead adjustHead) {
        // A head without entries is left untouched, and its balancing lines stay in the map.
        if (adjustHead.getEntrys().isEmpty()) {
            return;
        }
        // 分组使用借贷平衡行
        Map<String, Pair<CommonAdjustTemplateModel, CalcLine>> groupBalanceMap = groupBanlanceLineMap.remove(adjustHead.getId());
        // The head's stored balance type decides the check; the map removed above holds this
        // head's balancing lines by group key.
        Pair<DynamicObject, Collection<DynamicObject>> pair = adjustHead.genDynamic();
        AtomicBoolean isOrgTotalBalance = new AtomicBoolean(false);
        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(pair.p1.getInt("balancetype"));
        boolean isNoBalance = BalanceTypeEnum.UNBALANCE.getIndex() == balanceTypeEnum.getIndex();
        // An unbalanced-type head with no balancing lines needs no work; one that has balancing
        // lines is checked per organisation as BALANCEWITHORG.
        if (isNoBalance && (groupBalanceMap == null || groupBalanceMap.isEmpty())) {
            return;
        }

        // 借贷平衡校验
        if (isNoBalance) {
            balanceTypeEnum = BalanceTypeEnum.BALANCEWITHORG;
        }

        // The callback runs for each unbalanced group, and its group key must match the key under
        // which the balancing line was stored.
        adjustBalanceCheckService.computeIfNoBalance(balanceTypeEnum, pair.p1, pair.p2, e -> {
            Pair<CommonAdjustTemplateModel, CalcLine> tmpcCalcLine = groupBalanceMap != null ? groupBalanceMap.get(e.getGroupKey()) : null;
            // Without a matching balancing line, a head whose type requires balance is reset to
            // temporary save and its id is excluded from audit in saveData; an unbalanced-type
            // head is left as it is.
            if (tmpcCalcLine == null && !isNoBalance) {
                adjustHead.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                this.noBlAdjustIds.add(adjustHead.getId());
            } else if (tmpcCalcLine != null) {
                List<DynamicObject> rows = e.getRows();
                // The new row joins the group of that group's last row.
                DynamicObject dy = rows.get(rows.size() - 1);
                String groupnum = dy.getString("groupnum");
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjustHead.getProcess());
                CalcLine balanceLine = tmpcCalcLine.p2;
                BigDecimal diffSum = e.getDiffSum();
                // The difference is negated for debit-direction balancing lines, so a difference
                // of 40 gives -40 on debit; any other direction gets 40 on credit through
                // genEntryDyna.
                balanceLine.setValue(balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? diffSum.negate() : diffSum);
                adjustBuilder.addEntry(groupnum, (adjust, adjustData) -> {
                    genEntryDyna(hasMerge, tmpcCalcLine.p1, tmpcCalcLine.p2, adjustData);

                    // 此类行需反向
                    if (this.adjustBalanceCheckService.getAdjustDataRowRedirectIsNegate(adjustData.genDynamic())) {

                        // When the check service flags the generated row, the negated difference
                        // overwrites the side chosen by direction, so a credit-direction line then
                        // shows -40 instead of 40, while a debit-direction line keeps -40.
                        if (balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
                            adjustData.setDebit(diffSum.negate());
                        } else {
                            adjustData.setCredit(diffSum.negate());
                        }

                    }

                    // showseq is one past that of the last row in the same group of this head,
                    // which places the balancing row after the group's rows.
                    List<IAdjustEntry> groupnum11 = adjust.getEntrys().stream().filter(a -> a.get("groupnum").toString().equals(groupnum)).collect(Collectors.toList());
                    Integer showseq = (Integer) groupnum11.get(groupnum11.size() - 1).get("showseq");
                    adjustData.set("showseq", showseq + 1);
                });
            }
        });
    }

    // ================数据保存======================
    protected void saveData() {
        // The count includes heads held at temporary save because they could not be balanced.
        generatCount += this.adjusts.size();

        // All heads are written in one call using the first head's entity type, and then each
        // head's stored permission class is written.
        if (adjusts.size() > 0) {
            //保存
            BusinessDataWriter.save(adjusts.get(0).getDataEntityType(), adjusts.toArray());

            // 权限回写
            this.adjusts.forEach(
                    elim -> {
                        Long permClassId = this.permClassCopyMap.get(elim.getLong("id"));
                        if (permClassId != null) {
                            PermClassEntityHelper.savePermClass("bcm_rptadjust", elim.getLong("id"), this.ctx.getModelId(), permClassId);
                        }
                    }
            );

        }

        // Entries are saved separately, after the heads.
        if (entries.size() > 0) {
            SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        }


        // 已平衡的单据id（随后审核），过滤掉无法平衡的
        List<Long> auditElimIds = adjusts.stream().filter(e -> !this.noBlAdjustIds.contains(e.getLong("id"))).map(e -> e.getLong("id")).collect(Collectors.toList());

        // Heads whose link-create type equals the auto-create status get linked vouchers built; a
        // linked voucher is audited only when its id is non-zero and its source head was balanced.
        List<Long> sourceIds = this.adjusts.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());
        // 处理联动生成的单据
        if (!sourceIds.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(
                    Long.valueOf(this.ctx.getModelId()),
                    Long.valueOf(this.ctx.getFyId()),
                    Long.valueOf(this.ctx.getScenarioId()),
                    Long.valueOf(this.ctx.getPeriodId()),
                    sourceIds,
                    Boolean.valueOf(false));
            LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            sourceId2LinkageIdMap.forEach(
                    (sourceId, linkageId) -> {
                        if (linkageId != 0 && !this.noBlAdjustIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    }
            );
        }

        // Balanced heads and their audited linked vouchers go to doSysToMdd in a single call.
        if (auditElimIds.size() > 0) {
            AdjustCheckServiceHelper.doSysToMdd(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), auditElimIds, true);
        }

        // 回收内存
        this.adjusts.clear();
        // The buffers are emptied for the next group, while noBlAdjustIds and the debug log keep
        // growing over the whole run.
        this.entries.clear();

    }

    // 获取记账本位币精度
    protected int getCurrencyPrecision() {
        // Reads the scale configured on the scenario member for the unit's currency; when no row
        // or no scale is found, the precision is 2.
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", this.ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", this.ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", this.unitOrgTreeNode.getCurrency());

        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null) {
            return dimObj.getInt("scale");
        }
        return 2;
    }

    private List<String> getProcesses() {

        // A specified list takes precedence over the template type and is returned as a copy, so
        // callers that modify the result leave the field unchanged.
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        switch (this.elimTemplateType) {
            // 全部过程，去掉调整类过程
            case 1:
                // Type 1 takes every investment process number minus the adjustment process
                // numbers.
                process = InvProcessEnum.getAllNumber();
                process.removeAll(InvProcessEnum.getAllADJNumber());
                break;
            case 2:
                process = Lists.newArrayList(new String[] {"RAdj", "ERAdj"});
                break;
            default:
                process = Lists.newArrayList(new String[] {"IRpt", "ADJ", "EJE", "EOE", "EOther"});
                break;
        }
        return process;
    }

    /**
     * 指定过程调整
     *
     * @param process
     */
    public void setSpecifiedProcess(List<String> process) {
        // Stored as given; getProcesses copies it on each call, and setting null returns to the
        // type-based lists.
        this.specifiedProcess = process;
    }
}
