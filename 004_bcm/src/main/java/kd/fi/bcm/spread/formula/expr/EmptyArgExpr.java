/*
 * Stands for an omitted argument and prints nothing, not even the format hooks.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class EmptyArgExpr extends Expression {
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
	}
}
