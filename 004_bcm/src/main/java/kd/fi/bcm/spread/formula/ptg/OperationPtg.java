/*
 * Base of all operator tokens. Unless a subclass overrides it, an operator is binary, takes two
 * operands and prints itself between them.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 运算符；默认为二元运算，一元运算与函数覆盖相关方法
 */
public abstract class OperationPtg extends Ptg {
  public static final int TYPE_UNARY = 0;
  public static final int TYPE_BINARY = 1;
  public static final int TYPE_FUNCTION = 2;

  public int getType() {
    return TYPE_BINARY;
  }

  public int getNumberOfOperands() {
    return 2;
  }

  /**
   * 把操作数按运算符连接成公式文本
   */
  public String toFormulaString(String[] operands) {
    // No parentheses are added: * with operands 1+2 and 3 gives 1+2*3. Only the first two array
    // entries are read.
    return operands[0] + toFormulaString() + operands[1];
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }
}
