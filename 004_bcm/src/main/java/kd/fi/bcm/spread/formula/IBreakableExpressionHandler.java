/*
 * Callback for ExcelFormulaPaserHelper.walk; returning false stops descent below that node.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

public interface IBreakableExpressionHandler {

	public boolean handle(Expression exp);

}
