/*
 * Converts cube amounts for one organization, year, period and currency using user-defined
 * conversion formulas instead of a fixed rule set. afterConvert loads the model's active formulas
 * and drops those whose scenario, effective period or entity range does not fit the current
 * conversion. It groups the rest by ascending execution order. For each group it resets the
 * pending save pairs and equations, records the group in udfs, and builds the per-dimension member
 * ranges in udfsDimNums while clearing old target values; it then runs the inherited conversion
 * and saves the results. During that run the overridden hooks narrow the source query to those
 * ranges, and genEquation builds each row's equation from the first formula whose ranges hold the
 * row.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.CvtDataProvider;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 *
 * 用户定义公式
 *
 */
public class UserDefinedFormulaConvertor extends AbstractConvertor {

    /**
     * Marker returned by getConvertRateNumber when a matching formula names no rate member but
     * does use one of the factor numbers listed by CvtFactorEnum4Edit.getCurrentUsage.
     */
    public static final String ONLY_HAS_CVT_NUMBER = "hasCvtNumber";

    /**
     * key=dim number,value= isCustom|member|bound set
     */
    private Map<String, Set<String>> udfsDimNums = new HashMap<>(16);
    /**
     * bcm_dimension的number和id
     */
    private Map<String, Long> dimNum2Id = new HashMap<>(16);
    /**
     * key: dimnumber membnumber membid@longnumber
     */
    private Map<String/*dim number*/, Map<String/*memb num*/, String/*memb id@longnumber*/>> membNum2Ids = new HashMap<>(16);
    /**
     * Holds the numbers of the model's accounts whose accounttype is the RIGHTS index, filled in
     * getUserDefinedFormulasGroup. rightsHandle only rewrites formulas for accounts found here,
     * and the stored type value itself is never read.
     */
    private Map<String, String> accountNum2Type = new HashMap<>(16);

    /**
     * Formulas of the execution-order group being converted; afterConvert reassigns it before each
     * inherited run, so genEquation scans only that group, in load order.
     */
    private List<DynamicObject> udfs = new ArrayList<>(10);

    /**
     * Only stores the context; all formula loading waits until afterConvert.
     */
    public UserDefinedFormulaConvertor(ICvtContext ctx) {
        super(ctx);
    }

    /**
     * Loads every field of the model's formulas with status 1. It then drops a formula when it
     * names a scenario other than the current one, or when ConvertDifferenceHandle.isApply rejects
     * the conversion year and period against the formula's effective rows and the model's year
     * ids. A formula with no scenario is kept for every scenario.
     */
    private List<DynamicObject> getUdfs() {
        QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
        qf.add("status", "=", "1");
        DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()), qf.toArray());

        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(_ctx.getModelVo().id);

        List<DynamicObject> list = new ArrayList<>(20);
        // Copied into a mutable list because removeIf is applied next.
        Collections.addAll(list, udfstmp);
        list.removeIf(udf -> {
            DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
            if ((udf.getDynamicObject("scenario") != null
                    && udf.getDynamicObject("scenario").getLong("id") != _ctx.getScenarioVo().id)
                    //公式适用时点 和 当前转换时间 的不匹配也需要清除
                    || !ConvertDifferenceHandle.isApply(_ctx.getCvtYearVo().id, _ctx.getCvtPeriodVo().id, effectives, yearIdsList)) {
                return true;
            }
            return false;
        });

        return list;
    }

    /**
     * 获取自定义规则，并按照执行顺序分组。
     * 这里分组好后，在转换后置事件中，对于同组的自定义规则，可以批量转换
     *
     * @return
     */
    private Map<Integer, List<DynamicObject>> getUserDefinedFormulasGroup() {

        /**
         * 先取自定义规则
         */
        List<DynamicObject> udfs = getUdfs(); // status = 生效
        /**
         *  先取出所有与这些有关的组织
         */
        Map<String, DynamicObject> orgs = getOrgs(udfs);
        /**
         * 因为下面有循环，所以不能在循环下面remove
         */
        List<DynamicObject> udfsClone = new ArrayList<>(10);
        udfsClone.addAll(udfs);
        /**
         *  如果 =多组织，有自定义范围，且范围不包含当前的组织，则不转换
         */
        udfsClone.removeIf(udf -> {
            // A formula is removed only when it has at least one entity row and none of those
            // rows' ranges contains the conversion organization; formulas without entity rows
            // apply to every organization. With two entity rows, a miss on the first and a hit on
            // the second keeps the formula.
            boolean existOrg = false;
            DynamicObjectCollection entryentity = udf.getDynamicObjectCollection("entryentity");
            for (DynamicObject member : entryentity) {
                if (member.getString("dimensionnum").equals(PresetConstant.ENTITY_DIM)) {
                    existOrg = true;
                    DynamicObject custom = member.getDynamicObject("propertyvalue");
                    boolean isCustom = custom != null;
                    DynamicObject org = orgs.get(member.getString("membernum"));
                    // A plain member number not found among non-shared entity members yields no
                    // range, but existOrg is already true, so such a row cannot keep the formula
                    // on its own.
                    if (!isCustom && org == null) continue;
                    // A custom row's range is rooted at the property value's id and longnumber, a
                    // plain row's range at the loaded entity member.
                    Long id = isCustom ? custom.getLong("id") : org.getLong("id");
                    String longnumber = isCustom ? custom.getString("longnumber") : org.getString("longnumber");
                    Set<String> temp = new HashSet<>(16);
                    new MembRangeItem("bcm_entitymembertree", id, longnumber, member.getString("membernum"),
                            RangeEnum.getRangeByVal(member.getInt("membbound")),
                            isCustom, _ctx.getModelVo().id)
                            .matchItems(c -> temp.add(c.number));
                    //如果某组织在范围中，则返回false，不需要移除。因为只要一个范围中包含就可以，下面其他的范围就不用管
                    if (temp.contains(_ctx.getCvtOrgVo().number))
                        return false;
                }
            }
            return existOrg;
        });

        // Returning null rather than an empty map tells afterConvert there is nothing to convert;
        // accountNum2Type stays unfilled in that case.
        if (udfsClone.isEmpty())
            return null;

        /**
         * 从这里开始，需要执行用户定义公式的转换
         */
        /**
         *  批量获取所有的借方科目和贷方科目
         */
        Collection<DynamicObject> accounts = BusinessDataServiceHelper
                .loadFromCache("bcm_accountmembertree", "number, accounttype",
                        new QFBuilder("model", "=", _ctx.getModelVo().id)
                                .add("accounttype", "=", AccountTypeEnum.RIGHTS.index).toArray())
                .values();

        // Only RIGHTS-type accounts are recorded; rightsHandle uses their presence to decide
        // whether to rewrite the period-amount tokens.
        accounts.forEach(a -> accountNum2Type.put(a.getString("number"), a.getString("accounttype")));
        /**
         * 在这里对公式进行分组
         * 规则：
         * 1.升序
         * 2.数字越小，优先级越高
         * 3.执行公式，注意赋值规则
         */
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        // The TreeMap keeps the groups in ascending executionorder, so afterConvert converts lower
        // numbers first, and getConvertRateNumber casts the map back to TreeMap. Two formulas with
        // order 1 share one list, kept in load order.
        for (DynamicObject dy : udfsClone) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }
        return seqGroup;
    }

    /**
     * Collects the distinct entity member numbers named by entity rows, skipping rows whose
     * membernum is null. It then loads those members once, excluding shared-storage members, into
     * a map keyed by number.
     */
    private Map<String, DynamicObject> getOrgs(Collection<DynamicObject> udfs) {
        Set<String> orgNums = new HashSet<>(16);
        udfs.forEach(
                udf -> udf.getDynamicObjectCollection("entryentity").forEach(
                        e -> {
                            String dim = e.getString("dimensionnum");
                            if (dim.equals(PresetConstant.ENTITY_DIM) && e.get("membernum") != null)
                                orgNums.add(e.getString("membernum"));

                        }
                )
        );
        Map<String, DynamicObject> orgs = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number, longnumber",
                new QFBuilder("model", "=", _ctx.getModelVo().id)
                        .add("storagetype", "!=", StorageTypeEnum.SHARE.index)
                        .add("number", "in", orgNums).toArray()).values().forEach(
                org -> orgs.put(org.getString("number"), org)
        );
        return orgs;
    }

    /**
     * Rebuilds udfsDimNums from all formulas of the group and, per formula, clears previously
     * converted target values over that formula's own ranges. A null or empty group returns at
     * once and leaves udfsDimNums unchanged.
     */
    private void initBizData(Collection<DynamicObject> udfs) {
        if (udfs == null || udfs.size() == 0)
            return;
        // Cleared so that ranges from the previous execution-order group do not widen this group's
        // query filters.
        udfsDimNums.clear();
        udfs.forEach(u -> {
            DynamicObjectCollection entry = u.getDynamicObjectCollection("entryentity");
            Map<String, Set<String>> udfsDimNumsForRemove = new HashMap<>();

            for (DynamicObject dy : entry) {
                String dimNum = dy.getString("dimensionnum");
                String memberNum = dy.getString("membernum");
                DynamicObject custom = dy.getDynamicObject("propertyvalue");
                boolean isCustom = custom != null;
                int membBound = dy.getInt("membbound");
                //key=isCustom|member|bound
                Set<String> dimMembSet = udfsDimNums.computeIfAbsent(dimNum, k -> new HashSet<>());
                // Keys have the form isCustom|member|bound, with member being id@longnumber for a
                // custom range and the member number otherwise, e.g. false|A1|10. Keys from all
                // formulas of the group are merged, so the filters take their union, and duplicate
                // rows collapse into one key.
                dimMembSet.add(isCustom + "|" +
                        (isCustom ? custom.getLong("id") + "@" + custom.getString("longnumber") : memberNum) + "|" + membBound);


                // A separate map per formula makes each clear cover only that formula's own
                // ranges, not the union of the whole group.
                Set<String> dimMembSetForRemove = udfsDimNumsForRemove.computeIfAbsent(dimNum, k -> new HashSet<>());
                dimMembSetForRemove.add(isCustom + "|" +
                        (isCustom ? custom.getLong("id") + "@" + custom.getString("longnumber") : memberNum) + "|" + membBound);
            }
            //这里进行清除数据
            clearCvtData(udfsDimNumsForRemove);
        });


    }

    /**
     * Rewrites relative year and period members in one V call into concrete members. It drops the
     * first two and last two characters and splits the rest on commas. For each part containing a
     * dot, it takes the dimension without its first character and the member without its last
     * character. If no FY part is present, the conversion year is used.
     */
    private String getYearAndPeriod(String formula, ICvtContext ctx) {
        String exp = formula.substring(2, formula.length() - 2);
        String[] splitArr = exp.split(",");

        String syear = "";
        String speriod = "";
        String sourceyear = "";
        String sourcesperiod = "";
        for (String s : splitArr) {
            if (s.contains(".")) {
                String[] temp = VDmFormula.splitDimAndMemb(s);
                String left = temp[0].substring(1);
                String right = temp[1].substring(0, temp[1].length() - 1);
                if ("FY".equals(left)) {
                    syear = right;
                    sourceyear = s;
                } else if ("P".equals(left)) {
                    speriod = right;
                    sourcesperiod = s;
                }
            }
        }
        //相对财年转换
        if (StringUtils.isNotEmpty(syear)) {
            Optional<String> p = PeriodUtils.trans2SpecificFy(ctx.getModelVo().number, ctx.getCvtYearVo().number, syear);
            // If trans2SpecificFy yields nothing, the relative year text is kept as written.
            if (p.isPresent())
                syear = p.get();
        } else {
            syear = ctx.getCvtYearVo().number;
        }
        //处理相对期间
        if (StringUtils.isNotEmpty(speriod)) {
            // LastPeriod resolves year and period together, so the period can move into the
            // previous year, and that year then also replaces or is added as the FY part.
            if ("LastPeriod".equals(speriod)) {
                String[] a = PeriodUtils.getLastPeriodIncludeYear(ctx.getModelVo().number, syear, ctx.getCvtPeriodVo().number, true);
                syear = a[0];
                speriod = a[1];
            } else if ("CurrentPeriod".equals(speriod)) {
                // CurrentPeriod takes its value from the context's getPrePeriod.
                speriod = ctx.getPrePeriod();
            }
        }
        //替换到原公式中
        if (StringUtils.isNotEmpty(syear)) {
            if (StringUtils.isEmpty(sourceyear)) {
                // String.replace changes every closing parenthesis, so the resolved year is added
                // as a further FY argument before each one.
                formula = formula.replace(")", ",\"FY." + syear + "\")");
            } else {
                formula = formula.replace(sourceyear, "\"FY." + syear + "\"");
            }
        }
        //替换到原公式中
        if (StringUtils.isNotEmpty(speriod)) formula = formula.replace(sourcesperiod, "\"P." + speriod + "\"");
        return formula;
    }

    /**
     * Sets the target currency's values to null for the current scenario, organization, year and
     * period before recomputing, so cells that the formulas no longer produce don't keep old
     * amounts.
     */
    private void clearCvtData(Map<String, Set<String>> udfsDimNumsForRemove) {
        //相同币种不用处理和清除了，再转一次把原来的结果覆盖了
        if (_ctx.getSrcCurrencyVo().number.equals(_ctx.getCvtCurrencyVo().number))
            return;
        RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
        run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number));
        run.appendEqualSign();
        run.appendStr("null");
        run.endRunExpress();
        /**
         * 源币种是输入的，目标币种是输出的
         */
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        run.addDimensionScope(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        run.addDimensionScope(PresetConstant.PROCESS_DIM, "ADJ".equals(_ctx.getProcess())
                //手调的只需要执行到TADJ
                ? "TADJ"

                //自动不仅需要执行关联调整，还需要关联底稿，底稿也需要执行完公式
                : "IRpt");

        // Entity and scenario are fixed above. Every other dimension named by the formula is
        // limited to its expanded member numbers, so a formula with only account rows clears just
        // those accounts inside the fixed scope.
        for (Map.Entry<String, Set<String>> entry : udfsDimNumsForRemove.entrySet()) {
            String dimNum = entry.getKey();
            if (dimNum.equals(PresetConstant.ENTITY_DIM)
                    || dimNum.equals(PresetConstant.SCENE_DIM))
                continue;

            Set<String> boundSet = entry.getValue();
            run.addDimensionScope(dimNum, getDimNumbers(boundSet, dimNum).toArray(new String[0]));

        }
        run.runScript();
    }

    /**
     * Expands one range row into member numbers. A custom row already carries id@longnumber; a
     * plain member number is resolved to id@longnumber through the per-dimension memo, loading the
     * non-shared member once. The range for that id and bound is matched through MembRangeItem and
     * cached globally under userdefinedformula|id|bound. If the member can't be resolved, the
     * result is an empty set.
     */
    private Set<String> getMembersNum(String dimNum, String memberInfo, int membBound, boolean isCustom) {
        //本次处理的dim和dim的成员
        initDimInfo();

        Map<String/*memb num*/, String/*memb id@longnumber*/> membs = membNum2Ids.computeIfAbsent(dimNum, k -> new HashMap<>(16));
        String entityNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        String memstr = null;
        if (isCustom) {
            memstr = memberInfo;

        } else {
            memstr = membs.get(memberInfo);
            if (memstr == null) {
                QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
                qf.add("dimension", "=", dimNum2Id.get(dimNum));
                qf.add("number", "=", memberInfo);
                qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entityNum, "id, number, longnumber", qf.toArray());
                if (dy != null) {
                    memstr = dy.getLong("id") + "@" + dy.getString("longnumber");
                    membs.put(memberInfo, memstr);
                }
            }
        }
        Set<String> numberSet = new HashSet<>(16);
        if (memstr != null) {
            // split[0] is the member id and split[1] its longnumber.
            String[] split = memstr.split("@");
            // userdefinedformula|memid|bound
            String membRangeKey = "userdefinedformula|" + split[0] + "|" + membBound;
            numberSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
                Set<String> temp = new HashSet<>(16);
                new MembRangeItem(entityNum, Long.valueOf(split[0]), split[1],
                        isCustom ? null : memberInfo,
                        RangeEnum.getRangeByVal(membBound),
                        isCustom, _ctx.getModelVo().id)
                        .matchItems(c -> temp.add(c.number));
                return temp;
            });
        }
        return numberSet;
    }

    /**
     * Fills dimNum2Id once per instance; the dimension list is cached globally per model id, so
     * later convertor instances for the same model skip the query.
     */
    private void initDimInfo() {
        if (!dimNum2Id.isEmpty()) return;
        String key = "userdefinedformula|" + _ctx.getModelVo().id + "|dimNum2Id";
        Collection<DynamicObject> dims =
                GlobalCacheServiceHelper.getOrLoadNode(key,
                        () -> BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id, number",
                                new QFBuilder("model", "=", _ctx.getModelVo().id).toArray()).values());
        dims.forEach(d -> dimNum2Id.put(d.getString("number"), d.getLong("id")));
    }

    /**
     * Does no conversion when called directly and only returns the collected messages;
     * afterConvert invokes the inherited conversion once per formula group instead.
     */
    @Override
    public Set<String> doConvert() {
        return errorMsgs;
    }

    /**
     * Ignores the members passed in and hands the superclass the account numbers expanded from the
     * group's account rows, or null when no formula has an account row.
     */
    @Override
    protected String[] handleAcctFilter(String... membs) {
        String[] accountNums = getDimFilter(PresetConstant.ACCOUNT_DIM);
        return super.handleAcctFilter(accountNums);
    }

    @Override
    protected boolean isGenerateLogic() {
        return true;
    }

    /**
     * Restricts account loading to leaf accounts.
     */
    @Override
    protected void userdefinedAcctFilter(QFBuilder qf) {
        qf.add("isleaf", "=", "1");
    }

    /**
     * Change-type members come from the group's change-type rows, or null when there are none.
     */
    @Override
    protected String[] getExchangeTypeFilter() {
        return getDimFilter(PresetConstant.CHANGETYPE_DIM);
    }

    /**
     * Adds a filter for each further dimension named by the group's formulas, using the union of
     * their expanded members. This method filters audit trail only when the context has no
     * conversion audit trail.
     */
    @Override
    protected void handleUserDefinedFilter(SQLBuilder sql) {
        udfsDimNums.forEach((dimNumber, boundSet) -> {
            //这几个维度已经处理过了
            if (PresetConstant.ENTITY_DIM.equals(dimNumber)
                    || PresetConstant.SCENE_DIM.equals(dimNumber)
                    || PresetConstant.FY_DIM.equals(dimNumber)
                    || PresetConstant.PERIOD_DIM.equals(dimNumber)
                    || PresetConstant.CURRENCY_DIM.equals(dimNumber)
                    || PresetConstant.ACCOUNT_DIM.equals(dimNumber)
                    || PresetConstant.CHANGETYPE_DIM.equals(dimNumber)
                    || (PresetConstant.AUDITTRIAL_DIM.equals(dimNumber)
                    && this._ctx.getConvertAudittrial() != null)
                    || PresetConstant.PROCESS_DIM.equals(dimNumber))
                return;

            String[] dimFilter = getDimFilter(dimNumber);
            if (dimFilter != null)
                sql.replaceOrAddFilter(dimNumber, dimFilter);
        });
    }

    /**
     * Null means the group places no limit on the dimension. An empty array can result when every
     * row of the dimension resolves to no members.
     */
    private String[] getDimFilter(String dimNumber) {
        Set<String> boundSet = udfsDimNums.get(dimNumber);
        if (boundSet != null)
            return getDimNumbers(boundSet, dimNumber).toArray(new String[0]);

        return null;
    }

    /**
     * A plain row whose bound equals RangeEnum.VALUE_10 contributes its member number as written,
     * with no lookup; custom rows and other bounds are expanded through getMembersNum. Example:
     * {false|A1|10, false|A2|3} gives A1 plus every number in A2's range.
     */
    private Set<String> getDimNumbers(Set<String> boundSet, String dimNumber) {
        Set<String> members = new HashSet<>();
        for (String bound : boundSet) {
            //isCustom|member|bound
            String[] split = bound.split("\\|");
            boolean isCustom = Boolean.parseBoolean(split[0]);
            if (isCustom || Integer.parseInt(split[2]) != RangeEnum.VALUE_10.getValue()) {
                Set<String> membersNum = getMembersNum(dimNumber,
                        split[1], Integer.parseInt(split[2]), isCustom);
                members.addAll(membersNum);
            } else {
                members.add(split[1]);
            }
        }
        return members;
    }

    @Override
    protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula,
                                                      Recorder<Boolean> recorder) {
        // Builds the calculation context from the model, conversion organization, year, period,
        // scenario and target currency, with process fixed to IRpt. Data reads are routed through
        // a CvtDataProvider bound to the row values, the current-formula recorder and the currency
        // column index.
        ICalContext calctx = new CalContext(_ctx.getModelVo().number,
                _ctx.getCvtOrgVo().number, _ctx.getCvtYearVo().number,
                _ctx.getCvtPeriodVo().number, _ctx.getScenarioVo().number,
                _ctx.getCvtCurrencyVo().number);
        calctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), "IRpt");
        CalculateService calculateService = new CalculateService(calctx);
        calculateService.get_ctx().setExternalDataProvider(
                new CvtDataProvider(_ctx, kvMap, crrFormula,
                        recorder, _metadata.getColIndex(PresetConstant.CURRENCY_DIM))
        );
        return new CalculateEngineProxy(calculateService) {
            @Override
            public Object calculate(String express) {
                return calculateService.singleCalculate(express);
            }
        };
    }

    /**
     * Returns the equation from the first formula in udfs whose ranges contain the current row's
     * dimAndMemb, or null when none does. A blank echoed formula gives a left side with no right
     * side. Otherwise the EC currency token becomes the source currency and an empty Inv
     * organization becomes the conversion organization; period-amount tokens are adjusted for
     * RIGHTS accounts, and handleFormula then parses the text.
     */
    @Override
    protected CvtEquation genEquation(String[] params) {
        String srcCurrencyNum = _ctx.getSrcCurrencyVo().number; //数据对应币种
        String accountNum = dimAndMemb.get(PresetConstant.ACCOUNT_DIM);
        String changeTypeNum = dimAndMemb.get(PresetConstant.CHANGETYPE_DIM);

        for (DynamicObject dy : udfs) {
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMemb);
            if (!isOK) continue;
            String formula = dy.getString("cvtformulaechoed");
            CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.CurrInputCvtAmount, params);//初始化左边的等号式
            if (StringUtils.isBlank(formula))
                return new CvtEquation(leftEquation, null);
            //替换公式字符串中的"C.EC"为数据列币种字符串
            formula = formula.replace("\"C.EC\"", "\"C." + srcCurrencyNum + "\"");
            //append组织
            formula = formula.replace("Inv(\"\"", "Inv(\"" + _ctx.getCvtOrgVo().number + "\"");
            //Local与Curr中换算公式右边表达式的处理
            formula = rightsHandle(accountNum, changeTypeNum, formula);
            CvtFactorExpress rightEquation = handleFormula(formula, params);
            return new CvtEquation(leftEquation, rightEquation);
        }
        return null;
    }

    /**
     * Parses the formula with the pool manager and rewrites each V call that uses a relative year
     * or period through getYearAndPeriod. It then wraps the resulting text and appends one factor
     * for each CVT call whose name maps to a CvtFactorEnum; names that don't map add nothing.
     */
    private CvtFactorExpress handleFormula(String orginFormula, String[] params) {
        String result = orginFormula;
        //取得公式
        FormulaPoolManager formulaPoolManager = ChkCheckServiceHelper.getPoolMng(orginFormula);

        //处理常量
        List<IFormula> formulas = formulaPoolManager.pull("V");
        if (formulas != null && formulas.size()>0) {
            for (Iterator<IFormula> iterator = formulas.iterator(); iterator.hasNext(); ) {
                IFormula f = iterator.next();
                String curFormula = f.toString();
                //相对财年转换
                if(curFormula.contains("\"P.CurrentPeriod\"") || curFormula.contains("\"P.LastPeriod\"")
                || curFormula.contains("\"FY.LastYear\"") || curFormula.contains("\"FY.CurrentYear\"")){
                    // LITERAL keeps the quotes and parentheses of the call from being read as
                    // regex; replacing only the first match lets a second identical call rewrite
                    // the next occurrence on its own pass.
                    String replacedformula = getYearAndPeriod(curFormula, _ctx);
                    //替换到原公式中
                    result = Pattern.compile(curFormula, Pattern.LITERAL).matcher(result).replaceFirst(replacedformula);
                }
            }

        }

        //处理函数(模型算子)
        formulas = formulaPoolManager.pull("CVT");
        // The expression text is fixed here, so every V rewrite above must finish before it is
        // built.
        CvtFactorExpress rightEquation = new CvtFactorExpress(result); //等式右边
        if (formulas != null && formulas.size()>0) {
            for (Iterator<IFormula> iterator = formulas.iterator(); iterator.hasNext(); ) {
                IFormula f = iterator.next();
                // The first parameter's text is split on @, and the part after it is used as the
                // factor's English name.
                String[] number = f.getParamList().get(0).toString().split("@");
                String englishName = number[1]; //取出算子的英文名

                CvtFactorEnum cvt = CvtFactorEnum.getCvtFactorEnumByName(englishName); //根据算子名称获取算子枚举类型
                if (cvt != null)
                    rightEquation.appendOnlyFactor(
                            CvtFactorFactory.instance(cvt, params)
                    );
            }

        }
        return rightEquation;
    }

    /**
     * Checks a formula's range rows against one row of dimension members. Rows of the same
     * dimension act as alternatives, and every dimension that has rows must match. Dimensions with
     * no rows are unrestricted, and an empty row list matches everything. Example with rows
     * Account A, Account B, Entity E1: Account B with E1 passes, while Account C fails once the
     * last Account row misses.
     */
    public boolean isInScopeForUserDefinedFormula(DynamicObjectCollection dimEntry, Map<String, String> dimAndMembMap) {
        boolean isOK = true;
        // When the context carries a conversion audit trail, that dimension counts as already
        // satisfied and its rows are ignored.
        Set<String> checked = new HashSet<>(16);
        //AuditTrail 如果没启用，就跳过
        if (this._ctx.getConvertAudittrial() != null)
            checked.add("AuditTrail");

        //这个范围中的维度没了就跳过，否则就break，之后进行其他范围的判断
        int size = dimEntry.size();
        // The entries are sorted on a copy so the persisted collection keeps its order. The sort
        // groups rows by dimension number and then orders them by id, so rows of the same
        // dimension sit next to each other.
        List<DynamicObject> entry = (List<DynamicObject>) dimEntry.clone();
        /**
         * 解决输入占点的自定义范围过来后，每个维度都只需要成员在范围内即可。不需要每个维度都在同一个范围内
         * 比如 BS3这个范围，是由 组织1,2，科目A,B，币种USD,EUR 三个维度组成。
         * 但是本地流入校验表，发现校验成员全部在范围内，但是不在BS3内（BS3可能只包含组织1，其他维度有），导致把所有维度都要判断一次，才知道。
         * 所以这里处理为，只要每个维度在同一个范围中，就满足。就通过了校验，
         * 造成的风险是，不存在组织1的数据也流入到BS3这个范围中，但是由于在转换取数的时候，所有的维度都是同一个交集来取数。所以不容易触发这个风险。
         */
        entry.sort((o1, o2) -> {
            int dimCompare = o1.getString("dimensionnum").compareTo(o2.getString("dimensionnum"));
            if (dimCompare != 0) return dimCompare;
            if (o1.getLong("id") > o2.getLong("id")) return 1;
            return -1;
        });
        for (int i = 0; i < size; i++) {
            DynamicObject e = entry.get(i);
            String dimNum = e.getString("dimensionnum");
            // Once a dimension has matched, its remaining rows are skipped.
            if (checked.contains(dimNum)) continue;

            DynamicObject custom = e.getDynamicObject("propertyvalue");
            boolean isCustom = custom != null;
            String enterMemb = dimAndMembMap.get(dimNum);

            // A plain row with bound VALUE_10 matches only the exact member number; every other
            // row is checked against its expanded range.
            if (!isCustom && e.getInt("membbound") == RangeEnum.VALUE_10.getValue()) {
                if (e.getString("membernum").equals(enterMemb)) {
                    checked.add(dimNum);
                } else {
                    //每个维度在同一个范围中，就满足。就通过了校验（所以必须for完所有维度），但如果其中一个维度不在范围中，则本范围校验不通过。
                    // 到下一个范围继续校验
                    if (i == size - 1 || (i < size - 1 && !entry.get(i + 1).getString("dimensionnum").equals(dimNum))) {
                        // This point is reached only on the last row of its dimension, because the
                        // sort keeps that dimension's rows next to each other.
                        isOK = false;
                        break;
                    }
                }
            } else {
                Set<String> membersNum =
                        getMembersNum(dimNum,
                                isCustom ? custom.getLong("id") + "@" + custom.getString("longnumber") : e.getString("membernum"),
                                e.getInt("membbound"),
                                isCustom
                        );

                // enterMemb is null when the row lacks that dimension, which never matches.
                if (membersNum.contains(enterMemb)) {
                    checked.add(dimNum);
                } else {
                    if (i == size - 1 || (i < size - 1 && !entry.get(i + 1).getString("dimensionnum").equals(dimNum))) {
                        isOK = false;
                        break;
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * Reports which rate member the conversion uses, taking the first member of each context scope
     * as the row. It scans groups from the highest executionorder down. For the first in-scope
     * formula it returns its first token listed in SysMembConstant.rateNumbers; failing that, it
     * returns ONLY_HAS_CVT_NUMBER if any token is a current factor number, and otherwise moves on.
     * A blank convertformula returns null at once.
     */
    public String getConvertRateNumber(Map<Integer, List<DynamicObject>> udfsGroup) {
        Collection<Pair<String, String[]>> scopes = _ctx.getScopes();
        Map<String, String> dimAndMembMap = new HashMap<>(scopes.size());
        for (Pair<String, String[]> pair : scopes) {
            dimAndMembMap.put(pair.p1, pair.p2[0]);
        }


        String rateNumber = null;
        if (udfsGroup == null || udfsGroup.isEmpty()) return null;

        // The cast requires the TreeMap built by getUserDefinedFormulasGroup; any other Map
        // implementation fails here with ClassCastException.
        NavigableMap<Integer, List<DynamicObject>> descendingMap = ((TreeMap<Integer, List<DynamicObject>>) udfsGroup).descendingMap();
        //降序，数字越大，优先级越低
        for (List<DynamicObject> udfs : descendingMap.values()) {

            for (DynamicObject dy : udfs) {
                DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
                boolean isOK = isInScopeForUserDefinedFormula(entry, dimAndMembMap);
                if (isOK) {

                    String formula = dy.getString("convertformula");
                    if (StringUtils.isBlank(formula)) return null;
                    String[] split = splitFormula(formula);

                    for (String item : split) {
                        if (!StringUtils.isBlank(item)) {
                            if (SysMembConstant.rateNumbers.contains(item)) {
                                rateNumber = item;
                                return rateNumber;
                            }
                        }
                    }

                    for (String item : split) {
                        if (!StringUtils.isBlank(item)) {
                            if (ifContains(item)) {
                                return ONLY_HAS_CVT_NUMBER;
                            }
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Compares the token exactly with the numbers of CvtFactorEnum4Edit.getCurrentUsage.
     */
    private boolean ifContains(String item) {
        List<CvtFactorEnum4Edit> currentUsage = CvtFactorEnum4Edit.getCurrentUsage();
        for (CvtFactorEnum4Edit cvtFactorEnum4Edit : currentUsage) {
            String number = cvtFactorEnum4Edit.getNumber();
            if (number.equals(item)) return true;
        }

        return false;
    }

    /**
     * Turns arithmetic and comparison operators into ! separators, strips parentheses and splits,
     * so X*(Y+Z) gives X, Y, Z. Because = and > are replaced before >=, <= and <>, those operators
     * leave empty tokens, which callers skip as blank.
     */
    public String[] splitFormula(String formula) {
        return formula.replaceAll("\\+", "!").replaceAll("\\-", "!")
                .replaceAll("\\*", "!").replaceAll("\\/", "!")
                .replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("=", "!")
                .replaceAll(">", "!").replaceAll(">=", "!").replaceAll("<", "!").replaceAll("<=", "!").replaceAll("<>", "!")
                .split("!");
    }

    /**
     * 0.Local与Curr(EC)中换算公式右边表达式的处理
     * 1.如果模型中存在「借、贷方科目」,且当前行的科目是结束余额时，当期发生 -》结束余额-期初余额
     * 2.累计发生（公式要用的到） -》 结束余额
     *
     * @return
     */
    private String rightsHandle(String accountNum, String changeTypeNum, String formula) {
        // Only RIGHTS accounts are rewritten. The five full names ending in PeriodSumAmount are
        // first swapped for placeholders so that the bare PeriodSumAmount replacement cannot hit
        // them. PreEndPeriodSumAmount is swapped before EndPeriodSumAmount because it contains it.
        // Example in a later period: PeriodSumAmount*2 becomes
        // (CurrPeriodSumAmount-PrePeriodSumAmount)*2.
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id));
        if (accountNum2Type.containsKey(accountNum)) {
            formula = formula.replace("CurrPeriodSumAmount", "temp1");
            formula = formula.replace("PrePeriodSumAmount", "temp2");
            formula = formula.replace("beginPeriodSumAmount", "temp3");
            formula = formula.replace("PreEndPeriodSumAmount", "temp4");
            formula = formula.replace("EndPeriodSumAmount", "temp5");
            // The first period has no prior period to subtract. With a change-type dimension and
            // an EndingBalance row, the period amount becomes ending minus year-opening; otherwise
            // it becomes the current amount.
            if (_ctx.isFirstPeriod()) {
                if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                    formula = formula.replace("PeriodSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
                } else {
                    formula = formula.replace("PeriodSumAmount", "CurrPeriodSumAmount");
                }
            } else {
                formula = formula.replace("PeriodSumAmount", "(CurrPeriodSumAmount-PrePeriodSumAmount)");
            }
            formula = formula.replace("temp1", "CurrPeriodSumAmount");
            formula = formula.replace("temp2", "PrePeriodSumAmount");
            formula = formula.replace("temp3", "beginPeriodSumAmount");
            formula = formula.replace("temp4", "PreEndPeriodSumAmount");
            formula = formula.replace("temp5", "EndPeriodSumAmount");

            // The year-to-date token is rewritten after the names are restored, so its replacement
            // text is not changed again; it uses the same EndingBalance distinction in every
            // period.
            if (existChangeTypeDimension && "EndingBalance".equals(changeTypeNum)) {
                formula = formula.replace("PeriodYDTSumAmount", "(EndPeriodSumAmount-BeginYSumAmount)");
            } else {
                formula = formula.replace("PeriodYDTSumAmount", "CurrPeriodSumAmount");
            }
        }
        return formula;
    }

    /**
     * 自定义公式场景中，如果存在多组自定义规则，由于有优先级。
     * 所以不在convert方法中处理转换，而是在afterConvert方法中对自定义规则分组进行转换。
     */
    @Override
    protected boolean willGoBizConvertLogic() {
        return true;
    }


    /**
     * Returns null, so this convertor supplies no account-type values; RIGHTS accounts are singled
     * out in rightsHandle instead.
     */
    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return null;
    }

    @Override
    public Set<String> afterConvert() {
        Map<Integer, List<DynamicObject>> udfsGroup = getUserDefinedFormulasGroup();
        if (udfsGroup == null || udfsGroup.isEmpty())
            return errorMsgs;

        // Groups run in ascending executionorder. Save pairs and equations are cleared so that
        // nothing carries over between groups, and udfs and the ranges are set before the
        // inherited run so the hooks see only this group. Each group's values are saved before the
        // next group starts.
        udfsGroup.forEach((priority, list) -> {
            saveValPairs.clear();
            equations.clear();
            udfs = list;
            initBizData(list);
            errorMsgs.addAll(super.doConvert());
            saveCvtValues2CubeDb(saveValPairs);
        });

        return errorMsgs;
    }


    @Override
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Collects every pair; afterConvert saves and clears them once per group.
        saveValPairs.add(p);
    }


}
