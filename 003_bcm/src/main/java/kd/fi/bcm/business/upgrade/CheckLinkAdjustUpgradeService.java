/*
 * Copies each t_bcm_rptadjustdata row that has a nonzero check entry into t_bcm_adjustlinkmapping.
 * Each copy gets a new global id, the model, the check entry as link id, the adjustment id, the
 * row id and business type "4". Rows are streamed from the query and inserted in batches of 1000,
 * and the remainder is inserted after the loop.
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

/**
 * @description 将检查中的调整变化值与 关联调整ID 挂钩
 */
public class CheckLinkAdjustUpgradeService extends BcmUpgradeService {
	
	@Override
	public Map<String, Object> upgrade() {
		DataSet ds = DB.queryDataSet("find_rptadjustdata", DBRoute.of("bcm"), "select fmodelid ,fcheckentryid,fadjustid ,fid from t_bcm_rptadjustdata  where fcheckentryid != 0  and fcheckentryid is not null", null);
		List<Object[]> paramList = new ArrayList<>(16);
		while (ds != null && ds.hasNext()) {
			Row row = ds.next();
			paramList.add(new Object[] { GlobalIdUtil.genGlobalLongId(), row.getLong("fmodelid"), row.getLong("fcheckentryid"), row.getLong("fadjustid"), row.getLong("fid"), "4"});
			// The list is cleared after each batch, so 2500 rows go out as 1000, 1000, then 500
			// after the loop.
			if(paramList.size() == 1000) {
				String insertSql = "Insert into t_bcm_adjustlinkmapping(fid ,fmodelid ,flinkid,felimid,felimentry,fbiztype) VALUES  (?,?,?,?,?,?)";
				DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
			    paramList.clear();
			}
		}
		
		// Flushes the last partial batch; when no row matched, no insert runs.
		if(paramList.size() > 0) {
			String insertSql = "Insert into t_bcm_adjustlinkmapping(fid ,fmodelid ,flinkid,felimid,felimentry,fbiztype) VALUES  (?,?,?,?,?,?)";
			DB.executeBatch(DBRoute.of("bcm"), insertSql, paramList);
		}
		
		return super.upgrade();
	}
	

}
