/*
 * Hooks called around writing an expression into a StringBuffer, plus operator formatting. By
 * default no value expressions are output, nested value output does nothing, and needBracket
 * always asks for brackets.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;

public interface ICustomerFormat {

    public void beforeOutput(Expression ex, StringBuffer sb);

    public void afterOutput(Expression ex, StringBuffer sb);

    public String formatOP(String String);
    
    public default boolean isOutputValueExpress() {
        return false;
    }

    public default void outputValueOnNestExpress(Expression ex,StringBuffer sb) {}

    public default boolean needBracket(BinaryOperationExpr binaryOperationExpr, BinaryOperationExpr ex) {
        return true;
    }
}
