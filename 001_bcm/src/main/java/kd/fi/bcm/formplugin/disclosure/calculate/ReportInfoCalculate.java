/*
 * Builds the display text for a report-information module from the module's specialMap settings
 * and the stored report. It first checks that the report row exists and that specialMap is
 * present. The text then starts with the optional prefix and gets one piece picked by
 * rptInfoNumber. The piece is a date (built in getDateStr from the report's default fiscal-year
 * and period members), the default entity member, or the report creator's name. Every failure
 * comes back as a CalculateHelper fail result with a localized message that names the module, and
 * success wraps the text under the key "text".
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class ReportInfoCalculate {
	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportInfoCalculate.class);

	public static JSONObject createReportInfo(Long dmModelId, Long reportId, JSONObject moduleProperties) {
		String msg = "";
		String moduleName = moduleProperties.getString("name");
		// The query also selects "creator.name", which the "modifyname" branch reads further down.
		DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,createtime,creator.name",
				new QFilter("id", "=", reportId).toArray());
		if (report == null) {
			msg = String.format(ResManager.loadKDString("%s:我的报告信息不存在。", "ModuleDataGeneralHelper_5",
					"fi-bcm-formplugin", new Object[0]), moduleName);
			return CalculateHelper.dataResultFail(msg);
		}

		JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
		if (specialMap == null) {
			msg = String.format(
					ResManager.loadKDString("%s:无编报信息的核心节点数据，请重新操作报表切片保存。", "ModuleDataGeneralHelper_6",
							"fi-bcm-formplugin", new Object[0]),
					moduleName);
			return CalculateHelper.dataResultFail(msg);
		}

		DataSetService dataSetService = new DataSetService();
		StringBuilder strText = new StringBuilder();
		String rptPrefix = specialMap.getString("rptPrefix");
		if (!StringUtils.isEmpty(rptPrefix)) {
			strText.append(rptPrefix);
		}

		// An empty or unrecognised rptInfoNumber is not an error: the result is then just the
		// prefix, or an empty string.
		String rptInfoNumber = specialMap.getString("rptInfoNumber");

		if (!StringUtils.isEmpty(rptInfoNumber)) {
			if (rptInfoNumber.equals("modifytime")) {
				// A missing or empty date format falls back to "YYYYMMDD".
				String rptDateFormatNumber = specialMap.get("rptDateFormatNumber") == null ? ""
						: specialMap.get("rptDateFormatNumber").toString();
				if (StringUtils.isEmpty(rptDateFormatNumber)) {
					rptDateFormatNumber = "YYYYMMDD";
				}
				String format = "";
				try {
					// 获取报告的维度默认成员
					Map<String, String> dimDefaultMembers = dataSetService.getDefaultMember(reportId, true);
					String yearNumber = dimDefaultMembers.get("FY");
					String periodNumber = dimDefaultMembers.get("P");
					// 用yearNumber、periodNumber、rptDateFormatNumber解析出日期
					format = getDateStr(dmModelId, moduleName, rptDateFormatNumber, yearNumber, periodNumber);

				} catch (KDBizException kEx) {
					return CalculateHelper.dataResultFail(kEx.getMessage());
				}
				if (!StringUtils.isEmpty(format)) {
					strText.append(format);
				}
			} else if (rptInfoNumber.equals("entity.name")) {
				// The entity name case passes false to getDefaultMember, while the entity number
				// case below passes true; both read the "E" entry.
				Map<String, String> members = dataSetService.getDefaultMember(reportId, false);
				if (members.get("E") != null) {
					strText.append(members.get("E"));
				}
			} else if (rptInfoNumber.equals("entity.number")) {
				Map<String, String> members = dataSetService.getDefaultMember(reportId, true);
				if (members.get("E") != null) {
					strText.append(members.get("E"));
				}
			} else if (rptInfoNumber.equals("modifyname")) {
				// The report query selects "creator.name" so that the modifier name can be read here.
				if (report.get("creator.name") != null) {
					strText.append(report.get("creator.name").toString());
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("text", strText.toString());
		return CalculateHelper.dataResultSuccess(result);
	}

	/**
	 * Fills the year, month, quarter and day tokens of dateFormat from the period member's
	 * expmonth and expday. For example, "YYYYMMDD" with year "FY2023" and a period of expmonth 6,
	 * expday 30 gives "20230630", provided getLastday returns nothing smaller than 30.
	 */
	private static String getDateStr(Long modelId, String moduleName, String dateFormat, String yearNumber,
									 String periodNumber) {
		String msg = "";
		String result = "";
		if (kd.bos.util.StringUtils.isEmpty(yearNumber)) {
			msg = String.format(ResManager.loadKDString("%s:财年参数不合法。", "ModuleDataGeneralHelper_14",
					"fi-bcm-formplugin", new Object[0]), moduleName);
			throw new KDBizException(msg);
		}
		if (kd.bos.util.StringUtils.isEmpty(periodNumber)) {
			msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13",
					"fi-bcm-formplugin", new Object[0]), moduleName);
			throw new KDBizException(msg);
		}

		QFilter modelFilter = new QFilter("model.id", "=", modelId);
		QFilter numberFilter = new QFilter("number", "=", periodNumber);
		// The period row is looked up by its number within the given model only.
		DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
				"id, expday, expmonth", new QFilter[]{numberFilter, modelFilter});

		if (periodDy == null) {
			msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13",
					"fi-bcm-formplugin", new Object[0]), moduleName);
			throw new KDBizException(msg);
		}
		Integer expmonth = periodDy.getInt("expmonth");
		Integer expday = periodDy.getInt("expday");

		int lastDay = getLastday(yearNumber, expmonth, expday);
		// The day is capped at the value getLastday returns, so the date never goes past that
		// limit.
		expday = expday < lastDay ? expday : lastDay;

		if (expmonth == 0 && expday == 0) {
			msg = String.format(ResManager.loadKDString("%s:期间参数不合法。", "ModuleDataGeneralHelper_13",
					"fi-bcm-formplugin", new Object[0]), moduleName);
			throw new KDBizException(msg);
		}

		result = dateFormat;
		// Only one year token is used: "YYYY" wins over "yyyy", and the "FY" text is stripped from
		// the year number.
		if (dateFormat.contains("YYYY")) {
			result = dateFormat.replace("YYYY", yearNumber.replace("FY", ""));
		} else if (dateFormat.contains("yyyy")) {
			result = dateFormat.replace("yyyy", yearNumber.replace("FY", ""));
		}

		if (dateFormat.contains("MM")) {
			result = result.replace("MM", expmonth < 10 ? ("0" + expmonth) : Integer.toString(expmonth));
		}

		// The quarter is derived from the month: expmonth 8 gives ceil(8/3.0) = 3, written as
		// "03", and any month above 12 gives 4. A period number containing "Q_Q" overrides this
		// with the number after that text. Every "Q" in the format is replaced.
		if (dateFormat.contains("Q") && expmonth != 0) {
			int periodNum = 0;
			periodNum = expmonth > 12 ? 4 : (int) Math.ceil(expmonth / 3.0);
			if (periodNumber.contains("Q_Q")) {
				periodNum = Integer.parseInt(periodNumber.replace("Q_Q", "").trim());
			}
			result = result.replace("Q", periodNum < 10 ? ("0" + periodNum) : Integer.toString(periodNum));
		}

		if (dateFormat.contains("DD")) {
			result = result.replace("DD", expday < 10 ? ("0" + expday) : Integer.toString(expday));
		}

		return result;
	}

	/**
	 * The year passed on is the year number with "FY" removed and parsed as an int; the month is
	 * passed minus one.
	 */
	private static Integer getLastday(String yearNumber, int expmonth, int expday) {
		return RptDateFormula.getLastDay(Integer.parseInt(yearNumber.replace("FY", "")), expmonth - 1, expday);
	}
}
