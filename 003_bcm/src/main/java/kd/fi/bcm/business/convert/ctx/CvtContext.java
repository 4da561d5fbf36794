/*
 * Holds the parameters of one currency conversion run: the model, the target currency, the fixed
 * dimension members (entity, scenario, year, period, source currency) and the caches the
 * convertors fill. The main constructor stores its inputs, records the process and copies the
 * fixed members into scopes. It then loads the scenario input change type, the formula settings
 * and the convertible change types, and marks the run as not needed when it is already finished
 * and not forced. Last it loads the flow and period status. The previous period, the org relation
 * member, rate models, dimension keys and no-clear change types are loaded on first request and
 * kept in fields, and converted values collect in saveValPairs for later saving.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 折算上下文 运行中的一些参数配置
 */
public class CvtContext implements ICvtContext {

    /** 模型 */
    private SimpleVo modelVo;

    /** 折算的币种 -- 本位币 */
    private SimpleVo cvtCurrVo;

    /**
     * 固定维度范围
     * key:维度编码
     * pair<1, 2>: 1--对应维度成员编码，2--维度成员编码下， 当前所有包含的最眀细成员(不含选中的上层成员)
     * 即： 正常值：<维度, [维度范围内的所有最眀细成员]>
     *     一维下不选眀细成员的值：<维度, [成员范围内所有的最明细成员，并不会包含成员范围内上层成员的本身成员]>
     */
    private Map<String, Pair<String, String[]>> scopes = new HashMap<>(16);

    /** 选择的维度编码集合 */
    private List<String> selectDimKeys;

    /** 缓存查询过的科目的折算汇率 */
    private Map<String, ExchangeEnum> acctExchangeCache = new HashMap<>(16);

    /** 缓存查询过的报表变动方式出来的变动类型折算汇率 */
    private Map<String, ChangewayEnum> changeTypeWayCache = new HashMap<>(16);

    /** 汇率对象 key:折算币编码, value:汇率模型 */
    private Map<String, RateModel> rateModel = new HashMap<>(16);

    /**
     * 上期汇率模型 <br>
     * key: 折算币编码, <br>
     * value: 上期汇率模型
     */
    private Map<String, RateModel> preRateModel = new HashMap<>(16);

    /** 是否需要折算 */
    private boolean willBeConvert = true;

    /** 是否是强制折算-影响状态 */
    private boolean isForceExec = false;

    /** 是否监控录入数据状态,默认true */
    private boolean isNeedMonitorDataStatus = true;

    /** 固定维度层级范围 */
    private FixScopeParameter fixScopeParameter;

    /** 值的转换结果对列表， 待保存到db */
    private List<Pair<String[], Object>> saveValPairs = new ArrayList<>(10);

    /** 当前场景的录入日期变动类型 */
    private DChangeTypeEnum dchangeTypeEnum = null;

    /** 上1期期间 */
    private String prePeriod;

    /** 上1期年度 */
    private String prePeriodFy;

    /** 折算公式配置 */
    private Map<String, ConvertFormulaEnum> convertFormulaType;

    /** 可折算变动类型的默认过滤条件 */
    private String[] exchangeTypeDefaultFilter;

    /** 当前公司与上级组织的关系成员 */
    private String orgRelaMemb;

    /**
     * 保存用户自定义的数据，传递可以在这组件间传递
     */
    private Map<Object, Object> userDefineData;

    /**
     * 模板ID
     */
    private Object templateId;

    /**
     * 审计调整
     */
    private String convertAudittrial;

    /**
     * 折算差异审计调整
     */
    private String cvtDiffAudittrial;

    /**
     * 公司录入期初审计调整维度成员
     */
    private IDNumberTreeNode entityInputTraDif = null;

    /**
     * 所有状态信息
     */
    private McStatus status;

    /**
     *本期状态
     */
    private Boolean periodStatus;

    /**
     * 不清除的变动类型
     */
    private List<String> noclearChangeTypes;


    /**
     * Runs no initialization, so callers must supply the model, currency and fixed scope through
     * the setters.
     */
    public CvtContext(){}

    /**
     * Passes a null process, so getProcess falls back to "Rpt", and the run is not forced.
     */
    public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        this(modelVo, cvtCurrVo, fixScopeParameter, null, false);
    }

    public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, boolean isForceExec) {
        this(modelVo, cvtCurrVo, fixScopeParameter, null, isForceExec);

    }

    /**
     * initProcess must run before init, because init's finished check reads getProcess from the
     * user data map.
     */
    public CvtContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, String process, boolean isForceExec){
        this.modelVo = modelVo;
        this.cvtCurrVo = cvtCurrVo;
        this.fixScopeParameter = fixScopeParameter;
        this.isForceExec = isForceExec;

        initProcess(process);

        init();
        this.initPcFlowStatus();
    }

    /**
     * Builds a context from a calculation context. The target currency gets id 0, and the fixed
     * currency member is the process value, also with id 0. The model is not set and no
     * initialization runs here.
     */
    public CvtContext(ICalContext context){
        this.cvtCurrVo = new SimpleVo(context.getCurrency(), 0L);

        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(context.getOrg(), context.getOrgId()));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(context.getScenario(), context.getScenarioId()));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(context.getYear(), context.getYearId()));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(context.getPeriod(), context.getPeriodId()));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(context.getProcess(), 0L));
        this.fixScopeParameter = scopeParam;
    }

    /**
     * The process is kept in the user data map under "process", the same key getProcess reads.
     */
    private void initProcess(String process) {
        this.put("process", process);
    }

    /**
     * Scopes are added first, then the query conditions. Because isConvertAll is true in this
     * class, the skip depends only on the force flag and the stored finished state for model,
     * scenario, year, period, org, source currency, process and target currency.
     */
    private void init() {
        // step1: 添加固定维度条件范围
        addFixedScope();

        // step2: 初始化其它参数
        initCondition();

        /*
         * 对已折算过的做判断
         * true 已折算过
         * false 未折算过
         */
        if (isConvertAll() && !isForceExec() && ConvertUtil.isConvertFinish(modelVo.number, getScenarioVo().number,
                getCvtYearVo().number, getCvtPeriodVo().number, getCvtOrgVo().number, getSrcCurrencyVo().number, getProcess(), getCvtCurrencyVo().number)) {
            this.setWillBeNotConvert();
        }
    }

    /**
     * Subclasses override this to change what is loaded at construction, and the three steps run
     * in this order.
     */
    protected void initCondition(){
        this.initQueryScenarioInputChangeType();
        this.initConvertFormulaType();
        // 查询可折算的变动类型
        this.initExchangeTypeDefaultFilter();
    }

    /**
     * Maps the keys "balance", "profitloss" and "rights" to formula enums from the base formula of
     * this model and scenario, and copies the two audit trail settings. entityInputTraDif stays
     * null unless the model has an audit trail dimension and the member "EntityInputTraDif" is
     * found, which means an id other than -1.
     */
    protected void initConvertFormulaType(){

        BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelVo().id, getScenarioVo().id);
        convertFormulaType = new HashMap<>(16);
        convertFormulaType.put("balance", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getBalance()));
        convertFormulaType.put("profitloss", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getProfitloss()));
        convertFormulaType.put("rights", ConvertFormulaEnum.getConvertFormulaByIndex(baseConvertFormula.getRights()));
        convertAudittrial = baseConvertFormula.getConvertAudittrial();
        cvtDiffAudittrial = baseConvertFormula.getCvtDiffAudittrial();
        if(MemberReader.isExistAuditTrailDimension(getModelVo().id)){
            IDNumberTreeNode tmp = MemberReader.findMemberByNumber(getModelVo().number,DimEntityNumEnum.AUDITTRIAL.getNumber(), "EntityInputTraDif");
            if(tmp.getId() !=-1){
                entityInputTraDif = tmp;
            }
        }

    }

    protected void initExchangeTypeDefaultFilter(){
        this.exchangeTypeDefaultFilter = queryCanCvtChangeType();
    }

    protected void initQueryScenarioInputChangeType(){
        dchangeTypeEnum = ExchangeQueryService.queryScenarioInputChangType(this);
    }

    /**
     * Selects the leaf change type members of the model whose change way is not NONE, ACCOUNT or
     * EARLYYEARTURN. When the model has a change type dimension, the numbers BFLY and BOP are also
     * excluded.
     */
    private String[] queryCanCvtChangeType(){
        List<String> nums = new ArrayList<>(10);
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelVo().id);
        qf.add("isleaf", "=", "1");
        qf.add("changeway", "not in", Arrays.asList(ChangewayEnum.NONE.index, ChangewayEnum.ACCOUNT.index , ChangewayEnum.EARLYYEARTURN.index));

        if (MemberReader.isExistChangeTypeDimension(getModelVo().number)) {
            qf.add("number", "!=", "BFLY");
            qf.add("number", "!=", "BOP");
        }
        Map<Object, DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_changetypemembertree", "number", qf.toArray());
        coll.values().forEach(d -> nums.add(d.getString("number")));
        return nums.toArray(new String[0]);
    }

    /**
     * Each fixed dimension becomes a scope keyed by its dimension number, holding that number and
     * a one-element member array. For example, a dimension D fixed to member M gives scopes[D] =
     * (D, [M]).
     */
    protected void addFixedScope(){
        this.fixScopeParameter.iterator().forEachRemaining(c -> this.addScope(c.getKey().getNumber(), Pair.onePair(c.getKey().getNumber(), toStringArray(c.getValue().number))));
    }

    /**
     * 将可变参数直接作为数组返回
     */
    protected final String[] toStringArray(String... s){
        return s;
    }

    /**
     * A later call for the same dimension replaces the earlier scope.
     */
    @Override
    public void addScope(String dimNum, Pair<String, String[]> scope) {
        this.scopes.put(dimNum, scope);
    }

    @Override
    public SimpleVo getCvtCurrencyVo() {
        return this.cvtCurrVo;
    }

    /**
     * The source currency is the fixed CURRENCY member, which is separate from the target currency
     * in cvtCurrVo.
     */
    @Override
    public SimpleVo getSrcCurrencyVo() {
        return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.CURRENCY);
    }

    @Override
    public SimpleVo getCvtOrgVo() {
        return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.ENTITY);
    }

    @Override
    public SimpleVo getModelVo() {
        return this.modelVo;
    }

    @Override
    public SimpleVo getCvtYearVo() {
        return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.YEAR);
    }

    @Override
    public SimpleVo getCvtPeriodVo() {
        return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.PERIOD);
    }

    @Override
    public SimpleVo getScenarioVo(){
        return this.fixScopeParameter.getFixScopeByDimType(DimTypesEnum.SCENARIO);
    }


    /**
     * Returns the map's live values view, so later addScope or removeScope calls show through it.
     */
    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        return this.scopes.values();
    }

    protected boolean containsScope(String dimKey){
        return this.scopes.containsKey(dimKey);
    }

    /**
     * The removed pair is kept in the user data under "scopes_" plus the dimension key, so get can
     * still retrieve it. When no scope existed, null is stored under that key.
     */
    protected void removeScope(String dimKey){
        Pair<String, String[]> remove = this.scopes.remove(dimKey);
        this.put("scopes_" + dimKey, remove);
    }

    /**
     * The model's dimension numbers are loaded once, and each call returns a new array from the
     * cached list.
     */
    @Override
    public String[] getSelectDimKes() {
        if(this.selectDimKeys == null){
            this.selectDimKeys = DimensionServiceHelper.getDimensionNumListByModel(this.modelVo.id);
        }
        return this.selectDimKeys.toArray(new String[0]);
    }

    /**
     * Only the money field is read and written.
     */
    @Override
    public String[] getMeasures() {

        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public String[] getFixDims() {
        List<String> dims = new ArrayList<>(10);
        this.fixScopeParameter.iterator().forEachRemaining(e -> dims.add(e.getKey().getNumber()));
        return dims.toArray(new String[0]);
    }

    /**
     * Maps each fixed dimension to its member number, except that the currency dimension gets the
     * target currency number instead of the fixed source currency.
     */
    @Override
    public Map<String, String> getFixDim2MembNumber() {
        Map<String, String> fixDim2MembNumber = new HashMap<>(5);
        this.fixScopeParameter.iterator().forEachRemaining(e -> {
            String number = e.getKey().getNumber();
            if (number.equals(DimTypesEnum.CURRENCY.getNumber())) {
                fixDim2MembNumber.put(number, this.cvtCurrVo.number);

            } else {
                fixDim2MembNumber.put(number, e.getValue().number);
            }
        });

        return fixDim2MembNumber;
    }

    /**
     * Entries are merged into the cache, and a later value for the same account number overwrites
     * the earlier one.
     */
    @Override
    public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> cacheItems) {
        this.acctExchangeCache.putAll(cacheItems);
    }

    @Override
    public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> cacheItems) {
        this.changeTypeWayCache.putAll(cacheItems);
    }

    /**
     * Returns null for an account number that has not been cached yet.
     */
    @Override
    public ExchangeEnum getCvtExchangeOfAccount(String acctNum) {
        return this.acctExchangeCache.get(acctNum);
    }

    @Override
    public ChangewayEnum getChangeWayOfChangeType(String changeTypeNum) {
        return this.changeTypeWayCache.get(changeTypeNum);
    }

    /**
     * The rate model is filed under the current target currency number, so after
     * switchCvtCurrencyVo it lands under the new currency.
     */
    @Override
    public void setRateModel(RateModel rate) {
        this.rateModel.put(getCvtCurrencyVo().number, rate);

    }

    /**
     * On the first request for a currency the rate is queried with the flag true. If the query
     * throws, null is cached and the exception is rethrown, so later requests skip the query and
     * throw CvtExchangeException. A null rate also throws, with the source and target currency
     * numbers in the message, so this method never returns null.
     */
    @Override
    public RateModel getRateModel(String cvtCurrencyNum) {
        if (!this.rateModel.containsKey(cvtCurrencyNum)) {
            try {
                rateModel.put(cvtCurrencyNum, ExchangeQueryService.queryExchange(this, true, cvtCurrencyNum));
            } catch (Exception e) {
                rateModel.put(cvtCurrencyNum, null);
                throw e;
            }

        }

        if(rateModel.get(cvtCurrencyNum) == null) throw new CvtExchangeException(String.format(ResManager.loadKDString("请维护原币[%1$s]对折算币[%2$s]的汇率。", "CvtContext_0", "fi-bcm-business", new Object[0]), getSrcCurrencyVo().number, cvtCurrencyNum));

        return this.rateModel.get(cvtCurrencyNum);
    }

    @Override
    public boolean willBeConvert() {
        return willBeConvert;
    }

    protected void setWillBeNotConvert() {
        this.willBeConvert = false;
    }

    @Override
    public boolean isForceExec() {
        return this.isForceExec;
    }

    @Override
    public void addSaveValPair(Pair<String[], Object> p) {
        this.saveValPairs.add(p);
    }

    @Override
    public List<Pair<String[], Object>> getSaveValPairs() {
        return this.saveValPairs;
    }

    @Override
    public DChangeTypeEnum getScenarioInputChangType() {
        return this.dchangeTypeEnum;
    }

    /**
     * getPrePeriod and getFyOfPrePeriod share one lazy load that sets both fields together.
     */
    @Override
    public String getPrePeriod() {
        if (this.prePeriod == null) {
            this.initPrePeriodAndFy();
        }

        return this.prePeriod;
    }

    @Override
    public String getFyOfPrePeriod() {
        if (this.prePeriodFy == null) {
            this.initPrePeriodAndFy();
        }

        return prePeriodFy;
    }

    /**
     * Index 0 of the returned array is used as the year and index 1 as the period, and the
     * trailing true is passed through to PeriodUtils as given.
     */
    private void initPrePeriodAndFy() {
        String[] lastMonthPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelVo().number, getCvtYearVo().number, getCvtPeriodVo().number, true);
        this.prePeriod = lastMonthPeriod[1];
        this.prePeriodFy = lastMonthPeriod[0];
    }

    /**
     * Returns null for any key other than "balance", "profitloss" and "rights".
     */
    @Override
    public ConvertFormulaEnum getConvertFormulaEnumByType(String type) {
        return this.convertFormulaType.get(type);
    }

    @Override
    public String[] getExchangeTypeFilter() {
        return this.exchangeTypeDefaultFilter;
    }

    /**
     * The member is cached only when it is non-empty, so a null or empty result is queried again
     * on the next call.
     */
    @Override
    public String getRelaWithParentMemb() {
        if(StringUtils.isEmpty(this.orgRelaMemb)){
            orgRelaMemb = new OrgRelaMembSupplier(getCvtOrgVo().id, getCvtOrgVo().number, getModelVo().id).access(getCvtOrgVo().number);
        }

        return orgRelaMemb;
    }

    /**
     * Removes, from the caller's own set, the account numbers already cached. For example, {A, B}
     * with A cached leaves {B}. A null set is ignored.
     */
    @Override
    public void removeHasQueryAccountCvtExchange(Set<String> newList) {
        if(newList == null) return;
        newList.removeAll(this.acctExchangeCache.keySet());
    }

    @Override
    public void removeHasQueryChangeTypeChangeWay(Set<String> newList) {
        if(newList == null) return;
        newList.removeAll(this.changeTypeWayCache.keySet());
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return this.isNeedMonitorDataStatus;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean isMonitored) {
        this.isNeedMonitorDataStatus = isMonitored;
    }

    /**
     * Unlike getRateModel, this queries with the flag false, caches and returns a null result
     * without throwing, and caches nothing when the query throws.
     */
    @Override
    public RateModel getPreRateModel(String cvtCurrencyNum) {
        if(!this.preRateModel.containsKey(cvtCurrencyNum)){
            preRateModel.put(cvtCurrencyNum, ExchangeQueryService.queryExchange(this, false, cvtCurrencyNum));
        }

        return this.preRateModel.get(cvtCurrencyNum);
    }

    @Override
    public boolean isFirstPeriod() {
        return PeriodUtils.isFirstPeriod(getModelVo().number, getCvtPeriodVo().number);
    }

    /**
     * Never filters: returns false for every row and account type.
     */
    @Override
    public boolean filterRecord(Row row, String... acctType) {
        return false;
    }

    /**
     * The user data map is created on the first put and is shared with get, removeScope and the
     * process setting.
     */
    @Override
    public <K, V> void put(K k, V v) {
        if(this.userDefineData == null){
            this.userDefineData = new HashMap<>(16);
        }
        this.userDefineData.put(k, v);
    }

    /**
     * The cast is unchecked, so the caller's expected type must match the stored value. A missing
     * key or an empty map gives null.
     */
    @Override
    public <K, V> V get(K k) {
        if(this.userDefineData == null){
            return null;
        }

        return (V)this.userDefineData.get(k);
    }

    /**
     * Returns the previous target currency so the caller can restore it after a run in another
     * currency.
     */
    @Override
    public SimpleVo switchCvtCurrencyVo(SimpleVo newVal) {
        SimpleVo oldVal = this.cvtCurrVo;
        this.cvtCurrVo = newVal;

        return oldVal;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    @Override
    public Object getTemplateId() {
        return this.templateId;
    }

    /**
     * Loads once and caches the change type numbers of the model that are not to be cleared. BOP
     * is added by number only when a change type dimension exists, and early-year-turn change
     * types are added through an or condition.
     */
    @Override
    public List<String> getNoClearChangeType() {
        if(noclearChangeTypes==null){
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelVo().id);

            //如果存在变动类型维度，加上期初类型
            if(MemberReader.isExistChangeTypeDimension(getModelVo().number)){
                qfBuilder.add("number","in", new String[]{"BOP"});
            }
            qfBuilder.or("changeway","=", ChangewayEnum.EARLYYEARTURN.index);

            noclearChangeTypes =BusinessDataServiceHelper.loadFromCache("bcm_changetypemembertree", "number", qfBuilder.toArray()).values()
                    .stream().map(d -> d.getString("number")).collect(Collectors.toList());
        }
        return noclearChangeTypes;
    }

    @Override
    public String getConvertAudittrial(){
        return this.convertAudittrial;
    }

    @Override
    public String getCvtDiffAudittrial(){
        return this.cvtDiffAudittrial;
    }

    @Override
    public IDNumberTreeNode getEntityInputTraDif(){
        return entityInputTraDif;
    }

    /**
     * Always true here, so the finished check in init is not bypassed by this flag.
     */
    @Override
    public boolean isConvertAll() {
        return true;
    }

    /**
     * Falls back to "Rpt" when no process has been stored.
     */
    @Override
    public String getProcess() {
        return this.get("process")!=null?(String)this.get("process"): "Rpt";
    }

    /**
     * An org number containing "_" is cut to the part before the first underscore, and its entity
     * id is used when found with an id above 0. For example, "A01_X" is looked up as "A01". The
     * status currency is the target currency, or the source currency when no target is set.
     */
    private void initPcFlowStatus(){
        Long orgId = getCvtOrgVo().id;
        String orgNumber = getCvtOrgVo().number;
        if(orgNumber.contains("_")){
            orgNumber = orgNumber.split("_")[0];
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelVo().number,orgNumber);
            if(orgNode.getId()>0) orgId = orgNode.getId();
        }
        String currencyNum = getCvtCurrencyVo()==null?getSrcCurrencyVo().number:getCvtCurrencyVo().number;
        status = McStatus.getMcStatusByCurrencyNumber(getModelVo().id,orgId,getScenarioVo().id,getCvtYearVo().id,getCvtPeriodVo().id,currencyNum);
        periodStatus = PeriodSettingHelper.checkPeriodStatus(getModelVo().id, orgNumber,getScenarioVo().id, getCvtYearVo().id,getCvtPeriodVo().id, "datastatus");

    }

    /**
     * Loads the statuses on demand for contexts whose constructor did not call initPcFlowStatus.
     */
    @Override
    public boolean checkPcFlowStatusIsSubmit() {
        if(status==null){
            this.initPcFlowStatus();
        }
        return status.getPcFlow().isSubmit();
    }

    /**
     * The stored Boolean is unboxed here after the lazy load.
     */
    @Override
    public boolean checkPeriodStatusIsOpen() {
        if(periodStatus==null){
            this.initPcFlowStatus();
        }
        return periodStatus;
    }

    /**
     * These setters only store values and trigger no reinitialization, which leaves initialization
     * to the caller.
     */
    public void setModelVo(SimpleVo modelVo) {
        this.modelVo = modelVo;
    }

    public void setCvtCurrVo(SimpleVo cvtCurrVo) {
        this.cvtCurrVo = cvtCurrVo;
    }

    public void setFixScopeParameter(FixScopeParameter fixScopeParameter) {
        this.fixScopeParameter = fixScopeParameter;
    }
}
