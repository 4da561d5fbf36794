/*
 * A text constant printed inside double quotes, with each inner double quote written twice, so a"b
 * becomes "a""b". The value must not be null when it is printed.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 文本常量
 */
public class StringPtg extends Ptg {
  private final String value;

  public StringPtg(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toFormulaString() {
    return '"' + value.replace("\"", "\"\"") + '"';
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }

  @Override
  public Object clone() {
    return new StringPtg(value);
  }
}
