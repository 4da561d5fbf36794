/*
 * Holds one collect-log line of an integration scheme run: the entity and scheme, by both number
 * and name, plus the status, the error text, and when and by whom the collect ran.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * One collect log line of an integration scheme run.
 */
public class ISSchemesResult {
    private String entityNumber;
    private String entityName;
    private String schemeNumber;
    private String schemeName;
    /**
     * The status is a bare `int` code, so an unset result reads as 0.
     */
    private int status;
    private String error;
    /**
     * The collect time is a `Date` stored as given, not copied.
     */
    private Date collectTime;
    private String collector;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(Date collectTime) {
        this.collectTime = collectTime;
    }

    public String getCollector() {
        return collector;
    }

    public void setCollector(String collector) {
        this.collector = collector;
    }
}
