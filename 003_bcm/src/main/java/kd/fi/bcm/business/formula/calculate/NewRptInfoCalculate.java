/*
 * Resolves a three-parameter report-info formula: the first parameter is a prefix, the second
 * picks which piece of report context to return, and the third is a date pattern used only by the
 * modify-time branch. calculateFormula dispatches on the second parameter, and each branch reads
 * the shared context `_ctx` for year, period, organisation, currency and scenario. Several helpers
 * cache lookups back into `_ctx` as properties (`scenarioId`, `expmonth`, `expday`, `modifier`),
 * so later formulas in the same context skip the query. In getModifyTime, setPeriod must run
 * before the `expmonth` and `expday` properties are read.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

//参数依次是 1.结果前缀 2.获取字段 3.日期格式
public class NewRptInfoCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pl = f.getParamList();
		// Any parameter count other than three records an exception and leaves the value unset.
		if (pl.size() != 3) {
			f.setException(new InvalidParamException(
					String.format(ResManager.loadKDString("newrptinfo函数只能有3个参数，但当前设置了%1$s个。", "NewRptInfoCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
			return;
		}
		Object key = pl.get(1).getParam();
		String result = "";
		// Surrounding quotes and spaces are stripped before matching. An unknown key leaves
		// `result` as "", so no value is written.
		switch (key.toString().trim().replace("\"", "")) {
		case "entity.name":
			result = this.getEntityName();
			break;
		case "modifytime":
			result = this.getModifyTime(f, pl);
			// A null result means getModifyTime has already recorded an exception, so the prefix
			// step is skipped.
			if (result == null) {
				return;
			}
			break;
		case "template.data":
			result = this.covertNumberToName();
			break;
		// 货币编码、货币名称、组织编码
		case "currency.number":
			result = _ctx.getCurrency();
			break;
		case "currency.name":
			result = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), _ctx.getCurrency()).getName();
			break;
		case "entity.number":
			result = _ctx.getOrg();
			break;
		case "modifyname":
			result = this.getModifyName();
			break;
		default:
			break;
		}
		// 跳过值是""的情况
		if (StringUtils.isNotEmpty(result)) {
			// The prefix from parameter 0 is prepended, and any quotes inside the looked-up value
			// are removed.
			result = pl.get(0).toString() + result.replace("\"", "");
			f.setValue(result);
		}
	}

	/**
	 * 获取填报时间
	 */
	private String getModifyTime(IFormula f, ParamList pl) {
		// 设置上下文期间参数
		this.setPeriod();

		// These two properties are present here because setPeriod, called just above, loads them
		// when either is missing.
		int expmonth = (int) _ctx.getProperty("expmonth");
		int expday = (int) _ctx.getProperty("expday");
		int lastDay = this.getLastday(expmonth, expday);
		// 截止日期大于当月最后一天的话采用最后一天
		expday = expday < lastDay ? expday : lastDay;

		// If both the expiry month and day are zero, the period cannot be turned into a date, so
		// an exception is reported.
		if (expmonth == 0 && expday == 0) {
			f.setException(new InvalidParamException(String.format(
					ResManager.loadKDString("上下文取到期间参数（%1$s）不合法", "NewRptInfoCalculate_1", "fi-bcm-business", new Object[0]), _ctx.getPeriod())));
			return null;
		}

		// Worked example: with format "YYYY-MM-DD", year "FY2023", expmonth 3 and expday 31, the
		// steps below give "2023-MM-DD", then "2023-03-DD", then "2023-03-31". If both YYYY and
		// yyyy appear, only YYYY is replaced.
		Object dateFormat = pl.get(2).getParam();
		// 根据年月日替换
		String result = dateFormat.toString();
		// 1.可能会有yyyy也可能是YYYY
		if (dateFormat.toString().contains("YYYY")) {
			result = dateFormat.toString().replace("YYYY", _ctx.getYear().replace("FY", ""));
		} else if (dateFormat.toString().contains("yyyy")) {
			result = dateFormat.toString().replace("yyyy", _ctx.getYear().replace("FY", ""));
		}

		if (dateFormat.toString().contains("MM")) {
			result = result.replace("MM", expmonth < 10 ? "0" + expmonth : Integer.toString(expmonth));
		}
		// 季度原值
		if (dateFormat.toString().contains("Q") && expmonth != 0) {
			// For expmonth 5, ceil(5/3.0) gives quarter 2, written as "02". A period number such
			// as "Q_Q3" overrides this with 3. Every "Q" still left in the result is replaced.
			int periodNum = 0;
			// 月份超过12时按第四季度处理
			periodNum = expmonth > 12 ? 4 : (int) Math.ceil(expmonth / 3.0);
			if (_ctx.getPeriod().contains("Q_Q")) {
				periodNum = Integer.parseInt(_ctx.getPeriod().replace("Q_Q", "").trim());
			}
			result = result.replace("Q", periodNum < 10 ? "0" + periodNum : Integer.toString(periodNum));
		}
		// Each contains check tests the original pattern, not the partly replaced result.
		// Replacements run in the order year, month, quarter, day.
		if (dateFormat.toString().contains("DD")) {
			result = result.replace("DD", expday < 10 ? "0" + expday : Integer.toString(expday));
		}

		return result;
	}

	/**
	 * The scenario id is looked up once and kept in the `scenarioId` context property. The
	 * organisation name is then fetched for the context year, period and scenario, keyed by the
	 * organisation number.
	 */
	private String getEntityName() {
		Long scenarioId = 0L;
		if (_ctx.getProperty("scenarioId") == null) {
			scenarioId = MemberReader.findScenaMemberByNum(_ctx.getCubeNumber(), _ctx.getScenario()).getId();
			_ctx.setProperty("scenarioId", scenarioId);
		} else {
			scenarioId = (Long) _ctx.getProperty("scenarioId");
		}
		Map<String, String> names = EntityVersioningUtil.getOrgNameByFYAndPeriod(_ctx.getCubeNumber(),
				new ArrayList<String>(Collections.singletonList(_ctx.getOrg())), _ctx.getYear(), _ctx.getPeriod(),
				scenarioId);
		String result = names.get(_ctx.getOrg());
		return result;
	}

	/**
	 * 获取货币名称，人民币显示为元
	 */
	private String covertNumberToName() {
		IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), _ctx.getCurrency());
		String curname = memberByNum.getName();
		// A currency whose name equals the localized renminbi string is shown as the localized
		// yuan unit instead.
		if (ResManager.loadKDString("人民币", "NewRptInfoCalculate_2", "fi-bcm-business", new Object[0]).equals(curname)) {
			curname = ResManager.loadKDString("元", "NewRptInfoCalculate_3", "fi-bcm-business", new Object[0]);
		}
		return curname;
	}

	private Integer getLastday(int expmonth, int expday) {
		// The "FY" prefix is stripped from the year, and the month is passed reduced by one.
		return RptDateFormula.getLastDay(Integer.parseInt(_ctx.getYear().replace("FY", "")), expmonth - 1, expday);
	}

	private void setPeriod() {
		// The period row is loaded only when either property is missing. Its month and day are
		// then kept in the context for later calls.
		if (_ctx.getProperty("expmonth") == null || _ctx.getProperty("expday") == null) {
			QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
			QFilter numberFilter = new QFilter("number", "=", _ctx.getPeriod());

			DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
					"id, expday, expmonth", new QFilter[] { numberFilter, modelFilter });
			_ctx.setProperty("expmonth", periodDy.getInt("expmonth"));
			_ctx.setProperty("expday", periodDy.getInt("expday"));
		}
	}

	/**
	 * 获取修改人名称
	 */
	private String getModifyName() {
		// The report entity is matched on year, period, scenario, organisation, currency and the
		// `templateId` context property.
		QFilter qf = QFilter.of("fyear.number=? and period.number=? and scene.number=? and entity.number=? and template =? and currency.number =?", new Object[]{_ctx.getYear() ,_ctx.getPeriod() , _ctx.getScenario() , _ctx.getOrg() ,  _ctx.getProperty("templateId") , _ctx.getCurrency()});
		DynamicObject doc = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "modifier.name", qf.toArray());
		String name = " ";
		// When no report row exists, the stored interaction modifier is used first, then the
		// current user. The chosen name is also stored as `modifier`.
		if (doc == null) {
			// 如果是内置的交互,存的交互修改人，否则取当前人
			if (_ctx.getProperty("intrModifyName") != null) {
				name = (String) _ctx.getProperty("intrModifyName");
			} else {
				name = RequestContext.get().getUserName();
			}
		} else {
			name = doc.getString("modifier.name");
		}
		// 设置上下文值
		_ctx.setProperty("modifier", name);
		return name;
	}

}
