/*
 * A plus sign with one operand. The type and operand count are overridden, and only operands[0] is
 * read, so A1 prints as +A1 with no parentheses.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 一元运算符号+
 */
public class UnaryPlusPtg extends OperationPtg {

  @Override
  public int getType() {
    return TYPE_UNARY;
  }

  @Override
  public int getNumberOfOperands() {
    return 1;
  }

  @Override
  public String toFormulaString() {
    return "+";
  }

  @Override
  public String toFormulaString(String[] operands) {
    return "+" + operands[0];
  }

  @Override
  public Object clone() {
    return new UnaryPlusPtg();
  }
}
