/*
 * Scheduled job that deletes rows of t_bcm_mytemplatelist on the bcm route whose creation time is
 * more than a day old or missing.
 */
package kd.fi.bcm.business.template.task;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class MyTemplateListCleanTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LocalDateTime localDateTime = LocalDateTime.now().minusDays(1);
        // The cutoff is the same clock time one day earlier in the server's default zone; a run at
        // 10:00 removes rows created before 10:00 the day before.
        Date date = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
        DB.execute(DBRoute.of("bcm"), "DELETE FROM t_bcm_mytemplatelist WHERE frecordcreatetime < ? or frecordcreatetime IS NULL", new Object[] {date});
    }
}
