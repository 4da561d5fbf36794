/*
 * Converts profit/loss and cash-flow accounts for the YTD change type. doQuery may add extra
 * source rows, restamped onto the cell being converted. genEquation then builds each row's
 * equation. Its left side is the converted YTD input amount. Its right side is chosen by the
 * profit/loss formula type and then multiplied or divided by the rate.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public class LossOrCashFlowAcctConvertor4YDT extends AbstractLossOrCashFlowAcctConvertor {
	
	public LossOrCashFlowAcctConvertor4YDT(ICvtContext ctx) {
		super(ctx);
    }
	
	/**
	 * Starts from the parent's result. Extra rows are added only when the isConvertYTD parameter
	 * is on, the context is not a GeneratorContext, the period is not the first and the formula is
	 * PROFITLOSS2. In every other case the parent's result is returned unchanged.
	 */
	@Override
	protected IMDResultSet doQuery() {
		IMDResultSet rs = super.doQuery();
		boolean isDoConvert = ConfigServiceHelper.getBoolParam(_ctx.getModelVo().id, "isConvertYTD");
		if(!isDoConvert) {
			return rs;
		}
		if(!(_ctx instanceof GeneratorContext)) {
			ConvertFormulaEnum cvtType = _ctx.getConvertFormulaEnumByType("profitloss");
			if (!_ctx.isFirstPeriod() && ConvertFormulaEnum.PROFITLOSS2 == cvtType) {
				// The SQL is built with nulls included and its period, currency and change-type
				// filters are widened. When checkHasAcctFilter fails, no query runs and an empty
				// set takes its place, so nothing is merged.
				SQLBuilder sql = buildSQL(true);
				handleIsConvertYTDSpecialFilter(sql);
				IMDResultSet specialRs = checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
				if (specialRs != null && specialRs.getFetchSize() > 0) {
					int fyIndex = specialRs.getMetaData().getColIndex(PresetConstant.FY_DIM);
					int periodIndex = specialRs.getMetaData().getColIndex(PresetConstant.PERIOD_DIM);
					int currencyIndex = specialRs.getMetaData().getColIndex(PresetConstant.CURRENCY_DIM);
					int changetypeIndex = specialRs.getMetaData().getColIndex(PresetConstant.CHANGETYPE_DIM);
					// Every fetched row, whatever period, currency or change type it came from,
					// gets the conversion year and period and the source currency. Where the
					// change-type dimension exists it also gets YTD, so its coordinates match the
					// cell being converted before mergerReduce.
					while (specialRs.next()) {
						Row r = specialRs.getRow();
						r.replaceColumnValue(fyIndex, _ctx.getCvtYearVo().number);
						r.replaceColumnValue(periodIndex, _ctx.getCvtPeriodVo().number);
						r.replaceColumnValue(currencyIndex, _ctx.getSrcCurrencyVo().number);
						if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
							r.replaceColumnValue(changetypeIndex, "YTD");
						}
					}
					rs.mergerReduce(specialRs);
				}
			}
		}
		return rs;
	}


	/**
	 * handleIsConvertYTDSpecialFilter
	 * 增加当前期间，上一期间的科目本币YTD期间, 不适用于首期
	 * @param sql
	 */
	private void handleIsConvertYTDSpecialFilter(SQLBuilder sql) {
		if (_ctx.isFirstPeriod()) {
			return;
		}
		// Sets drop duplicates, for example when source and target currency are the same member,
		// so each filter holds one or two members.
		Set<String> period = new HashSet<>(2);
		Set<String> currency = new HashSet<>(2);
		Set<String> changetype = new HashSet<>(2);
		period.add(_ctx.getCvtPeriodVo().number);
		period.add(_ctx.getPrePeriod());
		currency.add(_ctx.getSrcCurrencyVo().number);
		currency.add(_ctx.getCvtCurrencyVo().number);
		changetype.add("YTD");
		changetype.add("CurrentPeriod");
		sql.replaceOrAddFilter(PresetConstant.PERIOD_DIM, period.toArray(new String[0]));
		sql.replaceOrAddFilter(PresetConstant.CURRENCY_DIM, currency.toArray(new String[0]));
		sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, changetype.toArray(new String[0]));
	}
	
	/**
	 * PROFITLOSS1 uses the YTD sum amount. PROFITLOSS2 uses the period sum in the model's first
	 * period, and otherwise the previous converted YTD plus the period sum. Any other type,
	 * including null, throws a KDBizException naming the formula or "Null". The right side is
	 * therefore always set before the rate step.
	 */
	@Override
	protected CvtEquation genEquation(String[] params) {
		CvtFactor leftEquation = CvtFactorFactory.instance(CvtFactorEnum.PeriodYDTInputCvtAmount, params);
		ConvertFormulaEnum cvtType = _ctx.getConvertFormulaEnumByType("profitloss");
		
		CvtFactorExpress rightEquation = null;
		if (ConvertFormulaEnum.PROFITLOSS2 == cvtType) {
			if(PeriodUtils.isFirstPeriod(_ctx.getModelVo().number, (_ctx.getCvtPeriodVo().number))) {
				rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.PeriodSumAmount, params));
			} else {
				rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.PreYDTSumCvtAmount, params));
				rightEquation.add(CvtFactorFactory.instance(CvtFactorEnum.PeriodSumAmount, params));
			}
		} else if (ConvertFormulaEnum.PROFITLOSS1 == cvtType) {
			rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(CvtFactorEnum.PeriodYDTSumAmount, params));
		} else {
			throw new KDBizException(String.format(
					ResManager.loadKDString("损益类科目暂不支持算法为：%s 的折算方式!", "LossOrCashFlowAcctConvertor4YDT_0", "fi-bcm-business", new Object[0]),
					cvtType == null ? "Null" : cvtType.getFormula()));
		}

		// The rate is multiplied in for an investment-elimination conversion that has a cvtPath
		// entry, or when the target currency's rate model says multiply. Otherwise the right side
		// is divided by the rate.
		if(_ctx.isConvert4InvElim() && _ctx.get("cvtPath") != null) {
			rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
		}else if (_ctx.getRateModel(_ctx.getCvtCurrencyVo().number).isMultiply()) {
			rightEquation.multiply(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
		} else {
			rightEquation.divide(CvtFactorFactory.instance(CvtFactorEnum.Rate, params));
		}
		return new CvtEquation(leftEquation, rightEquation);
	}

	@Override
	protected boolean willGoBizConvertLogic() {
		return true;
	}

	/**
	 * Only the YTD member is queried when the change-type dimension exists.
	 */
	@Override
	protected String[] getExchangeTypeFilter() {
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			return new String[] { "YTD" };
		}
		return new String[0];
	}
	
}
