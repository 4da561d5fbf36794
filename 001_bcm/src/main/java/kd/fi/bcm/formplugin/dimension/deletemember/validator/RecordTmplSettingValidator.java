/*
 * Blocks deletion when reconciliation template settings reference any of the members. For custom
 * dimensions the detail scope and the elimination detail scope are matched by member id and
 * dimension id. System dimensions outside the five listed pass at once, and the rest match the
 * entry column named by the lower-cased dimension number. DataSort, Account and AuditTrail take
 * separate lookups, the last two through SQL on the detail tables. ChangeType, MultiGAAP and
 * custom dimensions go through one query on the template entries.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 成员删除的对账模板设置引用校验
 *
 */
public class RecordTmplSettingValidator extends AbstractDeleteMemberValidator {

	public RecordTmplSettingValidator(DelMembContext delMembContext) {
		super(delMembContext);
	}

	@Override
	Optional<String> validate() {
		if (validateHandle()) {
			return Optional.of(ResManager.loadKDString("成员或者下级成员被对账模板引用，删除失败。", "DimensionDisplayList_65", SYSTEM_TYPE, new Object[0]));
		}
		return Optional.empty();
	}

	private boolean validateHandle() {
		QFilter qModel = new QFilter("model", "=", ctx.getModelId());
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		List<String> list = new ArrayList<>(16);
		list.add("Account");
		list.add("ChangeType");
		list.add("AuditTrail");
		list.add("DataSort");
		list.add("MultiGAAP");
		String dimensionNum = ctx.getDimensionNum();
		if (null == SysDimensionEnum.getEnumByNumber(dimensionNum)) {
			// 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensionNum)) {
					// Each scope row carries both a member id and a dimension id, so both must
					// match; the elimination scope is checked the same way and a hit in either
					// counts.
					QFilter uQfilter = new QFilter(String.format("entryentity.%s.memberid", "detailscope"), "in", ctx.getAllMemberIds());
					uQfilter = uQfilter.and(new QFilter(String.format("entryentity.%s.dimension", "detailscope"), "=", ctx.getDimensionId()));
					QFilter elimQfilter = new QFilter(String.format("entryentity.%s.elimmemberid", "elimdetailscope"), "in", ctx.getAllMemberIds());
					elimQfilter = elimQfilter.and(new QFilter(String.format("entryentity.%s.elimdimension", "elimdetailscope"), "=", ctx.getDimensionId()));
					qUserDimsion = uQfilter.or(elimQfilter);
					break;
				}
			}
		} else {
			if (!list.contains(dimensionNum)) {
				return false;
			}
			// Column name is the dimension number in lower case, e.g. MultiGAAP gives
			// entryentity.multigaap and ChangeType gives entryentity.changetype.
			qDimension = new QFilter("entryentity." + dimensionNum.toLowerCase(Locale.ENGLISH), "in", ctx.getAllMemberIds());
			// 变动类型两个字段都要过滤
			if ("ChangeType".equals(dimensionNum)) {
				qDimension = qDimension.or(new QFilter("entryentity.elim_changetype", "in", ctx.getAllMemberIds()));
			}
		}

		// Both filters stay null only when a custom dimension was not found in getUserDimNums.
		if (qDimension == null && qUserDimsion == null) {
			throw new KDBizException(ResManager.loadKDString("对账模板的引用校验-没匹配上该维度！", "DimensionDisplayList_154", SYSTEM_TYPE, new Object[0]));
		}
		List<String> checkFromEntry = Lists.newArrayList("Account", "AuditTrail", "DataSort");

		// 这些维度单独查询引用
		if (checkFromEntry.contains(dimensionNum)) {

			if ("DataSort".equals(dimensionNum)) {
				QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
				qFilter.and(qDimension);
				return QueryServiceHelper.exists("bcm_checktmpl", new QFilter[] { qFilter });
			} else if ("Account".equals(dimensionNum)) {
				// Ids are joined into the SQL text, e.g. members 101 and 102 give fmemberid
				// in(101,102); these SQL checks carry no model condition.
				String memberIds = StringUtils.join(ctx.getAllMemberIds().toArray(), ",");
				String sql = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(%s)";
				String querySql = String.format(sql, memberIds);
				DataSet result = DB.queryDataSet("checktmpl_detail_account", DBRoute.of("bcm"), querySql);
				if (result.hasNext()) {
					return true;
				}

				// The elimination detail table is queried only if the ordinary detail table had no
				// hit.
				String elimStr = "select fentryid from t_bcm_checktmpl_eldetail where fmemberid in(%s)";
				String elimQuerySql = String.format(elimStr, memberIds);
				DataSet elimResult = DB.queryDataSet("checktmpl_detail_elim_account", DBRoute.of("bcm"), elimQuerySql);
				if (elimResult.hasNext()) {
					return true;
				}
			} else if ("AuditTrail".equals(dimensionNum)) {
				// Same two queries as for Account, differing only in the data set names.
				String params = StringUtils.join(ctx.getAllMemberIds().toArray(), ",");
				String sql = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(" + params + ")";
				DataSet result = DB.queryDataSet("checktmpl_detail_audit", DBRoute.of("bcm"), sql);
				if (result.hasNext()) {
					return true;
				}

				String elimStr = "select fentryid from t_bcm_checktmpl_eldetail where fmemberid in(" + params + ")";
				DataSet elimResult = DB.queryDataSet("checktmpl_detail_elim_audit", DBRoute.of("bcm"), elimStr);
				if (elimResult.hasNext()) {
					return true;
				}
			}

		} else {
			// Covers ChangeType, MultiGAAP and custom dimensions; one of the two dimension filters
			// in the array is null.
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_checktmpl", "entryentity.id", new QFilter[] { qModel, qDimension, qUserDimsion });
			if (dy != null) {
				return true;
			}
		}
		return false;
	}
}
