/*
 * Mutable record of one cell's trace, keyed by model id, search key, year and period. It also
 * carries the last update time, the modifier id and the trace source. All fields are null until
 * set.
 */
package kd.fi.bcm.business.integrationnew.model;

import java.util.Date;

/**
 * 单元格数据追溯记录：按体系、检索键、年度、期间保存追溯来源
 */
public class DataTraceInfo {

    private Long modelId;

    private String searchKey;

    /**
     * Year and period are strings, not ids, so lookups by them compare text.
     */
    private String year;

    private String period;

    /**
     * The Date is stored and returned by reference; changing it outside changes this record.
     */
    private Date updateDate;

    private Long modifierId;

    /**
     * Points to a DataTraceFrom that is held by reference, not copied.
     */
    private DataTraceFrom dtf;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public DataTraceFrom getDtf() {
        return dtf;
    }

    public void setDtf(DataTraceFrom dtf) {
        this.dtf = dtf;
    }
}
