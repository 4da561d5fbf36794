/*
 * Scheduled task that deletes records from "bcm_error_log" that are older than two months and
 * whose business type is either the back or the audit description.
 */
package kd.fi.bcm.business.adjust.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;

/** 模块名：调整  功能：清理调整相关的日志
 */
public class AdjustOlapLogClearTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        //删除创建时间早于2个月前的调整日志记录
        LocalDateTime localDateTime = LocalDateTime.now().minusMonths(2);
        // The cutoff is computed in the server's default time zone, and only records created
        // strictly before it match.
        QFilter qFilter = new QFilter("createtime", "<", Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
        // Log records with any other business type are left in place, whatever their age.
        qFilter.and("biztype","in", Arrays.asList(AdjustCheckServiceHelper.getBackDesc(), AdjustCheckServiceHelper.getAuditDesc()));
        DeleteServiceHelper.delete("bcm_error_log",qFilter.toArray());
    }
}
