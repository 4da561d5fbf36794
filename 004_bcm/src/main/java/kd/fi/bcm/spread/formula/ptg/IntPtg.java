/*
 * An integer constant kept as a BigInteger, so it never overflows. It prints through
 * BigInteger.toString, for example -42, with no grouping and no plus sign.
 */
package kd.fi.bcm.spread.formula.ptg;

import java.math.BigInteger;

/**
 * 整数常量
 */
public class IntPtg extends Ptg {
  private final BigInteger value;

  public IntPtg(BigInteger value) {
    this.value = value;
  }

  public BigInteger getValue() {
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
    return new IntPtg(value);
  }
}
