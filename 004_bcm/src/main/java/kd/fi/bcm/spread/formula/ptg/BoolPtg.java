/*
 * Holds a logical constant and always writes it as the uppercase keyword TRUE or FALSE.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 逻辑常量
 */
public class BoolPtg extends Ptg {
  private final boolean value;

  public BoolPtg(boolean value) {
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  @Override
  public String toFormulaString() {
    return value ? "TRUE" : "FALSE";
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }

  @Override
  public Object clone() {
    return new BoolPtg(value);
  }
}
