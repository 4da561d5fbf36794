/*
 * Base for an adjustment head. Field values go through the subclass's get and set, while this
 * class holds the ordered list of detail entries. addEntry numbers each entry and points it back
 * at this head. Subclasses create entries, register page and spread dimension members, and turn
 * the head and its entries into DynamicObjects in genDynamic. Several setters take an enum and
 * store a value taken from it, and some write two fields at once so that related values stay in
 * step.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public abstract class IAdjustHead implements IAdjust {

    /**
     * getEntrys, entrys and setEntrys all work on this one list. Callers get the list itself, so
     * changes they make to it affect the head.
     */
    protected List<IAdjustEntry> entrys = new ArrayList<>(10);

    /**
     * A missing or zero id is replaced by a new global id and stored, so later calls return the
     * same value. Reading the id can therefore change the head.
     */
    public Long getId() {
        Long id = (Long) get("id");
        if (id == null || id.longValue() == 0) {
            id = GlobalIdUtil.genGlobalLongId();
            set("id", id);
        }
        return id;
    }

    public List<IAdjustEntry> getEntrys() {
        return entrys;
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getNumber() {
        return (String) get("number");
    }

    public void setNumber(String number) {
        set("number", number);
    }

    @Override
    public Long getModelId() {
        return (Long) get("model");
    }

    @Override
    public void setModelId(Long modelId) {
        set("model", modelId);
    }

    @Override
    public Long getScenarioId() {
        return (Long) get("scenario");
    }

    @Override
    public void setScenarioId(Long scenarioId) {
        set("scenario", scenarioId);
    }

    @Override
    public Long getYearId() {
        return (Long) get("year");
    }

    @Override
    public void setYearId(Long yearId) {
        set("year", yearId);
    }

    @Override
    public Long getPeriodId() {
        return (Long) get("period");
    }

    @Override
    public void setPeriodId(Long periodId) {
        set("period", periodId);
    }

    public Long getEntity() {
        return (Long) get("entity");
    }

    /**
     * The entity is also written as belongorg, so the owning organisation always matches it.
     */
    public void setEntity(Long entity) {
        set("entity", entity);
        set("belongorg", entity);
    }

    public String getProcess() {
        return (String) get("process");
    }

    /**
     * Writes the process number and the business type name together. setBussnesstype delegates
     * here, so either setter keeps both fields in step.
     */
    public void setProcess(BusinessTypeEnum bussnesstype) {
        set("process", bussnesstype.getProcessNumber());
        set("bussnesstype", bussnesstype.getName());
    }

    public String getBussnesstype() {
        return (String) get("bussnesstype");
    }

    public void setBussnesstype(BusinessTypeEnum bussnesstype) {
        setProcess(bussnesstype);
    }

    public String getStatus() {
        return (String) get("status");
    }

    public void setStatus(RptAdjustStatusEnum status) {
        set("status", status.status());
    }

    public String getJournaltype() {
        return (String) get("journaltype");
    }

    public void setJournaltype(JournalTypeEnum journaltype) {
        set("journaltype", journaltype.getKey());
    }

    public Integer getBalancetype() {
        return (Integer) get("balancetype");
    }

    public void setBalancetype(BalanceTypeEnum balancetype) {
        set("balancetype", balancetype.getIndex());
    }

    public String getLinkcreatetype() {
        return (String) get("linkcreatetype");
    }

    public void setLinkcreatetype(AdjustLinkCreateEnum linkcreatetype) {
        set("linkcreatetype", linkcreatetype.getStatus());
    }

    public String getDescription() {
        return (String) get("description");
    }

    public void setDescription(String description) {
        set("description", description);
    }

    /**
     * Only the stored string "1" reads as true. "0", any other string or a missing value reads as
     * false.
     */
    public Boolean isMultiplecurrency() {
        return "1".equals((String) get("multiplecurrency"));
    }

    /**
     * Despite its name, this overload is the setter, and it stores "1" or "0".
     */
    public void isMultiplecurrency(boolean isMultiplecurrency) {
        set("multiplecurrency", isMultiplecurrency ? "1" : "0");
    }

    public void setCvtBeforeCurrency(Long cvtbeforecurrency) {
        set("cvtbeforecurrency", cvtbeforecurrency);
    }

    public Long getCvtBeforeCurrency() {
        return (Long) get("cvtbeforecurrency");
    }

    public Long getPermClass() {
        return (Long) get("permission");
    }

    public void setPermClass(Long permClass) {
        set("permission", permClass);
    }

    public String getSourceType() {
        return (String) get("sourcetype");
    }

    public void setSourceType(ElimRptAdjSourceTypeEnum sourcetype) {
        set("sourcetype", sourcetype.getValue() + "");
    }

    /**
     * dseq is the one-based position at the time the entry is added, so the third entry added gets
     * 3. Entries removed later keep their numbers, and nothing renumbers the rest.
     */
    public void addEntry(IAdjustEntry entry) {
        entry.setDseq(entrys.size() + 1);
        entry.setAdjust(this);
        entrys.add(entry);
    }

    public abstract IAdjustEntry newEntry();

    public abstract void addCommonPageMemberDim(Long dimId, Long memberId, Integer seq);

    public abstract void addSpreadMemberDim(Long memberId, Integer seq);

    public abstract Collection<AdjustDimensionEntry> getPageLayoutDim(boolean isLinkPage);

    public abstract Pair<DynamicObject, Collection<DynamicObject>> genDynamic();

    public List<IAdjustEntry> entrys() {
        return entrys;
    }

    /**
     * The replacement list is used as given, and its entries keep whatever dseq and adjust values
     * they already hold.
     */
    public void setEntrys(List<IAdjustEntry> entrys) {
        this.entrys = entrys;
    }

}
