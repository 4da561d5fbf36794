/*
 * Holds one report adjustment as a keyed property map on top of DynaEntityObject, with typed
 * getters and setters over string keys that mostly match the "bcm_rptadjust" form fields.
 * loadDynaObj2Model fills a fresh instance from a loaded DynamicObject. It reduces each reference
 * field to its id and puts defaults in place of nulls. The two dimension-entry lists are created
 * in the constructor and only appended to afterwards, so callers share and mutate the same list
 * instances. Several getters give a fallback when the key is unset, but those with no fallback
 * need the matching setter or loadDynaObj2Model to have run first.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustModel extends DynaEntityObject {

    public static final String MODEL = "model";

    /**
     * Key under which the merge node id is stored; getMergeId and setMergeId read and write it
     * rather than a key named after merging.
     */
    protected static final String ENTITY = "entity";

    public static final String SCENARIO = "scenario";

    public static final String PERIOD = "period";

    public static final String YEAR = "year";

    protected static final String MODIFY_TIME = "modifytime";

    protected static final String CREATOR = "creator";

    protected static final String MODIFIER = "modifier";

    protected static final String DESCRIPTION = "description";

    public static final String STATUS = "status";

    protected static final String CHECK_STATUS = "checkstatus";

    protected static final String PROCESS = "process";

    protected static final String AUDIT_TRAIL = "audittrail";

    protected static final String BUSINESS_TYPE = "bussnesstype";

    /**
     * Camel-case key, used both for the model map and when reading the source DynamicObject in
     * loadDynaObj2Model.
     */
    protected static final String CREATE_TIME = "createTime";

    public static final String ENTRY_SOURCE = "entrysource";

    protected static final String INPUT_MODE = "inputmode";

    public static final String JOURNAL_TYPE = "journaltype";

    protected static final String BALANCE_TYPE = "balancetype";

    protected static final String CHECK_RECORD = "checkrecord";

    protected static final String IS_CONTINUOUS = "iscontinuous";

    protected static final String COMMEMB_ENTRY = "commembentry";

    protected static final String MODIFY_STATUS = "modifystatus";
    // ~~~~~~~~~~~~~~~~~~~~~~~~~多币种相关字段~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    protected static final String UPDATE_CYCLE = "updatecycle";

    protected static final String MULTIPLE_CURRENCY = "multiplecurrency";

    protected static final String LINKAGE_LINK_SOURCE = "linkagelinksource";

    /** 分录平台维度 **/
    protected static final String SPREAD_MEMB_ENTRY = "spreadmembentry";

    protected static final String CVT_BEFORE_CURRENCY = "cvtbeforecurrency";

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~提交身份对象相关字段~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    // 提交人id
    protected static final String SUBMITTER = "submitter";
    // 提交时间
    protected static final String SUBMIT_TIME = "submittime";
    // 撤销提交人id
    protected static final String CANCEL_SUBMITTER = "cancelsubmitter";
    // 撤销提交时间
    protected static final String CANCEL_SUBMIT_TIME = "cancelsubmittime";
    // 审核人id
    protected static final String RATIFIER = "ratifier";
    // 审核时间
    protected static final String RATIFY_TIME = "ratifytime";
    // 退审人id
    protected static final String REVIEWER = "reviewer";
    // 退审时间
    protected static final String REVIEW_TIME = "reviewtime";
    // 撤审人id
    protected static final String CALLBACKER = "callbacker";
    // 撤审时间
    protected static final String CALLBACK_TIME = "callbacktime";

    // 合并节点维度编码
    public static final String MERGENODE = "bcm_mergenode";
    // 联动类型
    public static final String LINKCREATETYPE = "linkcreatetype";
    //来源
    public static final String SOURCETYPE = "sourcetype";
    // 借
    public static final String DEBIT = "debit";
    // 贷
    public static final String CREDIT = "credit";

    private static final long serialVersionUID = 1L;

    /**
     * Seeds both entry lists with empty ArrayLists so the add and get methods for entries work on
     * a new instance without a null check. It also fixes the data entity number that
     * getCommonDataEntityNumber and getSpreadDataEntityNumber build on.
     */
    public AdjustModel() {
        put(COMMEMB_ENTRY, new ArrayList<>(10));
        put(SPREAD_MEMB_ENTRY, new ArrayList<>(10));
        this.setDataEntityNumber("bcm_rptadjust");
    }

    /**
     * True when at least one spread dimension entry has the number "bcm_mergenode", meaning the
     * merge node dimension is laid out on the spread. An empty spread list gives false.
     */
    public boolean isMergeinspread() {
        return getSpreadDimensionEntries().stream().anyMatch(entry -> MERGENODE.equals(entry.getNumber()));
    }

    /**
     * Returns the live list stored in the map, not a copy, so adding to the result changes this
     * model.
     */
    public List<CommDimensionEntry> getCommDimensionEntries() {
        return this.get(COMMEMB_ENTRY);
    }

    public void addCommDimensionEntries(CommDimensionEntry e) {
        getCommDimensionEntries().add(e);
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return this.get(SPREAD_MEMB_ENTRY);
    }

    public void addSpreadDimensionEntries(SpreadDimensionEntry e) {
        getSpreadDimensionEntries().add(e);
    }

    public void setModelId(long modelId) {
        this.put(MODEL, modelId);
    }

    /**
     * Casts the stored object with no fallback, unlike the scenario, year and period getters, so
     * the model id must have been set before this is called.
     */
    public long getModelId() {
        return (long) this.get(MODEL);
    }

    public void setScenarioId(long id) {
        this.put(SCENARIO, id);
    }

    /**
     * The two-argument get supplies 0L as the fallback, which matches the 0L that
     * loadDynaObj2Model writes when the scenario reference is null.
     */
    public long getScenarioId() {
        return this.get(SCENARIO, 0L);
    }

    public void setYearId(long id) {
        this.put(YEAR, id);
    }

    public long getYearId() {
        return this.get(YEAR, 0L);
    }

    public void setPeriodId(long id) {
        this.put(PERIOD, id);
    }

    public long getPeriodId() {
        return this.get(PERIOD, 0L);
    }

    public String getData() {
        return this.get("data");
    }

    public void setData(String data) {
        this.put("data", data);
    }

    public String getSpreadJson() {
        return this.get("spreadJson");
    }

    public void setSpreadJson(String spreadJson) {
        this.put("spreadJson", spreadJson);
    }

    public void setJournaltype(int journaltype) {
        this.put(JOURNAL_TYPE, journaltype);
    }

    /**
     * Returns 0 when no journal type has been stored, so callers can read it before any setter has
     * run.
     */
    public int getJournaltype() {
        if (this.get(JOURNAL_TYPE) == null) {
            return 0;
        }
        return (Integer) this.get(JOURNAL_TYPE);
    }

    public void setBalancetype(int balancetype) {
        this.put(BALANCE_TYPE, balancetype);
    }

    /**
     * Has no null guard, unlike getJournaltype, so the balance type must be set before it is read.
     */
    public int getBalancetype() {
        return (Integer) this.get(BALANCE_TYPE);
    }

    public void setStatus(String status) {
        this.put(STATUS, status);
    }

    public String getStatus() {
        return (String) this.get(STATUS);
    }

    public void setCheckStatus(String checkstatus) {
        this.put(CHECK_STATUS, checkstatus);
    }

    public String getCheckStatus() {
        return (String) this.get(CHECK_STATUS);
    }

    public void setAudittrail(long id) {
        this.put(AUDIT_TRAIL, id);
    }

    public long getAudittrail() {
        return (long) this.get(AUDIT_TRAIL);
    }

    public void setProcess(String process) {
        this.put(PROCESS, process);
    }

    public String getProcess() {
        return this.get(PROCESS);
    }

    public void setBussnesstype(String bussnesstype) {
        this.put(BUSINESS_TYPE, bussnesstype);
    }

    public String getBussnesstype() {
        return this.get(BUSINESS_TYPE);
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.put(MULTIPLE_CURRENCY, multiplecurrency);
    }

    /**
     * Treats an unset or empty value as "0". This matches the normalisation loadDynaObj2Model
     * applies when it loads.
     */
    public String getMultiplecurrency() {
        return StringUtils.isEmpty(this.get(MULTIPLE_CURRENCY)) ? "0" : this.get(MULTIPLE_CURRENCY);
    }

    public void setUpdatecycle(String updatecycle) {
        this.put(UPDATE_CYCLE, updatecycle);
    }

    public String getUpdatecycle() {
        return this.get(UPDATE_CYCLE);
    }

    public void setBelongOrg(Long belongOrg) {
        this.put("belongOrg", belongOrg);
    }

    public Long getBelongOrg() {
        return this.get("belongOrg");
    }

    public void setInputMode(String inputMode) {
        this.put(INPUT_MODE, inputMode);
    }

    public String getInputMode() {
        return this.get(INPUT_MODE);
    }

    public void setEntrySource(String entrysource) {
        this.put(ENTRY_SOURCE, entrysource);
    }

    public String getEntrySource() {
        return this.get(ENTRY_SOURCE);
    }

    public Date getCreateTime() {
        return this.get(CREATE_TIME);
    }

    public void setCreateTime(Date createTime) {
        this.put(CREATE_TIME, createTime);
    }

    public Date getModifyTime() {
        return this.get(MODIFY_TIME);
    }

    public void setModifyTime(Date modifyTime) {
        this.put(MODIFY_TIME, modifyTime);
    }

    public long getCreatorId() {
        return this.get(CREATOR);
    }

    public void setCreatorId(long creatorId) {
        this.put(CREATOR, creatorId);
    }

    public long getModifierId() {
        return this.get(MODIFIER);
    }

    public void setModifierId(long modifierId) {
        this.put(MODIFIER, modifierId);
    }

    public String getDescription() {
        return this.get(DESCRIPTION);
    }

    public void setDescription(String description) {
        this.put(DESCRIPTION, description);
    }

    /**
     * Gives 0 for an unset entity key, so a model with no merge node reads as id 0 rather than
     * failing on unboxing.
     */
    public long getMergeId() {
        return this.get(ENTITY) == null ? 0 : this.get(ENTITY);
    }

    public void setMergeId(long entity) {
        this.put(ENTITY, entity);
    }

    public void setIsContinuous(String iscontinuous) {
        this.put(IS_CONTINUOUS, iscontinuous);
    }

    public String getIsContinuous() {
        return this.get(IS_CONTINUOUS);
    }

    public Long getCheckrecordId() {
        return this.get(CHECK_RECORD);
    }

    public void setCheckrecordId(Long checkrecord) {
        this.put(CHECK_RECORD, checkrecord);
    }

    public long getCvtBeforeCurrencyId() {
        return this.get(CVT_BEFORE_CURRENCY, 0L);
    }

    public void setCvtBeforeCurrencyId(long cvtBeforeCurrency) {
        this.put(CVT_BEFORE_CURRENCY, cvtBeforeCurrency);
    }

    public long getTemplateId() {
        return this.get("template", 0L);
    }

    public void setTemplateId(long templateId) {
        this.put("template", templateId);
    }

    /**
     * Falls back to "0" when no modify status is stored.
     */
    public String getModifyStatus() {
        return this.get(MODIFY_STATUS, "0");
    }

    public void setModifyStatus(String modifyStatus) {
        this.put(MODIFY_STATUS, modifyStatus);
    }

    public long getLinkagelinksourceId() {
        return this.get(LINKAGE_LINK_SOURCE, 0L);
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        this.put(LINKAGE_LINK_SOURCE, linkagelinksourceId);
    }

    public long getSubmitterId() {
        return this.get(SUBMITTER);
    }

    public void setSubmitterId(long submitterId) {
        this.put(SUBMITTER, submitterId);
    }

    public Date getSubmitTime() {
        return this.get(SUBMIT_TIME);
    }

    public void setSubmitTime(Date submitTime) {
        this.put(SUBMIT_TIME, submitTime);
    }

    public long getCancelSubmitterId() {
        return this.get(CANCEL_SUBMITTER);
    }

    public void setCancelSubmitterId(long cancelSubmitterId) {
        this.put(CANCEL_SUBMITTER, cancelSubmitterId);
    }

    public Date getCancelSubmitTime() {
        return this.get(CANCEL_SUBMIT_TIME);
    }

    public void setCancelSubmitTime(Date cancelSubmitTime) {
        this.put(CANCEL_SUBMIT_TIME, cancelSubmitTime);
    }

    public long getRatifierId() {
        return this.get(RATIFIER);
    }

    public void setRatifierId(long ratifierId) {
        this.put(RATIFIER, ratifierId);
    }

    public Date getRatifyTime() {
        return this.get(RATIFY_TIME);
    }

    public void setRatifyTime(Date ratifyTime) {
        this.put(RATIFY_TIME, ratifyTime);
    }

    public long getReviewerId() {
        return this.get(REVIEWER);
    }

    public void setReviewerId(long reviewerId) {
        this.put(REVIEWER, reviewerId);
    }

    public Date getReviewTime() {
        return this.get(REVIEW_TIME);
    }

    public void setReviewTime(Date reviewTime) {
        this.put(REVIEW_TIME, reviewTime);
    }

    public long getCallBackerId() {
        return this.get(CALLBACKER);
    }

    public void setCallBackerId(long callBackerId) {
        this.put(CALLBACKER, callBackerId);
    }

    public Date getCallBackTime() {
        return this.get(CALLBACK_TIME);
    }

    public void setCallBackTime(Date callBackTime) {
        this.put(CALLBACK_TIME, callBackTime);
    }

    /**
     * Adds the period keys, the model, process and audit trail keys, and both entry-list keys to
     * the fields the superclass already treats as included. Any of those keys, or anything the
     * superclass accepts, yields true.
     */
    @Override
    public boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || SCENARIO.equals(key) || YEAR.equals(key) || PERIOD.equals(key) ||
               MODEL.equals(key) || PROCESS.equals(key) || AUDIT_TRAIL.equals(key) || COMMEMB_ENTRY.equals(key) ||
               SPREAD_MEMB_ENTRY.equals(key);
    }

    /**
     * Copies one loaded adjustment into this instance. Plain values are copied as they are, and
     * each reference field is turned into its id, or 0L when the reference is absent. Entry rows
     * are appended to the existing lists rather than replacing them, so calling this twice on the
     * same instance duplicates the comm and spread entries. Intended use is once, on a newly
     * constructed model.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        // Shared null test handed to every defaultIfNull call below, so the id-extracting lambda
        // only ever runs on a non-null object.
        Predicate<Object> p = t -> t == null;
        this.setId(dyna.getLong("id"));
        this.setName(dyna.getString("name"));
        this.setNumber(dyna.getString("number"));
        // Example: when the model reference is null, 0L is stored. When it holds an object whose
        // "id" is 42, then 42 is stored.
        this.setModelId(defaultIfNull(p, dyna.getDynamicObject(MODEL), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setScenarioId(
                defaultIfNull(p, dyna.getDynamicObject(SCENARIO), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setYearId(defaultIfNull(p, dyna.getDynamicObject(YEAR), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setPeriodId(defaultIfNull(p, dyna.getDynamicObject(PERIOD), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setAudittrail(
                defaultIfNull(p, dyna.getDynamicObject(AUDIT_TRAIL), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setMergeId(defaultIfNull(p, dyna.getDynamicObject(ENTITY), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCreatorId(defaultIfNull(p, dyna.getDynamicObject(CREATOR), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setModifierId(
                defaultIfNull(p, dyna.getDynamicObject(MODIFIER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCreateTime(dyna.getDate(CREATE_TIME));
        this.setModifyTime(dyna.getDate(MODIFY_TIME));
        this.setData(dyna.getString("data"));
        // The source field is the lower-case "spreadjson", while setSpreadJson stores it under the
        // camel-case "spreadJson" key.
        this.setSpreadJson(dyna.getString("spreadjson"));
        this.setStatus(dyna.getString(STATUS));
        this.setCheckStatus(dyna.getString(CHECK_STATUS));
        this.setProcess(dyna.getString(PROCESS));
        this.setJournaltype(dyna.getInt(JOURNAL_TYPE));
        this.setBalancetype(dyna.getInt(BALANCE_TYPE));
        this.setDescription(dyna.getString(DESCRIPTION));
        this.setIsContinuous(dyna.getString(IS_CONTINUOUS));
        // getLong gives a primitive, so the stored check record id is always a non-null Long after
        // loading.
        this.setCheckrecordId(dyna.getLong(CHECK_RECORD));
        // A null entry source becomes "0". An empty string is kept as it is, because the predicate
        // only tests for null.
        this.setEntrySource(defaultIfNull(p, dyna.getString(ENTRY_SOURCE), "0", v -> (String) v));
        // Reads the raw id column of the template catalog reference as a string instead of going
        // through the referenced object.
        this.setTemplatecatalog(dyna.getString("templatecatalog_id"));
        // Unlike entry source, an empty string here is also replaced with "0".
        this.setMultiplecurrency(
                StringUtils.isEmpty(dyna.getString(MULTIPLE_CURRENCY)) ? "0" : dyna.getString(MULTIPLE_CURRENCY));
        this.setBussnesstype(dyna.getString(BUSINESS_TYPE));
        // A null source type defaults to the AUTO enum value written as a string.
        this.setSourceType(defaultIfNull(p, dyna.getString(SOURCETYPE), ElimRptAdjSourceTypeEnum.AUTO.getValue() + "", v -> (String) v));
        this.setUpdatecycle(dyna.getString(UPDATE_CYCLE));
        // Reads the belong-org id column directly, so the value is a primitive long boxed into the
        // Long setter.
        this.setBelongOrg(dyna.getLong("belongOrg_id"));
        this.setInputMode(dyna.getString(INPUT_MODE));
        this.setCvtBeforeCurrencyId(
                defaultIfNull(p, dyna.getDynamicObject(CVT_BEFORE_CURRENCY), 0L, v -> ((DynamicObject) v).getLong("id")));
        // Each entry loader is built with this model and handed a supplier of it, and whatever it
        // returns is appended to the list created in the constructor.
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection(COMMEMB_ENTRY);
        getCommDimensionEntries().addAll(new CommDimensionEntry(AdjustModel.this).loadDynaObject(entries, () -> this));
        entries = dyna.getDynamicObjectCollection(SPREAD_MEMB_ENTRY);
        getSpreadDimensionEntries()
                .addAll(new SpreadDimensionEntry(AdjustModel.this).loadDynaObject(entries, () -> this));
        // Reads the template id through the dotted property path on the reference instead of
        // extracting it from the referenced object.
        this.setTemplateId(dyna.getLong("template.id"));
        this.setLinkagelinksourceId(dyna.getLong(LINKAGE_LINK_SOURCE));
        // A null read here is stored as null, and getModifyStatus then turns it into "0".
        this.setModifyStatus(dyna.getString(MODIFY_STATUS));
        //set提交身份信息
        this.setSubmitterId(defaultIfNull(p, dyna.getDynamicObject(SUBMITTER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setSubmitTime(dyna.getDate(SUBMIT_TIME));
        this.setCancelSubmitterId(
                defaultIfNull(p, dyna.getDynamicObject(CANCEL_SUBMITTER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCancelSubmitTime(dyna.getDate(CANCEL_SUBMIT_TIME));
        this.setRatifierId(defaultIfNull(p, dyna.getDynamicObject(RATIFIER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setRatifyTime(dyna.getDate(RATIFY_TIME));
        this.setReviewerId(defaultIfNull(p, dyna.getDynamicObject(REVIEWER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setReviewTime(dyna.getDate(REVIEW_TIME));
        this.setCallBackerId(
                defaultIfNull(p, dyna.getDynamicObject(CALLBACKER), 0L, v -> ((DynamicObject) v).getLong("id")));
        this.setCallBackTime(dyna.getDate(CALLBACK_TIME));
        this.setLinkCreateType(dyna.getString(LINKCREATETYPE));
    }

    public String getLinkCreateType() {
        return (String) this.get(LINKCREATETYPE);
    }

    public void setLinkCreateType(String linkcreatetype) {
        this.put(LINKCREATETYPE, linkcreatetype);
    }

    public String getSourceType() {
        return (String) this.get(SOURCETYPE);
    }

    public void setSourceType(String sourceType) {
        this.put(SOURCETYPE, sourceType);
    }

    public void setTemplatecatalog(String templatecatalog) {
        this.put("templatecatalog", templatecatalog);
    }

    public String getTemplatecatalog() {
        return this.get("templatecatalog");
    }

    @Override
    public String getCommonDataEntityNumber() {
        // Entry entity path for the common dimension rows, formed as the base entity number, a
        // dot, then the entry key.
        return "bcm_rptadjust." + COMMEMB_ENTRY;
    }

    @Override
    public String getSpreadDataEntityNumber() {
        return "bcm_rptadjust." + SPREAD_MEMB_ENTRY;
    }

    /**
     * 获取一个值，满足判定条件时取默认值，否则取转换后的值
     * 
     * @param p
     *            判定条件
     * @param v
     *            原值
     * @param defaultValue
     *            默认值
     * @param f
     *            原值的转换函数
     * @return 默认值或转换后的值
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object,R> f) {
        // Returns the default without calling f when the predicate holds, which keeps f from being
        // applied to a value the caller flagged, such as a null reference.
        if (p.test(v)) {
            return defaultValue;
        }else {
            return f.apply(v);
        }
    }
}
