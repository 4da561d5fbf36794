package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

public interface ICollectResultHandle {
	/**
	 * 
	 * @param result 采集结果
	 * @param packKey 包信息
	 * @param formula 公式
	 * @param ctx context
	 */
	void handle(Object result, IPackKey packKey, IFormula formula, ICalContext ctx);

	/**
	 * Optional second hook with no result or pack key; the default does nothing, so implementors
	 * override it only when they need it.
	 */
	default void handle(IFormula formula, ICalContext ctx) {
//		default do nothing
	}
}
