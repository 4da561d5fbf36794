/*
 * Generates investment elimination documents for one model, scenario, year, period and
 * consolidation unit. It loads investment and change-type relations and the approved templates
 * assigned to the unit, and pairs them into calculation lines, one per template entry and
 * relation. Each line's formula is rewritten for its holder and investee, and currencies are
 * converted where the formula asks for it. The engine then evaluates the lines, and the values
 * become document headers and entries that are saved after the old generated documents are
 * deleted. generate() runs these steps in a fixed order, because each step reads instance fields
 * that an earlier step filled. elimTemplateType (1, 2 or 3) selects the process range, the
 * relation filter and the scope of the deletion.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustCheckBalanceContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.invest.InvDateType;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Holds all state for one run. Configure an instance through its setters, then call generate().
 * templates, relaModels, relaCurrMap, cvtMapScope and errMsg are only ever added to and never
 * cleared, so a second generate() on the same instance would start from the first run's data.
 */
public class InvElimGenerateService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimGenerateService.class);

    /**
     * Holds the model, scenario, year, period, unit and consolidation ids, the unit currency and
     * the detail-entity settings. The setters write into it, and every later step reads its ids
     * and numbers from it.
     */
    private GenerateContext ctx;

    /**
     * Filled by buildElimTemplateModel. buildCrossCalcModel and buildElimRecord both walk this
     * list in the same order.
     */
    private List<InvElimTemplateModel> templates;
    /**
     * Every relation loaded by buildRelationMaps and buildChangeRelaMaps. Their holder and
     * investee numbers drive the holding-company lookup and the company initialisation in
     * buildElimRecord.
     */
    private List<RelaModel> relaModels;
    /**
     * Relations grouped under the key category_relationType. buildCrossCalcModel looks a template
     * up by its relaType pair joined the same way, as p1_p2.
     */
    private HashMultimap<String, RelaModel> relaTypeAndModelMap;
    /**
     * Calculation lines keyed by template id. The linked multimap keeps insertion order per key,
     * so the lines of one relation stay adjacent and in entry order. buildElimRecord depends on
     * that order to notice where one holder/investee pair ends.
     */
    private LinkedHashMultimap<Long, InvCalcLine> calcPool;
    /**
     * Built by initCalService. parseCalcExpression registers each line's expression here, and
     * doCalculate evaluates all of them in one batch.
     */
    private CalculateService calcService;
    /**
     * Passed unchanged to the currency conversion in doConvertData and to the sync of balanced
     * documents after saving.
     */
    private boolean isNeedMonitorDataStatus = true;
    /**
     * 本次生成的单据数量
     */
    private int generatCount = 0;

    /**
     * When non-null and non-empty, restricts templates to these ids. Otherwise the templates
     * applicable to the scenario are used.
     */
    private Collection<Long> templateIds;
    /**
     * A set, so identical error texts from several lines are reported once. generate joins them
     * with newlines.
     */
    private Set<String> errMsg = new HashSet<>();

    /**
     * 分录生成类型(1/2/3),决定适用的过程范围
     */
    private int elimTemplateType = 1;

    /**
     * Collects the holder (shareholder) number of each relation, despite the field name. In types
     * 2 and 3 it is passed as the org filter when the code looks for audited manual documents and
     * for old documents to delete.
     */
    private Set<String> invCompanyNumSet = new HashSet<>(16);
    /**
     * Maps an org number to (long number, currency, parent currency). initInvRelaCurrency fills it
     * for every org of the unit's consolidation scheme, and handleCvtCurrency adds any formula
     * entity that is still missing.
     */
    private Map<String, Triple<String, String, String>> relaCurrMap = new HashMap<>(16);
    /**
     * Distinct conversion jobs found while V formulas are parsed. Equal keys are merged, so each
     * slice is converted once in doConvertData, before the calculation reads the data.
     */
    private Map<CvtSplitItem, HashMultimap<String, String>> cvtMapScope = new HashMap<>();

    /**
     * When non-null, getProcesses returns a copy of this list instead of the defaults for the
     * type.
     */
    private List<String> specifiedProcess = null;
    /**
     * Numbers of orgs whose period is open for entries. It stays null unless model parameter CM012
     * is on, and null turns the period check off.
     */
    private Set<String> adjustPerStaSet;

    /**
     * 类型2时本次涉及的模板与投资关系键,删除旧分录时只删除这些来源的分录
     */
    private Set<String> templateNum2RelaSet = new HashSet<>(2);

    /**
     * 不参与合并的组织,键为 上级编码!组织编码
     */
    Set<String> noMerge;

    /**
     * The ids only go into a new context here; nothing is queried until generate runs.
     */
    public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
        this.templates = new ArrayList<>();
        this.relaModels = new ArrayList<>();
        this.isNeedMonitorDataStatus = isNeedMonitorDataStatus;
    }

    /**
     * Returns this so that calls can be chained. getUnitCurrency and getCurrencyPrecision read the
     * currency number set here.
     */
    public InvElimGenerateService addUnitCurrency(String number, long id) {
        ctx.setCurrencyInfo(number, id);
        return this;
    }

    /**
     * Only in type 2: records the extendfrom key of each template/relation pair being generated,
     * so that deleteOldRecord removes old documents of these sources only.
     */
    private void addtemplateNum2Rela(InvElimTemplateModel templateModel, RelaModel relaModel) {
        if (elimTemplateType == 2) {
            // A link-only template paired with a relation that has no assigned templates is
            // skipped here. checkCross already rejects such a pair before this method is called.
            if (relaModel.dispenseTmplIds.isEmpty() && templateModel.isOnlyLinked()) {
                return;
            }
            templateNum2RelaSet.add(packExtendFromKey(templateModel, relaModel));
        }
    }

    /**
     * Set before generate. The type changes the process list, the relation and template queries,
     * the default currency and the deletion scope.
     */
    public void setElimTemplateType(int type) {
        this.elimTemplateType = type;
    }

    /**
     * A non-null list replaces the type's default processes everywhere getProcesses is used: the
     * template query, the audited-document lookup and the deletion.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * Used in type 2 only: its number (p2) restricts buildRelaModel to relations where this entity
     * is the shareholder.
     */
    public void setDetailEntity(Pair<Long, String> detailEntity) {
        ctx.setDetailEntity(detailEntity);
    }

    /**
     * Used in type 2 only: its number (p2) is the calculation currency and the default V-formula
     * currency, in place of the unit currency.
     */
    public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        ctx.setDetailEntityCurrency(detailEntityCurrency);
    }

    /**
     * Returns (-1, null) when no relation or no template is found. Otherwise it returns the number
     * of headers built and the joined error text, or null when there is none. The order matters:
     * currencies must be loaded before formulas are parsed, the engine must exist before
     * expressions are added, and the holding-company map must be filled before conversion and
     * entry generation read it.
     */
    public Pair<Integer, String> generate() {
        // 初始化组织调整期状态
        initAdjustPeriodStatus();
        //收集本次需要计算的关联关系
        if (buildRelaModel()) {
            // Returns before buildElimRecord, so old generated documents are not deleted when the
            // unit has no relations.
            return Pair.onePair(-1, null);
        }
        //收集需要生成分录的模板
        if (buildElimTemplateModel()) {
            // Also returns before any deletion, so existing documents stay when no template
            // applies.
            return Pair.onePair(-1, null);
        }
        //初始化投资关系币种维度
        initInvRelaCurrency();
        //初始化计算引擎
        initCalService();
        //初始化投资关系中组织的有效组织
        ctx.setInvestCompanyMap(queryHoldingCompany());
        //构建计算表达式
        buildCalcExpression();
        //生成分录
        buildElimRecord();
        //处理错误信息
        dealErrorMsg();

        // generatCount is the number of headers left after filtering, counted just before the save
        // transaction.
        return Pair.onePair(generatCount, CollectionUtils.isEmpty(errMsg) ? null : Joiner.on("\n").join(errMsg));
    }

    /**
     * Adds one message that lists every org rejected by checkAdjustPeriodStatus. The localized
     * text begins with a comma, so it follows on from whatever the caller prints first.
     */
    private void dealErrorMsg() {
        if (null == errMsg) {
            errMsg = new HashSet<>();
        }
        if (!periodStatusOrgSet.isEmpty()) {
            errMsg.add(String.format(ResManager.loadKDString(",其中组织%s期间未开启，相关分录无法生成", "InvElimGenerateService_1", "fi-bcm-business", new Object[0]), String.join(",", periodStatusOrgSet.toArray(new String[0]))));
        }
    }

    /**
     * Type 2 evaluates in the detail entity's currency, and the other types use the unit currency.
     * The properties let formula functions read the unit and the period context. The custom handle
     * fills in default members of V formulas before evaluation.
     */
    private void initCalService() {
        CalContext calContext = new CalContext(ctx.getModelNum(), null,
                ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(),
                elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency());
        //计算时用到的组织及维度上下文
        calContext.setProperty("orgUnitId", ctx.getOrgUnitId());
        calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
        // The handle is attached before the service is created, so every expression registered
        // later goes through it.
        calContext.setFormulaHandle(new InvElimVFormulaHandle());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calcService = new CalculateService(calContext);
    }

    /**
     * Maps elimination-side process members to the members that V formulas read. The static block
     * near the end of the class fills it, and InvElimVFormulaHandle applies it.
     */
    protected static final Map<String, String> processMap = new HashMap<>(16);

    /**
     * 自定义v公式处理
     */
    private class InvElimVFormulaHandle implements IFormulaHandle {

        /**
         * Runs only for V formulas. Each parameter is treated as "dimension.member", and the text
         * before the first dot is compared with the short numbers of the dimensions.
         */
        @Override
        public void handle(IFormula f) {
            if (VFormula.getVName().equals(f.getName())) {
                boolean isHasAT = false;
                boolean isHasCY = false;
                for (int i = 0; i < f.getParamList().size(); i++) {
                    ParamItem pi = f.getParamList().get(i);
                    // Example: a process parameter whose member is EIRpt is rewritten to the same
                    // dimension with member IRpt, following processMap. Members not in the map are
                    // left as they are.
                    String[] sn2n = pi.toString().split("\\.");
                    if (sn2n[0].equals(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
                        isHasAT = true;
                    }
                    // 替换需要映射的过程成员
                    if (sn2n[0].equals(DimTypesEnum.PROCESS.getShortNumber()) && processMap.containsKey(sn2n[1])) {
                        pi.fixParam(new StringExpr(DimTypesEnum.PROCESS.getShortNumber() + '.' + processMap.get(sn2n[1])));
                    }
                    // 如果公式中指定了币种,则以公式中指定为准
                    if (sn2n[0].equals(DimTypesEnum.CURRENCY.getShortNumber())) {
                        isHasCY = true;
                    }
                }
                //模型存在审计线索维度且公式未指定时,取合计成员
                if (!isHasAT) {
                    // The model number is looked up from the context's model id each time a V
                    // formula lacks an audit-trail member. ATTotal is added only when the model
                    // has that dimension.
                    if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
                        f.getParamList().add(new ParamItem(DimTypesEnum.AUDITTRIAL.getShortNumber() + "." + "ATTotal"));
                    }
                }
                // 如果公式中没有币种,默认取共同上级组织的币种
                if (!isHasCY) {
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + "COMMONORGEC"));
                }
            }
        }
    }

    /**
     * Returns the unit currency number set through addUnitCurrency.
     */
    private String getUnitCurrency() {
        return ctx.getUnitCurrency();
    }

    /**
     * Order is required. Lines must exist before parsing, parsing both registers expressions and
     * fills cvtMapScope, and conversion must write the converted data before the batch calculation
     * reads it.
     */
    private void buildCalcExpression() {
        //构建计算模型
        buildCrossCalcModel();
        //解析公式
        parseCalcExpression();
        //执行汇率转换
        doConvertData();
        //执行计算
        doCalculate();
    }

    /**
     * 初始化组织调整期状态
     */
    private void initAdjustPeriodStatus() {
        // Only when model parameter CM012 is on: reads the member numbers in the unit's range and
        // keeps those whose period is open for entries. Otherwise adjustPerStaSet stays null and
        // every org passes checkAdjustPeriodStatus.
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            Set<String> orgNums = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
                    ctx.getOrgUnitId(), ctx.getOrgUnitNumber(),
                    50, Long.toString(ctx.getModelId()), DetailTypeEnum.MEMBERPERM);
            adjustPerStaSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNums, ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
        }
    }

    /**
     * 检查该组织期间是否开启
     *
     * @param orgNum 组织编码
     * @return 是否开启
     */
    private boolean checkAdjustPeriodStatus(String orgNum) {
        // A closed org is also recorded for the final message. Callers then skip the entry or the
        // template.
        if (adjustPerStaSet != null && !adjustPerStaSet.contains(orgNum)) {
            periodStatusOrgSet.add(orgNum);
            return false;
        }
        return true;
    }

    /**
     * Runs each collected conversion job once. The target currency comes from the first org on the
     * job's conversion path when one was set (the COMMONORGEC case). Otherwise it comes from the
     * currency member in the job.
     */
    private void doConvertData() {
        if (cvtMapScope.isEmpty()) {
            return;
        }

        //有转换路径时,查询路径上组织的币种
        Map<String, Pair<Long, String>> orgAndCurrRela = new HashMap<>(16);
        // Example: the paths "A!B" and "A!C" put A, B and C into one query, and the currencies of
        // all three are read in that single load.
        Set<String> orgNums = new HashSet<>(10);
        String split = String.valueOf('!');
        cvtMapScope.keySet().forEach(e -> {
            if (StringUtils.isNotEmpty(e.cvtOrgPath)) {
                String[] arrs = e.cvtOrgPath.split(split);
                Collections.addAll(orgNums, arrs);
            }
        });
        // Only orgs of the unit's consolidation scheme in this model are loaded, keyed by number.
        if (!orgNums.isEmpty()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model.id", "=", ctx.getModelId());
            qf.add("cslscheme.id", "=", OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
            qf.add("number", "in", orgNums);
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,currency.id,currency.number", qf.toArray())
                    .values()
                    .forEach(e -> orgAndCurrRela.put(e.getString("number"), Pair.onePair(e.getLong("currency.id"), e.getString("currency.number"))));

        }
        WatchLoggerUtil.debug(log, "---bcm---invest--doconvert---count:" + cvtMapScope.size());


        cvtMapScope.entrySet().forEach(e -> {
            WatchLoggerUtil.debug(log, "---bcm---invest--doconvert---detail:" + e);

            Pair<Long, String> cvtCurrency;
            // Only the first org of the path is used as the conversion target.
            if (StringUtils.isNotEmpty(e.getKey().cvtOrgPath)) {
                String[] arr = e.getKey().cvtOrgPath.split(split);
                cvtCurrency = orgAndCurrRela.get(arr[0]);
            } else {
                cvtCurrency = Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), e
                        .getKey().cvtCurrency).getId(), e.getKey().cvtCurrency);
            }
            // Converts one entity/year/period/scenario slice from the source currency to the
            // target. The member numbers stored in the job are resolved to ids through
            // MemberReader.
            ConvertServiceHelper.convert4InvElim(Pair.onePair(ctx.getModelId(), ctx.getModelNum()),
                    Pair.onePair(e.getKey().entityId, e.getKey().entity),
                    Pair.onePair(MemberReader.findFyMemberByNum(ctx.getModelNum(), e
                            .getKey().fy).getId(), e.getKey().fy),
                    Pair.onePair(MemberReader.findPeriodMemberByNum(ctx.getModelNum(), e
                            .getKey().period).getId(), e.getKey().period),
                    Pair.onePair(MemberReader.findScenaMemberByNum(ctx.getModelNum(), e
                            .getKey().scenario).getId(), e.getKey().scenario),
                    Pair.onePair(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), e
                            .getKey().srcCurrency).getId(), e.getKey().srcCurrency),
                    cvtCurrency,
                    isNeedMonitorDataStatus
            );
        });
    }

    /**
     * 收集已审核的手工分录来源,这些模板和关联关系不再生成
     */
    private Map<Boolean, Set<String>> collectNotCreateTemplateData() {
        // Finds audited manual documents that match the same entrysource filter and process scope
        // as deleteOldRecord. Their extendfrom keys are grouped under whether their process is a
        // merge process, and buildElimRecord skips the matching template (merge) or
        // template/relation pair (other processes), so that audited manual work is neither
        // regenerated nor deleted.
        QFilter auditQf = new QFilter("adjust.status", "=", (RptAdjustStatusEnum.AUDIT.status()));
        auditQf.and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        auditQf.and("entrysource", "=", "5");
        //按生成类型过滤过程和组织
        if (elimTemplateType == 3) {
            // Type 3 passes both the holder numbers and the unit number, type 2 the holder numbers
            // only, and type 1 the unit number only.
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
        } else if (elimTemplateType == 2) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, null));
        } else if (elimTemplateType == 1) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
        }
        //查询调整单的id集合
        Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));
        // Keys are the strings built by packExtendFromKey, for example "T01(Rpt)" for a merge
        // process or "T01(A->B)" otherwise.
        Map<Boolean, Set<String>> templateNum2RelaMap = new HashMap<>();
        // Rows with an empty extendfrom are ignored, since they cannot be matched to any template.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust", "id,extendfrom,process", new QFilter("id", "in", adjustIdSet).toArray(), null)) {
            ds.forEachRemaining(row -> {
                String extendfrom = row.getString("extendfrom");
                if (!StringUtils.isEmpty(extendfrom)) {
                    templateNum2RelaMap.computeIfAbsent(OrgRelaProcessMembPool.isRelaProcess(row.getString("process")),
                            k -> new HashSet<>(16)).add(extendfrom);
                }
            });
        }

        return templateNum2RelaMap;
    }

    /**
     * Builds the document headers and entries from the calculated lines. Per template, the lines
     * are walked in pool order. The first line of each new holder/investee pair closes the
     * previous pair with a balance line, then starts a new header when the template splits by
     * relation, or advances the group number inside the shared header. At the end, zero rows are
     * dropped, dseq is zero-padded, empty headers are removed and numbers are assigned. Everything
     * is then saved in one transaction after the old records are deleted.
     */
    private void buildElimRecord() {
        //初始化组织上下级关系
        Set<String> companyNums = new HashSet<>();
        // Every holder and investee number is registered with the context before the entries are
        // generated.
        relaModels.forEach(r -> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        ctx.initMyOrICCompany(companyNums);
        List<DynamicObject> elims = new ArrayList<>();
        List<DynamicObject> elimEntries = new ArrayList<>();
        // Headers found unbalanced. They are left out of the sync after saving.
        List<Long> notBalanceElimIds = new ArrayList<>();
        // Holder|investee pairs seen in the current template. It is cleared per template, so the
        // first line of each pair starts a new group.
        Set<String> relaMap = new HashSet<>();
        // Headers that had a line whose entry org is in a closed period. All their entries are
        // removed at the end.
        Set<Long> noCreate = new HashSet<>();
        // In debug mode, zero values still produce entries, and rows with zero debit and zero
        // credit are not filtered out.
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        // Loaded once before the loop. Key true holds keys of merge-process documents, and key
        // false holds the others.
        Map<Boolean, Set<String>> filterTempateMap = collectNotCreateTemplateData();
        for (InvElimTemplateModel template : templates) {
            // For a merge process the key has no relation part, so an audited manual document
            // skips the whole template.
            boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            if (isMerge && filterTempateMap.getOrDefault(true, Collections.emptySet()).contains(packExtendFromKey(template, null))) {
                continue;
            }
            List<DynamicObject> groupElimEntries = new ArrayList<>();
            // Ordered by relation, then by entry, as built in buildCrossCalcModel.
            Collection<InvCalcLine> entries = calcPool.get(template.getTemplateId());
            if (entries.isEmpty()) {
                continue;
            }
            // A template produces a document only when at least one of its lines has a nonzero
            // value, unless debug mode is on.
            if (isDebugModel || entries.stream().anyMatch(l -> null != l.value && l.value.compareTo(BCMConstant.Zero) != 0)) {
                InvCalcLine balanceLine = null;
                InvCalcLine debitBalanceLine = null;
                InvCalcLine creditBalanceLine = null;
                BigDecimal debitSum = BCMConstant.Zero;
                BigDecimal creditSum = BCMConstant.Zero;
                DynamicObject elim = null;
                //不按投资关系拆分单据时,整个模板共用一张单据
                if (!template.isUsedInvAdjElimTmpl()) {
                    // Shared header for the whole template. It is created before any line is read.
                    elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
                    elims.add(elim);
                }
                // groupNum numbers the relation groups inside a shared header, and seq numbers the
                // entries within a group.
                int groupNum = 1;
                int seq = 1;
                // Becomes true once the current group has a line with a usable value. Groups
                // without one do not advance groupNum.
                boolean isValidated = false;
                relaMap.clear();
                for (InvCalcLine line : entries) {
                    // For other processes only the audited template/relation pair is skipped; the
                    // template's other relations go on.
                    if (!isMerge && filterTempateMap.getOrDefault(false, Collections.emptySet()).contains(packExtendFromKey(template, line.relaModel))) {
                        continue;
                    }
                    // The previous pair is closed before anything else changes. isElimEnd is true
                    // only when splitting by relation, so a shared header is not marked unbalanced
                    // halfway through. The balance entry goes to the previous header, because the
                    // new one is created afterwards.
                    if (relaMap.add(line.relaModel.holdCompanyNum + '|' + line.relaModel.invCompanyNum)) {
                        seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim, groupElimEntries, template, seq, groupNum, template.isUsedInvAdjElimTmpl());
                        if (template.isUsedInvAdjElimTmpl()) {
                            elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
                            elims.add(elim);
                            // For adjustment processes, the header's entity and belongorg become
                            // the holder's effective org id from queryHoldingCompany.
                            if (InvProcessEnum.getAllADJNumber().contains(template.getProcess())) {
                                elim.set("entity", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
                                elim.set("belongorg", ctx.getInvestCompanyMap().get(line.relaModel.holdCompanyNum));
                            }
                            groupNum = 1;
                        } else if (isValidated) {
                            // The finished group is sorted and moved to the output before the next
                            // group starts, so its dseq values stay local to it.
                            groupNum = groupNum + 1;
                            if (!CollectionUtils.isEmpty(groupElimEntries)) {
                                dealGroupElimEntriesOrder(groupElimEntries);
                                elimEntries.addAll(groupElimEntries);
                                groupElimEntries.clear();
                            }
                        }
                        // Sums and validity restart for the new pair. The balance lines found so
                        // far are kept.
                        seq = 1;
                        isValidated = false;
                        debitSum = BCMConstant.Zero;
                        creditSum = BCMConstant.Zero;
                    }
                    if (elim != null) {
                        // Overwritten on each line, so a shared header ends up with the key of the
                        // last line processed.
                        elim.set("extendfrom", packExtendFromKey(template, line.relaModel));
                        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(elim.getString("process"));
                        if (line.value != null && (line.value.compareTo(BCMConstant.Zero) != 0 || isDebugModel)) {
                            isValidated = true;
                            //非合并过程 如果分录组织未开启，不生成分录
                            if (!hasMerge && !checkAdjustPeriodStatus(line.getEntry().isFillInvestCompany() ? line.getRelaModel().getHoldCompanyNum() : line.getRelaModel().getInvCompanyNum())) {
                                // The entry org is the holder when the entry fills in the
                                // investing company, otherwise the investee. Continuing here skips
                                // the sum and balance bookkeeping for this line.
                                noCreate.add(elim.getLong("id"));
                                continue;
                            }
                            // seq advances only when an entry is actually built, so skipped lines
                            // leave no gaps.
                            DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template, elim, seq++, String.valueOf(groupNum));

                            // Entries without a valid entity are dropped. merge copies the
                            // header's entity onto each kept entry.
                            if (entry != null && LongUtil.isvalidLong(entry.get("entity"))) {
                                entry.set("merge", elim.get("entity"));
                                groupElimEntries.add(entry);
                                // dc 0 counts as debit, and any other value as credit.
                                if (line.entry.getDc() == 0) {
                                    debitSum = debitSum.add(line.value);
                                } else {
                                    creditSum = creditSum.add(line.value);
                                }
                            }
                        }
                    }

                    // A template may mark one balance line on each side. The balance line is
                    // remembered even when its own value is zero.
                    if (line.entry.isBalanceLine()) {
                        balanceLine = line;
                        if (line.entry.getDc() == 0) {
                            debitBalanceLine = line;
                        } else {
                            creditBalanceLine = line;
                        }
                    }

                    if (null != debitBalanceLine && null != creditBalanceLine) {
                        // Example: debit 100 and credit 130 give diff 30 > 0, so the debit balance
                        // line is used, and handleBalanceLine later sets its value to 130 − 100 =
                        // 30.
                        BigDecimal diff = creditSum.subtract(debitSum);
                        if (diff.compareTo(BCMConstant.Zero) > 0) {
                            balanceLine = debitBalanceLine;
                        } else {
                            balanceLine = creditBalanceLine;
                        }
                    }
                }

                //计算完一个模板,判断平衡分录是否需要生成
                seq = handleBalanceLine(balanceLine, debitSum, creditSum, notBalanceElimIds, elim,
                        groupElimEntries, template, seq, groupNum, true);
                //处理节点&对应子分录验证失败，不保存节点以及子分录
                deleteInvalidateElimRecord(template, elims, isValidated);
            }
            // Flushes the last group of the template, including a balance entry added just before.
            if (!CollectionUtils.isEmpty(groupElimEntries)) {
                dealGroupElimEntriesOrder(groupElimEntries);
                elimEntries.addAll(groupElimEntries);
            }
        }

        if (!isDebugModel) {
            //过滤掉借贷都为0的行
            elimEntries.removeIf(elimRow -> (BCMConstant.Zero.compareTo(elimRow.getBigDecimal("debit")) == 0) && (BCMConstant.Zero.compareTo(elimRow.getBigDecimal("credit")) == 0));
        }

        // Padding width from the entry count. Example: 120 entries give width 3, so dseq 7 becomes
        // "007".
        int size = String.valueOf(elimEntries.size()).length();
        // Headers that still own an entry after filtering. Only these, plus noCreate, are kept.
        Set<Long> hasEntryHeaderIds = new HashSet<>(16);
        for (DynamicObject elimEntry : elimEntries) {
            hasEntryHeaderIds.add(elimEntry.getLong("adjust"));
            elimEntry.set("dseq", formatSeq(size, elimEntry.getInt("dseq")));
        }
        // noCreate headers survive the empty-header filter, while the next line removes all of
        // their entries.
        hasEntryHeaderIds.addAll(noCreate);
        elims.removeIf(elimRow -> !hasEntryHeaderIds.contains(elimRow.getLong("id")));
        elimEntries.removeIf(noCreateEntry -> noCreate.contains(noCreateEntry.getLong("adjust")));
        //生成业务规则编码
        if (!elims.isEmpty()) {
            // One batch of code-rule numbers, assigned in list order.
            List<String> numbers = genBizRuleCode(elims.size());
            for (int i = 0; i < elims.size(); i++) {
                elims.get(i).set("number", numbers.get(i));
            }
        }
        // Counted before the save, so the count does not depend on the balance check that follows.
        this.generatCount = elims.size();
        // Deletion and all saves share one transaction. Any exception marks a rollback, so the old
        // documents return if saving fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                //先删除所有之前生成的记录
                deleteOldRecord();
                // The old documents are deleted first, so that the new ones replace them rather
                // than add to them.
                if (!elims.isEmpty() && !elimEntries.isEmpty()) {
                    // The balance check is run again per header, on the same entry objects that
                    // are about to be saved.
                    AdjustCheckBalanceContext adjustCheckBalanceContext = new AdjustCheckBalanceContext(ctx.getModelId(), elims, elimEntries);
                    for (DynamicObject elim : elims) {
                        //核算币种
                        long cvtBeforecurrency = elim.getLong("cvtbeforecurrency.id");
                        //是否多币种
                        boolean isMutifiCurr = "1".equals(elim.getString("multiplecurrency"));
                        //检验平衡，并更新单据状态
                        AdjustConvertUtil.resetSeq(adjustCheckBalanceContext.getAdjustDataDys().get(elim.getLong("id")));
                        // A header that fails the check goes back to TEMPSAVE with its submitter
                        // cleared, and its id is added to the unbalanced list.
                        boolean isBalance = AdjustOperationHelper.checkAdjustDataBalance(ctx.getModelId(), elim.getString("balancetype"),
                                adjustCheckBalanceContext.getAdjustDatas().get(elim.getLong("id")), cvtBeforecurrency, isMutifiCurr);
                        if (!isBalance) {
                            notBalanceElimIds.add(elim.getLong("id"));
                            elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                            elim.set("submitter", null);
                            elim.set("submittime", null);
                        }
                    }
                }
                if (!elimEntries.isEmpty()) {
                    SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
                }
                if (!elims.isEmpty()) {
                    // All headers are saved as one batch with the data type of the first header,
                    // so they must all share that type.
                    BusinessDataWriter.save(elims.get(0).getDataEntityType(), elims.toArray());
                    List<Long> auditElimIds = elims.stream().map(elimRow -> elimRow.getLong("id")).collect(Collectors.toList());
                    //保存调整联动分录映射关系
                    List<Long> autoCreateAdjust = elims.stream().filter(dy -> InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(dy.getString("linkcreatetype"))).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                    // Headers with the auto-create link type get their linkage mappings built
                    // after they are saved.
                    if (!autoCreateAdjust.isEmpty()) {
                        new LinkageMappingService(ctx.getModelId(), ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE)
                                .buildAutoElimLinkage();
                    }
                    // Only headers that passed both balance checks are synced.
                    auditElimIds.removeAll(notBalanceElimIds);
                    if (!auditElimIds.isEmpty()) {
                        AdjustmentServiceHelper.sycToMDD(new OperationResult(), auditElimIds, true, AdjustTypeEnum.ELIM, isNeedMonitorDataStatus);
                    }
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Merge processes give "number(process)" and ignore relaModel, which may then be null. Other
     * processes give "number(holder->investee)"; for example, template T01 with holder A and
     * investee B gives "T01(A->B)".
     */
    private String packExtendFromKey(InvElimTemplateModel template, RelaModel relaModel) {
        if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
            return template.getNumber().concat("(").concat(template.getProcess()).concat(")");
        }
        return template.getNumber().concat("(").concat(relaModel.holdCompanyNum).concat("->").concat(relaModel.invCompanyNum).concat(")");
    }

    /**
     * 每组单据分录生成后进行排序
     *
     * @param tempElimEntries 一组分录
     */
    private void dealGroupElimEntriesOrder(List<DynamicObject> tempElimEntries) {
        // Sorting by the current dseq and renumbering 1..n closes the gaps left by skipped lines
        // and keeps a balance entry, added last, at the end.
        tempElimEntries.sort(Comparator.comparingInt(e -> e.getInt("dseq")));
        //重新排序
        for (int i = 0; i < tempElimEntries.size(); i++) {
            DynamicObject elimEntry = tempElimEntries.get(i);
            elimEntry.set("dseq", i + 1);
        }
    }

    /**
     * Example: size 3 and seq 12 give "012".
     */
    private static String formatSeq(int size, int seq) {
        return String.format("%0" + size + "d", seq);
    }

    /**
     * Relies on the current template's last header being the last element of elims. Only the
     * split-by-relation mode creates one header per pair, so only that mode removes one here.
     */
    private void deleteInvalidateElimRecord(InvElimTemplateModel template, List<DynamicObject> elims, boolean isValidated) {
        if (template.isUsedInvAdjElimTmpl() && elims.size() > 0 && !isValidated) {
            elims.remove(elims.size() - 1);
        }
    }

    /**
     * Returns the next seq. For a debit balance line the value is credit − debit, and for a credit
     * balance line it is debit − credit. A zero difference produces no entry. Example: debit 80
     * and credit 50 with a credit balance line give 30.
     */
    private int handleBalanceLine(InvCalcLine balanceLine, BigDecimal debitSum, BigDecimal creditSum,
                                  List<Long> notBalanceElimIds, DynamicObject elim,
                                  List<DynamicObject> elimEntries, InvElimTemplateModel template,
                                  int seq, int groupNum, boolean isElimEnd) {
        //没有平衡行且借贷不平时,单据置为保存状态
        if (balanceLine == null && isElimEnd && debitSum.compareTo(creditSum) != 0) {
            // With no balance line, an uneven pair is kept but marked SAVE status and recorded as
            // unbalanced.
            notBalanceElimIds.add(elim.getLong("id"));
            elim.set("status", RptAdjustStatusEnum.SAVE.status());
        }
        if (balanceLine != null) {
            //平衡行取借贷差额
            balanceLine.value = balanceLine.entry.getDc() == 0 ? creditSum.subtract(debitSum) : debitSum.subtract(creditSum);
            // The value is written into the line itself, so a later call that reuses the same
            // balance line recomputes it from its own sums.
            if (balanceLine.value.compareTo(BCMConstant.Zero) != 0) {
                DynamicObject balanceEntry = InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, balanceLine, template, elim, seq++, String.valueOf(groupNum));
                if (balanceEntry != null) {
                    elimEntries.add(balanceEntry);
                }
            }
        }
        return seq;
    }


    /**
     * Callers modify the returned list; buildElimTemplateModel calls retainAll on it. Type 1 is
     * every investment process except the adjustment ones, type 2 is RAdj and ERAdj, and any other
     * type is IRpt, ADJ, EJE, EOE and EOther.
     */
    private List<String> getProcesses() {

        // A copy, so the callers' changes never reach the stored list.
        if (null != specifiedProcess) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        if (elimTemplateType == 1) {
            process = InvProcessEnum.getAllNumber();
            process.removeAll(InvProcessEnum.getAllADJNumber());
        } else if (elimTemplateType == 2) {
            process = Lists.newArrayList("RAdj", "ERAdj");
        } else {
            process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
        }
        return process;
    }

    /**
     * 删除之前的记录
     */
    private void deleteOldRecord() {
        // Deletes the previously generated documents in the same scope as
        // collectNotCreateTemplateData, except audited manual ones. Linked source documents are
        // deleted together with their document.
        QFilter auditQf = new QFilter("entrysource", "=", "5");
        if (elimTemplateType == 3) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
        } else if (elimTemplateType == 2) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, null));
        } else if (elimTemplateType == 1) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
        }
        //查询调整单的id集合
        Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId(), null, Collections.singletonList(auditQf));
        List<Long> allAdjustids = new ArrayList<>();
        // linkagelinksource and status are read per row to decide on deletion and to add the
        // linked document.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryInvDeleteAdj", "bcm_rptadjust", "id,extendfrom,linkagelinksource,status,sourcetype",
                new QFilter("id", "in", adjustIdSet).toArray(), null)) {
            ds.forEachRemaining(row -> {
                // Audited manual documents are never deleted.
                if (!(RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status")) && ElimRptAdjSourceTypeEnum.MANUAL.getValue() == row.getInteger("sourcetype"))) {
                    // A row is deleted when templateNum2RelaSet is empty (every type except 2),
                    // when its extendfrom is empty, or when the set contains its key.
                    if (!(templateNum2RelaSet.isEmpty() || StringUtils.isEmpty(row.getString("extendfrom")) || templateNum2RelaSet.contains(row.getString("extendfrom")))) {
                        return;
                    }
                    allAdjustids.add(row.getLong("id"));
                    // A zero linkagelinksource means the row has no linked source.
                    if (row.getLong("linkagelinksource") != 0) {
                        allAdjustids.add(row.getLong("linkagelinksource"));
                    }
                }
            });
        }

        if (!allAdjustids.isEmpty()) {
            AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimGenerateService.deleteOldRecord", ctx.getModelId(), ctx.getScenarioId(),
                    ctx.getFyId(), ctx.getPeriodId(), allAdjustids);
        }
    }


    /**
     * Asks the code-rule service for size numbers in one call. A temporary document stamped with
     * the current time serves as the rule input.
     */
    private List<String> genBizRuleCode(int size) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class.getSimpleName());
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        dy.set("createtime", TimeServiceHelper.now());
        String[] number = service.getBatchNumber("bcm_rptadjust", dy, null, size);
        return Lists.newArrayList(number);
    }

    /**
     * Maps each holder and investee number to its effective org id under the unit. An org whose
     * lookup returns 0 is left out, so get() gives null for it.
     */
    private Map<String, Long> queryHoldingCompany() {
        Map<String, Long> map = new HashMap<>(relaModels.size() * 2);

        for (RelaModel rela : relaModels) {
            Long orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), ctx.getOrgUnitId(), rela.holdCompanyNum);
            // An org shared by several relations is looked up again each time and simply
            // overwrites the same key.
            if (orgId != 0L) {
                map.put(rela.holdCompanyNum, orgId);
            }

            orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), ctx.getOrgUnitId(), rela.invCompanyNum);
            if (orgId != 0L) {
                map.put(rela.invCompanyNum, orgId);
            }
        }

        return map;
    }


    /**
     * Evaluates every registered expression in one batch and then reads each line's value. Account
     * scale wins over currency precision. A KDBizException on one line is added to errMsg and the
     * loop continues with the next line.
     */
    private void doCalculate() {
        calcService.batchCalculate();
        long modelId = ctx.getModelId();
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(modelId);
        int precision = getCurrencyPrecision();
        for (InvCalcLine line : calcPool.values()) {
            try {
                // Balance lines get their value only in buildElimRecord, from the other lines'
                // sums.
                if (line.entry.isBalanceLine()) {

                    continue;
                }
                // A parse error set during parsing yields zero plus a readable debug text naming
                // the holder, the investee and the relation type.
                if (line.isHasInvParseErr()) {
                    line.value = BigDecimal.ZERO;
                    line.debugFormula = String.format(ResManager.loadKDString("解析公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s]", "InvElimGenerateService_7", "fi-bcm-business", new Object[0]), line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2);
                    continue;
                }

                // A currency keyword that could not be resolved yields zero, and the debug text
                // shows the expression.
                if (line.notFoundCurr) {
                    line.value = BigDecimal.ZERO;
                    line.debugFormula = String.format(ResManager.loadKDString("%1$s=%2$s,未找到维度币种", "InvElimGenerateService_4", "fi-bcm-business", new Object[0]), calcService.trans2FormulaEexprss(line.status), BigDecimal.ZERO);
                    continue;
                }

                //科目设置了精度时按科目精度,否则按币种精度
                String accountNumber = line.getEntry().getAcct();
                // Example: an account with scale 4 rounds 1.23456 to 1.2346; without an account
                // scale, precision 2 rounds 10.005 to 10.01 (HALF_UP).
                int scale = precision;
                if (accountScale.get(accountNumber) != null) {
                    scale = accountScale.get(accountNumber);
                }

                // A line whose expression parsed to nothing has no status and keeps its current
                // value.
                if (ObjectUtils.isEmpty(line.status)) {
                    continue;
                }
                if (line.status.hasException()) {
                    line.value = BigDecimal.ZERO;
                } else {
                    Object value = calcService.evalExpress(line.status);
                    // The engine returns a failure as the value instead of throwing. It is logged,
                    // and the cause is cut to 400 characters in the debug text.
                    if (value instanceof Exception) {
                        log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！", "InvElimGenerateService_5", "fi-bcm-business", new Object[0]), line.ruleExpr), (Exception) value);

                        String temp = ThrowableHelper.toString((Exception) value);
                        line.debugFormula = String.format(ResManager.loadKDString("计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s", "InvElimGenerateService_3", "fi-bcm-business", new Object[0]), line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2, temp.substring(0, Math.min(temp.length(), 400)));
                        line.value = BigDecimal.ZERO;
                        continue;
                    } else {
                        // A non-BigDecimal result is parsed from its text, and a blank result
                        // counts as 0.
                        line.value = (value instanceof BigDecimal) ? (BigDecimal) value : new BigDecimal(StringUtils.isBlank(String.valueOf(value)) ? "0" : String.valueOf(value));
                    }
                    line.value = line.value.setScale(scale, RoundingMode.HALF_UP);

                }
                // Kept on the line for debug output, as the expression followed by its evaluated
                // form or its exception.
                line.debugFormula = calcService.trans2FormulaEexprss(line.status) + "=" + (line.status.hasException() ? AdjustmentServiceHelper.toString_Adj(line.status.getException()) : calcService.trans2EvalExpress(line.status));
            } catch (KDBizException e) {
                // The cause is cut to 400 characters, as for engine failures.
                String temp = ThrowableHelper.toString(e);
                temp = temp == null ? "" : temp;
                errMsg.add(String.format(ResManager.loadKDString("计算数据[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s", "InvElimGenerateService_3", "fi-bcm-business", new Object[0]), line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2, temp.substring(0, Math.min(temp.length(), 400))));
                log.error(String.format(ResManager.loadKDString("计算数据[%1$s]失败！", "InvElimGenerateService_5", "fi-bcm-business", new Object[0]), line.ruleExpr), e);
            }
        }
    }

    /**
     * Reads the unit currency's scale from the scenario's scale entries. Without a row or a scale
     * it returns 2.
     */
    private int getCurrencyPrecision() {
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", getUnitCurrency());
        QFilter[] filters = new QFilter[]{modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null) {
            return dimObj.getInt("scale");
        }
        return 2;
    }


    /**
     * 解析分录公式并加入计算引擎
     */
    private void parseCalcExpression() {
        // Parses each non-balance line, rewrites its function parameters with walkExpress and
        // registers the text with the engine. A line that fails gets an exception status, and its
        // message goes to errMsg.
        Expression expr = null;
        for (InvCalcLine line : calcPool.values()) {
            if (line.entry.isBalanceLine()) {
                continue;
            }
            try {
                expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                if (ObjectUtils.isEmpty(expr)) {
                    continue;
                }
                walkExpress(expr, line);
                // For section entries outside the first period, the expression is expanded into a
                // sum over earlier periods. Each term is parsed again, because walkExpress
                // rewrites the parameters in place.
                if (line.entry.isSection() && !PeriodUtils.isFirstPeriod(ctx.getPeriodNum())) {
                    line.lastPeriod4V = ctx.getPeriodNum();
                    // The first term is the expression as walked for the current period, before
                    // lastPeriod4V was set.
                    StringBuilder sectionFormulas = new StringBuilder(expr.toString());
                    Optional<String> p;
                    // Adds one "+(...)" term per earlier period back to the first, with V and ESP
                    // both reading that period. Example at period P3: "+(P2 term)+(P1 term)".
                    while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.lastPeriod4V) && (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent()) {
                        line.lastPeriod4V = p.get();
                        line.laspPeriod4Esp = p.get();
                        expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                        walkExpress(expr, line);

                        sectionFormulas.append("+(").append(expr.toString()).append(')');
                    }

                    Optional<String> p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), false);
                    String tmpPeriod = ctx.getPeriodNum();

                    if (p1.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum())) {
                        // Adds one "-(...)" term per step, with V reading the earlier period and
                        // ESP the later one. Example at period P3: "-(V at P2, ESP at P3)-(V at
                        // P1, ESP at P2)".
                        do {
                            line.lastPeriod4V = p1.get();
                            line.laspPeriod4Esp = tmpPeriod;
                            expr = ExcelFormulaPaserHelper.parse(line.ruleExpr);
                            walkExpress(expr, line);
                            tmpPeriod = p1.get();
                            sectionFormulas.append("-(").append(expr.toString()).append(')');
                        } while ((p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.lastPeriod4V, false)).isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));
                    }
                    // lastPeriod4V stays set on the line afterwards, which is why
                    // handleCvtCurrency collects conversions only for the first term.
                    line.status = calcService.addCalculateExpress(sectionFormulas.toString());
                } else {
                    line.status = calcService.addCalculateExpress(expr.toString());
                }
            } catch (Exception e) {
                // The status carries the exception, so doCalculate sets the value to zero without
                // evaluating.
                line.status = new ExpressStatus(line.ruleExpr, e);
                String temp = ThrowableHelper.toString(e);
                temp = temp == null ? "" : temp;
                errMsg.add(String.format(ResManager.loadKDString("转换公式[%1$s]失败,param[投资公司:%2$s,被投资公司:%3$s,持股类型:%4$s],cause:%5$s", "InvElimGenerateService_0", "fi-bcm-business", new Object[0]), line.ruleExpr, line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, line.relaType.p2, temp.substring(0, Math.min(temp.length(), 400))));
                // Logging uses expr.toString() when available; the inner catch falls back to the
                // raw rule text if that call fails.
                try {
                    log.error(String.format("转换公式[%s]失败！", expr == null ? line.ruleExpr : expr.toString()), e);
                } catch (Exception e1) {
                    log.error(String.format("转换公式[%s]失败！", line.ruleExpr), e);
                }
            }
        }
    }


    /**
     * Walks binary and unary operators and dispatches each function by its upper-case name. Any
     * other function throws KDBizException, which parseCalcExpression catches and records. Other
     * leaf nodes are left alone.
     */
    private void walkExpress(Expression exprs, InvCalcLine line) {
        if (exprs instanceof FunctionExpr) {
            // Locale.ENGLISH keeps the upper-casing independent of the server's language settings.
            String func = ((FunctionExpr) exprs).getFuncionName().toUpperCase(Locale.ENGLISH);
            switch (func) {
                case "INV":
                    parseFormula_Inv((FunctionExpr) exprs, line);
                    break;
                case "ESP":
                    parseFormula_Esp((FunctionExpr) exprs, line);
                    break;
                case "V":
                    parseFormula_V((FunctionExpr) exprs, line);
                    break;
                case "GETINVPER":
                    parseFormula_Getinvper((FunctionExpr) exprs, line);
                    break;
                case "GETINVACT":
                    parseFormula_Getinvact((FunctionExpr) exprs, line);
                    break;
                case "DESP":
                    parseFormula_Desp((FunctionExpr) exprs, line);
                    break;
                default:
                    throw new KDBizException(String.format("Not support function [%s]", func));
            }
        } else if (exprs instanceof BinaryOperationExpr) {
            walkExpress(((BinaryOperationExpr) exprs).getLeft(), line);
            walkExpress(((BinaryOperationExpr) exprs).getRight(), line);
        } else if (exprs instanceof UnaryOperationExpr) {
            walkExpress(((UnaryOperationExpr) exprs).getOperand(), line);
        }
    }

    /**
     * Returns unchanged with fewer than six parameters. A blank index 3 becomes the unit currency,
     * and a blank index 0 becomes the investee number.
     */
    private void parseFormula_Inv(FunctionExpr exprs, InvCalcLine line) {
        List<Object> params = exprs.getParameters();
        if (params == null || params.size() < 6) {
            return;
        }
        if (isBlank(params.get(3))) {
            params.set(3, packString(getUnitCurrency()));
        }

        if (isBlank(params.get(0))) {
            params.set(0, packString(line.relaModel.invCompanyNum));
        }
    }

    /**
     * Returns unchanged with fewer than six parameters. Blank scenario, year and period are filled
     * from the context, and a blank period takes laspPeriod4Esp during section expansion. Indexes
     * 5 and 6 are always overwritten with the holder and the investee.
     */
    private void parseFormula_Esp(FunctionExpr exprs, InvCalcLine line) {
        List<Object> params = exprs.getParameters();
        if (params == null || params.size() < 6) {
            return;
        }
        if (isBlank(params.get(2))) {
            params.set(2, packString(ctx.getScenariodNum()));
        }
        String fyNum = "";
        String periodNum = "";
        // fyNum and periodNum stay empty when the parameter was blank. The keyword checks below
        // then see an empty value.
        if (isBlank(params.get(3))) {
            params.set(3, packString(ctx.getFyNum()));
        } else {
            if (params.get(3) instanceof StringExpr) {
                fyNum = ((StringExpr) params.get(3)).getValue();
                params.set(3, params.get(3));
            }
        }

        if (isBlank(params.get(4))) {
            if (StringUtils.isNotEmpty(line.laspPeriod4Esp)) {
                params.set(4, packString(line.laspPeriod4Esp));
            } else {
                params.set(4, packString(ctx.getPeriodNum()));
            }
        } else {
            if (params.get(4) instanceof StringExpr) {
                periodNum = ((StringExpr) params.get(4)).getValue();
                params.set(4, new StringExpr(periodNum));
            }
        }
        // CurrentYear and CurrentPeriod are replaced with the context's year and period numbers.
        if (fyNum.equals("CurrentYear")) {
            params.set(3, new StringExpr(ctx.getFyNum()));
        }
        if (periodNum.equals("CurrentPeriod")) {
            params.set(4, new StringExpr(ctx.getPeriodNum()));
        }
        // LastYear or LastPeriod overwrite both year and period with the shifted result. Example:
        // a blank year with LastPeriod means year offset 0 and period offset −1 from the context.
        if ((!kd.bos.util.StringUtils.isBlank(fyNum) && fyNum.equals("LastYear"))
                || (!kd.bos.util.StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod"))) {

            Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
            params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
            params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));

        }
        params.set(5, packString(line.relaModel.holdCompanyNum));
        params.set(6, packString(line.relaModel.invCompanyNum));
    }


    /**
     * Same as parseFormula_Esp, except that indexes 5 and 6 keep explicit org numbers. Only
     * HOLDER, INVESTORG or blank are mapped to the line's holder or investee.
     */
    private void parseFormula_Desp(FunctionExpr exprs, InvCalcLine line) {
        List<Object> params = exprs.getParameters();
        if (params == null || params.size() < 6) {
            return;
        }
        if (isBlank(params.get(2))) {
            params.set(2, packString(ctx.getScenariodNum()));
        }
        String fyNum = "";
        String periodNum = "";
        if (isBlank(params.get(3))) {
            params.set(3, packString(ctx.getFyNum()));
        } else {
            if (params.get(3) instanceof StringExpr) {
                fyNum = ((StringExpr) params.get(3)).getValue();
                params.set(3, params.get(3));
            }
        }

        if (isBlank(params.get(4))) {
            if (StringUtils.isNotEmpty(line.laspPeriod4Esp)) {
                params.set(4, packString(line.laspPeriod4Esp));
            } else {
                params.set(4, packString(ctx.getPeriodNum()));
            }
        } else {
            if (params.get(4) instanceof StringExpr) {
                periodNum = ((StringExpr) params.get(4)).getValue();
                params.set(4, new StringExpr(periodNum));
            }
        }
        if (fyNum.equals("CurrentYear")) {
            params.set(3, new StringExpr(ctx.getFyNum()));
        }
        if (periodNum.equals("CurrentPeriod")) {
            params.set(4, new StringExpr(ctx.getPeriodNum()));
        }
        if ((!kd.bos.util.StringUtils.isBlank(fyNum) && fyNum.equals("LastYear"))
                || (!kd.bos.util.StringUtils.isBlank(periodNum) && periodNum.equals("LastPeriod"))) {

            Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
            params.set(3, new StringExpr(MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber()));
            params.set(4, new StringExpr(MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber()));

        }
        // HOLDER is the default for index 5 and INVESTORG for index 6, so blank parameters resolve
        // to the line's own holder and investee.
        params.set(5, packString(getRealOrgNumber(handelParam(params.get(5)), line, "HOLDER")));
        params.set(6, packString(getRealOrgNumber(handelParam(params.get(6)), line, "INVESTORG")));
    }


    /**
     * A blank index 0 becomes defaultInvest, and indexes 3 and 4 resolve to the holder and the
     * investee. Index 5 is always set to the holder entity's currency. Indexes 6 and 7 are date
     * bounds: the keywords are replaced with dates, and any other text is kept as given.
     */
    private void parseFormula_Getinvact(FunctionExpr exprs, InvCalcLine line) {
        List<Object> params = exprs.getParameters();
        if (isBlank(params.get(0))) {
            params.set(0, packString("defaultInvest"));
        }
        if (isBlank(params.get(1))) {

        }
        if (isBlank(params.get(2))) {

        }

        // The resolved holder number is kept for the currency lookup just below.
        String holdorgNumber = getRealOrgNumber(handelParam(params.get(3)), line, "HOLDER");
        params.set(3, packString(holdorgNumber));
        params.set(4, packString(getRealOrgNumber(handelParam(params.get(4)), line, "INVESTORG")));

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), holdorgNumber);
        params.set(5, packString(entityNode.getCurrency()));

        // PeriodBegin becomes the period's start date, and None becomes an empty string. If the
        // period dates cannot be calculated, the keyword is left in place.
        String begin = handelParam(params.get(6));
        //如果是日期的话,直接赋值,如果是枚举的话,需要取期间日期
        if (!isBlank(begin)) {
            if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {//本期开始日
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(6, packString(PeriodUtils.formatDate(startAndEndDate[0])));
                }
            } else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {//本年初
                //获取模型首月,得到年初时间
                DynamicObject model = getModel(ctx.getModelId());
                // The year is the fiscal-year number with FY removed, and the month is
                // zero-padded. Example: beginperiod 4 gives month "04", day "01".
                int beginPeriod = model.getInt("beginperiod");
                String year = ctx.getFyNum().replace("FY", "");//当前年
                String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
                String startdate = year.concat("-").concat(month).concat("-01");//当前年对应模型首月首日期
                params.set(6, new StringExpr(startdate));
            } else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
                params.set(6, packString(""));
            }
        }

        // The end bound accepts only PeriodEnd (the period's last date) and None.
        String end = handelParam(params.get(7));
        if (!isBlank(end)) {
            if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {//本期结束日
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(7, packString(PeriodUtils.formatDate(startAndEndDate[1])));
                }
            } else if (InvDateType.None.name().equalsIgnoreCase(end)) {
                params.set(7, packString(""));
            }
        }
    }

    /**
     * Returns unchanged unless there are exactly seven parameters. Otherwise it follows
     * parseFormula_Getinvact without the currency parameter, so the dates sit at indexes 5 and 6.
     */
    private void parseFormula_Getinvper(FunctionExpr exprs, InvCalcLine line) {
        List<Object> params = exprs.getParameters();
        if (params == null || params.size() != 7) {
            return;
        }
        if (isBlank(params.get(0))) {
            params.set(0, packString("defaultInvest"));
        }
        if (isBlank(params.get(1))) {

        }
        if (isBlank(params.get(2))) {

        }
        // Blank org parameters default to the holder and the investee, as in parseFormula_Desp.
        params.set(3, packString(getRealOrgNumber(handelParam(params.get(3)), line, "HOLDER")));
        params.set(4, packString(getRealOrgNumber(handelParam(params.get(4)), line, "INVESTORG")));

        // Same keyword handling as parseFormula_Getinvact: PeriodBegin, BeginYear and None are
        // replaced, and any other text is kept.
        String begin = handelParam(params.get(5));
        //如果是日期的话,直接赋值,如果是枚举的话,需要取期间日期
        if (!isBlank(begin)) {
            if (InvDateType.PeriodBegin.name().equalsIgnoreCase(begin)) {//本期开始日
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(5, packString(PeriodUtils.formatDate(startAndEndDate[0])));
                }
            } else if (InvDateType.BeginYear.name().equalsIgnoreCase(begin)) {//本年初
                //获取模型首月,得到年初时间
                DynamicObject model = getModel(ctx.getModelId());
                int beginPeriod = model.getInt("beginperiod");
                String year = ctx.getFyNum().replace("FY", "");//当前年
                String month = beginPeriod < 10 ? "0" + beginPeriod : String.valueOf(beginPeriod);
                String startdate = year.concat("-").concat(month).concat("-01");//当前年对应模型首月首日期
                params.set(5, packString(startdate));
            } else if (InvDateType.None.name().equalsIgnoreCase(begin)) {
                params.set(5, packString(""));
            }
        }

        String end = handelParam(params.get(6));
        if (!isBlank(end)) {
            if (InvDateType.PeriodEnd.name().equalsIgnoreCase(end)) {//本期结束日
                Date[] startAndEndDate = getStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
                if (startAndEndDate != null) {
                    params.set(6, packString(PeriodUtils.formatDate(startAndEndDate[1])));
                }
            } else if (InvDateType.None.name().equalsIgnoreCase(end)) {
                params.set(6, packString(""));
            }
        }
    }

    /**
     * Rewrites one V call so that it addresses a complete cell for the line. HolderOrg and
     * InvestOrg become real org numbers. Missing currency, scenario, process, audit-trail, year
     * and period members are added. The entity is then adjusted for the process, and the currency
     * keywords are resolved.
     */
    private void parseFormula_V(FunctionExpr exprs, InvCalcLine line) {
        // 1. 检查该公式中是否包含了一些关键字
        List<Object> params = exprs.getParameters();
        int index = 0;
        // Each Recorder turns true as soon as any parameter names its dimension, by number or
        // short number.
        Recorder<Boolean> isExistCurrency = new Recorder<>(false);
        Recorder<Boolean> isExistFy = new Recorder<>(false);
        Recorder<Boolean> isExistPeriod = new Recorder<>(false);
        Recorder<Boolean> isExistScenario = new Recorder<>(false);
        Recorder<Boolean> isExistProcess = new Recorder<>(false);
        Recorder<Boolean> isExistAuditTrail = new Recorder<>(false);
        //记录公式中的组织,替换后原公式中的组织信息会丢失
        String companyNum = null;
        // The entity member after any replacement. handleCvtCurrency takes the source currency
        // from it.
        String formulaEntityNum = null;
        int currencyIndex = -1;
        boolean isInvCompany = false;
        // Checked once per formula, so the audit-trail default is added only for models that have
        // this dimension.
        boolean isExistAuditTrailDimension = MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()));
        Pair<Integer, String> period = null;
        Pair<Integer, String> year = null;
        // Each parameter is split into dimension and member. companyNum ends up holding the last
        // org the formula names.
        for (Object p : params) {
            String temp = handelParam(p);
            String[] splitArr = VFormula.splitDimAndMemb(temp);
            if (splitArr.length == 2) {
                // The HolderOrg keyword, in any letter case, is replaced in whatever dimension it
                // appears.
                if (splitArr[1].equalsIgnoreCase("HolderOrg")) {
                    companyNum = line.relaModel.holdCompanyNum;
                    params.set(index, packDimAndMemb(splitArr[0], companyNum));
                } else if (splitArr[1].equalsIgnoreCase("InvestOrg")) {
                    companyNum = line.relaModel.invCompanyNum;
                    if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                        // For the entity dimension, the investee is replaced by its controlling
                        // holding company when the scheme gives one. isInvCompany later selects
                        // the ATTotal audit-trail member.
                        String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
                        params.set(index, packDimAndMemb(splitArr[0], StringUtils.isEmpty(ctrlOrg) ? companyNum : ctrlOrg));
                        isInvCompany = true;
                    } else {
                        params.set(index, packDimAndMemb(splitArr[0], companyNum));
                    }
                } else {
                    if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                        companyNum = splitArr[1];
                    } else if (isMatchDim(splitArr[0], DimTypesEnum.PERIOD)) {
                        period = new Pair<>(index, splitArr[1]);
                    } else if (isMatchDim(splitArr[0], DimTypesEnum.YEAR)) {
                        year = new Pair<>(index, splitArr[1]);
                    } else if (isMatchDim(splitArr[0], DimTypesEnum.CURRENCY) && kd.bos.util.StringUtils.isNotEmpty(splitArr[1])) {
                        currencyIndex = index;
                    }
                }
                // Read after the replacement above, so it holds the final entity number.
                if (isMatchDim(splitArr[0], DimTypesEnum.ENTITY)) {
                    formulaEntityNum = VFormula.splitDimAndMemb(handelParam(params.get(index)))[1];
                }
            }
            // Runs for every parameter, including ones without a dot.
            PredicateExistDim(DimTypesEnum.CURRENCY, splitArr[0], isExistCurrency);
            PredicateExistDim(DimTypesEnum.YEAR, splitArr[0], isExistFy);
            PredicateExistDim(DimTypesEnum.PERIOD, splitArr[0], isExistPeriod);
            PredicateExistDim(DimTypesEnum.SCENARIO, splitArr[0], isExistScenario);
            PredicateExistDim(DimTypesEnum.PROCESS, splitArr[0], isExistProcess);
            if (isExistAuditTrailDimension) {
                PredicateExistDim(DimTypesEnum.AUDITTRIAL, splitArr[0], isExistAuditTrail);
            }
            index++;
        }
        // 2.公式未指定币种时,补充默认币种
        if (!isExistCurrency.getRecord()) {
            // The default currency follows initCalService: detail entity currency in type 2, unit
            // currency otherwise.
            params.add(packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(), elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency()));
        }
        // 3.补充情景和过程,并替换需要映射的过程成员
        if (!isExistScenario.getRecord()) {
            // Process members are handled below; without any process the formula reads Rpt.
            params.add(packDimAndMemb(DimTypesEnum.SCENARIO.getShortNumber(), ctx.getScenariodNum()));
        }
        if (isExistProcess.getRecord()) {
            int i = 0;
            for (Object param : params) {
                StringExpr expr = (StringExpr) param;
                // Only the first process parameter whose member is EIRpt is rewritten to IRpt.
                if (expr.getValue().equals(DimTypesEnum.PROCESS.getShortNumber() + '.' + "EIRpt")) {
                    params.set(i, new StringExpr(DimTypesEnum.PROCESS.getShortNumber() + '.' + "IRpt"));
                    break;
                }
                i++;
            }
        } else {
            // 如果公式中没有过程
            params.add(packDimAndMemb(DimTypesEnum.PROCESS.getShortNumber(), "Rpt"));
        }

        // 4.模型存在审计线索维度且公式未指定时,补充审计线索成员
        if (isExistAuditTrailDimension) {
            if (!isExistAuditTrail.getRecord()) {
                // ATTotal applies when the entity came from InvestOrg and has a controlling
                // holding company; otherwise EntityInput.
                String ctrlOrg = ctx.getCtrlHoldingCompanyScheme().searchCtrlHoldingCompany(companyNum);
                params.add(isInvCompany && StringUtils.isNotEmpty(ctrlOrg) ? packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal")
                        : packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "EntityInput"));
            }
        }

        // 5.处理年和期间的动态成员,如 CurrentYear
        handlePeriodAndYear(params, period, year, line);

        //按过程处理组织维度
        handleOrgRelaProcess(params, line);

        //6.处理转换
        if (!line.isHasInvParseErr()) {
            // Skipped once a parse error is recorded on the line, so a failed line does not
            // collect a conversion job.
            handleCvtCurrency(currencyIndex, params, line, formulaEntityNum);
        }
    }

    /**
     * 处理期间和年的动态成员
     *
     * @param params 公式参数
     * @param period 期间维度参数
     * @param year   年维度参数
     * @param line   计算行
     */
    private void handlePeriodAndYear(List<Object> params, Pair period, Pair year, InvCalcLine line) {
        // Resolves the formula's year and period through cvtPeriodAndYear. Existing parameters are
        // replaced in place, and missing ones are appended. When neither is given, both values are
        // empty and the context's ids are used.
        String yearNum = year == null ? "" : (String) year.p2;
        String periodNum = period == null ? "" : (String) period.p2;
        Tuple<Long, Long> yearAndPeriod = cvtPeriodAndYear(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), yearNum, periodNum);
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1);
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2);
        if (year == null) {
            params.add(packDimAndMemb(DimTypesEnum.YEAR.getShortNumber(), fyMember.getNumber()));
        } else {
            params.set((Integer) year.p1, packDimAndMemb(DimTypesEnum.YEAR.getShortNumber(), fyMember.getNumber()));
        }
        // Only an absent period takes lastPeriod4V during section expansion. An explicit period is
        // always the resolved member.
        if (period == null) {
            // 区间公式展开往期时取指定的期间
            if (StringUtils.isNotEmpty(line.lastPeriod4V)) {
                params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), line.lastPeriod4V));
            } else {
                params.add(packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), periodMember.getNumber()));
            }
        } else {
            params.set((Integer) period.p1, packDimAndMemb(DimTypesEnum.PERIOD.getShortNumber(), periodMember.getNumber()));
        }
    }

    /**
     * 按照年和期间的偏移，获取新的年和期间ID
     *
     * @param modelId    模型ID
     * @param scenarioId 情景ID
     * @param yearId     当前年ID
     * @param periodId   当前期间ID
     * @param yearNum    需要转换的年
     * @param periodNum  需要转换的期间
     * @return 转换后的年期间
     */
    public static Tuple<Long, Long> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId, String yearNum, String periodNum) {
        // Empty, CurrentYear and CurrentPeriod keep the given ids. A concrete member number
        // replaces the id, while LastYear and LastPeriod set an offset of −1. The offset is
        // applied only when one is set, through PeriodUtils under the scenario's enum member.
        int periodOffset = 0;
        int yearOffset = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber();

        // Example: yearNum LastYear with periodNum M06 replaces the period id with M06's and then
        // shifts it one year back.
        if (!StringUtils.isEmpty(yearNum) && !yearNum.equals("CurrentYear")) {
            if (yearNum.equals("LastYear")) {
                yearOffset = -1;
            } else {
                IDNumberTreeNode yearMemberByNum = MemberReader.findFyMemberByNum(modelNum, yearNum);
                yearId = yearMemberByNum.getId();
            }
        }

        if (!StringUtils.isEmpty(periodNum) && !periodNum.equals("CurrentPeriod")) {
            if (periodNum.equals("LastPeriod")) {
                periodOffset = -1;
            } else {
                IDNumberTreeNode periodMemberByNum = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
                periodId = periodMemberByNum.getId();
            }
        }

        // Without an offset the ids are returned as they are, with no further lookup.
        if (periodOffset == 0 && yearOffset == 0) {
            return Tuple.create(yearId, periodId);
        }
        Tuple<Long, Long> yearAndPeriod = PeriodUtils.getPeriodByOffset(modelId, ScenarioMemberEnum.getMemberByNumber(scenarioNum), yearId, periodId, yearOffset, periodOffset);
        return yearAndPeriod;
    }

    /**
     * 处理币种,如果有汇率转换,需要将对应的取数范围收集起来,方便统一执行转换
     *
     * @param currencyIndex 币种的索引
     * @param params        参数
     * @param line          计算行
     * @param entityNum     公式中的组织编码
     */
    private void handleCvtCurrency(int currencyIndex, List<Object> params, InvCalcLine line, String entityNum) {
        // Acts only when the formula named a currency. The source currency is the formula entity's
        // currency, and the keyword in the member decides the target currency. When a needed org
        // is missing, notFoundCurr is set, which doCalculate turns into zero.
        if (currencyIndex != -1) {
            String temp = handelParam(params.get(currencyIndex));
            String[] splitArr = VFormula.splitDimAndMemb(temp);
            String adjCurrency = null;
            CvtSplitItem cvtItem = new CvtSplitItem();
            //原币种取公式中组织的币种
            entityNum = entityNum.contains("_") ? entityNum.split("_")[1] : entityNum;
            // Example: an entity written as A_B is looked up as B. The effective org id from the
            // holding-company map is preferred over the member id.
            cvtItem.entityId = ctx.getInvestCompanyMap().get(entityNum) != null ? ctx.getInvestCompanyMap().get(entityNum) : MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum).getId();

            // Entries from initInvRelaCurrency take precedence; this only adds an entity that is
            // still missing.
            if (!relaCurrMap.containsKey(entityNum)) {
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(ctx.getModelNum(), cvtItem.entityId);
                relaCurrMap.put(entityNum, Triple.of(entityMember.getLongNumber(), entityMember.getCurrency(), entityMember.getParent().getCurrency()));
            }
            cvtItem.srcCurrency = relaCurrMap.get(entityNum).getMiddle();

            // A member that matches no keyword leaves adjCurrency null, so the formula keeps the
            // currency it named.
            switch (splitArr[1]) {
                case "EC":
                    adjCurrency = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum).getCurrency();
                    break;
                // The process member is read from the parameters as they now stand, after the
                // defaults were added.
                case "DC":
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum);
                    String processNum = null;
                    for (Object p : params) {
                        String[] paramArr = VFormula.splitDimAndMemb(handelParam(p));
                        if (paramArr.length == 2 && match(DimTypesEnum.PROCESS, paramArr[0])) {
                            processNum = paramArr[1];
                        }
                    }
                    //RAdj过程取上级组织的币种
                    if ("RAdj".equals(processNum)) {
                        // RAdj reads the parent's currency unless the parent is the Entity root.
                        if (!treeNode.getParent().getNumber().equals("Entity")) {
                            treeNode = treeNode.getParent();
                        }
                    }
                    adjCurrency = treeNode.getCurrency();
                    break;
                // INVESTORG and HOLDERORG keywords take the investee's or holder's own currency
                // (EC) or parent currency (PC) from relaCurrMap.
                case "INVESTORGEC":
                    if (!relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        line.notFoundCurr = true;
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().invCompanyNum).getMiddle();
                    break;
                case "INVESTORGPC":
                    if (!relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        line.notFoundCurr = true;
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().invCompanyNum).getRight();
                    break;
                case "HOLDERORGEC":
                    if (!relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum)) {
                        line.notFoundCurr = true;
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().holdCompanyNum).getMiddle();
                    break;
                case "HOLDERORGPC":
                    if (!relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum)) {
                        line.notFoundCurr = true;
                        return;
                    }
                    adjCurrency = relaCurrMap.get(line.getRelaModel().holdCompanyNum).getRight();
                    break;
                case "COMMONORGEC":
                    if (!relaCurrMap.containsKey(line.getRelaModel().holdCompanyNum) ||
                            !relaCurrMap.containsKey(line.getRelaModel().invCompanyNum)) {
                        line.notFoundCurr = true;
                        return;
                    }
                    // Finds the long number of the holder's and investee's common parent. Its
                    // currency becomes the target, and the conversion path from it to the formula
                    // entity is stored on the job.
                    String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(
                            relaCurrMap.get(line.getRelaModel().holdCompanyNum).getLeft(),
                            relaCurrMap.get(line.getRelaModel().invCompanyNum).getLeft());
                    IDNumberTreeNode node = MemberReader.findMemberByPredicate(ctx.getModelNum(),
                            PresetConstant.ENTITY_DIM, p1 -> p1.getLongNumber().equals(theSameParentLongNum));
                    // No matching member or no currency on it counts as not found.
                    if (node == IDNumberTreeNode.NotFoundTreeNode || node == null || node.getCurrency() == null) {
                        line.notFoundCurr = true;
                        return;
                    }
                    adjCurrency = node.getCurrency();
                    cvtItem.cvtOrgPath = CheckingDataHandler.trans2CvtPath(theSameParentLongNum, relaCurrMap.get(entityNum).getLeft());
                default:
                    break;

            }

            // Written back before the scope is built, so the job reads the target currency from
            // the parameters.
            if (StringUtils.isNotEmpty(adjCurrency)) {
                params.set(currencyIndex, packDimAndMemb(DimTypesEnum.CURRENCY.getShortNumber(), adjCurrency));
            }
            //区间公式展开的往期取数不在计算前做转换
            if (StringUtils.isNotEmpty(line.lastPeriod4V)) {
                // Section terms for earlier periods read data as it stands; only the
                // current-period term collects a conversion.
                return;
            }
            // For each parameter, the first part is the dimension and the second the member,
            // despite the variable names memb and dimType.
            HashMultimap<String, String> scope = HashMultimap.create();
            for (Object param : params) {
                String[] dimAndMember = VFormula.splitDimAndMemb(handelParam(param));
                String memb = dimAndMember[0];
                String dimType = dimAndMember[1];
                if (isMatchDim(memb, DimTypesEnum.ENTITY)) {
                    cvtItem.entity = dimType;
                } else if (isMatchDim(memb, DimTypesEnum.YEAR)) {
                    cvtItem.fy = dimType;
                } else if (isMatchDim(memb, DimTypesEnum.PERIOD)) {
                    cvtItem.period = dimType;
                } else if (isMatchDim(memb, DimTypesEnum.CURRENCY)) {
                    cvtItem.cvtCurrency = dimType;
                } else if (isMatchDim(memb, DimTypesEnum.SCENARIO)) {
                    cvtItem.scenario = dimType;
                }
            }

            // 需要转换的币种跟原始币种不相等才转换
            Optional<String> optional = (Optional.ofNullable(cvtItem.entity).map(e -> e.contains("_") ? e.split("_")[1] : e)
                    .map(e -> relaCurrMap.get(e)).map(triple -> triple.getMiddle()));
            // No job is collected when the entity's currency is unknown or already equals the
            // target.
            if (!optional.isPresent()) {
                return;
            }
            if (optional.get().equals(cvtItem.cvtCurrency)) {
                return;
            }
            // Equal items (see CvtSplitItem.equals) merge into one job, so each slice converts
            // once.
            cvtMapScope.compute(cvtItem, (k, v) -> {
                if (v == null) {
                    return scope;
                }
                v.putAll(scope);
                return v;
            });

        }
    }

    /**
     * 按过程处理公式中的组织维度
     *
     * @param params 公式参数
     * @param line   计算行
     */
    private void handleOrgRelaProcess(List<Object> params, InvCalcLine line) {
        // Finds the entity, process and FS parameters. VFormulaHandler then picks the entity for
        // this process from the holder, the investee and the FS configuration, and writes it back.
        String processNum = null;
        String fsConfig = null;
        String entityNum = null;
        int entityIndex = -1;
        int fsConfigIndex = -1;
        int index = 0;
        for (Object p : params) {
            String[] splitArr = VFormula.splitDimAndMemb(handelParam(p));
            if (match(DimTypesEnum.ENTITY, splitArr[0])) {
                entityIndex = index;
                entityNum = splitArr[1];
            } else if (match(DimTypesEnum.PROCESS, splitArr[0])) {
                processNum = splitArr[1];
            } else if ("FS".equals(splitArr[0])) {
                fsConfig = splitArr[1];
                fsConfigIndex = index;
            }
            index++;
        }
        // The context carries the model, scenario, year and period ids, plus the unit's
        // consolidation scheme and the unit as merge org.
        InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId());
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
        context.setMergeOrgId(ctx.getOrgUnitId());
        VFormulaHandler vFormulaHandler = new VFormulaHandler();
        SimpleItem invest = new SimpleItem(line.relaModel.getInvCompanyId(), line.getRelaModel().getInvCompanyNum());
        SimpleItem holder = new SimpleItem(line.relaModel.getHoldCompanyId(), line.getRelaModel().getHoldCompanyNum());
        String config = StringUtils.isBlank(fsConfig) ? "" : fsConfig;
        // The chosen entity is written back at its original index.
        entityNum = vFormulaHandler.handleEntityByProcess(context, line, entityNum, holder, invest, processNum, config);
        params.set(entityIndex, packDimAndMemb(DimTypesEnum.ENTITY.getShortNumber(), entityNum));
        // The FS parameter is removed after the entity is written back, so the other indexes are
        // still valid when the entity is set and the FS parameter is not passed to the engine.
        if (fsConfigIndex != -1) {
            params.remove(fsConfigIndex);
        }
    }

    /**
     * 判断维度
     *
     * @param compare  比较的数据
     * @param dimTypes 维度类型
     * @return 是否为该维度的编码或简码
     */
    private boolean isMatchDim(String compare, DimTypesEnum dimTypes) {
        // True when compare is the dimension's short number or its full number.
        return dimTypes.getShortNumber().equals(compare) || dimTypes.getNumber().equals(compare);
    }

    /**
     * Only ever sets the record to true; a false value means no parameter matched.
     */
    private void PredicateExistDim(DimTypesEnum dim, String compareTo, Recorder<Boolean> recorder) {
        if (match(dim, compareTo)) {
            recorder.setRecord(true);
        }
    }

    /**
     * Same test as isMatchDim with the arguments swapped.
     */
    private boolean match(DimTypesEnum dim, String compareTo) {
        return dim.getNumber().equals(compareTo) || dim.getShortNumber().equals(compareTo);
    }

    /**
     * Trimmed text with all double quotes removed; null gives an empty string.
     */
    private String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replaceAll("\"", "");
    }

    /**
     * Blank means empty or whitespace after handelParam's trimming and quote removal.
     */
    private boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    /**
     * Example: dim "X" and member "Y" give the string expression "X.Y".
     */
    private StringExpr packDimAndMemb(String dim, String memb) {
        return packString(dim + '.' + memb);
    }

    private StringExpr packString(String param) {
        return new StringExpr(param);
    }

    /**
     * Identifies one conversion job. equals and hashCode use every field except entityId, so lines
     * that differ only in the resolved id share a job.
     */
    private static class CvtSplitItem {
        private String entity;
        private long entityId;
        private String fy;
        private String period;
        private String cvtCurrency;
        private String srcCurrency;
        private String scenario;
        private String cvtOrgPath;

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append(entity)
                    .append(fy)
                    .append(period)
                    .append(cvtCurrency)
                    .append(srcCurrency)
                    .append(scenario)
                    .append(cvtOrgPath)
                    .toString();
        }

        /**
         * Uses the same seven fields as equals, which keeps both consistent as a map key.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(entity)
                    .append(fy)
                    .append(period)
                    .append(cvtCurrency)
                    .append(srcCurrency)
                    .append(scenario)
                    .append(cvtOrgPath)
                    .hashCode();
        }

        @Override
        public boolean equals(Object oth) {
            if (!(oth instanceof CvtSplitItem)) {
                return false;
            }

            CvtSplitItem item = (CvtSplitItem) oth;
            return new EqualsBuilder()
                    .append(entity, item.entity)
                    .append(fy, item.fy)
                    .append(period, item.period)
                    .append(cvtCurrency, item.cvtCurrency)
                    .append(srcCurrency, item.srcCurrency)
                    .append(scenario, item.scenario)
                    .append(cvtOrgPath, item.cvtOrgPath)
                    .isEquals();
        }
    }

    /**
     * Merges relation rows that share type, unit, holder and investee into the first row seen. A
     * later duplicate that was adjusted (see checkModify) copies its confirmed scales and modified
     * flag onto the kept row; otherwise only its equvscale is copied.
     */
    private Map<String, DynamicObject> checkRepeat(Collection<DynamicObject> coll) {
        Map<String, DynamicObject> temMap = new HashMap<>(coll.size());
        for (DynamicObject dyna : coll) {
            String invkey = dyna.getString("invrelatype") + "->"
                    + dyna.getString("orgunit.number") + "->"
                    + dyna.getString("shareholder.number") + "->"
                    + dyna.getString("investeecompany.number");
            DynamicObject v = temMap.get(invkey);
            if (v != null) {
                // The decision uses the later duplicate's data, not the kept row's.
                if (checkModify(dyna)) {
                    //当有调整时,以确认为准
                    v.set("confirmscale", dyna.getBigDecimal("confirmscale"));
                    v.set("minconfirmscale", dyna.getBigDecimal("minconfirmscale"));
                    v.set("ismodified", dyna.get("ismodified"));
                } else {
                    v.set("equvscale", dyna.getBigDecimal("equvscale"));
                }
            } else {
                temMap.put(invkey, dyna);
            }
        }
        return temMap;
    }

    private boolean checkModify(DynamicObject v) {
        BigDecimal equvscale = v.getBigDecimal("equvscale");
        // For invrelatype above 3 the confirmed scale is minconfirmscale, and otherwise
        // confirmscale. A row counts as adjusted when it is flagged or when equvscale differs.
        // Example: equvscale 0.60 and confirmscale 0.55 count as adjusted.
        BigDecimal confirmScale = v.getInt("invrelatype") > 3 ? v.getBigDecimal("minconfirmscale") : v.getBigDecimal("confirmscale");
        return v.getBoolean("ismodified") || equvscale.compareTo(confirmScale) != 0;
    }

    /**
     * HOLDER and INVESTORG map to the line's holder and investee, and any other non-empty text is
     * returned as given. An empty value resolves to defaultNumber. Callers pass HOLDER or
     * INVESTORG as the default, so this recurses only one level.
     */
    private String getRealOrgNumber(String orgNumber, InvCalcLine line, String defaultNumber) {
        if (Objects.equals("HOLDER", orgNumber)) {
            return line.relaModel.holdCompanyNum;
        }
        if (Objects.equals("INVESTORG", orgNumber)) {
            return line.relaModel.invCompanyNum;
        }
        if (StringUtils.isEmpty(orgNumber)) {
            return getRealOrgNumber(defaultNumber, line, "");
        }
        return orgNumber;
    }

    /**
     * Cached per thread, under a key made of the model, year and period ids run together.
     */
    private Date[] getStartAndEndDate(long modelId, long fyId, long periodId) {
        final String startAndEndDate_PRE = "StartAndEndDate";
        return ThreadCache.get(startAndEndDate_PRE + modelId + fyId + periodId, () -> PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId));
    }

    /**
     * Cached per thread, so the several BeginYear parameters of one run load the model once.
     */
    private DynamicObject getModel(long modelId) {
        final String model_PRE = "model";
        return ThreadCache.get(model_PRE + modelId, () -> BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
    }

    private Optional<String> getSpecificFy(String modelNum, String fyNum, String periodNum) {
        final String SpecificFy_PRE = "SpecificFy";
        return ThreadCache.get(SpecificFy_PRE + modelNum + fyNum + periodNum, () -> PeriodUtils.trans2SpecificFy(modelNum, fyNum, periodNum));
    }

    /**
     * Orgs found closed by checkAdjustPeriodStatus; dealErrorMsg lists them.
     */
    private Set<String> periodStatusOrgSet = new HashSet<>();

    static {
        // Elimination process members and the members V formulas read instead; CS also maps to
        // Rpt.
        processMap.put("EIRpt", "IRpt");
        processMap.put("ERAdj", "RAdj");
        processMap.put("ERpt", "Rpt");
        processMap.put("CS", "Rpt");
    }

    /**
     * 收集需要计算的模板与关联关系
     */
    private void buildCrossCalcModel() {
        // Built fresh on each call. Merge-process templates are skipped when the unit's own period
        // is closed.
        calcPool = LinkedHashMultimap.create();
        for (InvElimTemplateModel template : templates) {
            if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess()) && !checkAdjustPeriodStatus(ctx.getOrgUnitNumber())) {
                continue;
            }
            //根据模板 关联关系的类型进行交叉收集
            for (RelaModel relaModel : relaTypeAndModelMap.get(template.getRelaType().p1 + "_" + template.getRelaType().p2)) {
                //检查该关联关系和模板是否匹配
                if (!checkCross(template, relaModel)) {
                    continue;
                }
                // Pairs accepted by checkCross get one line per template entry, and seq restarts
                // at 1 for each relation.
                addtemplateNum2Rela(template, relaModel);
                int seq = 1;
                for (InvElimTemplateEntry entry : template.getEntries()) {
                    InvCalcLine line = new InvCalcLine();
                    line.entryId = entry.getEntryId();
                    line.relaModel = relaModel;
                    line.relaType = template.getRelaType();
                    line.ruleExpr = entry.getRuleExpression();
                    line.entry = entry;
                    line.isCvtAlone = template.isCvtAlone();
                    line.seq = seq++;
                    calcPool.put(template.getTemplateId(), line);
                }
            }
        }
    }

    /**
     * 检查该关联关系和模板是否匹配
     *
     * @param template 计算模板
     * @param relaModel 关联模型
     * @return 返回结果
     */
    private boolean checkCross(InvElimTemplateModel template, RelaModel relaModel) {
        // 规则1:关联关系指定了模板时,只计算指定的模板
        if (!relaModel.dispenseTmplIds.isEmpty() && !relaModel.dispenseTmplIds.contains(template.getTemplateId())) {
            // A relation with assigned templates is calculated only with those templates, even
            // link-only ones.
            return false;
        }

        // Without assigned templates, link-only templates are never used. Direct investment
        // relations additionally need an unconfirmed relation whose rule flag equals the
        // template's split mode; other relations pass.
        if (relaModel.dispenseTmplIds.isEmpty()) {
            // 仅联动生成的模板不在此生成
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return false;
            }
            // 规则2:直接投资关系,调整性质与模板一致且未确认时才计算
            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(relaModel.getCategorized())
                    && InvRelaTypeEnum.DirectRelaType.getType().equals(relaModel.getRelationType())) {
                // These keys are filled only for the relation category, which the condition above
                // guarantees.
                boolean isUsedInvRule = (boolean) relaModel.get("isUsedInvRule");
                boolean isConfirmedInv = (boolean) relaModel.get("isConfirmedInv");

                return template.isUsedInvAdjElimTmpl() == isUsedInvRule && !isConfirmedInv;
            }
        }

        return true;
    }

    /**
     * Returns true when no relation was found, which makes generate stop.
     */
    private boolean buildRelaModel() {
        relaTypeAndModelMap = HashMultimap.create();
        // Loaded first, because buildRelationMaps checks indirect and multi-level investees
        // against it.
        noMerge = MergeControlHelper.getNoMergeByNumber(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        qf.add("orgunit.number", "=", ctx.getOrgUnitNumber());
        //类型2只查询明细组织作为股东的直接投资关系
        if (elimTemplateType == 2) {
                // Type 2 reads only the direct relations where the detail entity is the
                // shareholder.
                qf.add("shareholder.number", "=", ctx.getDetailEntity().p2);
                qf.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
        }
        qf.add("isdelete", "=", "0");
        //加载投资关系
        buildRelationMaps(qf);
        //加载持股变动类型关系
        buildChangeRelaMaps(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        //检查是否收集到了关联关系
        return relaModels.isEmpty();
    }

    private void buildChangeRelaMaps(long scenarioId, long yearId, long periodId) {
        Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());
        // Loads the change-type relations under the unit's base member. Each one becomes a model
        // in the change_type category with its change-type number as the relation type, never
        // split by relation.
        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId,
                Lists.newArrayList("0"), selectedBaseOrgId, InvDynamicStockRatioConstant.getSelectFields());

        dynamicObjects.stream().forEach(dy -> {
            String relaType = dy.getString("invchangetype.number");
            DynamicObjectCollection tmplEntries = dy.getDynamicObjectCollection("invelimtemplate");
            buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode(), tmplEntries,
                    dy, false);
        });
    }


    /**
     * 加载投资关系模型,按照持股类型分别处理
     */
    private void buildRelationMaps(QFBuilder qf) {
        // Loads the unit's relations, removes duplicates and builds one model per remaining row.
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray()).values();
        Map<String, DynamicObject> temMap = checkRepeat(coll);
        for (DynamicObject dyna : temMap.values()) {
            boolean isUsedInvAdjElimTmpl = false;
            boolean isConfirmedInv = dyna.getBoolean("isconfirmed");
            String relaType = dyna.getString("invrelatype");
            //直接股东是否生成合并分录
            boolean isUsedInvRule = dyna.getBoolean("isusedinvrule");
            DynamicObjectCollection tmplEntries = dyna.getDynamicObjectCollection("invelimtemplate");
            // Confirmed direct relations are skipped. For the others, the rule flag decides
            // whether documents split by relation.
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
                //已确认的直接投资关系不生成
                if (isConfirmedInv) {
                    continue;
                }
                isUsedInvAdjElimTmpl = isUsedInvRule;
            } else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType) || InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), dyna.getLong("investeecompany_id"));
                String pNumber = node.getParent().getNumber();
                // Key in the form parent!number, the same form used by noMerge.
                String key = pNumber + '!' + node.getNumber();
                //未配置模板且被投资公司不参与合并时跳过
                if (((tmplEntries == null || tmplEntries.isEmpty()) && noMerge.contains(key))) {
                    continue;
                }
            }

            buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.relation.getCode(), tmplEntries, dyna, isUsedInvAdjElimTmpl);
        }
    }

    /**
     * The template ids come from the multi-basedata entries, and an empty collection means no
     * restriction in checkCross. Holder numbers also go into invCompanyNumSet.
     */
    private void buildRelaModels(String relaType, String categoried, DynamicObjectCollection tmplEntries, DynamicObject dyna, boolean isUsedInvAdjElimTmpl) {
        RelaModel model = new RelaModel();
        model.isUsedInvAdjElimTmpl = isUsedInvAdjElimTmpl;
        model.holdCompanyId = dyna.getLong("shareholder_id");
        model.holdCompanyNum = dyna.getString("shareholder.number");
        model.holdCompanyName = dyna.getString("shareholder.name");
        model.invCompanyId = dyna.getLong("investeecompany_id");
        model.invCompanyNum = dyna.getString("investeecompany.number");
        model.invCompanyName = dyna.getString("investeecompany.name");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categoried)) {
            // Only the relation category stores these flags; checkCross reads them for direct
            // relations.
            model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
            model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
            model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
        }
        model.setRelationType(relaType);
        model.setCategorized(categoried);
        invCompanyNumSet.add(model.holdCompanyNum);
        if (tmplEntries != null) {
            tmplEntries.forEach(e -> model.dispenseTmplIds.add(e.getLong("fbasedataid_id")));
        }
        relaModels.add(model);
        // 按 分类_关系类型 归集
        relaTypeAndModelMap.put(categoried + '_' + relaType, model);
    }

    /**
     * 初始化投资关系中用到的组织的币种
     */
    private void initInvRelaCurrency() {
        // The currency in effect on the period's last date takes precedence over the member's
        // stored currency, for the org and for its parent alike.
        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", ctx.getModelId());
        qf.add("cslscheme.id", "=", OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
        // The effective-date currencies are loaded in one call for all org ids of the scheme.
        Date periodLastDate = PeriodUtils.getPeriodLastDate(ctx.getFyNum(), ctx.getPeriodId());
        DynamicObjectCollection col = QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id", qf.toArray());
        Set<Long> ids = new HashSet<>(col.size());
        col.forEach(e -> ids.add(e.getLong("id")));
        DynamicObjectCollection orgsCurrency = OrgCurrencyServiceHelper.getTheDateCurrency(ids, periodLastDate);
        Map<Long, String> orgId2CurrencyMap = new HashMap<>(orgsCurrency.size());
        orgsCurrency.forEach(c -> orgId2CurrencyMap.put(c.getLong("id"), c.getString("currency.number")));
        // Loads each org of the scheme with its long number and currency, so relaCurrMap holds
        // every org, not only those in relations.
        BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.ENTITY.getEntityNum(),
                "id,number,longnumber,currency.number,parent.currency.number,parent.id", qf.toArray()).values()
                .forEach(e -> {
                    // 优先取期末日期生效的组织币种
                    String currency = orgId2CurrencyMap.getOrDefault(e.getLong("id"), e.getString("currency.number"));
                    String parentCurrency = orgId2CurrencyMap.getOrDefault(e.getLong("parent.id"), e.getString("parent.currency.number"));
                    relaCurrMap.put(e.getString("number"), Triple.of(e.getString("longnumber"), currency, parentCurrency));
                });
    }


    /**
     * 收集需要生成分录的模板
     */
    private boolean buildElimTemplateModel() {
        //查询抵销调整模板分配表中包含本级的模板
        Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(), ctx.getOrgUnitId(), "bcm_invelimtplassign");

        //如果没有分配则直接返回
        if (CollectionUtils.isEmpty(tplNumbers)) {
            // With no template assigned to the unit, returns true so that generate stops before
            // anything is deleted.
            return true;
        }
        // Only approved templates of the model are used, restricted to the given ids or to those
        // applicable to the scenario.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("billstatus", "=", "C");
        //如果需要作用的模板已经指定,则按照指定的走
        if (templateIds != null && !templateIds.isEmpty()) {
            qf.add("id", "in", templateIds);

        } else {
            qf.add("id", "in", CheckUtil.getApplySceneTmpls(ctx.getModelId(),
                    ctx.getScenarioId(), "bcm_invelimtemplate"));
        }
        // A working copy; retainAll below narrows it for the legacy part of the filter.
        List<String> process = getProcesses();
        // Type 1 combines a legacy part (adjustment 0 with process 0, or a process in the narrowed
        // list) with a current part (adjustment 1 and a process from a fresh type-1 list).
        if (elimTemplateType == 1) {
            process.retainAll(Lists.newArrayList("ADJ", "EJE", "EOE", "EOther", "CCADJ", "CADJ"));
            // 1. 旧数据: adjustment 为0,调整过程为0
            QFilter oldQF = new QFilter("adjustment", "=", "0").and("process", "=", 0L).or("process.number", "in", process);
            // 2. 按过程查询
            QFilter newQF = new QFilter("adjustment", "=", "1").and("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        } else if (elimTemplateType == 2) {
            process.retainAll(Lists.newArrayList("IRpt"));
            // 1. 旧数据: adjustment 为1,调整过程为0
            QFilter oldQF = new QFilter("adjustment", "=", "1").and("process", "=", 0L).or("process.number", "in", process);
            // 2. 按过程查询
            QFilter newQF = new QFilter("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        }
        // Only templates whose bill number is assigned to the unit are loaded.
        qf.add("billno", "in", tplNumbers);

        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplate", qf.toArray()).values();
        for (DynamicObject dyna : coll) {
            templates.add(InvElimTemplateModel.load2Model(dyna));
        }
        // Returns true when no template loaded, which makes generate stop.
        return templates.isEmpty();
    }


}
