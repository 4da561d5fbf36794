/*
 * A cell reference token with a zero-based row and column and a relative flag for each. It prints
 * by building a CellReference whose absolute flags are the inverse of the relative ones.
 */
package kd.fi.bcm.spread.formula.ptg;

import kd.fi.bcm.spread.formula.util.CellReference;

/**
 * 单元格引用，行列从 0 开始；relative 为 false 时该部分带 $
 */
public class ReferencePtg extends Ptg {
  private final int row;
  private final int column;
  private final boolean rowRelative;
  private final boolean colRelative;

  public ReferencePtg(int row, int column, boolean rowRelative, boolean colRelative) {
    this.row = row;
    this.column = column;
    this.rowRelative = rowRelative;
    this.colRelative = colRelative;
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }

  public boolean isRowRelative() {
    return rowRelative;
  }

  public boolean isColRelative() {
    return colRelative;
  }

  @Override
  public String toFormulaString() {
    // Row 2 with rowRelative false and colRelative true prints the unmarked column letters
    // followed by $3, because the row is shown one-based. A row of -1 prints only the column part.
    CellReference ref = new CellReference(row, column);
    ref.setRowAbsolute(!rowRelative);
    ref.setColAbsolute(!colRelative);
    return ref.toString();
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_REF;
  }

  @Override
  public Object clone() {
    return new ReferencePtg(row, column, rowRelative, colRelative);
  }
}
