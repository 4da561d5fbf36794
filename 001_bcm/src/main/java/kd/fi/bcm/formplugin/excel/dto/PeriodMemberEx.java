/*
 * Plain data holder that gives a start and an end as separate month and day numbers, plus a model
 * id, a record id and a modification time.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class PeriodMemberEx {
    /**
     * The month and day fields are plain ints with no range check, and each reads 0 until set.
     */
    private int effday;
    private int effmonth;
    private int expmonth;
    private int expday;
    /**
     * modelId is a Long and may be null, while id is a primitive long that reads 0 until set.
     */
    private Long modelId;
    private long id;
    /**
     * The modification time is the same Date object the caller passed in.
     */
    private Date modifytime;

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }
}
