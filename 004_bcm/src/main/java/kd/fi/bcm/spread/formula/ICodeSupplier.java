/*
 * Supplies a string code for an expression node; implementations decide the code.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

public interface ICodeSupplier {

    public String getCode(Expression expr);

}
