/*
 * Prints a boolean literal as the upper-case word TRUE or FALSE, wrapped in the format hooks when
 * a format is given.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class BoolExpr extends Expression {
	private boolean value;

	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if(c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(value ? "TRUE" : "FALSE");
		
		if(c != null)
			c.afterOutput(this, buffer);
	}
	
	public BoolExpr(boolean value){
		this.value = value;
	}
}
