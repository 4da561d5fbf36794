/*
 * Holds one dynamically typed formula value, as a Java object plus an integer type code, and does
 * arithmetic on it. The code is derived from the Java type by typeOf, or given explicitly, in
 * which case coerce adjusts a few number and char cases. Each binary operation passes an error on
 * the left straight through, normalises the left operand with operand(), then hands left, right
 * and result to a shared VarBase that op() picks from the left code. Numeric reads go through
 * toBigDecimal, which looks through one level of nesting or reference.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.resource.ResManager;

/**
 * A value together with its type code (vt). Codes: 0 null, 1 byte, 2 short, 3 int, 4 long, 5 float,
 * 6 double, 7 char, 8 boolean, 9 BigInteger, 10 BigDecimal, 11 String, 12 Date, 13 Calendar,
 * 14 other object, 15 nested Variant, 16 reference, 17 array or collection; an error value uses
 * its ExprErr code (512 and above). Arithmetic writes into a result variant; other number types
 * are computed as BigDecimal.
 */
public class Variant implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int VT_NULL = 0, VT_BYTE = 1, VT_SHORT = 2, VT_INT = 3, VT_LONG = 4, VT_FLOAT = 5,
			VT_DOUBLE = 6, VT_CHAR = 7, VT_BOOLEAN = 8, VT_BIGINTEGER = 9, VT_BIGDECIMAL = 10, VT_STRING = 11,
			VT_DATE = 12, VT_CALENDAR = 13, VT_OBJECT = 14, VT_VARIANT = 15, VT_REFERENCE = 16, VT_ARRAY = 17;

	public static final Variant nullVariant = new ConstantVariant(null, VT_NULL);

	/**
	 * Stands for a value the user may not see; shown as "***".
	 */
	public static final Variant encryptVariant = new ConstantVariant("***", VT_STRING);

	/**
	 * One dispatcher per kind, created once and shared by every Variant; op() chooses among them
	 * by the left operand's code.
	 */
	private static final VarBase NULL_OP = new VarNull(), LONG_OP = new VarLong(), DECIMAL_OP = new VarBigDecimal(),
			REFERENCE_OP = new VarReferences(), OBJECT_OP = new VarObject();

	private Object value;

	/**
	 * The code is not checked against the value: setObject("12", VT_INT) keeps a String under code
	 * 3.
	 */
	private int vt;

	public Variant() {
	}

	public Variant(Object value) {
		// A Variant argument is copied by value and code rather than nested, so this constructor
		// never produces code 15.
		if (value instanceof Variant) {
			this.value = ((Variant) value).value;
			this.vt = ((Variant) value).vt;
		} else {
			this.value = value;
			this.vt = typeOf(value);
		}
	}

	public Variant(Object value, int vt) {
		this.value = coerce(value, vt);
		this.vt = vt;
	}

	public Variant(boolean value) {
		this(value, VT_BOOLEAN);
	}

	public Variant(int value) {
		this(value, VT_INT);
	}

	private static int typeOf(Object v) {
		// Checks run in this order, and none of them yields VT_VARIANT, so code 15 only appears
		// when it is set explicitly. A SyntaxErrorException takes its own error code as the type
		// code.
		if (v == null) return VT_NULL;
		if (v instanceof Byte) return VT_BYTE;
		if (v instanceof Short) return VT_SHORT;
		if (v instanceof Integer) return VT_INT;
		if (v instanceof Long) return VT_LONG;
		if (v instanceof Float) return VT_FLOAT;
		if (v instanceof Double) return VT_DOUBLE;
		if (v instanceof Character) return VT_CHAR;
		if (v instanceof Boolean) return VT_BOOLEAN;
		if (v instanceof BigInteger) return VT_BIGINTEGER;
		if (v instanceof BigDecimal) return VT_BIGDECIMAL;
		if (v instanceof String) return VT_STRING;
		if (v instanceof Date) return VT_DATE;
		if (v instanceof Calendar) return VT_CALENDAR;
		if (v instanceof IVarReferences) return VT_REFERENCE;
		if (v instanceof SyntaxErrorException) return (int) ((SyntaxErrorException) v).getErrorCode();
		if (v instanceof Object[] || v instanceof Collection) return VT_ARRAY;
		return VT_OBJECT;
	}

	/**
	 * Brings a value read back from text or JSON to the Java type of its code, e.g. a Long with
	 * code 9 becomes a BigInteger.
	 */
	private static Object coerce(Object v, int vt) {
		// Integer 5 with code 10 becomes BigDecimal 5. Double 2.5 with code 9 becomes BigInteger
		// 2, the fraction cut toward zero. Integer 7 with code 4 becomes Long 7, and "x" with code
		// 7 becomes 'x'. Anything else, such as "12" with code 3, is kept unchanged.
		if (v instanceof Number && !(v instanceof BigDecimal) && vt == VT_BIGDECIMAL) {
			return new BigDecimal(v.toString());
		} else if (v instanceof Number && !(v instanceof BigInteger) && vt == VT_BIGINTEGER) {
			return new BigDecimal(v.toString()).toBigInteger();
		} else if (v instanceof Number && !(v instanceof Long) && vt == VT_LONG) {
			return ((Number) v).longValue();
		} else if (v instanceof String && ((String) v).length() == 1 && vt == VT_CHAR) {
			return ((String) v).charAt(0);
		}
		return v;
	}

	public int getVt() {
		return vt;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The variant this one stands for: the nested variant, the value a reference points at, or
	 * this itself.
	 */
	@JsonIgnore
	public Variant getVariant() {
		// Kept out of JSON, since for a plain value this getter returns the object itself. Only
		// one level is followed: a reference's target is returned as it is.
		if (value instanceof Variant) {
			return (Variant) value;
		} else if (value instanceof IVarReferences) {
			return ((IVarReferences) value).getActualValue();
		}
		return this;
	}

	public void setObject(Object value, int vt) {
		// Every typed setter and the two-argument constructor go through coerce; the code is
		// stored as given.
		this.value = coerce(value, vt);
		this.vt = vt;
	}

	public void setEmpty() {
		setObject(null, VT_NULL);
	}

	public void setVariant(Variant v) {
		if (v == null) {
			setEmpty();
		} else {
			// Shares v's value object instead of copying it.
			setObject(v.value, v.vt);
		}
	}

	public void setBigDecimal(BigDecimal v) {
		setObject(v, VT_BIGDECIMAL);
	}

	public void setBoolean(boolean v) {
		setObject(v, VT_BOOLEAN);
	}

	public void setByte(byte v) {
		setObject(v, VT_BYTE);
	}

	public void setShort(short v) {
		setObject(v, VT_SHORT);
	}

	public void setInt(int v) {
		setObject(v, VT_INT);
	}

	public void setLong(long v) {
		setObject(v, VT_LONG);
	}

	public void setFloat(float v) {
		setObject(v, VT_FLOAT);
	}

	public void setDouble(double v) {
		setObject(v, VT_DOUBLE);
	}

	public boolean isNull() {
		// True when either the code is 0 or the value is null, so a code-0 variant that holds an
		// object still counts as null.
		return vt == VT_NULL || value == null;
	}

	/**
	 * Null or an empty string.
	 */
	public boolean isEmpty() {
		// Only the exact empty string counts; "  " is not empty.
		return isNull() || "".equals(value);
	}

	/**
	 * Holds a number type (codes 1 to 6, 9, 10).
	 */
	public boolean isNumber() {
		// Decides by code, not by Java type, so chars (7) and booleans (8) are not numbers here.
		return value != null && ((vt >= VT_BYTE && vt <= VT_DOUBLE) || vt == VT_BIGINTEGER || vt == VT_BIGDECIMAL);
	}

	public boolean isDate() {
		return value != null && (vt == VT_DATE || vt == VT_CALENDAR);
	}

	/**
	 * A number, or a text that reads as one.
	 */
	public boolean isNumeric() {
		return isNumeric(new Variant());
	}

	/**
	 * Like isNumeric(), and on success puts the value as a BigDecimal into out.
	 */
	public boolean isNumeric(Variant out) {
		// Only numbers and non-blank text are tried, so booleans, chars and dates give false even
		// though toBigDecimal can convert them. out is written only after the conversion succeeds,
		// so it is left unchanged when the result is false.
		if (isNumber() || (value instanceof String && !((String) value).trim().isEmpty())) {
			try {
				out.setBigDecimal(toBigDecimal());
				return true;
			} catch (SyntaxErrorException | NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Null counts as 0, false and true as 0 and 1, dates as milliseconds; a text must read as a
	 * number.
	 */
	public BigDecimal toBigDecimal() throws SyntaxErrorException {
		// A nested variant or a reference is read through getVariant once; the value found there
		// is not unwrapped further.
		Object v = value instanceof Variant || value instanceof IVarReferences ? getVariant().getValue() : value;
		if (v == null) {
			return BigDecimal.ZERO;
		} else if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		} else if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		} else if (v instanceof Double || v instanceof Float) {
			// Goes through Double.toString, so Double 0.1 gives 0.1. A Float is widened first, so
			// 0.1f gives 0.10000000149011612.
			return BigDecimal.valueOf(((Number) v).doubleValue());
		} else if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		} else if (v instanceof Boolean) {
			return BigDecimal.valueOf(Util.booleanToInt((Boolean) v));
		} else if (v instanceof Character) {
			// Uses the char's code: '7' gives 55, not 7.
			return BigDecimal.valueOf((Character) v);
		} else if (v instanceof String) {
			// Blanks are trimmed before Util.stringToNumber, and its result is cast to BigDecimal.
			return (BigDecimal) Util.stringToNumber(((String) v).trim());
		} else if (v instanceof Date) {
			return BigDecimal.valueOf(((Date) v).getTime());
		} else if (v instanceof Calendar) {
			return BigDecimal.valueOf(((Calendar) v).getTimeInMillis());
		}
		// Any other type, arrays and plain objects included, goes to ExprErr.goError with the
		// BadValue code.
		ExprErr.goError(ExprErr.BadValue, ResManager.loadKDString("不支持该数据类型运算", "Variant_2", "fi-bcm-common", new Object[0]));
		return null;
	}

	public long longValue() {
		// A Number value is read directly, so BigDecimal 2.7 gives 2 by truncation; other values
		// go through toBigDecimal and can raise its error.
		return value instanceof Number ? ((Number) value).longValue() : toBigDecimal().longValue();
	}

	public double doubleValue() {
		return value instanceof Number ? ((Number) value).doubleValue() : toBigDecimal().doubleValue();
	}

	/**
	 * Puts minus this value into result.
	 */
	public void negate(Variant result) throws SyntaxErrorException {
		// The result is always a BigDecimal, even for a long: Long 5 gives BigDecimal -5.
		result.setBigDecimal(toBigDecimal().negate());
	}

	/**
	 * The left operand used for arithmetic: other number types and numeric text become BigDecimal.
	 */
	private Variant operand() {
		Variant v = new Variant();
		// Longs and BigDecimals keep their own dispatcher. Other number codes and numeric text
		// become a new BigDecimal variant, so Integer 3 and "3" both reach DECIMAL_OP as 3.
		// Booleans and chars pass the first test but isNumeric rejects them, and non-numeric text
		// fails it too, so all of these return this unchanged.
		if (vt != VT_LONG && vt != VT_BIGDECIMAL && (isNumber() || vt == VT_BOOLEAN || vt == VT_CHAR || vt == VT_STRING) && isNumeric(v)) {
			return v;
		}
		return this;
	}

	private VarBase op() {
		switch (vt) {
		case VT_NULL:
			// A code-0 variant that still holds a value is handled as an object.
			return value == null ? NULL_OP : OBJECT_OP;
		case VT_LONG:
			return LONG_OP;
		case VT_BIGDECIMAL:
			return DECIMAL_OP;
		case VT_VARIANT:
		case VT_REFERENCE:
			return REFERENCE_OP;
		// Error codes would also land here, but every operation calls passError first.
		default:
			return OBJECT_OP;
		}
	}

	/**
	 * An error value on the left is passed on as the result.
	 */
	private boolean passError(Variant result) {
		// Only the left side is checked. Codes at or above ExprErr.BadReference count as errors,
		// and result takes this variant's value and code before any conversion happens.
		if (vt >= ExprErr.BadReference) {
			result.setVariant(this);
			return true;
		}
		return false;
	}

	/**
	 * Every binary operation follows this order: error check, then normalising the left side, then
	 * the left side's dispatcher writing into result. The right operand is passed on unconverted.
	 */
	public void add(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().add(left, right, result);
		}
	}

	public void subtract(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().subtract(left, right, result);
		}
	}

	public void multiply(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().multiply(left, right, result);
		}
	}

	public void divide(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().divide(left, right, result);
		}
	}

	public void mod(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().mod(left, right, result);
		}
	}

	public void and(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().and(left, right, result);
		}
	}

	public void or(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().or(left, right, result);
		}
	}

	public void xor(Variant right, Variant result) throws SyntaxErrorException {
		if (!passError(result)) {
			Variant left = operand();
			left.op().xor(left, right, result);
		}
	}

	/**
	 * Allocates a fresh result variant for the caller.
	 */
	public Variant add(Variant right) throws SyntaxErrorException {
		Variant result = new Variant();
		add(right, result);
		return result;
	}

	public Variant subtract(Variant right) throws SyntaxErrorException {
		Variant result = new Variant();
		subtract(right, result);
		return result;
	}

	public Variant multiply(Variant right) throws SyntaxErrorException {
		Variant result = new Variant();
		multiply(right, result);
		return result;
	}

	public Variant divide(Variant right) throws SyntaxErrorException {
		Variant result = new Variant();
		divide(right, result);
		return result;
	}

	/**
	 * Equal when the values are equal (BigDecimal by numeric value); a plain object is compared
	 * with the value.
	 */
	@Override
	public boolean equals(Object obj) {
		// Compares values only and ignores codes, so Integer 1 and Long 1 differ under
		// Objects.equals. BigDecimals compare by numeric value, so 1.0 equals 1.00.
		Object other = obj instanceof Variant ? ((Variant) obj).value : obj;
		if (value instanceof BigDecimal && other instanceof BigDecimal) {
			return ((BigDecimal) value).compareTo((BigDecimal) other) == 0;
		}
		return Objects.equals(value, other);
	}

	@Override
	public int hashCode() {
		// Strips trailing zeros so that 1.0 and 1.00, which equals() treats as equal, hash alike.
		return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().hashCode() : Objects.hashCode(value);
	}

	/**
	 * Null gives "", a BigDecimal its plain form without exponent.
	 */
	@Override
	public String toString() {
		if (value == null) {
			// Null and an empty-string variant print the same.
			return "";
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent form: 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof Calendar) {
			return ((Calendar) value).getTime().toString();
		}
		return value.toString();
	}
}
