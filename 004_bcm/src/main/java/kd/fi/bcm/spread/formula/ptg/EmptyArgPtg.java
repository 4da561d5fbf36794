/*
 * Stands for an omitted function argument. Its empty text lets IF with operands A1, empty and 1
 * print as IF(A1,,1).
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 省略的函数参数
 */
public class EmptyArgPtg extends Ptg {

  @Override
  public String toFormulaString() {
    return "";
  }

  @Override
  public byte getDefaultOperandClass() {
    return Ptg.CLASS_VALUE;
  }

  @Override
  public Object clone() {
    return new EmptyArgPtg();
  }
}
