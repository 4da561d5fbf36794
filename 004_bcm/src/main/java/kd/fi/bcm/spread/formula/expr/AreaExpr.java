/*
 * Holds a cell range as four coordinates plus a relative flag for each edge, and prints it as a
 * range reference or as ReferenceExpr.ERROR_REF when the coordinates do not form an accepted
 * shape. output wraps getName in the format hooks. getName builds an AreaReference from the
 * coordinates and marks its two corner cells absolute where the matching flag is false.
 */
package kd.fi.bcm.spread.formula.expr;

import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.util.AreaReference;

public class AreaExpr extends Expression implements Functional {

	private int start_row;
		
	private int start_col;
	
	private int end_row;
	
	private int end_col;
	
	private boolean isFirstRowRel,isLastRowRel,isFirstColRel,isLastColRel;
	
	/**
	 * Every edge starts relative, and callers switch edges to absolute through the setters.
	 */
	public AreaExpr(int start_row,int start_col,int end_row,int end_col) {
		this.start_row = start_row;
		this.start_col = start_col;
		this.end_col   = end_col;
		this.end_row   = end_row;
		isFirstRowRel = true;
		isLastRowRel = true;
		isFirstColRel = true;
		isLastColRel = true;
	}
	
	@Override
	public void output(StringBuffer buffer,ICustomerFormat c) {
		if (c != null)
			c.beforeOutput(this, buffer);
		
		buffer.append(getName());
		
		if (c != null)
			c.afterOutput(this, buffer);
	}
	
	/**
	 * Accepts three shapes: all four coordinates non-negative, both rows -1, or both columns -1.
	 * Example: (0,0,2,1) passes the first test, while (-1,0,5,1) fails all three and yields #REF!.
	 * Cell 0 is the first corner and cell 1 the last, and each absolute flag is the inverse of the
	 * matching relative flag.
	 */
	public String getName(){
		if ( ((start_row >= 0 && start_col >= 0) && (end_row >= 0 && end_col >= 0))
				|| (start_row == -1 && end_row == -1)
				|| (start_col == -1 && end_col == -1))
		{
			AreaReference ref = new AreaReference(start_row,start_col,end_row,end_col);
			ref.getCells()[0].setColAbsolute(!this.isFirstColRel);
			ref.getCells()[0].setRowAbsolute(!this.isFirstRowRel);
			ref.getCells()[1].setColAbsolute(!this.isLastColRel);
			ref.getCells()[1].setRowAbsolute(!this.isLastRowRel);
			return ref.toString();
		}
		else
			return ReferenceExpr.ERROR_REF;
	}

	public int getEnd_col() {
		return end_col;
	}

	public void setEnd_col(int end_col) {
		this.end_col = end_col;
	}

	public int getEnd_row() {
		return end_row;
	}

	public void setEnd_row(int end_row) {
		this.end_row = end_row;
	}

	public boolean isFirstColRel() {
		return isFirstColRel;
	}

	public void setFirstColRel(boolean isFirstColRel) {
		this.isFirstColRel = isFirstColRel;
	}

	public boolean isFirstRowRel() {
		return isFirstRowRel;
	}

	public void setFirstRowRel(boolean isFirstRowRel) {
		this.isFirstRowRel = isFirstRowRel;
	}

	public boolean isLastColRel() {
		return isLastColRel;
	}

	public void setLastColRel(boolean isLastColRel) {
		this.isLastColRel = isLastColRel;
	}

	public boolean isLastRowRel() {
		return isLastRowRel;
	}

	public void setLastRowRel(boolean isLastRowRel) {
		this.isLastRowRel = isLastRowRel;
	}

	public int getStart_col() {
		return start_col;
	}

	public void setStart_col(int start_col) {
		this.start_col = start_col;
	}

	public int getStart_row() {
		return start_row;
	}

	public void setStart_row(int start_row) {
		this.start_row = start_row;
	}
}
