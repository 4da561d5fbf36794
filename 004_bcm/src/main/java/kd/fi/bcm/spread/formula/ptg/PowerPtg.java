/*
 * Represents the power operator token, a binary operation of type 1 with two operands. Its byte
 * form is only its sid, so SIZE and writeBytes agree on a single byte.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * 运算符号^
 */
public class PowerPtg extends OperationPtg {
  /**
   * Encoded length in bytes, which matches writeBytes filling only array[offset].
   */
  public static final int SIZE = 1;
  public static final byte sid = 0x07;

  public PowerPtg() { }
  
  public PowerPtg(byte[] data, int offset) { }

  /**
   * The caller must supply an array with at least offset + SIZE slots.
   */
  public void writeBytes(byte[] array, int offset) {
      array[offset + 0] = sid;
  }

  public int getSize() {
      return SIZE;
  }

  @Override
  public int getType() {
      return 1;
  }

  @Override
  public int getNumberOfOperands() {
      return 2;
  }

  @Override
  public String toFormulaString() {
      return "^";
  }

  @Override
  public String toFormulaString(String[] operands) {
    StringBuilder buffer = new StringBuilder();
    return buffer.toString();
  }

  @Override
  public Object clone() {
    return new PowerPtg();
  }
}
