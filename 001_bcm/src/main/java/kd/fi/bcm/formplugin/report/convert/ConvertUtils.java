/*
 * Runs currency conversion for one report sheet along a chain of currencies, and derives
 * current-period figures from year-to-date ones or the reverse. Both methods build a fixed
 * dimension scope for entity, year, period, scenario and currency from Pair arguments, where p1
 * holds a Long id and p2 a string code. They wrap that scope, the spread report and the template
 * in a ReportCvtContextExt. That context then goes to a ConvertService or to a profit/loss or
 * cash-flow generator.
 */
package kd.fi.bcm.formplugin.report.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.IConvertService;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ConvertUtils {

	public static List<String> convertByPath4Report(TemplateModel template, SpreadManager report, List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
		List<String> errorMsgs = new ArrayList<>();

		// Walks adjacent pairs of the path: for a path of three currencies A, B, C the loop runs
		// for i = 0 and 1, converting A to B and then B to C. A path with fewer than two entries
		// runs no step and returns an empty list.
		for (int i = 0; i < (cvtPaths.size() - 1); i++) {
			Pair<Long, String> cvtCurrency = Pair.onePair(cvtPaths.get(i + 1).p1, cvtPaths.get(i + 1).p2);

			// 跳过以OC作为转出或者转入币种的情况
			if ("OC".equals(cvtPaths.get(i).p2) || "OC".equals(cvtCurrency.p2)) {
				continue;
			}

			// The target currency of this step is the next entry in the path, while the currency
			// fix scope below is the source entry.
			ConvertParam cvtparam = new ConvertParam(template.getId(), cvtCurrency, model);
			cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
			cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
			cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
			cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
			cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, cvtPaths.get(i).p2, cvtPaths.get(i).p1);

			FixScopeParameter fixScopeParam = ConvertServiceHelper.paramToFixScopeParam(cvtparam);
			ICvtContext ctx = new ReportCvtContextExt(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1), SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam, report, template);
			// Copies each scope entry of the parameter into the context, keyed by dimension, with
			// the pair holding that key and its value array.
			for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
				ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
			}
			IConvertService converter = new ConvertService(ctx);
			// Messages from each step are appended in path order, so the result lists the errors
			// of the whole chain.
			errorMsgs.addAll(converter.convert());
		}
		return errorMsgs;
	}


	public static boolean generateDataOfCurrPeriodOrYDT4Report(TemplateModel template, SpreadManager report, Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {
		// 初始化上下文
		FixScopeParameter scopeParam = new FixScopeParameter();
		scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
		scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
		scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
		scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
		scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));

		// Unlike the path conversion, the target currency here is the same currency that is fixed
		// in the scope.
		ICvtContext ctx = new ReportCvtContextExt(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1), scopeParam, report, template);
		// The scenario's input change type picks the direction: YTD generates current-period data,
		// CurrentPeriods generates YTD data, and any other type returns false without generating.
		if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
			return new LossOrCashFlowYDTGenCurrPeriod(ctx, 1).generate();
		} else if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) {
			return new LossOrCashFlowCurrPeriodGenYDT(ctx, 1).generate();
		}
		return false;
	}

}
