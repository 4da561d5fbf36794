/*
 * Extends the dimension member field with what a single-member picker carries: the dimension, an
 * extra QFilter, the name of a class to call back, two display flags, an operation status and
 * fuzzy search listeners. The class only stores these values; none of its own code reads them.
 */
package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;

/**
 * Single member picker of one dimension: holds the dimension, the extra filter, the class called
 * back on selection and the fuzzy search listeners.
 */
public class BasedataEditSingleMemberF7 extends DimSingleBasedataedit {
    private Long dimId;
    private String dimNumber;
    /**
     * Extra condition on the members offered; null until set.
     */
    private QFilter customFilter;
    /**
     * Held as a class name string, not an instance, so the field keeps no live object.
     */
    private String callBackClassName;
    /**
     * Both flags are false until set.
     */
    private boolean displayAllFyOrPeriodMemb;
    private boolean includeVar;
    private OperationStatus status;
    /**
     * Final and created empty. The getter hands out this live list, so a caller adding to it
     * changes this field's listeners just as addBasedataFuzzySearchListener does.
     */
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>(1);

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public String getCallBackClassName() {
        return callBackClassName;
    }

    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    public boolean isDisplayAllFyOrPeriodMemb() {
        return displayAllFyOrPeriodMemb;
    }

    public void setDisplayAllFyOrPeriodMemb(boolean displayAllFyOrPeriodMemb) {
        this.displayAllFyOrPeriodMemb = displayAllFyOrPeriodMemb;
    }

    public boolean isIncludeVar() {
        return includeVar;
    }

    public void setIncludeVar(boolean includeVar) {
        this.includeVar = includeVar;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public List<BasedataFuzzySearchListener> getFuzzySearchListeners() {
        return fuzzySearchListeners;
    }

    /**
     * No duplicate check: adding the same listener twice keeps two entries.
     */
    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }
}
