/*
 * Prints a rectangular range qualified by a sheet. The sheet name is passed through
 * CellReferenceHelper.reviseSheetName, then '!' is appended, then the wrapped AreaExpr prints
 * itself with the same format, so its hooks run nested inside this node's hooks.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.util.CellReferenceHelper;

public class Area3DExpr extends Expression {

	private String sheetName;
	
	private AreaExpr area;
	
	/**
	 * Leaves sheetName and area null, so both must be set before output; a null area throws
	 * NullPointerException there.
	 */
	public Area3DExpr() {
		
	}
	
	public Area3DExpr(String sheetName, AreaExpr area) {
		this.sheetName = sheetName;
		this.area = area;
	}
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(CellReferenceHelper.reviseSheetName(sheetName)).append('!');
		area.output(buffer,c);

		if (c != null)
			c.afterOutput(this, buffer);
	}

	public AreaExpr getArea() {
		return area;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setArea(AreaExpr area) {
		this.area = area;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
