/*
 * Writes a text literal back into formula text, with optional formatter hooks before and after it.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;

/**
 * Text literal written in double quotes; a quote inside the text is written twice.
 */
public class StringExpr extends Expression {

	private String value;

	public StringExpr(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);

		// A null value is written as "", and a"b is written as "a""b".
		buffer.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');

		if (c != null)
			c.afterOutput(this, buffer);
	}
}
