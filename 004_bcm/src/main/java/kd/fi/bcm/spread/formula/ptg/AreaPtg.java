/*
 * Pairs two ReferencePtg corners into one area reference. All getters read the first or the last
 * corner, and the text is the two corner texts joined by a colon.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 区域引用：由起止两个单元格引用组成；整列时行为 -1，整行时列为 -1
 */
public class AreaPtg extends Ptg {
  private final ReferencePtg first;
  private final ReferencePtg last;

  public AreaPtg(ReferencePtg first, ReferencePtg last) {
    this.first = first;
    this.last = last;
  }

  public int getFirstRow() {
    return first.getRow();
  }

  public int getFirstColumn() {
    return first.getColumn();
  }

  public int getLastRow() {
    return last.getRow();
  }

  public int getLastColumn() {
    return last.getColumn();
  }

  public boolean isFirstRowRelative() {
    return first.isRowRelative();
  }

  public boolean isFirstColRelative() {
    return first.isColRelative();
  }

  public boolean isLastRowRelative() {
    return last.isRowRelative();
  }

  public boolean isLastColRelative() {
    return last.isColRelative();
  }

  @Override
  public String toFormulaString() {
    // For a whole column both corners have row -1, such as ReferencePtg(-1, 0, ...), which prints
    // only its column letters, so the area prints as letters:letters with no row numbers.
    return first.toFormulaString() + ':' + last.toFormulaString();
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_REF;
  }

  @Override
  public Object clone() {
    return new AreaPtg(first, last);
  }
}
