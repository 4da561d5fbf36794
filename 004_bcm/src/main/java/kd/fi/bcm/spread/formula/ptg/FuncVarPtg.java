/*
 * A function call token that keeps the function name and its operand count, so that a formula
 * writer can take that many operand texts and wrap them as NAME(a,b).
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 函数调用，记录函数名与参数个数
 */
public class FuncVarPtg extends OperationPtg {
  private final String name;
  private final int numberOfOperands;

  public FuncVarPtg(String name, int numberOfOperands) {
    this.name = name;
    this.numberOfOperands = numberOfOperands;
  }

  public String getName() {
    return name;
  }

  @Override
  public int getType() {
    return TYPE_FUNCTION;
  }

  @Override
  public int getNumberOfOperands() {
    return numberOfOperands;
  }

  @Override
  public String toFormulaString() {
    return name;
  }

  @Override
  public String toFormulaString(String[] operands) {
    // Operands are joined by commas with no spaces, so SUM with A1 and B2 gives SUM(A1,B2) and an
    // empty array gives SUM(). The array length is not checked against numberOfOperands.
    return name + '(' + String.join(",", operands) + ')';
  }

  @Override
  public Object clone() {
    return new FuncVarPtg(name, numberOfOperands);
  }
}
