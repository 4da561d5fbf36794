/*
 * Typed view of one adjustment detail row. Every property is read and written through the IAdjust
 * get and set methods under a fixed key, so an implementation only stores key-value pairs and
 * builds its DynamicObject in genDynamic. Getters cast the stored value directly, so a value of
 * another type fails with ClassCastException, and only getDseq converts. Entries are ordered by
 * group number and then by dseq.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public interface IAdjustEntry extends IAdjust, Comparable<IAdjustEntry> {

    default void setAdjust(Object adjust) {
        set("adjust", adjust);
    }

    default Object getAdjust() {
        return get("adjust");
    }

    default void setDseq(Integer dseq) {
        set("dseq", dseq);
    }

    /**
     * A missing dseq reads as 0. Other types go through their string form, so a Long 5 becomes 5
     * and a non-numeric string throws NumberFormatException.
     */
    default Integer getDseq() {
        Object t = get("dseq");
        if (t == null) {
            return 0;
        }
        return t instanceof Integer ? (Integer) t : Integer.valueOf(t.toString());
    }

    /**
     * Stored as a boxed Long, and this interface has no matching getter.
     */
    default void setMerge(long merge) {
        set("merge", merge);
    }

    default String getDescription() {
        return (String) get("description");
    }

    default void setDescription(String description) {
        set("description", description);
    }

    default Long getEntity() {
        return (Long) get("entity");
    }

    default void setEntity(Long entity) {
        set("entity", entity);
    }

    default String getGroupNum() {
        return (String) get("groupnum");
    }

    default void setGroupNum(String groupNum) {
        set("groupnum", groupNum);
    }

    default Long getCurrencyId() {
        return (Long) get("currency");
    }

    default void setCurrencyId(Long currencyId) {
        set("currency", currencyId);
    }

    default Long getAccountId() {
        return (Long) get("account");
    }

    default void setAccountId(Long accountId) {
        set("account", accountId);
    }

    default Long getProcessId() {
        return (Long) get("process");
    }

    default void setProcessId(Long processId) {
        set("process", processId);
    }

    default Long getAudittrailId() {
        return (Long) get("audittrail");
    }

    default void setAudittrailId(Long audittrailId) {
        set("audittrail", audittrailId);
    }

    default Long getChangeTypeId() {
        return (Long) get("changetype");
    }

    default void setChangeTypeId(Long changeType) {
        set("changetype", changeType);
    }

    default Long getInternalCompanyId() {
        return (Long) get("internalcompany");
    }

    /**
     * Takes a primitive long, so this setter can never store null. getInternalCompanyId can still
     * return null when the key was never set.
     */
    default void setInternalCompanyId(long internalCompany) {
        set("internalcompany", internalCompany);
    }

    default Long getMultigaapId() {
        return (Long) get("multigaap");
    }

    default void setMultigaapId(Long multigaap) {
        set("multigaap", multigaap);
    }

    default Long getDataSort() {
        return (Long) get("datasort");
    }

    default void setDataSort(Long dataSort) {
        set("datasort", dataSort);
    }

    default Long getMyCompanyId() {
        return (Long) get("mycompany");
    }

    default void setMyCompanyId(Long myCompanyId) {
        set("mycompany", myCompanyId);
    }

    default Long getDim1() {
        return (Long) get("dim1");
    }

    /**
     * The dimension setters take a primitive long that is boxed to Long, which matches the cast in
     * the getters.
     */
    default void setDim1(long dim1Id) {
        set("dim1", dim1Id);
    }

    default Long getDim2() {
        return (Long) get("dim2");
    }

    default void setDim2(long dim2Id) {
        set("dim2", dim2Id);
    }

    default Long getDim3() {
        return (Long) get("dim3");
    }

    default void setDim3(long dim3Id) {
        set("dim3", dim3Id);
    }

    default Long getDim4() {
        return (Long) get("dim4");
    }

    default void setDim4(long dim4Id) {
        set("dim4", dim4Id);
    }

    default Long getDim5() {
        return (Long) get("dim5");
    }

    default void setDim5(long dim5Id) {
        set("dim5", dim5Id);
    }

    default Long getDim6() {
        return (Long) get("dim6");
    }

    default void setDim6(long dim6Id) {
        set("dim6", dim6Id);
    }

    default BigDecimal getDebit() {
        return (BigDecimal) get("debit");
    }

    default void setDebit(BigDecimal debit) {
        set("debit", debit);
    }

    default BigDecimal getCredit() {
        return (BigDecimal) get("credit");
    }

    default void setCredit(BigDecimal credit) {
        set("credit", credit);
    }

    default String getEntrySource() {
        return (String) get("entrysource");
    }

    /**
     * Stores the enum's value as a string, so value 2 becomes "2", and getEntrySource returns that
     * string. A null enum throws NullPointerException.
     */
    default void setEntrySource(EntrySourceEnum entrySource) {
        set("entrysource", entrySource.getValue() + "");
    }

    DynamicObject genDynamic();

    @Override
    default int compareTo(IAdjustEntry other) {
        if (other == null) {
            return 1;
        }
        String groupNum = this.getGroupNum();
        Integer seq = this.getDseq();
        String othGroupNum = other.getGroupNum();
        Integer otherSeq = other.getDseq();
        // Group numbers are compared by length first, so numeric strings sort numerically: "9"
        // comes before "10" even though "9" is greater as text. Equal lengths fall back to string
        // order, and equal group numbers fall back to dseq.
        int i = groupNum.length() - othGroupNum.length();
        if (i == 0) {
            i = groupNum.compareTo(othGroupNum);
            return i == 0 ? Integer.compare(seq, otherSeq) : i;
        } else {
            return i > 0 ? 1 : -1;
        }
    }
}
