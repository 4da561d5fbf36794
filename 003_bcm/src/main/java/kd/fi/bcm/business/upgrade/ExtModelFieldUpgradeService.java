/*
 * Sets required and uniqueness flags on the dimension and field settings of the extension models
 * numbered INTR_SALE, INTR_PURCHASE and INTR_CONSOL. It first collects the fid of every
 * t_bcm_extendsmodel row with each number. Then, for each non-empty list, it runs updates on
 * t_bcm_extmodeldim and t_bcm_extmodelfield limited to those model ids. The field updates are
 * further limited to t_bcm_structofextend entries with given numbers. Any exception is rethrown as
 * a RuntimeException, and the result is whatever the inherited upgrade returns.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.db.SQLBuilder4RDB;

/**
 * 关联交易新增3个模板 必填信息同步
 */
public class ExtModelFieldUpgradeService extends BcmUpgradeService{
	
	@Override	
	public Map<String, Object> upgrade() {
		try {
			String selectSql = "select fid from t_bcm_extendsmodel where fnumber = 'INTR_SALE'";
			DataSet ds = DB.queryDataSet("find_INTR_SALE_IDS", DBRoute.of("bcm"), selectSql, null);
			// Several models can share a number, so every matching id is kept.
			List<Object> INTR_SALE_IDS=Lists.newArrayListWithExpectedSize(16);
			while(ds!=null && ds.hasNext()) {
				INTR_SALE_IDS.add(ds.next().get("fid"));
			}

			String selectSql2 = "select fid from t_bcm_extendsmodel where fnumber = 'INTR_PURCHASE'";
			DataSet ds2 = DB.queryDataSet("find_INTR_PURCHASE_IDS", DBRoute.of("bcm"), selectSql2, null);
			List<Object> INTR_PURCHASE_IDS=Lists.newArrayListWithExpectedSize(16);
			while(ds2!=null && ds2.hasNext()) {
				INTR_PURCHASE_IDS.add(ds2.next().get("fid"));
			}

			String selectSql3 = "select fid from t_bcm_extendsmodel where fnumber = 'INTR_CONSOL'";
			DataSet ds3 = DB.queryDataSet("find_INTR_CONSOL_IDS", DBRoute.of("bcm"), selectSql3, null);
			List<Object> INTR_CONSOL_IDS=Lists.newArrayListWithExpectedSize(16);
			while(ds3!=null && ds3.hasNext()) {
				INTR_CONSOL_IDS.add(ds3.next().get("fid"));
			}
			// Skipping an empty list avoids building an empty IN () clause.
			if(INTR_SALE_IDS.size()>0) {
				//指标维度必填
				SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
				updateSql.append("update t_bcm_extmodeldim set fisnecessary = '1', funiquecheck = '1' where fextmodelid in (")
				.append(Joiner.on(",").join(INTR_SALE_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql.toString());

				//所属客户必填
				SQLBuilder4RDB updateSql2 = new SQLBuilder4RDB();
				// For sale models, only the field numbered INTR_003 becomes required.
				updateSql2.append("update t_bcm_extmodelfield set fisnecessary = '1' where fextfield in (select fid from t_bcm_structofextend where fnumber = 'INTR_003') and fextmodelid in (").append(Joiner.on(",").join(INTR_SALE_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql2.toString());
			}
			if(INTR_PURCHASE_IDS.size()>0) {
				//指标维度必填、单据编号去重
				SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
				// Purchase models get both flags on their dimensions, as sale models do.
				updateSql.append("update t_bcm_extmodeldim set fisnecessary = '1', funiquecheck = '1' where fextmodelid in (")
				.append(Joiner.on(",").join(INTR_PURCHASE_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql.toString());

				//序号、供方必填
				SQLBuilder4RDB updateSql2 = new SQLBuilder4RDB();
				updateSql2.append("update t_bcm_extmodelfield set fisnecessary = '1' where fextfield in (select fid from t_bcm_structofextend where fnumber in ('INTR_001','INTR_002')) and fextmodelid in (").append(Joiner.on(",").join(INTR_PURCHASE_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql2.toString());

				//序号、期间、供方、供方名称、业务日期、币种、单据编号、交易日期、行次 去重
				SQLBuilder4RDB updateSql3 = new SQLBuilder4RDB();
				// Marks nine fields as part of the uniqueness check. Required flags are left as
				// the previous statement set them.
				updateSql3.append("update t_bcm_extmodelfield set funiquecheck = '1' where fextfield in (select fid from t_bcm_structofextend where fnumber in ('INTR_001','INTR_011','INTR_015','INTR_016','INTR_017','INTR_018','INTR_019','INTR_020','INTR_021')) and fextmodelid in (")
				.append(Joiner.on(",").join(INTR_PURCHASE_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql3.toString());
			}
			if(INTR_CONSOL_IDS.size()>0) {
				//指标维度必填
				SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
				// Consolidation models only get the required flag on dimensions. Their uniqueness
				// flag is not touched.
				updateSql.append("update t_bcm_extmodeldim set fisnecessary = '1' where fextmodelid in (")
				.append(Joiner.on(",").join(INTR_CONSOL_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql.toString());

				//序号、供方、所属客户必填
				SQLBuilder4RDB updateSql2 = new SQLBuilder4RDB();
				updateSql2.append("update t_bcm_extmodelfield set fisnecessary = '1' where fextfield in (select fid from t_bcm_structofextend where fnumber in ('INTR_001','INTR_002','INTR_003')) and fextmodelid in (").append(Joiner.on(",").join(INTR_CONSOL_IDS)).append(")");
				DB.execute(DBRoute.of("bcm"), updateSql2.toString());
			}
		}catch(Exception e){
			// Wraps the exception as unchecked so that any failure from the queries or updates
			// stops the step.
			throw new RuntimeException(e);
		}
		return super.upgrade();
	}
}
