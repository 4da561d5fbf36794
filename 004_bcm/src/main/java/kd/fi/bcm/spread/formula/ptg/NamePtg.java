/*
 * An identifier that is neither a cell reference nor a function. Its text is stored and printed
 * exactly as given, with no quoting and no change of case.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 名称（非单元格引用、非函数的标识符）
 */
public class NamePtg extends Ptg {
  private final String value;

  public NamePtg(String value) {
    this.value = value;
  }

  public String getText() {
    return value;
  }

  @Override
  public String toFormulaString() {
    return value;
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }

  @Override
  public Object clone() {
    return new NamePtg(value);
  }
}
