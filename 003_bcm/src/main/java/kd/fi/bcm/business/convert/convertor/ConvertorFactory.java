/*
 * Builds the ordered chain of convertors for one conversion context. AssetOrDebt, Interests,
 * NotFiOrOther and CvtInfluence always come first. The loss and cash-flow convertors are then
 * picked by the scenario's input change type, and UserDefinedFormulaConvertor always comes last.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.DChangeTypeEnum;

/**
 * 注意顺序
 */
public class ConvertorFactory {
	
	public static List<IConvertor> genConvertorChain(ICvtContext ctx){
		List<IConvertor> chain = new ArrayList<>(10);
		chain.add(new AssetOrDebtAcctConvertor(ctx));
		chain.add(new InterestsAcctConvertor(ctx));
		chain.add(new NotFiOrOtherAcctConvert(ctx));
		chain.add(new CvtInfluenceConvertor(ctx, true));
		
		// 变动数据折算
		if (DChangeTypeEnum.All == ctx.getScenarioInputChangType()) {
			//YTD与当期都输入，分别折算
			chain.add(new LossOrCashFlowAcctConvertor4YDT(ctx));
			chain.add(new LossOrCashFlowAcctConvertor4CurrPeriod(ctx));
		}
		else if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
			//只输入YTD,从YTD生成当期
			chain.add(new LossOrCashFlowAcctConvertor4YDT(ctx));
			// With only YTD input, YTD is converted first and the current period is then derived
			// from it.
			chain.add(new LossOrCashFlowYDTGenCurrPeriod(ctx, 3));
		} 
		else if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) {
			//只输入当期，从当期生成YTD
			chain.add(new LossOrCashFlowAcctConvertor4CurrPeriod(ctx));
			// With only current-period input, the order is reversed: the current period is
			// converted first and YTD is derived from it.
			chain.add(new LossOrCashFlowCurrPeriodGenYDT(ctx, 3));
		}
		
		// If the change type matches none of the three values, no loss or cash-flow convertor is
		// added.
		chain.add(new UserDefinedFormulaConvertor(ctx));
		return chain;
	}
}
