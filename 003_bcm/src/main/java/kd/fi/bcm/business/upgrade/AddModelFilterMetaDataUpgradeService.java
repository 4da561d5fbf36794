/*
 * Seeds the two model filter meta name entries, bcm_status and bcm_reportentity, together with
 * their zh_CN localized rows, whenever they are missing. upgrade() reads the numbers that already
 * exist and queues only the absent base rows. It then reuses the same parameter list for the
 * matching localized rows, which point at the same pre-generated fids. Any failure is logged and
 * rethrown as a RuntimeException, so super.upgrade() is skipped.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description: 数据权限字段 数据升级
 */
public class AddModelFilterMetaDataUpgradeService extends BcmUpgradeService {

	private static final String FI_BCM_BUSINESS = "fi-bcm-business";

	private static final String LOCALE_ID = "zh_CN";

	@Override
	public Map<String, Object> upgrade() {
		try {
			String selectSql = "select fid, fnumber from t_bcm_modelfiltermetaname";
			DataSet savedDatas = DB.queryDataSet("select_all_bcm_modelfiltermetaname", DBRoute.of("bcm"), selectSql);

			String sql = "insert into t_bcm_modelfiltermetaname (fid, fnumber, fname, fenable, fcreatorid, fmodifierid, fcreatetime, fmodifytime) values (?,?,?,?,?,?,?,?)";
			List<Object[]> params = new ArrayList<>(16);
			// Both fids are generated up front, even when a row turns out to exist already, so
			// that each localized row can reference its base row.
			long fid1 = GlobalIdUtil.genGlobalLongId();
			Date date = new Date();
			String fname1 = ResManager.loadKDString("各种状态值", "AddModelFilterMetaDataUpgradeService_0", FI_BCM_BUSINESS, new Object[0]);
			long creatorid = 1L;
			Object[] params1 = { fid1, "bcm_status", fname1, "1", creatorid, creatorid , date, date};

			long fid2 = GlobalIdUtil.genGlobalLongId();
			String fname2 = ResManager.loadKDString("报表编制实体", "AddModelFilterMetaDataUpgradeService_1", FI_BCM_BUSINESS, new Object[0]);
			Object[] params2 = { fid2, "bcm_reportentity", fname2, "1", creatorid, creatorid , date, date};

			List<String> list = new ArrayList<>(2);
			while (savedDatas != null && savedDatas.hasNext()) {
				Row next = savedDatas.next();
				list.add(next.getString("fnumber"));
			}

			// Matching is done on fnumber only; an existing row with that number suppresses both
			// its base insert and its localized insert.
			boolean status = list.stream().anyMatch(x->x.equals("bcm_status"));
			boolean report = list.stream().anyMatch(x->x.equals("bcm_reportentity"));
			if(!status)
				params.add(params1);
			if(!report)
				params.add(params2);

			if(params.size() != 0){
				DB.executeBatch(DBRoute.of("bcm"), sql, params);
				// The list is cleared so it can be reused for the localized rows, and base
				// parameters do not leak into the second batch.
				params.clear();
			}
			String multiSql = "insert into t_bcm_modelfiltermetaname_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";
			String fpkid1 = GlobalIdUtil.genStringId();
			Object[] paramsl1 = { fpkid1, fid1, LOCALE_ID, fname1 };

			String fpkid2 = GlobalIdUtil.genStringId();
			Object[] paramsl2 = { fpkid2, fid2, LOCALE_ID, fname2 };
			if(!status)
				params.add(paramsl1);
			if(!report)
				params.add(paramsl2);
			// If both entries already existed, neither batch runs and only super.upgrade() is
			// called.
			if(params.size() != 0){
				DB.executeBatch(DBRoute.of("bcm"), multiSql, params);
			}
		}catch (Exception e){
			log.error(e.getMessage(),e);
			throw new RuntimeException(e);
		}
		return super.upgrade();
	}
}
