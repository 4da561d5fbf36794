/*
 * Scheduled task that purges old rows from t_bcm_datacollectlog on the BCM database route. It also
 * has a helper that maps dynamic objects to their primary keys.
 */
package kd.fi.bcm.business.datacollet;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.BCMConstant;

public class DatacollectLogCleanTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DatacollectLogCleanTask.class);

	// 采集日志保留一周
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {

		// The offset 7*60*60*24 equals 604800, the number of seconds in seven days, taken back
		// from the current time.
		String sql = "delete from t_bcm_datacollectlog where fcollecttime < DATEADD(NOW(), -7*60*60*24)";
		DB.execute(BCMConstant.DBROUTE, sql);
	}

	/**
	 * Returns the primary keys in array order. Null or empty input yields an empty array rather
	 * than null.
	 */
	public static Object[] getPks(DynamicObject[] objArray) {

		if (objArray == null || objArray.length == 0) {

			return new Object[0];
		}

		Object[] pks = new Object[objArray.length];

		for (int i = 0; i < objArray.length; i++) {
			pks[i] = objArray[i].getPkValue();
		}

		return pks;
	}

}
