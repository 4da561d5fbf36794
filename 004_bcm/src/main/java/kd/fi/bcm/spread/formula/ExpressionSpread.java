/*
 * Shifts each cell reference in one expression tree by a step, count times, through
 * ExpressionSpreadHandler. Each call to next mutates and returns the same tree instance.
 */
package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

public class ExpressionSpread {

	private final int count;
	private Expression exp;
	private int pos;
	private ExpressionSpreadHandler handler;

	public ExpressionSpread(Expression exp, int direction, int count) {
		this.exp = exp;
		this.count = count;
		this.pos = 1;
		this.handler = new ExpressionSpreadHandler(direction);
	}

	public boolean hasNext() {
		if (pos > count) {
			return false;
		}
		return true;
	}

	public Expression next() {
		ExcelFormulaPaserHelper.walk(exp, handler);
		pos++;
		return exp;
	}

}
