/*
 * Wraps an AreaPtg with a sheet name so that an area on another sheet can be written back as
 * formula text. Every coordinate and relative flag is read straight from the wrapped area, and
 * only the printed text adds the sheet part.
 */
package kd.fi.bcm.spread.formula.ptg;

import kd.fi.bcm.spread.formula.util.CellReferenceHelper;

/**
 * 带表名的区域引用，如 Sheet1!A1:B2
 */
public class Area3DPtg extends Ptg {
  private final String sheetName;
  private final AreaPtg area;

  /**
   * The area must not be null, because every getter and toFormulaString dereference it.
   */
  public Area3DPtg(String sheetName, AreaPtg area) {
    this.sheetName = sheetName;
    this.area = area;
  }

  public String getSheetName() {
    return sheetName;
  }

  public int getFirstRow() {
    return area.getFirstRow();
  }

  public int getFirstColumn() {
    return area.getFirstColumn();
  }

  public int getLastRow() {
    return area.getLastRow();
  }

  public int getLastColumn() {
    return area.getLastColumn();
  }

  public boolean isFirstRowRelative() {
    return area.isFirstRowRelative();
  }

  public boolean isFirstColRelative() {
    return area.isFirstColRelative();
  }

  public boolean isLastRowRelative() {
    return area.isLastRowRelative();
  }

  public boolean isLastColRelative() {
    return area.isLastColRelative();
  }

  @Override
  public String toFormulaString() {
    // The sheet name passes through reviseSheetName first: sheet My Sheet with area A1:B2 gives
    // 'My Sheet'!A1:B2, and a null or empty name gives just !A1:B2.
    return CellReferenceHelper.reviseSheetName(sheetName) + '!' + area.toFormulaString();
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_REF;
  }

  @Override
  public Object clone() {
    // The copy shares the same AreaPtg, which holds only final fields.
    return new Area3DPtg(sheetName, area);
  }
}
