/*
 * Passes each formula to the collect result handler registered on the context. If no handler is
 * registered, calculation fails with a KDException instead of leaving values unset.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.bos.exception.KDException;
import kd.fi.bcm.business.formula.model.Formula;

public class CollectCalculate extends AbstractCalculate<Formula> {

	@Override
	protected void execCalculate(List<Formula> formulas) {
		if (_ctx.getCollectResultHandle() != null) {
			for (Formula formula : formulas) {
				_ctx.getCollectResultHandle().handle(formula, _ctx);
			}
		} else {
			throw new KDException("please provide CollectResultHandle implement.");
		}
	}

	@Override
	protected void initFormula() {
	}

}
