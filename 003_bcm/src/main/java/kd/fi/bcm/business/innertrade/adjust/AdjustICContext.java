/*
 * Gathers the model, merge organization, scenario, year, period, currency and template inputs of
 * an intercompany adjustment run, and loads the facts derived from them once init is called.
 * Callers build it from ids and then call init, whose order matters: initEntityVersion reads the
 * entity tuple that initModeInfo sets. initModeInfo reads the model's switches and resolves each
 * id into an id/number pair, initTemplateInfo maps template ids to usage, and initAllDims indexes
 * dimensions by number. initEntityVersion collects the longnumbers of organizations at or below
 * the merge org that survive structure and no-merge filtering. Setters replace values without
 * reloading anything.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustICContext {

    private Long modelId;

    //组织id
    private Long mergeOrgId;

    //组织number
    private String mergeOrgNumber;

    //组织longnumber
    private String mergeOrgLongNumber;

    //年id
    private Long yearId;

    //期间id
    private Long periodId;

    //场景id
    private Long scenarioId;

    //币别id
    private Long currencyId;

    /**
     * Set only by the eight-argument constructor; it stays null when the seven-argument one is
     * used.
     */
    private List<Long> processIds;

    //模板id
    private List<Long> tmpIds;

    //是否含审计追踪
    private boolean existAuditTrail;

    // 是否存在变动类型
    private boolean existChangeType;

    // 是否存在数据排序
    private boolean isSpptdatasort;

    // 是否存在多类型规则
    private boolean isSpptmultrule;

    //是否存在母公司维度
    private boolean existsMyCompanyDim;

    //有效组织成员数据
    private Set<String> entityVersion = new HashSet<>(16);

    //维度信息，key为维度编码，value=DyObject
    private Map<String, DynamicObject> allDims = new HashMap<>(16);

    //模板用途，key为ID ,value用途
    private Map<Long, String> tmplUsage = new HashMap<>(16);

    /**
     * 模型信息
     */
    private Pair<Long, String> model;


    /**
     * 合并方案信息
     */
    private Pair<Long, String> scenario;

    /**
     * 合并年信息
     */
    private Pair<Long, String> year;

    /**
     * 合并期间
     */
    private Pair<Long, String> period;

    /**
     * 合并币别
     */
    private Pair<Long, String> currency;

    /**
     * 合并主体
     */
    private Tuple<Long, String, String> entity;



    /**
     * Leaves processIds null; nothing is queried until init runs.
     */
    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
    }

    public AdjustICContext(Long modelId, Long mergeOrgId, Long yearId, Long periodId, Long scenarioId, Long currencyId, List<Long> tmpIds, List<Long> processIds) {
        this.modelId = modelId;
        this.mergeOrgId = mergeOrgId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.scenarioId = scenarioId;
        this.currencyId = currencyId;
        this.tmpIds = tmpIds;
        this.processIds = processIds;
    }

    /**
     * initModeInfo must run before initEntityVersion, which builds its filters from entity.p3, the
     * merge org's longnumber; run earlier, entity would still be null. The other steps read only
     * constructor ids.
     */
    public void init(){
        initTemplateInfo();
        initModeInfo();
        initAllDims();
        initEntityVersion();
    }

    /**
     * 查询模板用途
     */
    private void initTemplateInfo(){
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_papertemplate","id,name,usage",
                new QFilter[]{new QFilter("id","in",tmpIds)});
        // Replaces the initial empty map; if one id came back twice, the merge function keeps the
        // later usage, and templates not found simply have no entry.
        tmplUsage = docs.stream().collect(Collectors.toMap(e->e.getLong("id"), e->e.getString("usage"),(e1,e2)->e2));

    }

    /**
     * 合并主体
     */
    private void initEntityVersion() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, modelId);
        // The org condition is isinnerorg true, widened below to also accept non-leaf members
        // unless ConfigServiceHelper.isHwApp() is true.
        QFilter qFilter=new QFilter("isinnerorg", QCP.equals,Boolean.TRUE);
        // isHwApp 为否时，非叶子组织也纳入查询
        if (!ConfigServiceHelper.isHwApp()) {
            qFilter.or("isleaf", QCP.equals,Boolean.FALSE);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", QCP.equals,Boolean.FALSE);
        // For merge org "G!A" this matches "G!A" itself, its descendants through the LIKE pattern
        // "G!A!%", and the longnumbers that EntityServiceHelper.getParentLongNumber returns for
        // it.
        QFilter longnumberFilter=new QFilter("longnumber",QCP.equals,entity.p3).or("longnumber",QCP.like,entity.p3+"!%");
        longnumberFilter.or("longnumber",QCP.in, EntityServiceHelper.getParentLongNumber(entity.p3));
        qfBuilder.add(longnumberFilter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber, number",qfBuilder.toArray());

        IDNumberTreeNode yearMember = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        // The year is passed by its member number, while scenario and period go by id; the source
        // is marked as check-elimination.
        FilterOrgStructParam orgParam=new FilterOrgStructParam(modelId,scenarioId, yearMember.getNumber(),periodId);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam,doc);

        // Drops every row whose longnumber does not contain the merge org's longnumber as a
        // substring; for merge org "G!A", "G" is dropped while "G!A" and "G!A!B" stay.
        doc.removeIf(e->!e.getString("longnumber").contains(entity.p3));

        entityVersion = doc.stream().map(e->e.getString("longnumber")).collect(Collectors.toSet());
        // A null or empty result leaves entityVersion as built above.
        Set<String> noMergeNums = MergeControlHelper.getNoMergeByNumber(modelId, scenarioId, yearId, periodId);
        if (noMergeNums != null && noMergeNums.size() > 0) {
            // Segments of the merge org's own longnumber are removed first, so the merge org and
            // the path above it are never excluded; with merge org "G!A" and no-merge numbers
            // {"A","C"}, "A" leaves the set, then "G!A!C" and "G!A!C!D" leave entityVersion while
            // "G!A!B" stays.
            noMergeNums.removeIf(num->hasSegment(entity.p3, num));
            entityVersion.removeIf(longNum-> noMergeNums.stream().anyMatch(num->hasSegment(longNum, num)));
        }

    }

    /**
     * Wrapping both sides in "!" makes this a whole-segment match: hasSegment("G!A!C", "C") is
     * true because "!G!A!C!" contains "!C!", but hasSegment("G!A!CX", "C") is false.
     */
    private static boolean hasSegment(String longNum, String num) {
        return ("!" + longNum + "!").contains("!" + num + "!");
    }

    /**
     * 初始化基本信息
     */
    private void initModeInfo() {
        QFilter modelFilter = new QFilter("id", QCP.equals, modelId);
        // The query must find the model; shownumber and the isspptdatasort and isspptmultrule
        // flags come from this row, while the audit-trail, change-type and existsMyCompanyDim
        // checks go through MemberReader and DimensionServiceHelper with its id.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,isspptmultrule, isspptdatasort, defineddim", new QFilter[]{modelFilter});
        //是否含审计追踪
        this.existAuditTrail = MemberReader.isExistAuditTrailDimension(model.getLong("id"));
        //是否含变动类型
        this.existChangeType = MemberReader.isExistChangeTypeDimension(model.getLong("id"));
        //是否存在数据排序
        this.isSpptdatasort = model.getBoolean("isspptdatasort");
        //是否存在多类型规则
        this.isSpptmultrule = model.getBoolean("isspptmultrule");
        //是否存在母公司维度
        this.existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));

        IDNumberTreeNode orgMember = MemberReader.findMemberById(modelId, "bcm_entitymembertree", mergeOrgId);
        // MemberReader signals a missing member with id -1; only the merge org is checked this
        // way, and the loaded message is formatted with the missing id.
        if (orgMember.getId() == -1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织维度未找到组织成员：%s", "AdjustICContext_01", "fi-bcm-business", new Object[0]), mergeOrgId));
        }
        mergeOrgNumber = orgMember.getNumber();
        mergeOrgLongNumber = orgMember.getLongNumber();
        // entity is (id, number, longnumber); p3, the longnumber, is what initEntityVersion
        // filters on.
        this.entity = new Tuple<>(mergeOrgId, mergeOrgNumber, mergeOrgLongNumber);

        // The model pair carries shownumber, not number.
        this.model = Pair.onePair(modelId,model.getString("shownumber"));

        IDNumberTreeNode scenNode = MemberReader.findMemberById(modelId, "bcm_scenemembertree", scenarioId);
        // Scenario, year, period and currency pairs take id and number from the member node,
        // without the -1 check applied to the org.
        this.scenario = Pair.onePair(scenNode.getId(),scenNode.getNumber());

        IDNumberTreeNode fyNode = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId);
        this.year = Pair.onePair(fyNode.getId(),fyNode.getNumber());


        IDNumberTreeNode periodNode = MemberReader.findMemberById(modelId, "bcm_periodmembertree", periodId);
        this.period = Pair.onePair(periodNode.getId(),periodNode.getNumber());

        IDNumberTreeNode curNode = MemberReader.findMemberById(modelId, "bcm_currencymembertree", currencyId);
        this.currency = Pair.onePair(curNode.getId(),curNode.getNumber());

    }


    /**
     * 获取所有的维度信息
     */
    private void initAllDims(){
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", QCP.equals, getModelId()).toArray(), "dseq");
        // Keyed by dimension number; a duplicate number makes Collectors.toMap throw
        // IllegalStateException, and the resulting map does not keep the dseq order of the query.
        allDims = dims.stream().collect(Collectors.toMap(e->e.getString("number"),e->e));

    }


    public Map<String, DynamicObject> getAllDims() {
        return allDims;
    }

    /**
     * Replaces the map wholesale; like every setter here it does not reload anything from the
     * database.
     */
    public void setAllDims(Map<String, DynamicObject> allDims) {
        this.allDims = allDims;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isExistAuditTrail() {
        return existAuditTrail;
    }

    public void setExistAuditTrail(boolean existAuditTrail) {
        this.existAuditTrail = existAuditTrail;
    }

    public boolean isExistChangeType() {
        return existChangeType;
    }

    public void setExistChangeType(boolean existChangeType) {
        this.existChangeType = existChangeType;
    }

    public boolean isSpptdatasort() {
        return isSpptdatasort;
    }

    public void setSpptdatasort(boolean spptdatasort) {
        isSpptdatasort = spptdatasort;
    }

    public boolean isSpptmultrule() {
        return isSpptmultrule;
    }

    public void setSpptmultrule(boolean spptmultrule) {
        isSpptmultrule = spptmultrule;
    }

    public boolean isExistsMyCompanyDim() {
        return existsMyCompanyDim;
    }

    public void setExistsMyCompanyDim(boolean existsMyCompanyDim) {
        this.existsMyCompanyDim = existsMyCompanyDim;
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public String getMergeOrgNumber() {
        return mergeOrgNumber;
    }

    public void setMergeOrgNumber(String mergeOrgNumber) {
        this.mergeOrgNumber = mergeOrgNumber;
    }

    public String getMergeOrgLongNumber() {
        return mergeOrgLongNumber;
    }

    public void setMergeOrgLongNumber(String mergeOrgLongNumber) {
        this.mergeOrgLongNumber = mergeOrgLongNumber;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * Returns the field itself, empty until init runs, so changes made by a caller alter this
     * context's state.
     */
    public Set<String> getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Set<String> entityVersion) {
        this.entityVersion = entityVersion;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }

    public Pair<Long, String> getScenario() {
        return scenario;
    }

    public void setScenario(Pair<Long, String> scenario) {
        this.scenario = scenario;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setYear(Pair<Long, String> year) {
        this.year = year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setPeriod(Pair<Long, String> period) {
        this.period = period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public void setCurrency(Pair<Long, String> currency) {
        this.currency = currency;
    }

    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    public void setEntity(Tuple<Long, String, String> entity) {
        this.entity = entity;
    }

    public List<Long> getTmpIds() {
        return tmpIds;
    }

    public void setTmpIds(List<Long> tmpIds) {
        this.tmpIds = tmpIds;
    }

    /**
     * Empty until init; a template id the query did not return has no entry.
     */
    public Map<Long, String> getTmplUsage() {
        return tmplUsage;
    }

    public void setTmplUsage(Map<Long, String> tmplUsage) {
        this.tmplUsage = tmplUsage;
    }

    /**
     * Null when the seven-argument constructor built this context.
     */
    public List<Long> getProcessIds() {
        return processIds;
    }
}
