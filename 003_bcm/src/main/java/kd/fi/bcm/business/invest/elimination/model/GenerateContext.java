/*
 * Per-run context for generating investment elimination data for one org unit in a model,
 * scenario, fiscal year and period. init sorts the model's dimensions into three groups. Common
 * dimensions get one fixed member per run (getCommDimMap). Spread default dimensions come from
 * getSpreadDefaultDim, and getSpreadUserDefineDim returns everything else. Dimension ids, member
 * ids, the unit currency, the control scheme and display names are loaded lazily on first use and
 * cached on the instance. genMemberId can batch-load member ids into the same cache that getMembId
 * reads, saving one query per member.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class GenerateContext extends AbstractContext {

    /**
     * Key is the member entity name joined directly to the member number, with no separator;
     * genMemberId and getMembId must build it the same way.
     */
    private Map<String, Long> membMapIds = new HashMap<>();

    /**
     * User and time are captured once at construction, so everything generated through one context
     * shares the same user id and timestamp.
     */
    private long userId = Long.parseLong(RequestContext.get().getUserId());
    private Date now = TimeServiceHelper.now();
    private long orgUnitId;
    private String orgUnitNumber;
    private Map<String, Long> dimIdMap;
    private String unitCurrencyNum;
    private long unitCurrencyId;
    private long cslId;
    /**
     * LinkedHashSet keeps insertion order, which getSpreadDefaultDim returns as dimension ids.
     */
    private Set<String> commDimNumSet = new LinkedHashSet<>();
    private Set<String> spreadDefaultDimNumSet = new LinkedHashSet<>();
    private Map<String, Long> myCompanyMap = new HashMap<>();
    private Map<String, Long> ICCompanyMap = new HashMap<>();
    private Map<String, String> userDefineFieldMapped;
    private Map<String, Long> investCompanyMap;
    private CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme;
    private List<DynamicObject> sheets;
    private Pair<Long, String> detailEntity;
    private Pair<Long, String> detailEntityCurrency;
    private String modelShowNumber;
    private String yearName;
    private String periodName;

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId) {
        super(modelId, scenarioId, fyId, periodId);
        this.init(orgUnitId, false);
    }

    /**
     * Skips init, so both dimension sets stay empty, orgUnitId stays 0, and dimIdMap is not loaded
     * until getDimIdByNumber or getAllDimMap is called.
     */
    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId){
        super(modelId, scenarioId, fyId, periodId);
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, boolean currencyInSpread) {
        super(modelId, scenarioId, fyId, periodId);
        this.init(orgUnitId, currencyInSpread);
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, List<DynamicObject> sheets) {
        super(modelId, scenarioId, fyId, periodId);
        this.sheets = sheets;
        this.init(orgUnitId, false);
    }

    public GenerateContext(long modelId, long scenarioId, long fyId, long periodId, long orgUnitId, long cslId) {
        super(modelId, scenarioId, fyId, periodId);
        this.cslId = cslId;
        this.init(orgUnitId, false);
    }

    /**
     * Currency goes to the spread set when currencyInSpread is true and to the common set
     * otherwise, never both. The isExistDim calls also load dimIdMap, which getSpreadUserDefineDim
     * relies on. The resulting spread order is entity, account, optional currency, audit trail,
     * change type, internal company, then my company, rule and data sort when present.
     */
    private void init(long orgUnitId, boolean currencyInSpread) {
        this.orgUnitId = orgUnitId;
        commDimNumSet.add(PresetConstant.FY_DIM);
        commDimNumSet.add(PresetConstant.PERIOD_DIM);
        commDimNumSet.add(PresetConstant.SCENE_DIM);
        commDimNumSet.add(PresetConstant.PROCESS_DIM);
        spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);
        spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
        if (currencyInSpread) {
            spreadDefaultDimNumSet.add(PresetConstant.CURRENCY_DIM);
        } else {
            commDimNumSet.add(PresetConstant.CURRENCY_DIM);
        }

        // Audit trail and change type existence comes from MemberReader; the later optional
        // dimensions are checked against this model's dimension map.
        if (MemberReader.isExistAuditTrailDimension(this.getModelId())) {
            spreadDefaultDimNumSet.add(PresetConstant.AUDITTRIAL_DIM);
        }

        if (MemberReader.isExistChangeTypeDimension(this.getModelId())) {
            spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);
        }
        spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);

        // 存在我司维度才传值
        if (isExistDim(PresetConstant.MYCOMPANY_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
        }

        if (isExistDim(PresetConstant.RULE_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);
        }

        if (isExistDim(PresetConstant.DATASORT_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);
        }
    }

    /**
     * Maps dimension id to member id for fiscal year, period, scenario, process and, when currency
     * is common, currency. The process member number is EJE for a CM02 model and EOE otherwise.
     * Currency uses the detail entity's currency number when set, falling back to the org unit's
     * own currency. Members not found resolve to 0 through getMembId.
     */
    public Map<Long, Long> getCommDimMap() {
        Map<Long, Long> map = new LinkedHashMap<>();
        map.put(this.getDimIdByNumber(PresetConstant.FY_DIM), this.getFyId());
        map.put(this.getDimIdByNumber(PresetConstant.PERIOD_DIM), this.getPeriodId());
        map.put(this.getDimIdByNumber(PresetConstant.SCENE_DIM), this.getScenarioId());
        if (DimensionServiceHelper.isCM02Model(this.getModelId())) {
            map.put(this.getDimIdByNumber(PresetConstant.PROCESS_DIM), this.getMembId("bcm_processmembertree", ElimTypeEnum.EJE.getNumber()));
        } else {
            map.put(this.getDimIdByNumber(PresetConstant.PROCESS_DIM), this.getMembId("bcm_processmembertree", ElimTypeEnum.EOE.getNumber()));
        }
        if (commDimNumSet.contains(PresetConstant.CURRENCY_DIM)) {
            map.put(this.getDimIdByNumber(PresetConstant.CURRENCY_DIM), this.getMembId("bcm_currencymembertree", detailEntityCurrency != null ? detailEntityCurrency.p2 : this.getUnitCurrency()));
        }

        return map;
    }

    /**
     * Each number must exist in dimIdMap, since getDimIdByNumber unboxes the looked-up id.
     */
    public List<Long> getSpreadDefaultDim() {
        List<Long> list = new ArrayList<>(this.spreadDefaultDimNumSet.size());
        for (String dim : this.spreadDefaultDimNumSet) {
            list.add(this.getDimIdByNumber(dim));
        }
        return list;
    }

    /**
     * Reads dimIdMap directly without lazy loading, so it needs init or getAllDimMap to have run
     * first. Order follows dimIdMap, with my company already moved before internal company.
     */
    public List<Long> getSpreadUserDefineDim() {
        List<Long> list = new ArrayList<>();
        for (Map.Entry<String, Long> entry : this.dimIdMap.entrySet()) {
            if (!this.commDimNumSet.contains(entry.getKey()) && !this.spreadDefaultDimNumSet.contains(entry.getKey())){
                list.add(entry.getValue());
            }
        }
        return list;
    }

    /**
     * Loaded on first call and reused afterwards.
     */
    public Map<String, String> getUserDefineDimFieldMapped(){
        if (userDefineFieldMapped == null) {
            // 获取自定义维度(字段-维度编码)
            userDefineFieldMapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(this.getModelId(), false);
        }
        return userDefineFieldMapped;
    }

    /**
     * Runs one query per entity name for all numbers in its set, filtered by this model. Numbers
     * with no match are not stored, so a later getMembId for them still queries individually.
     */
    public void genMemberId(Map<String, Set<String>> entityMemNums){
        for (Map.Entry<String, Set<String>> entry : entityMemNums.entrySet()) {
            DynamicObjectCollection members = MemberServiceHelper.queryBaseMember(entry.getKey(), "id,number", new QFilter[]{new QFilter("number", "in", entry.getValue()), new QFilter("model", "=", this.getModelId())});
            for (DynamicObject member : members) {
                membMapIds.put(entry.getKey() + member.getString("number"), member.getLong("id"));
            }
        }
    }

    /**
     * On a cache miss it queries one member by number and model. An unknown number is cached as
     * 0L, so it is not queried again and callers get 0 rather than null.
     */
    public Long getMembId(String entity, String number) {
        return membMapIds.computeIfAbsent(
                entity + number,
                k -> {
                    DynamicObject baseMember = MemberServiceHelper.getBaseMember(entity, "id", new QFilter("number", "=", number).and("model", "=", this.getModelId()));
                    return baseMember == null ? 0L : baseMember.getLong("id");
                }
        );
    }

    public long getUser() {
        return userId;
    }

    public Date getNowTime() {
        return now;
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setOrgUnitId(Long orgUnitId){
        this.orgUnitId = orgUnitId;
    }

    /**
     * Resolved once from the entity member tree by orgUnitId and then cached.
     */
    public String getOrgUnitNumber() {
        if(orgUnitNumber == null){
            IDNumberTreeNode member = MemberReader.findEntityMemberById(this.getModelId(), orgUnitId);
            orgUnitNumber = member.getNumber();
        }
        return orgUnitNumber;
    }

    /**
     * Unboxes the mapped id, so a number that is not a dimension of this model throws
     * NullPointerException instead of returning a default.
     */
    public long getDimIdByNumber(String number) {
        if (dimIdMap == null) {
            initAllDimMap();
        }
        return dimIdMap.get(number);
    }

    /**
     * Does nothing on null or empty input. Otherwise it queries the IC company members, plus my
     * company members only when that dimension exists, and puts number to id into the existing
     * maps. Repeated calls add to the maps and overwrite duplicates.
     */
    public void initMyOrICCompany(Set<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("number", "in", numbers);
        qf.add("model", "=", this.getModelId());
        if (isExistDim(PresetConstant.MYCOMPANY_DIM)) {
            MemberServiceHelper.queryBaseMember("bcm_mycompanymembertree",
                            "id,number", qf.toArray()).forEach(dyna -> myCompanyMap.put(dyna.getString("number"), dyna.getLong("id")));
        }
        MemberServiceHelper.queryBaseMember("bcm_icmembertree",
                        "id,number", qf.toArray()).forEach(dyna -> ICCompanyMap.put(dyna.getString("number"), dyna.getLong("id")));

    }

    public Map<String, Long> getMyCompanyMap() {
        return myCompanyMap;
    }

    public Map<String, Long> getICCompanyMap() {
        return ICCompanyMap;
    }

    /**
     * Keeps the model's dimensions in the order the consumer delivers them, but moves my company
     * to just before internal company. For example, entity, account, internal company, my company
     * and a custom dimension arrive in that order. Internal company's position 2 is recorded, my
     * company is held aside, and inserting it at 2 gives entity, account, my company, internal
     * company, custom. Recorder serves as a mutable holder because the lambda can only capture
     * effectively final locals. If internal company is absent, the index stays 0 and my company
     * goes first.
     */
    private void initAllDimMap() {
        Recorder<Pair<String, Long>> myCompany = new Recorder<>(null);
        Recorder<Integer> index = new Recorder<>(0);
        List<Pair<String, Long>> dimList = new ArrayList<>();
        DimensionServiceHelper.getDimensionBymodelOnConsumer(this.getModelId(), "id,number", d -> {
            String number = d.getString("number");
            Long id = d.getLong("id");
            if (PresetConstant.MYCOMPANY_DIM.equals(number)) {
                myCompany.setRecord(Pair.onePair(number, id));
            } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(number)) {
                index.setRecord(dimList.size());
                dimList.add(Pair.onePair(number, id));
            } else {
                dimList.add(Pair.onePair(number, id));
            }
        });
        // 我司维度插入到往来公司维度之前
        if (myCompany.getRecord() != null) {
            dimList.add((int)index.getRecord(), myCompany.getRecord());
        }
        dimIdMap = new LinkedHashMap<>(dimList.size());
        for (Pair<String, Long> p : dimList) {
            dimIdMap.put(p.p1, p.p2);
        }
    }

    public Map<String, Long> getAllDimMap() {
        if (dimIdMap == null) {
            initAllDimMap();
        }
        return dimIdMap;
    }

    public boolean isExistDim(String dimNum) {
        return getAllDimMap().containsKey(dimNum);
    }

    /**
     * Loads on first use while the number is empty; setCurrencyInfo can supply it instead and
     * avoid the lookup.
     */
    public String getUnitCurrency() {
        if (StringUtils.isEmpty(unitCurrencyNum)) {
            initCurrency();
        }
        return unitCurrencyNum;
    }

    /**
     * Checks the number, not the id, so an id set with an empty number through setCurrencyInfo
     * triggers a reload.
     */
    public long getUnitCurrencyId(){
        if (StringUtils.isEmpty(unitCurrencyNum)) {
            initCurrency();
        }
        return unitCurrencyId;
    }

    public void setCurrencyInfo(String number, long id) {
        unitCurrencyNum = number;
        unitCurrencyId = id;
    }

    /**
     * Reads the org unit's currency number from its entity member, then finds the currency member
     * with that number in this model to get the id. Both loads go through the cache and need
     * orgUnitId to be set.
     */
    private void initCurrency() {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgUnitId, "bcm_entitymembertree", "currency.number");
        unitCurrencyNum = org.getString("currency.number");
        unitCurrencyId = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
                new QFBuilder()
                        .add("model", "=", this.getModelId()).add("number", "=", unitCurrencyNum).toArray()).getLong("id");
    }

    /**
     * Built once from model, cslId, scenario, year and period. cslId is 0 unless the cslId
     * constructor was used.
     */
    public CtrlHoldingCompanyScheme getCtrlHoldingCompanyScheme() {
        if (ctrlHoldingCompanyScheme == null) {
            ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(this.getModelId(), this.getCslId(), this.getScenarioId(), this.getFyId(), this.getPeriodId());
        }
        return ctrlHoldingCompanyScheme;
    }

    public Map<String, Long> getInvestCompanyMap() {
        return investCompanyMap;
    }

    public void setInvestCompanyMap(Map<String, Long> investCompanyMap) {
        this.investCompanyMap = investCompanyMap;
    }

    public Pair<Long, String> getDetailEntity() {
        return detailEntity;
    }

    public void setDetailEntity(Pair<Long, String> detailEntity) {
        this.detailEntity = detailEntity;
    }

    public Pair<Long, String> getDetailEntityCurrency() {
        return detailEntityCurrency;
    }

    public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        this.detailEntityCurrency = detailEntityCurrency;
    }

    public List<DynamicObject> getSheets() {
        return sheets;
    }

    public long getCslId() {
        return cslId;
    }

    /**
     * Cached after the first load and reloaded only while the stored value is empty.
     */
    public String getModelShowNum() {
        if (kd.bos.util.StringUtils.isEmpty(modelShowNumber)) {
            modelShowNumber = MemberServiceHelper.queryMemberFromCache("bcm_model", "number,shownumber", this.getModelId()).getString("shownumber");
        }
        return modelShowNumber;
    }

    /**
     * Year and period names are resolved through the model number and cached the same way.
     */
    public String getFyName() {
        if (StringUtils.isEmpty(yearName)) {
            yearName = MemberReader.findFyMemberById(this.getModelNum(), this.getFyId()).getName();
        }
        return yearName;
    }

    public String getPeriodName() {
        if (StringUtils.isEmpty(periodName)) {
            periodName = MemberReader.findPeriodMemberById(this.getModelNum(), this.getPeriodId()).getName();
        }
        return periodName;
    }
}
