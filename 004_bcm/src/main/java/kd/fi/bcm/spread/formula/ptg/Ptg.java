/*
 * Base type for formula tokens: each subclass renders itself as formula text, reports the operand
 * class it expects by default, and clones itself. The token's own class byte is kept in ptgClass,
 * which starts as CLASS_REF until setClass changes it.
 */
package kd.fi.bcm.spread.formula.ptg;

/**
 * All Ptg classes extend from this.
 *
 */
public abstract class Ptg {

  /* Constants to be used for problem determination */
  public static final byte CLASS_REF = (byte)0;
  /**
   * The three class values are distinct bytes (0, 32 and 64), so the single byte field ptgClass
   * can hold any one of them.
   */
  public static final byte CLASS_VALUE = (byte)32;
  public static final byte CLASS_ARRAY = (byte)64;

	public abstract String toFormulaString();

	@Override
	public String toString() {
		// The default text is the runtime class description, so a subclass that doesn't override
		// this prints its type, not its formula text.
		return getClass().toString();
	}

  /** For efficiency and simplicity   store the class type in the same field */
  protected byte ptgClass = CLASS_REF;

	/** Sets the Ptg class (also sometimes called the 'token operand type'). */
  public void setClass(byte thePtgClass) {
    ptgClass = thePtgClass;
	}

	/** Gets the Ptg class (also sometimes called the 'token operand type').<p/>
	 * Ptgs have the same semantic behaviour across all types.  However by default the formula
	 * parser sets tokens up with reference behaviour.
	 */
	public byte getPtgClass() {
		return ptgClass;
	}

	/**
	 * The default operand class for the operand is used to lookup the operand
	 * type when Excel attempts to calculate the operands for the formula
	 */
	public abstract byte getDefaultOperandClass();

	/**
	* Returns a clone of this Operand object.
	*/
	@Override
	public abstract Object clone();
}
