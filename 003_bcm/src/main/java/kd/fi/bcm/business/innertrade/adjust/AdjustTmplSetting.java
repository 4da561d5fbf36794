/*
 * Mutable bean for an inner-trade adjustment setting: a header with model, template, scenario,
 * period and organisation ids, plus a set of entry rows. Each entry holds its account and
 * dimension members as an id plus a number string, with entity, company, debit and credit text.
 * The class has no logic of its own: it only stores what callers set and returns it unchanged.
 * Collections are kept by reference, not copied.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Set;

/**
 * 内部交易抵销分录设置：表头及各分录行。
 */
public class AdjustTmplSetting {

    /**
     * Primitive long, so an unset id reads as 0 and cannot be told apart from a real 0.
     */
    private long id;

    /**
     * Like id, each header id from modelId through multigaapId is a primitive long that defaults
     * to 0 until its setter is called.
     */
    private long modelId;

    private long templateId;

    private long scenarioId;

    /**
     * Free text that is stored as given; this class checks it against no set of allowed states.
     */
    private String status;

    private String number;

    private String name;

    /**
     * Business type and journal type are plain strings with no validation here; both are null
     * until set.
     */
    private String businessType;

    private String journalType;

    private long processId;

    private String description;

    private long yearId;

    private long periodId;

    private long mergeOrgId;

    private long currencyId;

    /**
     * Int code stored as given with no range check; it reads 0 until set.
     */
    private int linkageType;

    private long audittrailId;

    private long datasortId;

    private long multigaapId;

    /**
     * Null until setEntryCol is called. The set is held by reference, so adding or removing
     * entries through the getter changes this setting.
     */
    private Set<Entry> entryCol;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public int getLinkageType() {
        return linkageType;
    }

    public void setLinkageType(int linkageType) {
        this.linkageType = linkageType;
    }

    public long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public long getDatasortId() {
        return datasortId;
    }

    public void setDatasortId(long datasortId) {
        this.datasortId = datasortId;
    }

    public void setMultigaapId(long multigaapId) {
        this.multigaapId = multigaapId;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    /**
     * One row of the setting. It overrides neither equals nor hashCode, so the entry set compares
     * rows by identity: two entries with identical fields are both kept.
     */
    public static class Entry {

        /**
         * Primitive long, 0 until set, as with the header ids.
         */
        private long id;

        /**
         * The account, and each dimension below, is kept twice: as a long id and as a number
         * string. The class does not keep the two in step, so setting one leaves the other
         * unchanged.
         */
        private long account;

        private String accountNum;

        private long audittrail;

        private String audittrailNum;

        /**
         * Six generic dimension slots follow the same id-plus-number pattern; this class does not
         * fix which dimension each slot holds.
         */
        private long dim1;

        private String dim1Num;

        private long dim2;

        private String dim2Num;

        private long dim3;

        private String dim3Num;

        private long dim4;

        private String dim4Num;

        private long dim5;

        private String dim5Num;

        private long dim6;

        private String dim6Num;

        /**
         * Data sort, multigaap and change type use the same paired layout, with 0 and null as
         * their unset values.
         */
        private long datasort;

        private String datasortNum;

        private long multigaap;

        private String multigaapNum;

        private long changetype;

        private String changetypeNum;

        /**
         * Entity and the two company fields are held only as strings, with no id counterpart.
         */
        private String entity;

        private String mycompany;

        private String opcompany;

        /**
         * Debit and credit amounts are strings, not numbers; this class does no parsing or
         * arithmetic on them.
         */
        private String debit;

        private String credit;

        /**
         * Primitive boolean, so it is false until set.
         */
        private boolean bn;

        /**
         * Null until set and held by reference; the getter returns the same set.
         */
        private Set<String> fieldIds;

        /**
         * 0 when unset. The entry set promises no iteration order, so any row order has to come
         * from a value such as this one.
         */
        private int seq;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getAccount() {
            return account;
        }

        public void setAccount(long account) {
            this.account = account;
        }

        public String getAccountNum() {
            return accountNum;
        }

        public void setAccountNum(String accountNum) {
            this.accountNum = accountNum;
        }

        public long getAudittrail() {
            return audittrail;
        }

        public void setAudittrail(long audittrail) {
            this.audittrail = audittrail;
        }

        public String getAudittrailNum() {
            return audittrailNum;
        }

        public void setAudittrailNum(String audittrailNum) {
            this.audittrailNum = audittrailNum;
        }

        public long getDim1() {
            return dim1;
        }

        public void setDim1(long dim1) {
            this.dim1 = dim1;
        }

        public String getDim1Num() {
            return dim1Num;
        }

        public void setDim1Num(String dim1Num) {
            this.dim1Num = dim1Num;
        }

        public long getDim2() {
            return dim2;
        }

        public void setDim2(long dim2) {
            this.dim2 = dim2;
        }

        public String getDim2Num() {
            return dim2Num;
        }

        public void setDim2Num(String dim2Num) {
            this.dim2Num = dim2Num;
        }

        public long getDim3() {
            return dim3;
        }

        public void setDim3(long dim3) {
            this.dim3 = dim3;
        }

        public String getDim3Num() {
            return dim3Num;
        }

        public void setDim3Num(String dim3Num) {
            this.dim3Num = dim3Num;
        }

        public long getDim4() {
            return dim4;
        }

        public void setDim4(long dim4) {
            this.dim4 = dim4;
        }

        public String getDim4Num() {
            return dim4Num;
        }

        public void setDim4Num(String dim4Num) {
            this.dim4Num = dim4Num;
        }

        public long getDim5() {
            return dim5;
        }

        public void setDim5(long dim5) {
            this.dim5 = dim5;
        }

        public String getDim5Num() {
            return dim5Num;
        }

        public void setDim5Num(String dim5Num) {
            this.dim5Num = dim5Num;
        }

        public long getDim6() {
            return dim6;
        }

        public void setDim6(long dim6) {
            this.dim6 = dim6;
        }

        public String getDim6Num() {
            return dim6Num;
        }

        public void setDim6Num(String dim6Num) {
            this.dim6Num = dim6Num;
        }

        public long getDatasort() {
            return datasort;
        }

        public void setDatasort(long datasort) {
            this.datasort = datasort;
        }

        public String getDatasortNum() {
            return datasortNum;
        }

        public void setDatasortNum(String datasortNum) {
            this.datasortNum = datasortNum;
        }

        public long getMultigaap() {
            return multigaap;
        }

        public void setMultigaap(long multigaap) {
            this.multigaap = multigaap;
        }

        public String getMultigaapNum() {
            return multigaapNum;
        }

        public void setMultigaapNum(String multigaapNum) {
            this.multigaapNum = multigaapNum;
        }

        public long getChangetype() {
            return changetype;
        }

        public void setChangetype(long changetype) {
            this.changetype = changetype;
        }

        public String getChangetypeNum() {
            return changetypeNum;
        }

        public void setChangetypeNum(String changetypeNum) {
            this.changetypeNum = changetypeNum;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getDebit() {
            return debit;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isBn() {
            return bn;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        public Set<String> getFieldIds() {
            return fieldIds;
        }

        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
