/*
 * Holds the data of one transaction log entry: user, client address, operation type and name,
 * start and end times, elapsed cost and status. Fields are assigned only in the constructors and
 * read through getters, with no setters, so their values are never reassigned after construction.
 * The full constructor serves a finished request, the shorter one a request that has just started.
 */
package kd.fi.bcm.common.auditlog;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class TransactionLogBill {
    /**
     * 用户
     */
    private DynamicObject user;

    /**
     * host Ip
     */
    private String ip;

    /**
     * 操作类型
     */
    private Integer operateType;

    /**
     * 具体操作
     */
    private String operate;

    /**
     * 请求开始时间
     */
    private Date operateBeginTime;

    /**
     * 请求结束时间
     */
    private Date operateEndTime;

    /**
     * 请求耗费时间
     */
    private BigDecimal costtime;


    /**
     * 请求状态(开始和结束)
     */
    private String status;

    public String getStatus() {
        return this.status;
    }

    public DynamicObject getUser() {
        return user;
    }

    public String getIp() {
        return ip;
    }

    public Integer getOperateType() {
        return operateType;
    }

    public String getOperate() {
        return operate;
    }

    public Date getOperateBeginTime() {
        return operateBeginTime;
    }

    public Date getOperateEndTime() {
        return operateEndTime;
    }

    public BigDecimal getCosttime() {
        return costtime;
    }

    /**
     * Used once the request has ended and its end time is known.
     */
    public TransactionLogBill(DynamicObject user, String ip, Integer operateType, String operate, Date operateBeginTime, Date operateEndTime, BigDecimal costtime, String status) {
        this.user = user;
        this.ip = ip;
        this.operateType = operateType;
        this.operate = operate;
        this.operateBeginTime = operateBeginTime;
        this.operateEndTime = operateEndTime;
        this.costtime = costtime;
        this.status = status;
    }

    //请求开始时构造
    public TransactionLogBill(DynamicObject user, String ip, Integer operateType, String operate, Date operateBeginTime, BigDecimal costtime, String status) {
        this.user = user;
        this.ip = ip;
        this.operateType = operateType;
        this.operate = operate;
        this.operateBeginTime = operateBeginTime;
        // operateEndTime is never assigned here and stays null.
        this.costtime = costtime;
        this.status = status;
    }
}
