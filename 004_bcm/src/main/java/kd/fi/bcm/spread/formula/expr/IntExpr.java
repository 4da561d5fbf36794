/*
 * Prints an integer literal held as a BigInteger, so any length fits. With the no-arg constructor
 * the value stays null, and StringBuffer appends the text null.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigInteger;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class IntExpr extends Expression {
	private BigInteger value;

	public BigInteger getValue() {
		return value;
	}

	public void setValue(BigInteger value) {
		this.value = value;
	}

	public IntExpr() {

	}

	public IntExpr(BigInteger v) {
		this.value = v;
	}

	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);

		buffer.append(value);

		if (c != null)
			c.afterOutput(this, buffer);
	}

}
