/*
 * A single-cell reference on a named sheet. It wraps a ReferencePtg, reads the row, column and
 * relative flags from it, and adds the sheet part only when printed.
 */
package kd.fi.bcm.spread.formula.ptg;

import kd.fi.bcm.spread.formula.util.CellReferenceHelper;

/**
 * 带表名的单元格引用，如 Sheet1!A1
 */
public class Ref3DPtg extends Ptg {
  private final String sheetName;
  private final ReferencePtg ref;

  public Ref3DPtg(String sheetName, ReferencePtg ref) {
    this.sheetName = sheetName;
    this.ref = ref;
  }

  public String getSheetName() {
    return sheetName;
  }

  public int getRow() {
    return ref.getRow();
  }

  public int getColumn() {
    return ref.getColumn();
  }

  public boolean isRowRelative() {
    return ref.isRowRelative();
  }

  public boolean isColRelative() {
    return ref.isColRelative();
  }

  @Override
  public String toFormulaString() {
    // Sheet 2024 with ref A1 gives '2024'!A1, because reviseSheetName quotes any name that starts
    // with a digit.
    return CellReferenceHelper.reviseSheetName(sheetName) + '!' + ref.toFormulaString();
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_REF;
  }

  @Override
  public Object clone() {
    return new Ref3DPtg(sheetName, ref);
  }
}
