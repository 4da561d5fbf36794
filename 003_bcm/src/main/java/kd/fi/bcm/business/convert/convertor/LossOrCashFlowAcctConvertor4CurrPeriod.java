/*
 * Restricts the profit/loss and cash-flow account convertor to the CurrentPeriod change type when
 * the model has a change-type dimension; otherwise no change-type filter is applied.
 */
package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.cache.MemberReader;

public class LossOrCashFlowAcctConvertor4CurrPeriod extends AbstractLossOrCashFlowAcctConvertor {


	public LossOrCashFlowAcctConvertor4CurrPeriod(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected String[] getExchangeTypeFilter() {
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			return new String[] { "CurrentPeriod" };
		}
		return new String[0];
	}
	
}
