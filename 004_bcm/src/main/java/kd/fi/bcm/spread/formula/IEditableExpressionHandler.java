/*
 * Visitor for the editable walk; the returned expression replaces the visited node.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

public interface IEditableExpressionHandler {

    public Expression handle(Expression exp);

}
