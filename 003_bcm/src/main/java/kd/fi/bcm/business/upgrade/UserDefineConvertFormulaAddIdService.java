/*
 * Fills in member ids left as 0 in the row and column member entries of user-defined conversion
 * formulas. Each such entry's dimension number and member number are resolved within its model,
 * first to a dimension and then to a member in that dimension's member entity. Every resolved id
 * is written back in one batch update keyed by entry id, and entries that cannot be resolved keep
 * 0.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * 用户自定义转换公式 行/列成员ID为0 升级服务.
 */

public class UserDefineConvertFormulaAddIdService extends BcmUpgradeService {
	@Override
	public Map<String, Object> upgrade() {

		try {
			log.startWatch();
			RequestContext.get();

			StringBuilder baseSql = new StringBuilder();
			baseSql.append(
					"select  A.FId,A.fmodelid,B.fentryid,B.fdimensionnum, B.fmembernum, B.fmemberid from t_bcm_userdefcvtformula A ");
			baseSql.append("LEFT JOIN t_bcm_udcfrowcolmemb B ON B.FId=A.FId ");
			// Filtering on B in the WHERE clause drops formulas without member entries, so the
			// left join behaves as an inner join.
			baseSql.append("where B.fmemberid = 0 ");
			DataSet formulas = DB.queryDataSet("userdefcvtformula", BCMConstant.DBROUTE, baseSql.toString());
			List<Object[]> param = new ArrayList<>(20);
			while (formulas.hasNext()) {
				Row formula = formulas.next();
				formula.getLong("fid");
				Long modelid = formula.getLong("fmodelid");
				// Any lookup that comes back null skips only that entry and leaves its id at 0.
				if (Objects.isNull(modelid)) {
					continue;
				}
				Long entryid = formula.getLong("fentryid");
				String dimensionnum = formula.getString("fdimensionnum");
				String membernum = formula.getString("fmembernum");
				// 编码转id，获取维度实体
				DynamicObject dimension = getDimByNumber(dimensionnum, modelid);
				if (Objects.isNull(dimension)) {
					continue;
				}
				// 获取维度对应的 成员实体
				String entityNum = dimension.getString("membermodel");
				if (Objects.isNull(entityNum) || Objects.isNull(membernum)) {
					continue;
				}
				// 获取成员实体的id
				Long dimemsionid = dimension.getLong("id");
				// Members with storagetype 3 are excluded, so a number that matches only such a
				// member stays unresolved.
				QFilter qf2 = new QFilter("dimension.id", "=", dimemsionid)
						.and(new QFilter("model.id", "=", modelid)).and(new QFilter("number", "=", membernum))
						.and(new QFilter("storagetype", "!=", "3"));

				DynamicObject member = BusinessDataServiceHelper.loadSingle(entityNum, "id", qf2.toArray());
				if (Objects.isNull(member)) {
					continue;
				}
				Long memberid = member.getLong("id");
				List<Object> ob = new ArrayList<>(20);
				// Parameter order follows the update statement: new member id first, then entry
				// id.
				ob.add(memberid);
				ob.add(entryid);
				param.add(ob.toArray());
			}
			// 更新
			if (param.size() > 0) {
				DB.executeBatch(DBRoute.of("bcm"), "update t_bcm_udcfrowcolmemb set fmemberid=? where fentryid =?",
						param);
			}
		} catch (Exception e) {
			// Any failure, including one in the batch update, aborts the whole upgrade with the
			// exception's text.
			throw new KDBizException(e.toString());
		}

		return success();
	}

	/**
	 * Returns the first bcm_dimension row with this number in the model, with its id and
	 * membermodel, or null when none matches.
	 */
	public static DynamicObject getDimByNumber(String number, Long modelId) {

		String selectFields = "id,membermodel";
		QFilter fmodelid = new QFilter("model", "=", modelId);
		QFilter fmodelid2 = new QFilter("number", "=", number);
		QFilter[] filters = { fmodelid, fmodelid2 };
		return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
	}

}
