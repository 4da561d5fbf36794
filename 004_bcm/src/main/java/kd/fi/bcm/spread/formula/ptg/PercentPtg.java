/*
 * Represents the percent operator token in the formula model. It reports type 0, no operands and
 * the reference operand class, and clone builds a fresh instance because the token has no fields
 * of its own.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 运算符号%
 *
 */
public class PercentPtg extends OperationPtg {

  @Override
  public int getType() {
    return 0;
  }

  @Override
  public String toFormulaString() {
    return "%";
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_REF;
  }

  @Override
  public Object clone() {
    return new PercentPtg();
  }

  @Override
  public int getNumberOfOperands() {
    return 0;
  }

  @Override
  public String toFormulaString(String[] operands) {
    return null;
  }
}
