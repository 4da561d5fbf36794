/*
 * Prints a single-cell reference qualified by a sheet: the sheet name passed through
 * CellReferenceHelper.reviseSheetName, then '!', then the wrapped ReferenceExpr. Both fields start
 * null and must be set before output, or the call throws NullPointerException.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.util.CellReferenceHelper;

public class Ref3DExpr extends Expression {

	private String sheetName;
	
	private ReferenceExpr ref;

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public ReferenceExpr getRef() {
		return ref;
	}

	public void setRef(ReferenceExpr ref) {
		this.ref = ref;
	}
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(CellReferenceHelper.reviseSheetName(sheetName)).append('!');
		ref.output(buffer,c);

		if (c != null)
			c.afterOutput(this, buffer);
	}
}
