/*
 * A decimal constant kept as a BigDecimal. toString keeps the scale, so 1.50 prints as 1.50, and
 * very small values print in E notation, such as 1E-7.
 */
package kd.fi.bcm.spread.formula.ptg;

import java.math.BigDecimal;

/**
 * 小数常量
 */
public class NumberPtg extends Ptg {
  private final BigDecimal value;

  public NumberPtg(BigDecimal value) {
    this.value = value;
  }

  public BigDecimal getValue() {
    return value;
  }

  @Override
  public String toFormulaString() {
    return value.toString();
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }

  @Override
  public Object clone() {
    return new NumberPtg(value);
  }
}
