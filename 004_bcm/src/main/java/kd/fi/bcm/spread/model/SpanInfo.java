/*
 * Records a span's row and column counts together with the smallest row and column index reported
 * for it.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

public class SpanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Counts default to a single cell, while row and col use -1 to mean unset.
	 */
	private int rowcount = 1;

	private int colcount = 1;

	private int row = -1;

	private int col = -1;

	public SpanInfo() {

	}

	public SpanInfo(int rowcount, int colcount) {
		this.rowcount = rowcount;
		this.colcount = colcount;
	}

	public int getRowcount() {
		return rowcount;
	}

	public void setRowcount(int rowcount) {
		this.rowcount = rowcount;
	}

	public int getColcount() {
		return colcount;
	}

	public void setColcount(int colcount) {
		this.colcount = colcount;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		// Keeps the smallest row seen: starting unset, calls with 5, then 3, then 7 leave row at
		// 3.
		if (this.row == -1) {
			this.row = row;
		} else {
			this.row = Math.min(this.row, row);
		}

	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		// Same rule as setRow: the first call stores the value, and later calls keep the minimum.
		if (this.col == -1) {
			this.col = col;
		} else {
			this.col = Math.min(this.col, col);
		}
	}

	@Override
	public int hashCode() {
		// Equality is identity, so any hash stays consistent. For example, 2 rows by 3 columns
		// hashes to 2*11 + 3*17 = 73.
		return rowcount * 11 + colcount * 17;
	}

	@Override
	public boolean equals(Object other) {
		return this == other;
	}
}
