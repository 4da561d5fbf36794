/*
 * Prints a name exactly as stored, wrapped in the format hooks when a format is given; nothing is
 * quoted or checked.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class NameExpr extends Expression {

	private String name;
		
	public NameExpr(String n){
		name = n;
	}
	
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(name);
		
		if (c != null)
			c.afterOutput(this, buffer);
	}

}
