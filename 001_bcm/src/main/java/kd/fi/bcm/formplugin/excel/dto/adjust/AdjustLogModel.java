/*
 * Plain data holder for one log entry: the adjustment id, a code and a status as strings, the
 * operator as a string and the time of the operation.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.util.Date;

/**
 * A change record of an adjustment.
 */
public class AdjustLogModel {
    /**
     * adjustId is a primitive long, so an entry never given one reads 0.
     */
    private long adjustId;
    private String code;
    private String status;
    private String operator;
    /**
     * operateTime is kept and returned as the same Date object.
     */
    private Date operateTime;

    public long getAdjustId() {
        return adjustId;
    }

    public void setAdjustId(long adjustId) {
        this.adjustId = adjustId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }
}
