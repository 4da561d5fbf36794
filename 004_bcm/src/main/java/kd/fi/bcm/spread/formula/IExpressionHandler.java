/*
 * Visitor that ExcelFormulaPaserHelper.walk calls once per node, parent before children.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

public interface IExpressionHandler {

    public void handle(Expression exp);

}
