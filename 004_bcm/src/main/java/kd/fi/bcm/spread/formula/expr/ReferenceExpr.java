/*
 * Holds one cell position with a relative flag for each axis, and prints it through CellReference
 * or as ERROR_REF when the row or column is negative. It is Functional, so encoding swaps it for a
 * supplier code.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.util.CellReference;

public class ReferenceExpr extends Expression implements Functional {
	
	public final static String ERROR_REF = "#REF!";
	
	/**
	 * row and col are public and default to 0, so setters and direct writes are interchangeable.
	 */
	public int row;
	
	public int col;
	
	private boolean isColRel = true;
	
	private boolean isRowRel = true;
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(getName());
		
		if (c != null)
			c.afterOutput(this, buffer);
	}

	public String getName(){
		if (row >= 0 && col >= 0){
			CellReference ref = new CellReference(row,col);
			// Each absolute flag is the inverse of the matching relative flag, and both flags
			// start relative.
			ref.setColAbsolute(!this.isColRel);
			ref.setRowAbsolute(!this.isRowRel);
			return ref.toString();
		}
		else
			return ERROR_REF;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public boolean isColRel() {
		return isColRel;
	}

	public void setColRel(boolean isColRel) {
		this.isColRel = isColRel;
	}

	public boolean isRowRel() {
		return isRowRel;
	}

	public void setRowRel(boolean isRowRel) {
		this.isRowRel = isRowRel;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}
}
