/*
 * Loads general-ledger formula results for one integration run and turns them into rows keyed by a
 * mapping uuid, plus target dimension and member pairs for floating formulas. The constructor
 * reads the scheme's dimension maps and single-member maps into lookup maps that later resolve
 * source members to target members. doLoadData fills a calculation context from the mapped source
 * organization, year and period. It then expands floating formulas, whose text holds "@", into one
 * formula per mapped member, and queues the results in a CalculateService. Floating acctcf
 * formulas are first narrowed by a cash-flow query to the member combinations that hold data, and
 * floating acct( formulas are calculated in groups by a CollectCalculateService when batch
 * calculation is switched on. All results accumulate in one FormulaDataSet, and afterLoadData
 * empties most of the lookup state.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.CashflowCommonParam;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.model.formula.AcctFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.ValueItemPriorityEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.lang3.StringUtils;

/**
 * Expects the integration context to carry a model, scheme, fiscal year, period, organization,
 * currency and a "scene" custom parameter. Mapping state is read once in the constructor, and most
 * of it is cleared again by afterLoadData.
 */
public class GLFormulaDataProvider extends AbstractDataProvider {

    /**
     * Watch logger that times each batch group in queryFloatAcctFormula and logs the cash-flow
     * query parameters and results.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaDataProvider.class);

    /**
     * Base entity list of the scheme, mapping id to number. initSrcTargetMap uses it to turn a
     * dimension map's source dimension id into a source dimension number, and it skips maps whose
     * id is absent here.
     */
    private final Map<Long, String> baseEntMap = new HashMap<>(16);

    /**
     * Source dimension number to target dimension number, taken from dimension maps of mapped type
     * 1. A floating acct formula whose accounting type is not a key here stops the load.
     */
    private final Map<String, String> glDimToBcmDim = new HashMap<>(16);

    /**
     * Dimension map id to its (source, target) dimension numbers. It builds the source|target key
     * that groups single-member records and forms the getTargetMember cache key.
     */
    private final Map<Long, Pair<String, String>> singleDimMap = new HashMap<>(16);

    /**
     * Single-member mapping records grouped by the key source|target, for example D|T. Each list
     * keeps load order, which decides the winner among records of equal priority in
     * getTargetMember.
     */
    private final Map<String, List<DynamicObject>> singleMemberMap = new HashMap<>(16);

    /**
     * For each source|target key, the source members that the single mappings cover. Non-batch
     * floating acct formulas are expanded over these members, and cash-flow rows and batch
     * reference parameters are restricted to them.
     */
    private final Map<String, Set<String>> allAsstMember = new HashMap<>(16);

    /**
     * Source dimension to the None member of its target dimension. It stands in for empty
     * accounting values in cash-flow query rows.
     */
    private final Map<String, String> srcDimDefaultTargetMember = new HashMap<>(16);

    /**
     * Source entity numbers that replace "@" in floating ict formulas. initAllSrcEntity fills the
     * set before the formula loop runs.
     */
    private final Set<String> allSrcEntity = new HashSet<>(16);

    /**
     * Cache of resolved target members. The row is the source member and the column is the cache
     * key built in getTargetMember.
     */
    private Table<String, String, String> table = HashBasedTable.create();

    /**
     * Single result set that both packedResultMap overloads append to and that doLoadData returns.
     */
    private FormulaDataSet ds = new FormulaDataSet();

    /**
     * Source dimensions taking part in single and source-definition mappings. Only these
     * dimensions get member sets in allAsstMember.
     */
    private Set<String> asstNums;

    private SingleMapModel singleMapModel;

    private DimensionMsgCache dim;

    private static final String ALL = "*";

    private static final String IGNORE = "IGNORE";

    private final static String SPLIT = "|";

    /**
     * Global switch. When true, both calculation services record where each value was traced from,
     * and rows carry that trace.
     */
    private final boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());

    /**
     * When true, floating acct( formulas without acctcf are gathered per accounting-type list and
     * computed by queryFloatAcctFormula, instead of being expanded into one formula per member
     * combination.
     */
    private final boolean openBatchCal;

    /**
     * Read through the model's p2 value, while the two flags set in the constructor use p1. The
     * value is passed into every calculation context.
     */
    private final boolean errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModel().p2, "calErrorLogLevel");

    /**
     * When false, results equal to zero are dropped, so a zero and a missing value produce the
     * same output.
     */
    private final  boolean isDistinguish0AndNull ;

    /**
     * Keys read from the map that IntegrationUtil.getSrcOrgProfitCenter returns: source
     * organization id, source organization number and common assistant members.
     */
    private final static String ORGID = "orgid";

    private final static String ORGNUMBER = "orgnumber";

    private final static String COMASSIST = "comassist";

    /**
     * Building an instance already runs all mapping queries through preData. The two flags read
     * first are used later, in the calculation contexts and when results are packed.
     */
    public GLFormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        this.openBatchCal = ConfigServiceHelper.getBoolParam(this._ctx.getModel().p1, ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        this.isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(this._ctx.getModel().p1,"isDistinguish0AndNull");
        preData();
    }

    /**
     * Order matters here. baseEntMap must be filled before initSrcTargetMap resolves source
     * dimensions, and singleDimMap must exist before single records are grouped. Both must be
     * ready before initAllSrcMember and initTargetDimMemberMap walk glDimToBcmDim.
     */
    private void preData() {
        this.dim = new DimensionMsgCache(this._ctx.getModel().p1);
        singleMapModel = new SingleMapModel(_ctx);
        // 以下循环创建map对象
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        DynamicObject[] baseents = BusinessDataServiceHelper.load("bcm_isbaseentlist", "id,number",
                new QFilter[]{filter});
        for (DynamicObject ent : baseents) {
            baseEntMap.put(ent.getLong("id"), ent.getString("number"));
        }
        // Source-definition dimensions are added to the set returned for single maps, so asstNums
        // covers both kinds.
        asstNums = IntegrationUtil.getAsstInSingle(_ctx);
        asstNums.addAll(IntegrationUtil.getAsstInSrcDef(_ctx));

        initSrcTargetMap();

        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap",
                "scope,dimmapid,srcmembnumber,targmembnumber,targmembid,issinglemapentry,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq",
                new QFilter[]{filter});
        // Each single record is filed under the source|target key of its dimension map. Records
        // keep their load order inside each list.
        for (DynamicObject dot : singles) {
            Long dimmapId = dot.getLong("dimmapid");
            String key = getSrcAndTargetKey(singleDimMap.get(dimmapId).p1, singleDimMap.get(dimmapId).p2);
            singleMemberMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            List<DynamicObject> list = singleMemberMap.get(key);
            list.add(dot);
        }

        initAllSrcMember();
        initTargetDimMemberMap();
    }

    /**
     * Builds the key shared by singleMemberMap, allAsstMember and the member cache. Source D and
     * target T give D|T, and a null target gives D|null.
     */
    private String getSrcAndTargetKey(String srcDim, String targetDim) {
        return srcDim + SPLIT + targetDim;
    }

    @Override
    protected IDataSet<IRow> doLoadData() {
        // Without formula mappings nothing is calculated, and the result set is returned as it is.
        if (this._ctx.getFormulaMappedGroup() == null || this._ctx.getFormulaMappedGroup().size() == 0) {
            return this.ds;
        }
        // The target-side maps for entity, currency, year and period are built before the source
        // organization and the GL period are looked up below.
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        this.singleMapModel.buildTar(this.dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // Must run before the formula loop, because floating ict formulas are expanded over
        // allSrcEntity.
        initAllSrcEntity();

        Map<String,Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, this.singleMapModel);
        Pair<Long,String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID),(String) srcOrgMap.get(ORGNUMBER));
        String[] glPeriod = getGLPeriodNum();
        String srcFy = glPeriod[0];
        String srcPeriod = glPeriod[1];

        // A missing comassist entry is treated as an empty map, so no common dimension is set.
        Map<String, List<String>> comassist = srcOrgMap.get(COMASSIST) == null ? new HashMap<>(1) : (Map<String, List<String>>) srcOrgMap.get(COMASSIST);

        StringBuilder sb = new StringBuilder();
        // Joins every non-empty entry as dim|m1,m2|. For {A:[x,y], B:[]} the text is A|x,y|, and
        // the trailing separator is cut below to give A|x,y.
        comassist.forEach((k,v) -> {
            if(v == null||v.isEmpty()){
                return;
            }
            sb.append(k).append(SPLIT).append(StringUtils.join(v,",")).append(SPLIT);
        });

        String comAssistString = sb.toString();

        if(sb.length()>0){
            comAssistString = sb.substring(0,sb.length()-1);
        }

        // The context takes the source organization, the FY year, the M_M period, the scenario and
        // the target currency. The common dimension text is set only when it is non-empty.
        ICalContext ctx = buildCalContext(srcOrg);
        if(kd.fi.bcm.fel.common.StringUtils.isNotEmpty(comAssistString)){
            ctx.setCommonDimension(comAssistString);
        }

        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);
        // resultKey pairs each queued key with its expression status in queue order. count tracks
        // how many expressions are queued since the last flush.
        PairList<String, ExpressStatus> resultKey = new PairList<>();
        Recorder<Integer> count = new Recorder<>(0);

        // acctcf floating formulas by row uuid. They are resolved later in one grouped cash-flow
        // query.
        Map<String, String> floatAcctcf = new HashMap<>(16);

        // Floating acct( formulas for batch calculation. The row is the accounting-type list, the
        // column is the row uuid, and the value wraps the formula.
        Table<List<String>, String, AbstractFormula> floatAcct = HashBasedTable.create();

        // 以下循环添加公式，并缓存结果key
        this._ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            // ACCT-type parameters are filled with the source organization, year and period first.
            // An empty result stops the whole load with an error that names the original
            // expression.
            String formula = row.getExpression();
            formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
            if (kd.fi.bcm.fel.common.StringUtils.isEmpty(formula)) {
                throw new KDBizException(String.format(ResManager.loadKDString("填充ACCT类型公式参数错误，当前公式：%s", "GLFormulaDataProvider_5", "fi-bcm-business", new Object[0]), row.getExpression()));
            }
            // 是否浮动类型
            if (formula.contains("@")) {
                // Lower-cased copy used only for prefix and name tests. The formula that is
                // calculated keeps its original case.
                String lowerFormula = formula.toLowerCase(Locale.ENGLISH);
                // acct
                if (lowerFormula.startsWith("acct") || lowerFormula.startsWith("-acct")) {
                    // p1 receives the #AsstGrp tokens and p2 the matching accounting types, index
                    // by index.
                    Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
                    // 生成#AsstGrp#AsstType
                    AnalysisFormulaUtil.generateFloatAcctDy(formula, pair);

                    // 比较#AsstType是否存在于映射关系中
                    for (String s : pair.p2) {
                        // Every accounting type must have a dimension map, otherwise the load
                        // fails with the formula and type named.
                        if (glDimToBcmDim.containsKey(s)) {
                            continue;
                        }
                        throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未出现在单维度映射中", "GLFormulaDataProvider_7", "fi-bcm-business", new Object[0]), formula, s));
                    }

                    // acctcf 要先整合，统一请求
                    if (lowerFormula.contains("acctcf")) {
                        floatAcctcf.put(row.getUuid(), formula);
                        // 先组织公式，再统一请求
                    } else if (lowerFormula.contains("acct(") && openBatchCal) {
                        // Because the acctcf test comes first, only acct( formulas without acctcf
                        // reach here. They are keyed by their accounting-type list so that
                        // formulas sharing types are calculated together.
                        floatAcct.put(pair.p2, row.getUuid(), new AcctFormulaModel(formula));
                    } else {
                        // Otherwise each member combination becomes its own formula. A null or
                        // empty list, caused by no member columns or a repeated #AsstGrp token,
                        // drops the row without an error.
                        List<List<String>> dimValue = new ArrayList<>(10);
                        List<Pair<String, List<String>>> formulas = generateFloatAcctDy(glDimToBcmDim, formula, allAsstMember, dimValue);
                        if (formulas == null || formulas.isEmpty()) {
                            return;
                        }
                        formulas.forEach(p -> {
                            // The key is the uuid plus each target dimension and member. A member
                            // without a target returns null, and only that variant is dropped.
                            String key = getFormulaKey(row.getUuid(), p.p2);
                            if (key == null) {
                                return;
                            }
                            addFormula2Service(service, p.p1, key, resultKey, count);
                        });
                    }
                }
                // ict
                else if (lowerFormula.startsWith("ict") || lowerFormula.startsWith("-ict")) {
                    // One formula per source entity. A variant is dropped when its entity has no
                    // InterCompany target member.
                    PairList<String, String> formulas = generateFloatIctFormula(formula);
                    if (formulas.size() == 0) {
                        return;
                    }
                    formulas.forEach(p -> {
                        String key = getFormulaKey(row.getUuid(), p.p2);
                        if (key == null) {
                            return;
                        }
                        addFormula2Service(service, p.p1, key, resultKey, count);
                    });
                }
            } else {
                // Formulas without "@" use the bare row uuid as their key.
                addFormula2Service(service, formula, row.getUuid(), resultKey, count);
            }
        }));

        if (openBatchCal) {
            // Batch results go straight into ds through the second packedResultMap overload, not
            // through the shared CalculateService.
            queryFloatAcctFormula(srcOrg,floatAcct);
        }

        // Only member combinations returned by the cash-flow query produce formulas. Each cell
        // holds the uuid, the concrete formula and its dim|member list.
        Table<String, String, List<String>> acctcfFromula = queryExistMemberFormula(floatAcctcf);

        acctcfFromula.cellSet().forEach(row -> {
            String key = getFormulaKey(row.getRowKey(), row.getValue());
            if (key == null) {
                return;
            }
            addFormula2Service(service, row.getColumnKey(), key, resultKey, count);
        });
        // Calculates what the 2000-item batches in addFormula2Service left queued. A load with no
        // queued expressions skips calculation.
        if (count.getRecord() > 0) {
            packedResultMap(service, ds, resultKey);
        }
        return this.ds;
    }

    @Override
    protected void afterLoadData() {
        // Mapping maps and the target-member cache are cleared after the base class finishes.
        // allSrcEntity, ds and the other fields are left as they are.
        super.afterLoadData();
        baseEntMap.clear();
        glDimToBcmDim.clear();
        singleDimMap.clear();
        singleMemberMap.clear();
        allAsstMember.clear();
        srcDimDefaultTargetMember.clear();
        table.clear();
    }

    /**
     * Queues one expression and stores its status under the key. At 2000 queued expressions the
     * batch is calculated and written to ds, both the service and resultKey are emptied, and the
     * counter restarts at 0.
     */
    private void addFormula2Service(CalculateService service, String formula, String uuid,
                                    PairList<String, ExpressStatus> resultKey, Recorder<Integer> count) {
        ExpressStatus status = service.addCalculateExpress(formula);
        resultKey.add(Pair.onePair(uuid, status));
        count.setRecord(count.getRecord() + 1);
        if (count.getRecord() >= 2000) {
            packedResultMap(service, ds, resultKey);
            count.setRecord(0);
        }
    }

    /**
     * Turns one source entry of a single mapping into a MappedSourceItem, resolving its dimension
     * through the context. The parent record's scope is passed with each entry so that merged
     * items share it.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, this._ctx.getMappedDimItemById(dimId), seq, mainscope, false,false);
    }

    /**
     * Builds the calculation context from the source organization number and the GL period. Year Y
     * becomes FY plus Y, period 05 becomes M_M05, and 13T becomes M_M13. The scenario, target
     * currency and both model flags are attached.
     */
    private ICalContext buildCalContext(Pair<Long,String> org) {

        String srcOrg = org.p2;
        String[] glPeriod = getGLPeriodNum();
        String srcFy = "FY" + glPeriod[0];
        String srcPeriod = glPeriod[1];
        srcPeriod = "M_M" + (srcPeriod.equals("13T") ? "13" : srcPeriod);

        ICalContext ctx = new CalContext(this._ctx.getModel().p2, srcOrg, srcFy, srcPeriod,
                getScenario(), this._ctx.getCurrency().p2);
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        ctx.setProperty("isDistinguish0AndNull", this.isDistinguish0AndNull);
        return ctx;
    }

    /**
     * Calculates everything queued, then reads each status in order. Decimals become value rows
     * with an optional trace, except zeros when zero and null are not told apart. Other non-null
     * values are stored under the key -1 in a map row, and null values add nothing. The service
     * and resultKey are emptied so that the next batch starts fresh.
     */
    private void packedResultMap(CalculateService service, FormulaDataSet ds,
                                 PairList<String, ExpressStatus> resultKey) {
        Long startTime = System.currentTimeMillis();
        service.batchCalculate();
        IntegrationUtil.addTimeUse(_ctx, startTime, "GLFormulaDataProvider:packedResultMap");
        for (Pair<String, ExpressStatus> key : resultKey) {
            Object value = service.evalExpress(key.p2);
            if (value instanceof BigDecimal) {
                if((!isDistinguish0AndNull) && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0){
                    continue;
                }
                FormulaRow row = new FormulaRow(key.p1, value);
                ds.addRow(row);
                DataTraceFrom dc = service.getFormulaForTrace(key.p2);
                if (dc != null) {
                    row.setDataTraceFrom(dc);
                }
            } else if (value != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("-1", value);
                FormulaRow row = new FormulaRow(key.p1, map);
                ds.addRow(row);
            }
        }
        service.clear();
        resultKey.clear();
    }

    /**
     * 生成浮动核算维公式
     *
     * @param acct    公式
     * @param dimToMembs 源维度与目标维度对应的源维度成员
     */
    private List<Pair<String, List<String>>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, String acct,
                                                                 Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
        // <asstGrp,asstType>
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        // pair.p1 holds the #AsstGrp tokens of the formula, and pair.p2 holds their accounting
        // types at the same index.
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        // 源维度映射成目标维度成员
        // 去重目标维度
        List<String> bcmDimSeq = new ArrayList<>();
        // bcmDimSeq lists each target dimension once, in the order first met, and dimValue holds
        // the member list for each such column. gldim2DimIndex records types that reuse an earlier
        // column.
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        for (String key : pair.p2) {
            String targetDim = glDimToBcmDim.get(key);
            String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
            // A type whose source|target key has no member set fails the whole load.
            if (dimToMembs.get(gl2BcmDim) != null) {
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(gl2BcmDim));
                if (!bcmDimSeq.contains(targetDim)) {
                    bcmDimSeq.add(targetDim);
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。",
                        "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), acct, key));
            }
        }
        // No member columns means no formula can be generated, so the caller drops the row.
        if(dimValue.isEmpty()){
            return null;
        }
        List<List<String>> result = new ArrayList<>();
        // 生成成员映射矩阵
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());

        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);

        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                    }
                }
            }
        }
        // 校验公式引用的核算项是否存在
        Set<String> glDims = new HashSet<>(10);
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        // Each combination from the cartesian product holds one member per distinct target
        // dimension. A source type that shares its target dimension with an earlier type reuses
        // that column through bcmDimSeq. For example, types [A, B] that both map to target T
        // with members {m1, m2} give combinations [[m1], [m2]], so A and B always get the same
        // member in one formula.
        for (List<String> list : result) {
            // Each #AsstGrp token is bound to type|m|m, where m is the combination's member in the
            // column of that type's target dimension.
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < pair.p2.size(); i++) {
                String m = list.get(bcmDimSeq.indexOf(glDimToBcmDim.get(pair.p2.get(i))));
                group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), m, m));
                glDims.add(pair.p1.get(i));
            }
            replaces.add(group);
        }

        // 校验公式引用的核算项是否存在
        if (pair.p1.size() != glDims.size()) {
            // Reached when a #AsstGrp token occurs more than once, since glDims then holds fewer
            // entries than pair.p1. The caller drops the row.
            return null;
        } else {
            for (String s : pair.p1) {
                if (!glDims.contains(s)) {
                    return null;
                }
            }
        }

        // Each group yields one concrete formula. Every occurrence of a token bound to D|m1|m1 is
        // replaced by D|m1, and the list of D|m1 entries later becomes the result key.
        for (HashMultimap<String, String> replace : replaces) {
            String realFormula = acct;
            List<String> replaceMember = new ArrayList<>(10);
            for (Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                String member = String.join(SPLIT, params[0], params[1]);
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;
    }

    /**
     * Every "@" in the formula is replaced by each source entity in turn, giving (formula, entity)
     * pairs in set iteration order. An empty entity set gives an empty list, and the caller skips
     * the row.
     */
    private PairList<String, String> generateFloatIctFormula(String ictFormula) {
        PairList<String, String> result = new PairList<>();

        for (String s : allSrcEntity) {
            String realFormula = ictFormula;
            realFormula = realFormula.replace("@", s);
            result.addPair(realFormula, s);
        }
        return result;
    }

    /**
     * Builds uuid|T1|t1|T2|t2 from dim|member entries. For uuid u1 and [D|m1], with D mapped to T
     * and m1 mapped to t1, the key is u1|T|t1. Any member without a target returns null, so that
     * formula is skipped.
     */
    private String getFormulaKey(String uuid, List<String> asstMember) {
        StringBuilder sb = new StringBuilder(uuid);

        for (String s : asstMember) {
            String[] srcInfo = s.split("\\|");
            String srcDim = srcInfo[0];
            String srcMember = srcInfo[1];
            String targetDim = glDimToBcmDim.get(srcDim);

            String key = getSrcAndTargetKey(srcDim, targetDim);
            List<DynamicObject> memberMapping = singleMemberMap.get(key);

            String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
            if (targetMember == null) {
                return null;
            }
            sb.append('|').append(targetDim)
                    .append('|').append(targetMember);
        }
        return sb.toString();
    }

    /**
     * Resolves a source entity through the Entity dimension mapping. The entity is accepted only
     * when the target number exists in the model's InterCompany dimension, and a target dimension
     * of Entity is written as InterCompany in the key.
     */
    private String getFormulaKey(String uuid, String srcMember) {
        StringBuilder sb = new StringBuilder(uuid);

        String srcDim = "Entity";
        String targetDim = glDimToBcmDim.get(srcDim);
        String key = getSrcAndTargetKey(srcDim, targetDim);
        List<DynamicObject> memberMapping = singleMemberMap.get(key);

        String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
        if (targetMember == null) {
            return null;
        }
        // 映射维度为组织时，按照IC源组织映射结果进行匹配
        if (DimTypesEnum.ENTITY.getNumber().equals(targetDim)) {
            targetDim = DimTypesEnum.INTERCOMPANY.getNumber();
        }
        // 校验IC成员是否存在
        if (MemberReader.findMemberByNumber(_ctx.getModel().p2, DimTypesEnum.INTERCOMPANY.getNumber(),
                targetMember) == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        sb.append('|').append(targetDim)
                .append('|').append(targetMember);
        return sb.toString();
    }

    /**
     * Only the first source entry and the first target entry of each dimension map are read. Maps
     * whose source dimension is not a base entity of the scheme are skipped, and a later map with
     * the same source dimension replaces the earlier target.
     */
    private void initSrcTargetMap() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("mappedtype", "=", "1");
        DynamicObject[] dimMap = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension",
                new QFilter[]{filter});
        for (DynamicObject dot : dimMap) {
            long dimmapId = dot.getLong("id");
            long srcDimId = dot.getDynamicObjectCollection("isdimmapsrcentry").get(0).getLong("srcdimension_id");
            String srcDimNum = baseEntMap.get(srcDimId);
            if (srcDimNum != null) {
                long targetDimId = dot.getDynamicObjectCollection("isdimmaptargentry").get(0)
                        .getLong("tagdimension_id");
                String targetDimNum = MemberReader.getDimensionNumById(targetDimId);
                glDimToBcmDim.put(srcDimNum, targetDimNum);
                singleDimMap.put(dimmapId, Pair.onePair(srcDimNum, targetDimNum));
            }
        }
    }

    /**
     * 获取需要预生成key的源维度成员
     */
    private void initAllSrcMember() {
        // Only source dimensions in asstNums that have at least one single mapping get a member
        // set. Formulas referring to other dimensions fail later with an unmapped-dimension error.
        glDimToBcmDim.forEach((k, v) -> {
            String key = getSrcAndTargetKey(k, v);
            if (asstNums.contains(k) && singleMemberMap.get(key) != null) {
                Set<String> allMember = getAllSrcMember(singleMemberMap.get(key), v);
                allAsstMember.put(key, allMember);
            }
        });
    }

    private void initAllSrcEntity() {
        // The entity list is built only if some formula contains "@" and starts with ict or -ict,
        // ignoring case.
        Recorder<Boolean> existFloatIct = new Recorder<>(false);
        this._ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression().toLowerCase(Locale.ENGLISH);
            // ict
            if (formula.contains("@") && (formula.startsWith("ict") || formula.startsWith("-ict"))) {
                existFloatIct.setRecord(true);
            }
        }));
        /* 存在ict浮动实体的公式时，将当前集成方案映射的对方单位维度的组织为初始化ic成员 */
        if (existFloatIct.getRecord()) {

            // Source entities of every entity mapping. A repeated source number aborts the load,
            // and the wildcard * adds every entity member number of the model.
            Map<String, Pair<Long, String>> map = singleMapModel.getAllSrc(DimTypesEnum.ENTITY.getNumber());

            Recorder<Boolean> existStar = new Recorder<>(false);
            map.values().forEach(p -> {
                // 映射源组织存在* 最后再处理
                if (ALL.equals(p.p2)) {
                    existStar.setRecord(true);
                }
                // 若映射中组织重复抛错
                else if (!allSrcEntity.add(p.p2)) {
                    throw new KDBizException(ResManager.loadKDString("浮动字段的对方组织在组织映射中存在重复成员映射，请检查修正之后再次集成。", "GLFormulaDataProvider_9", "fi-bcm-business", new Object[0]));
                }
            });

            if (existStar.getRecord()) {
                QFilter qFilter = new QFilter("model", "=", _ctx.getModel().p1);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree", "number", filters);
                col.forEach(obj -> {
                    allSrcEntity.add(obj.getString("number"));
                });
            }
        }
    }

    /**
     * Returns the source year and period. A mapped source year keeps its first four characters,
     * and a mapped source period drops its first four, so xxxx05 gives 05. With only a * mapping
     * the target numbers are used instead, dropping two characters from the year and three from
     * the period, so M_M05 gives 05. With neither mapping the load fails.
     */
    private String[] getGLPeriodNum() {
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(),
                this._ctx.getFy().p2);
        String srcYear;
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), "*") == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_0", "fi-bcm-business", new Object[0]),
                                this._ctx.getFy().p2));
            }
            srcYear = this._ctx.getFy().p2.substring(2);
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(),
                this._ctx.getPeriod().p2);

        String srcPeriod;
        if (periodPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), "*") == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_1", "fi-bcm-business", new Object[0]),
                                this._ctx.getPeriod().p2));
            }
            srcPeriod = this._ctx.getPeriod().p2.substring(3);
        } else {
            srcPeriod = periodPair.p2.substring(4);
        }
        return new String[]{srcYear, srcPeriod};
    }

    /**
     * Resolves the source organization number in the same way as getGLPeriodNum, then requires a
     * bos_org record with that number. It fails when the source mapped to target IGNORE is the
     * same organization, and when no such record exists.
     */
    private Pair<Long,String> getSrcOrg() {
        Pair<Long, String> orgPair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(),
                this._ctx.getOrg().p2);
        String srcOrg;
        if (orgPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), "*") == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("集成选择的组织[%s]没有维护在维度成员映射中", "GLFormulaDataProvider_2", "fi-bcm-business", new Object[0]),
                                this._ctx.getOrg().p2));
            }
            srcOrg = this._ctx.getOrg().p2;
        } else {
            srcOrg = orgPair.p2;
        }

        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org","id", new QFilter[] {new QFilter("number","=",srcOrg)});
        if(org != null){

            Pair<Long, String> ignorePair = singleMapModel.getSrc(DimTypesEnum.ENTITY.getNumber(), IGNORE);
            if(ignorePair!=null){
                String ignoreOrg = ignorePair.p2;
                if(ignoreOrg.equals(srcOrg)){
                    throw new KDBizException(String.format(ResManager.loadKDString("集成选择的组织[%s]映射目标为IGNORE，无需集成", "GLFormulaDataProvider_3", "fi-bcm-business", new Object[0]),
                            this._ctx.getOrg().p2));
                }
            }

            return Pair.onePair((Long) org.getLong("id"),srcOrg);
        }

        throw new KDBizException(
                String.format(ResManager.loadKDString("未查询到集成选择的组织[%s]对应的源组织", "GLFormulaDataProvider_4", "fi-bcm-business", new Object[0]),
                        this._ctx.getOrg().p2));
    }

    private String getScenario() {
        // Starts from the second value of the scene custom parameter. It is replaced by the first
        // default value of each target default whose dimension is Scenario, and with several such
        // defaults the last one visited wins.
        Recorder<String> scenario = new Recorder<>((String) ((Pair<?, ?>) this._ctx.getCustomParam("scene")).p2);
        this._ctx.getTargetDefaultValsMap().forEach((key, value) -> {
            String dimNum = value.getDimItem().getNumber();
            if ("Scenario".equals(dimNum)) {
                scenario.setRecord(value.getDefVals().get(0).getNumber());
            }
        });
        return scenario.getRecord();
    }

    /**
     * 批量查询是否存在指定公式
     *
     * @param floatAcctcf uuid与acctcf浮动公式
     */
    private Table<String, String, List<String>> queryExistMemberFormula(Map<String, String> floatAcctcf) {
        // schemeAndOrg only labels the log lines of the query.
        String schemeAndOrg = this._ctx.getSchema().p2 + SPLIT + this._ctx.getOrg().p2;
        Table<String, String, List<String>> result = HashBasedTable.create();
        // Formulas are grouped by their CashflowCommonParam so that each group needs one cash-flow
        // query. p1 gathers the cash-flow item numbers, and p2 gathers the (uuid, formula) pairs.
        Map<CashflowCommonParam, Pair<Set<String>, PairList<String, String>>> queryParam = new HashMap<>();
        for (Entry<String, String> entry : floatAcctcf.entrySet()) {
            String formula = entry.getValue();
            List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
            if (exprs.isEmpty()) continue;
            for (FunctionExpr expr : exprs) {
                List<Object> parameters = expr.getParameters();
                // Arguments are read by position with quotes removed: 0 organization, 1 book type,
                // 2 account, 4 year, 5 period, 6 currency. Only functions whose account text holds
                // "@" are queried.
                String account = parameters.get(2).toString().replaceAll("\"", "");
                if (!account.contains("@")) continue;
                String org = parameters.get(0).toString().replaceAll("\"", "");
                String bookType = parameters.get(1).toString().replaceAll("\"", "");
                String currency = parameters.get(6).toString().replaceAll("\"", "");

                String year = parameters.get(4).toString().replaceAll("\"", "");
                String period = parameters.get(5).toString().replaceAll("\"", "");
                String glPeriod = year;
                // A one-character period is padded, so year Y with period 5 gives Y05, while
                // period 12 gives Y12.
                if (period.length() == 1) {
                    glPeriod += "0";
                }
                glPeriod += period;
                Set<String> asstSet = new HashSet<>(16);
                // The account text alternates item and dimension. C|D1|@|D2|@ gives item C and
                // types D1 and D2 at the odd positions.
                String[] subjectValues = account.split("\\|");
                for (int i = 1; i < subjectValues.length; i = i + 2) {
                    asstSet.add(subjectValues[i]);
                }
                CashflowCommonParam param = new CashflowCommonParam(org, bookType, glPeriod, currency, asstSet);
                queryParam.computeIfAbsent(param, p -> Pair.onePair(new HashSet<>(), new PairList<>()));
                Pair<Set<String>, PairList<String, String>> accountAndFormula = queryParam.get(param);
                accountAndFormula.p1.add(subjectValues[0]);
                accountAndFormula.p2.addPair(entry.getKey(), entry.getValue());
            }
        }
        // One query per group. It asks for year and period amounts, grouped by each accounting
        // type and by cash-flow item number.
        queryParam.forEach((k, v) -> {
            CashflowQueryParamApi param = new CashflowQueryParamApi();
            param.setOrgNumber(k.getOrgNumber());
            param.setPeriodNumber(k.getPeriodNumber());
            param.addSelector("yearamount");
            param.addSelector("amount");
            param.setBookTypeNumber(k.getBookTypeNumber());
            param.setCurrencyNumber(k.getCurrencyNumber());
            k.getAsstSet().forEach(asst -> {
                param.setAssgrp(asst, null);
                param.addGroupBy(asst);
            });
            param.setCfitemNumbers(v.p1.toArray(new String[0]));
            param.addGroupBy("cfitem.number");
            log.info(String.format("集成总账[%1$s]公式预查询参数：[%2$s]", schemeAndOrg, param));
            Map<String, Object> amounts = GlServiceHelper.getCashFlowAmount(param, this._ctx);
            log.info(String.format("集成总账[%1$s]公式预查询结果：[%2$s]", schemeAndOrg, amounts));

            // A query without getSuccess adds no combinations, so its formulas produce no rows.
            if ((boolean) amounts.get("getSuccess")) {
                String getData = amounts.get("getData").toString();
                try {
                    List<Map<String, Object>> queryData = (List<Map<String, Object>>) JSONUtils.cast(getData, List.class);
                    Set<Map<String, String>> existDataMembers = new HashSet<>(16);
                    for (Map<String, Object> data : queryData) {
                        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
                        if (assgrp == null) continue;
                        Map<String, String> asstValue = new HashMap<>(16);
                        // An empty accounting value stands for the dimension's None member when
                        // one is known. A filled value counts only if it is in the mapped member
                        // set, and a dimension without a set aborts the load.
                        assgrp.forEach((dim, value) -> {
                            if(value == null){
                                if(srcDimDefaultTargetMember.get(dim)!=null){
                                    asstValue.put(dim,srcDimDefaultTargetMember.get(dim));
                                }
                                return;
                            }
                            String number = value.get("number");
                            String key = getSrcAndTargetKey(dim, glDimToBcmDim.get(dim));
                            if (allAsstMember.get(key) == null) {
                                throw new KDBizException(
                                        String.format(ResManager.loadKDString("源维度[%s]未配置单维度成员映射。",
                                                "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), dim));
                            }
                            if (allAsstMember.get(key).contains(number)) {
                                asstValue.put(dim, value.get("number"));
                            }
                        });
                        // Rows where some type got no value are dropped, so every kept map has one
                        // member per queried type.
                        if (asstValue.size() == param.getAssgrp().size()) {
                            existDataMembers.add(asstValue);
                        }
                    }

                    // Every formula of the group is expanded once per kept member combination by
                    // replacing dim|@ with dim|member. The set collapses repeated combinations.
                    for (Pair<String, String> pair : v.p2) {
                        String uuid = pair.p1;
                        String formula = pair.p2;
                        existDataMembers.forEach(map -> {
                            String realFormula = formula;
                            List<String> replaceMember = new ArrayList<>(10);
                            for (Entry<String, String> entry : map.entrySet()) {
                                String member = String.join(SPLIT, entry.getKey(), entry.getValue());
                                String regex = String.join(SPLIT, entry.getKey(), "@");
                                realFormula = realFormula.replace(regex, member);
                                replaceMember.add(member);
                            }
                            result.put(uuid, realFormula, replaceMember);
                        });
                    }
                } catch (IOException exception) {
                    // Failing to parse the returned data ends the load with the raw text in the
                    // message.
                    throw new KDBizException(String.format("cast [%s] to Map error", getData));
                }
            }
        });
        return result;
    }

    /**
     * For each accounting-type list: packs reference parameters, queues the formulas, runs the
     * collect query once, and derives one pack key per member combination found. For every key the
     * formulas are queued again and evaluated against that key. Each value is then written to ds
     * under uuid|dim|member, with a trace when one can be built.
     */
    private void queryFloatAcctFormula(Pair<Long, String> org,
                                       Table<List<String>, String, AbstractFormula> floatAcctTable) {

        log.startWatch();
        // Counts groups for the per-group timing log.
        int num = 1;
        for (List<String> asst : floatAcctTable.rowKeySet()) {
            Map<String, AbstractFormula> floatAcct = floatAcctTable.row(asst);
            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFromula = new ArrayList<>();
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());
            // Must run before the service is built, because the context carries the packed
            // reference parameters and each formula receives its rowcols here.
            RefParamResult refParamResult = packRefParam(batchCalList, this.glDimToBcmDim);
            CollectCalculateService service = getCollectCalculateService(org,refParamResult);
            // statusList and batchCalFromula stay aligned by index. Failed formulas go to
            // failFormula, which batchPackKeys also receives.
            addFormula2Service(batchCalList, service, statusList, batchCalFromula, failFormula);
            Long startTime = System.currentTimeMillis();
            service.calculateCollect();
            IntegrationUtil.addTimeUse(_ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFromula, collectResultSet,
                    this._ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula);
            // Dimension pairs per successful formula index, reused when trace data is built.
            Map<Integer, Pair<List<String>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            for (int i = 0; i < batchCalFromula.size(); i++) {
                Pair<List<String>, List<String>> pair = CollectCalculateHelp
                        .getFormulaDimPair(batchCalFromula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                // The service is reset for each key, and every formula of the group is queued
                // again so that each status lines up with its resultKey entry.
                service.reset();
                floatAcct.forEach((k, v) -> {
                    ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                    resultKey.addPair(k, status);
                });
                // expressStatuslist与结果是按序对应的
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    ExpressStatus status = resultKey.getPair(i).p2;
                    Object value = service.evalExpress(status, key, handle);
                    // acct(A, B, #AsstGrp#AsstType,...)
                    StringBuilder sb = new StringBuilder(uuid);
                    // The key is the uuid followed by |dim|member for every dimension of the pack
                    // key, for example u1|T|t1.
                    List<String> bcmDims = ((PackKey) key).getBcmDims();
                    List<String> bcmMembers = ((PackKey) key).getBcmMems();
                    for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                        sb.append('|').append(bcmDims.get(j))
                                .append('|').append(bcmMembers.get(j));
                    }

                    // 错误时不加入溯源
                    DataTraceFrom dc = null;
                    // Trace data is built only for a value that is not an Exception and whose
                    // formula passed queuing. Formulas that failed have index -1.
                    int idx = batchCalFromula.indexOf(floatAcct.get(uuid));
                    if(!(value instanceof Exception) && idx >= 0){
                        String[] rowcols = batchCalFromula.get(idx).getRowcols();
                        String[] rowcolMemNum = batchCalFromula.get(idx).getRowcolMemNum();
                        String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
                        dc = service.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols),
                                Arrays.asList(dimMems), index2formulaGlDim.get(idx), glDimToBcmDim,
                                refParamResult.getGlDimBcmMem2GlMems(),
                                true);
                    }
                    packedResultMap(sb.toString(), value, dc);
                }
            }
            // Clears the group's reference maps once all keys have been written.
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }

            log.info(String.format("集成总账第[%d]次acct浮动公式查询耗时：", num++));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }

    /**
     * 打包参数
     */
    private RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
        RefParamResult refParamResult = new RefParamResult();
        // Formulas without source dimensions get a message and are treated as failed later. For
        // each other source dimension the full mapped member set is used. Every member with a
        // target is recorded both ways: D-m1 to T-t1 and D-t1 to m1. The result's three maps are
        // replaced for every formula handled, so it keeps those of the last one.
        for (AbstractFormula formula : batchCalList) {
            Pair<List<String>, List<String>> pair = CollectCalculateHelp.getFormulaDimPair(formula.getFormulaStr());
            List<String> srcDims = pair.p2;

            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            // srcDim-mem->targetDim-mem
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                // A source dimension without a mapped member set aborts the load.
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business", new Object[0]), formula, srcDim));
                }
                refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                Set<String> members = refParam.get(srcDim);
                members.addAll(allAsstMember.get(gl2BcmDim));
                List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                for (String srcMember : members) {
                    String targetMember = getTargetMember(srcMember, memberMapping, targetDim);
                    if (kd.fi.bcm.fel.common.StringUtils.isEmpty(targetMember)) {
                        continue;
                    }
                    glMem2BcmMems.put(srcDim + "-" + srcMember, targetDim + "-" + targetMember);
                    glDimBcmMem2GlMems.put(srcDim + "-" + targetMember, srcMember);
                }
                // Each position gets its target dimension and a @ placeholder, which fillDimMems
                // fills per pack key.
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;
    }

    /**
     * Uses the same context as the single-formula path, plus the reference parameters under
     * is_calc_collect_ref_param. Tracing is set on the inner service.
     */
    private CollectCalculateService getCollectCalculateService(Pair<Long,String> org,RefParamResult refParamResult) {
        ICalContext ctx = buildCalContext(org);
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
        return collectCalculateService;
    }

    /**
     * 添加公式
     */
    private void addFormula2Service(List<AbstractFormula> batchCalList,
                                    CollectCalculateService collectCalculateService,
                                    List<ExpressStatus> statusList,
                                    List<AbstractFormula> batchCalFromula,
                                    List<AbstractFormula> failFormula) {
        // A formula that already carries a message, or whose expression fails to parse, goes to
        // failFormula with the reason. The others are queued and appended to statusList and
        // batchCalFromula in the same order.
        for (AbstractFormula formula : batchCalList) {
            if (!kd.bos.util.StringUtils.isNotEmpty(formula.getMsg())) {
                ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
                if (expressStatus.hasException()) {
                    formula.setMsg(expressStatus.getException().getMessage());
                    failFormula.add(formula);
                } else {
                    statusList.add(expressStatus);
                    batchCalFromula.add(formula);
                }
            } else {
                failFormula.add(formula);
            }
        }
    }

    /**
     * 获取结果集处理器
     */
    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim,
                                                         RefParamResult refParamResult) {
        // Handles only a map of collected values. The pack key yields the source-side keys to
        // read. Several keys mean that several accounting members map to one target member: their
        // values are summed as decimals and a message naming the members is set. A conversion
        // failure is recorded on the formula while the sum continues. A single key takes its value
        // as stored.
        ICollectResultHandle handle = (collects, dynaKey, formula, ctx) -> {
            if (collects instanceof Map) {
                List<String> keys = (List<String>) dynaKey.getKey(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems());
                BigDecimal value = BigDecimal.ZERO;
                if (keys.size() > 1) {
                    String msg = String.format(
                            ResManager.loadKDString("%s 映射多个核算维度成员。", "OrgDataCollectService_12", "fi-bcm-business", new Object[0]),
                            ((PackKey) dynaKey).getBcmMems());

                    formula.setExceptionMsg(msg);
                    for (String key : keys) {
                        try {
                            Object v = ((Map<String, Object>) collects).get(key);
                            if (v != null) {
                                BigDecimal amount = NumberUtil.toBigDecimal(v);
                                value = value.add(amount);
                            }
                        } catch (Exception e) {
                            formula.setException(e);
                        }
                    }
                    formula.setValue(value);
                } else {
                    formula.setValue(((Map<String, Object>) collects).get(keys.get(0)));
                }
            }
        };
        return handle;
    }

    /**
     * 数据溯源填充
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        // Copies the placeholders and fills each @ in order with the pack key's members. [@, @]
        // with [a, b] gives [a, b]; extra members are ignored, and missing ones leave @ in place.
        String[] cloneMems = rowcolMemNum.clone();
        for (String bcmMem : key.getBcmMems()) {
            for (int j = 0; j < cloneMems.length; j++) {
                if (cloneMems[j].equals("@")) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    /**
     * Exceptions become an error-message row under the key -1. Decimals follow the same zero rule
     * as the batch overload. Any other value, including null, adds no row.
     */
    private void packedResultMap(String key, Object value, DataTraceFrom dc) {
        if (value instanceof Exception) {
            Map<String, Object> map = new HashMap<>();
            map.put("-1", DataCollectUtil.getErrorMsg((Exception) value));
            FormulaRow row = new FormulaRow(key, map);
            ds.addRow(row);
        } else if (value instanceof BigDecimal) {
            if((!isDistinguish0AndNull) && BigDecimal.ZERO.compareTo((BigDecimal)value) == 0){
                return;
            }
            FormulaRow row = new FormulaRow(key, value);
            if (dc != null) {
                row.setDataTraceFrom(dc);
            }
            ds.addRow(row);
        }
    }


    /**
     * Returns the target member for a source member, or null when it is empty or unmapped. Each
     * matching single record is ranked by scope: equals (low when its source is *), range, include
     * and like. Only the first matching record for each priority value counts. The entry with the
     * largest priority value wins. An IGNORE target or an empty * lookup at that value gives null,
     * even if a lower value matched.
     */
    private String getTargetMember(String srcMember, List<DynamicObject> isSingleMap, String targetDim) {
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(srcMember)) {
            return null;
        }
        // Results are cached by source member and source/target dimension pair. Null results are
        // never cached, so unmapped members are scanned again on every call.
        String cacheKey = isSingleMap == null || isSingleMap.isEmpty() ? targetDim
                : getSrcAndTargetKey(singleDimMap.get(isSingleMap.get(0).getLong("dimmapid")).p1, targetDim);
        if (table.contains(srcMember, cacheKey)) {
            return table.get(srcMember, cacheKey);
        }
        // 1.遍历所有映射关系，如果该映射关系sourceItem范围与srcMember有交叉，且优先级更高，则取该映射目标编码,否则返回null
        // 2.注意*全维度映射的条件
        Map<Integer, String> tempTargetMap = new HashMap<>(16);
        for (DynamicObject isObject : isSingleMap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            // Priority values come from ValueItemPriorityEnum. A scope outside the four handled
            // ones keeps priority 0.
            int isPriority = 0;
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                // *全映射时取最低优先级
                isPriority =  sourceItem != null && ALL.equals(sourceItem.getNumber())? ValueItemPriorityEnum.LOW.getValue() : ValueItemPriorityEnum.HIGH.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                isPriority = ValueItemPriorityEnum.BETWEEN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                isPriority = ValueItemPriorityEnum.IN.getValue();
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                isPriority = ValueItemPriorityEnum.LIKE.getValue();
            }
            // A record with no source entries, or with a * source, matches every member; otherwise
            // its filter decides. IGNORE is matched ignoring case.
            if (tempTargetMap.get(isPriority) == null && (sourceItem == null || ALL.equals(sourceItem.getNumber())
                    || FilterFactory.getFilter(sourceItem, this._ctx).isMatched(sourceItem, srcMember, this._ctx))) {
                String targetMemNum = isObject.getString("targmembnumber");
                if ("IGNORE".equalsIgnoreCase(targetMemNum)) {
                    tempTargetMap.put(isPriority, IGNORE);
                } else if ("*".equals(targetMemNum)) {
                    // A * target reuses the source number when the target dimension has a member
                    // with that number, ignoring case. If there is none, an empty marker is
                    // stored, which yields null.
                    IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(this._ctx.getModel().p2, targetDim, srcMember);
                    if (m != null) {
                        tempTargetMap.put(isPriority, m.getNumber());
                    } else {
                        tempTargetMap.put(isPriority, "");
                    }
                } else {
                    tempTargetMap.put(isPriority, targetMemNum);
                }
            }
        }
        String result = null;
        if (tempTargetMap.size() > 0) {
            // max by key picks the entry with the largest priority value present in the map.
            String targetNumber = tempTargetMap.entrySet().stream().max(Entry.comparingByKey()).get().getValue();
            if (!"".equals(targetNumber) && !IGNORE.equals(targetNumber)) {
                result = targetNumber;
                table.put(srcMember, cacheKey, result);
            }
        }
        return result;
    }

    /**
     * Expands single records into concrete member numbers, using every node of the dimension named
     * targetDim in the model as candidates. An equals record adds its own number, or every node
     * for *. Other scopes add every node their filter matches. Records without source entries add
     * nothing.
     */
    private Set<String> getAllSrcMember(List<DynamicObject> members, String targetDim) {
        Set<String> allMembers = new HashSet<>(10);
        Collection<IDNumberTreeNode> allNode = MemberReader.getAllNodeByDimNum(targetDim, this._ctx.getModel().p2);

        for (DynamicObject isObject : members) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            if (sourceItem == null) {
                continue;
            }
            String number = sourceItem.getNumber();

            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                if (ALL.equals(sourceItem.getNumber())) {
                    allNode.forEach(node -> allMembers.add(node.getNumber()));
                } else {
                    allMembers.add(number);
                }
            } else {
                for (IDNumberTreeNode node : allNode) {
                    if (FilterFactory.getFilter(sourceItem, this._ctx).isMatched(sourceItem, node.getNumber(), this._ctx)) {
                        allMembers.add(node.getNumber());
                    }
                }
            }
        }
        return allMembers;
    }

    /**
     * For each mapped source dimension found in the single-map set, ignoring case, stores the None
     * member of its target. InternalCompany gets ICNone; any other target gets its short number
     * plus None, so short number XY gives XYNone.
     */
    private void initTargetDimMemberMap() {
        MemberReader.getDimensionShortNumber2NumberMap(this._ctx.getModel().p2);
        QFilter filter = new QFilter("model", "=", _ctx.getModel().p1);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id,number,shortnumber",
                new QFilter[]{filter});
        Map<String, String> number2Short = new HashMap<>();
        dims.forEach(e -> number2Short.put(e.getString("number"), e.getString("shortnumber")));
        // This local set holds only single-map dimensions, not the source-definition ones added to
        // the field in preData.
        Set<String> asstNums = IntegrationUtil.getAsstInSingle(this._ctx);
        glDimToBcmDim.forEach((src, target) -> {
            if (asstNums.stream().anyMatch(p -> p.equalsIgnoreCase(src))) {
                if (target.equals("InternalCompany")) {
                    srcDimDefaultTargetMember.put(src, "ICNone");
                } else {
                    srcDimDefaultTargetMember.put(src, number2Short.get(target) + "None");
                }
            }
        });
    }
}
