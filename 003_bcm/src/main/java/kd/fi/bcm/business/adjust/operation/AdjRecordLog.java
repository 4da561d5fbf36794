/*
 * Tracks the progress of one adjustment operation in memory and mirrors it into a record-log
 * DynamicObject. loadRecord binds the object and seeds count and status. After that, each mutator
 * changes an atomic counter, a message list or the status, then calls update to copy the state
 * into the object. Status changes flush at once, while counter and message changes flush only
 * after enough calls have piled up. Each flush passes the object to
 * AdjustOperationThreadHelper.updateAdjLogCache, and a flush under a success or error status also
 * saves it through SaveServiceHelper.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class AdjRecordLog {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AdjRecordLog.class);
    //记录日志对象
    private DynamicObject recordLogDy;

    /**
     * 特殊标记
     */
    private String specicalLogSign = "";
    //距上次刷新日志以来的更新次数
    private final AtomicInteger index = new AtomicInteger(0);
    //总共需要处理的数量
    private final AtomicInteger count = new AtomicInteger(0);
    //总共成功的数量
    private final AtomicInteger successConut = new AtomicInteger(0);
    //业务状态
    private int status;
    //错误日志
    private final List<String> errorMsgs = new CopyOnWriteArrayList<String>();
    private final List<String> warningMsgs = new CopyOnWriteArrayList<String>();


    public AtomicInteger getSuccessConut() {
        return successConut;
    }

    /**
     * Call this before anything else, because update does nothing while recordLogDy is null; the
     * object must hold int fields count and status.
     */
    public void loadRecord(DynamicObject recordLogDy) {
        this.recordLogDy = recordLogDy;
        this.count.set(recordLogDy.getInt("count"));
        this.status = recordLogDy.getInt("status");
    }

    /**
     * load record data by record log
     *
     * @param recordLogDy  record log Dynamic object
     * @param specicalLogSign special mark
     */
    public void loadRecord(DynamicObject recordLogDy,String specicalLogSign) {
        this.loadRecord(recordLogDy);
        // A null sign keeps the current value, which starts as an empty string, so the concat in
        // update never sees null.
        if(specicalLogSign != null){
            this.specicalLogSign = specicalLogSign;
        }
    }

    public DynamicObject getRecordLogDy() {
        return this.recordLogDy;
    }

    /**
     * 添加成功的数量
     */
    public void addSuccessCount() {
        this.successConut.incrementAndGet();
        update(false);
    }

    /**
     * 设置计数总数
     */
    public void setCount(int count) {
        this.count.set(count);
        update(false);
    }

    public void addCount(){
        this.count.incrementAndGet();
        update(false);
    }

    public int getCount() {
        return this.count.get();
    }

    public void setSuccessConut(int successConut) {
        this.successConut.set(successConut);
        update(false);
    }

    /**
     * 添加单条错误日志
     */
    public void addErrorMsg(String errorMsg) {
        // Errors carry a fixed marker prefix so they can be told apart from warnings once both are
        // joined into failedlog.
        this.errorMsgs.add("/**ERROR**/" + errorMsg);
        update(false);
    }

    public void addWarningMsg(String errorMsg) {
        this.warningMsgs.add(errorMsg);
        update(false);
    }

    /**
     * 设置业务状态
     */
    public void setStatus(int status) {
        this.status = status;
        update(true);
    }

    /**
     * 开始日志
     */
    public void startLog() {
        setStatus(AdjustOperationStatusEnum.STARTSTATUS.getStatus());
        update(true);
    }

    /**
     * 结束日志
     */
    public void endLog() {
        // The final status depends only on whether any error message was added: one error gives
        // ERRORSTATUS even if every item succeeded.
        setStatus(this.errorMsgs.isEmpty() ? AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus()
                : AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
        update(true);
        log.error(String.format("specicalLogSign : %s;errormsg : %s;warning : %s",specicalLogSign,this.errorMsgs,this.warningMsgs));
    }

    /**
     * 直接刷新日志，通常用在操作结束的时候。
     */
    public void update() {
        update(true);
    }

    /**
     * 更新日志的时候，是否要强制刷新日志
     *
     * @param autoUpdate 布尔变量，是否要自动更新
     */
    private void update(boolean autoUpdate) {
        int successCountCopy = successConut.get();
        if (recordLogDy != null) {
            // Non-forced calls flush once the calls since the last flush reach min(50,
            // successCount * 0.1): 200 successes gives 20, 1000 gives 50, and 0 successes gives 0,
            // so every call flushes.
            if (autoUpdate || index.incrementAndGet() >= Math.min(50, successCountCopy * 0.1)) {
                int countCopy = this.count.get();
                this.recordLogDy.set("status", status);
                this.recordLogDy.set("count", countCopy);
                this.recordLogDy.set("successcount", successCountCopy);
                List<String> msgList = new ArrayList<>(warningMsgs);
                msgList.addAll(errorMsgs);
                this.recordLogDy.set("failedlog", specicalLogSign.concat(String.join(";", msgList)));
                //业务设置的是成功就异常状态，通常是整个操作结束的时候，这时候把总数算出来，保存数据库里。
                if (AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() == status || AdjustOperationStatusEnum.ERRORSTATUS.getStatus() == status) {
                    recordLogDy.set("errorcount", countCopy - successCountCopy);
                    SaveServiceHelper.update(recordLogDy);
                } else{
                    recordLogDy.set("errorcount", errorMsgs.size());
                }
                AdjustOperationThreadHelper.updateAdjLogCache(recordLogDy);
                index.set(0);
            }
        }

    }

    /**
     * 获取失败数量
     */
    public int getFailedCount() {
        // This is derived from the counters, not from the error messages, so it can differ from
        // the errorcount written mid-run.
        return this.count.get() - this.successConut.get();
    }
}
