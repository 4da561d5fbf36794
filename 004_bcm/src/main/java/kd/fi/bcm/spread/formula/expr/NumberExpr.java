/*
 * Prints a decimal literal through BigDecimal.toString inside the format hooks; UnaryOperationExpr
 * parses that text again when it encodes a percent.
 */
package kd.fi.bcm.spread.formula.expr;

import java.math.BigDecimal;

import kd.fi.bcm.spread.formula.ICustomerFormat;

public class NumberExpr extends Expression {

	private BigDecimal value;

	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);

		buffer.append(value);

		if (c != null)
			c.afterOutput(this, buffer);
	}

	public NumberExpr(BigDecimal value) {
		this.value = value;
	}

	public NumberExpr() {

	}
}
