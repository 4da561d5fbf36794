/*
 * Scheduled task that deletes each row of t_bcm_reportlist on the bcm database route whose
 * creation date is older than one day or is null.
 */
package kd.fi.bcm.business.reportlist.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 定期清理表t_bcm_reportlist
 * */
public class RptRecordListEntityCleanTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The cutoff is now minus one calendar day in the system default zone, so a run at 10:00
        // removes rows created before 10:00 the previous day.
        LocalDateTime localDateTime = LocalDateTime.now().minusDays(1);
        Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        DB.execute(DBRoute.of("bcm"), "DELETE FROM t_bcm_reportlist WHERE fcreatedate < ? or fcreatedate IS NULL", new Object[]{date});
    }
}
