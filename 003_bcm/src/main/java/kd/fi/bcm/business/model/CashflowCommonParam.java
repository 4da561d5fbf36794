/*
 * Holds one combination of organisation, book type, period and currency numbers plus a set of
 * assistant-dimension strings, with value equality over all five fields. equals and hashCode use
 * the same fields, so two instances with equal values act as one key in hash-based maps and sets.
 */
package kd.fi.bcm.business.model;

import java.util.Objects;
import java.util.Set;

public class CashflowCommonParam {
    private String orgNumber;

    private String bookTypeNumber;

    private String periodNumber;

    private String currencyNumber;

    private Set<String> asstSet;

    public CashflowCommonParam() {
    }

    /**
     * Stores the caller's set itself, so later changes to that set change this object's equality
     * and hash.
     */
    public CashflowCommonParam(String orgNumber, String bookTypeNumber, String periodNumber, String currencyNumber, Set<String> asstSet) {
        this.orgNumber = orgNumber;
        this.bookTypeNumber = bookTypeNumber;
        this.periodNumber = periodNumber;
        this.currencyNumber = currencyNumber;
        this.asstSet = asstSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses getClass rather than instanceof, so an instance of a subclass never
        // equals a CashflowCommonParam.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CashflowCommonParam that = (CashflowCommonParam) o;
        // Two null fields compare as equal. asstSet is compared with Set.equals, so element order
        // does not matter.
        return Objects.equals(orgNumber, that.orgNumber) &&
                Objects.equals(bookTypeNumber, that.bookTypeNumber) &&
                Objects.equals(periodNumber, that.periodNumber) &&
                Objects.equals(currencyNumber, that.currencyNumber) &&
                Objects.equals(asstSet, that.asstSet);
    }

    @Override
    public int hashCode() {
        // If any field changes after the object is used as a hash key, this value changes and the
        // entry can no longer be found.
        return Objects.hash(orgNumber, bookTypeNumber, periodNumber, currencyNumber, asstSet);
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public Set<String> getAsstSet() {
        return asstSet;
    }

    public void setAsstSet(Set<String> asstSet) {
        this.asstSet = asstSet;
    }
}
