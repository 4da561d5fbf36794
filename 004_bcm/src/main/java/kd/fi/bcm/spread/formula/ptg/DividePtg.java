/*
 * The binary / operator, so operands A1 and 2 print as A1/2.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 运算符号/
 */
public class DividePtg extends OperationPtg {

  @Override
  public String toFormulaString() {
    return "/";
  }

  @Override
  public Object clone() {
    return new DividePtg();
  }
}
