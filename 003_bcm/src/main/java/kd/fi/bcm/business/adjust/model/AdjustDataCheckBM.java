/*
 * Wraps one adjustment data row for balance checking. The constructor copies the row's grouping,
 * amount, rate and type fields, plus the member id of each scheme dimension, into plain fields,
 * and callers read or change those copies. updateDy writes the group, sequence, amount and rate
 * fields back onto the same DynamicObject, so changes made through the setters reach the row only
 * when updateDy is called.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scheme.SchemeContext;

//BM = balance model
public class AdjustDataCheckBM implements IAdjustDataModel{
    private DynamicObject adjustDataDy;
    private long entity;
    private long merge;
    private String process;
    private String groumnum;
    private String seq;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal summoney;
    private BigDecimal cvtbeforedebit;
    private BigDecimal cvtbeforecredit;
    private BigDecimal cvtbeforesummoney;
    private BigDecimal rate;
    private BigDecimal differ;
    private String entryrowtype;
    private String entrysource;
    private String isdefaultcurrency;
    /**
     * Maps each dimension's mapped field name to the member id held in that field, with one entry
     * per scheme dimension, filled once in the constructor.
     */
    private Map<String, Long> spreadMembEntry;

    public AdjustDataCheckBM(DynamicObject adjustDataDy, SchemeContext schemeContext){
        this.adjustDataDy = adjustDataDy;
        this.spreadMembEntry = new HashMap<>(16);
        // groupnum and dseq become the row and column keys under which AdjustCheckBalanceContext
        // files this wrapper.
        this.groumnum = adjustDataDy.getString("groupnum");
        this.seq = adjustDataDy.getString("dseq");
        this.debit = adjustDataDy.getBigDecimal("debit");
        this.credit = adjustDataDy.getBigDecimal("credit");
        this.summoney = adjustDataDy.getBigDecimal("summoney");
        this.cvtbeforedebit = adjustDataDy.getBigDecimal("cvtbeforedebit");
        this.cvtbeforecredit = adjustDataDy.getBigDecimal("cvtbeforecredit");
        this.cvtbeforesummoney = adjustDataDy.getBigDecimal("cvtbeforesummoney");
        this.differ = adjustDataDy.getBigDecimal("differ");
        this.rate = adjustDataDy.getBigDecimal("rate");
        this.entryrowtype = adjustDataDy.getString("entryrowtype");
        this.entrysource =  adjustDataDy.getString("entrysource");
        this.isdefaultcurrency = adjustDataDy.getString("isdefaultcurrency");
        this.entity = adjustDataDy.getLong("entity.id");
        // When merge.id is 0, the entity id of the row's adjustment is used instead. For example,
        // merge.id 0 with adjust.entity.id 42 gives merge 42.
        this.merge = adjustDataDy.getLong("merge.id") == 0L ? adjustDataDy.getLong("adjust.entity.id") : adjustDataDy.getLong("merge.id");
        this.process = adjustDataDy.getString("process.number");
        schemeContext.getDimensions().forEach((dimension) -> {
            // Each id is read from the field named by fieldmapped with .id appended.
            spreadMembEntry.put(dimension.getFieldmapped(), adjustDataDy.getLong(dimension.getFieldmapped() + ".id"));
        });
    }
    @Override
    public DynamicObject getAdjustDataDy() {
        return this.adjustDataDy;
    }
    @Override
    public long getEntity() {
        return this.entity;
    }
    @Override
    public long getMerge() {
        return this.merge;
    }
    @Override
    public String getProcess() {
        return this.process;
    }
    @Override
    public String getGroumnum() {
        return this.groumnum;
    }

    public void setGroumnum(String groumnum) {
        this.groumnum = groumnum;
    }
    @Override
    public String getSeq() {
        return this.seq;
    }
    @Override
    public Map<String, Long> getSpreadMembEntry() {
        return this.spreadMembEntry;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
    @Override
    public BigDecimal getDebit() {
        return this.debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }
    @Override
    public BigDecimal getCredit() {
        return this.credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }
    @Override
    public BigDecimal getDiffer() {
        return this.differ;
    }

    public void setDiffer(BigDecimal differ) {
        this.differ = differ;
    }
    @Override
    public BigDecimal getSummoney() {
        return this.summoney;
    }

    public void setSummoney(BigDecimal summoney) {
        this.summoney = summoney;
    }
    @Override
    public BigDecimal getCvtbeforedebit() {
        return cvtbeforedebit;
    }

    public void setCvtbeforedebit(BigDecimal cvtbeforedebit) {
        this.cvtbeforedebit = cvtbeforedebit;
    }

    @Override
    public BigDecimal getCvtbeforecredit() {
        return cvtbeforecredit;
    }

    public void setCvtbeforecredit(BigDecimal cvtbeforecredit) {
        this.cvtbeforecredit = cvtbeforecredit;
    }

    @Override
    public BigDecimal getCvtbeforesummoney() {
        return cvtbeforesummoney;
    }

    public void setCvtbeforesummoney(BigDecimal cvtbeforesummoney) {
        this.cvtbeforesummoney = cvtbeforesummoney;
    }

    @Override
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @Override
    public String getEntryrowtype() {
        return this.entryrowtype;
    }

    @Override
    public String getEntrySource() {
        return this.entrysource;
    }

    public void setEntryrowtype(String entryrowtype) {
        this.entryrowtype = entryrowtype;
    }

    @Override
    public boolean isdefaultcurrency() {
        // True only for the string 1, compared ignoring case. Null or any other value gives false.
        return "1".equalsIgnoreCase(this.isdefaultcurrency);
    }

    public void setIsdefaultcurrency(String isdefaultcurrency) {
        this.isdefaultcurrency = isdefaultcurrency;
    }
    @Override
    public DynamicObject updateDy() {
        // Group number and sequence are written back only when both are non-empty. Emptying either
        // one through a setter leaves the stored values as they were.
        if (StringUtils.isNotEmpty(this.groumnum) && StringUtils.isNotEmpty(this.seq)) {
            this.adjustDataDy.set("groupnum", this.groumnum);
            this.adjustDataDy.set("dseq", this.seq);
        }
        // The amount and rate fields are always written, nulls included. Entity, merge, process,
        // row type, source and the currency flag are not written back, so setEntryrowtype and
        // setIsdefaultcurrency change only this wrapper.
        this.adjustDataDy.set("debit", this.debit);
        this.adjustDataDy.set("credit", this.credit);
        this.adjustDataDy.set("summoney", this.summoney);
        this.adjustDataDy.set("cvtbeforedebit", this.cvtbeforedebit);
        this.adjustDataDy.set("cvtbeforecredit", this.cvtbeforecredit);
        this.adjustDataDy.set("cvtbeforesummoney", this.cvtbeforesummoney);
        this.adjustDataDy.set("rate", this.rate);
        this.adjustDataDy.set("differ", this.differ);
        // Returns the same object it wraps, not a copy.
        return this.adjustDataDy;
    }
}
