/*
 * Copies every t_bcm_checktmplperiod row into t_bcm_checktmpleffective. Each copy keeps the row's
 * fid, gets a fresh global entry id, seq 0 and effective year 0, takes fbasedataid as the
 * effective period, and sets apply type and year scope to "1".
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class CheckTmplPeriodUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		try {
			DataSet ds = DB.queryDataSet("find_checktmplperiod_data", DBRoute.of("bcm"),
					"select fid,fbasedataid from t_bcm_checktmplperiod", null);
			List<Object[]> paramList = new ArrayList<>(16);
			// A null dataset or an empty table leaves the list empty, and then nothing is
			// inserted.
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				// Values follow the column order of the insert: fid, fentryid, fseq,
				// feffectiveyear, feffectiveperiod, fapplytype, fyearscope.
				paramList.add(new Object[] { row.getLong("fid"),GlobalIdUtil.genGlobalLongId(), 0, 0, row.getLong("fbasedataid"),"1","1"});
			}

			// All rows go out in one batch; any failure is rethrown, so the step reports it.
			if (paramList.size() > 0) {
				String insertSql = "INSERT INTO t_bcm_checktmpleffective (fid,fentryid,fseq,feffectiveyear,feffectiveperiod,fapplytype,fyearscope) VALUES  (?,?,?,?,?,?,?)";
				DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return super.upgrade();
	}
	

}
