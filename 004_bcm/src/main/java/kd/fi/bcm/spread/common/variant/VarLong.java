/*
 * Carries out the binary operators for a left operand whose value is a Long, and writes each
 * outcome into the caller-supplied result Variant. Every method first unboxes the left long, then
 * returns with result untouched when right's code from getVt() is 512 or more, and otherwise
 * switches on that code. Char, boolean, Date and code 13 operands go through the matching Util
 * helper. BigInteger, BigDecimal and String operands promote the long and store the result tagged
 * 9 or 10. Code 15 unwraps a nested Variant and runs the operation again from left. Codes no case
 * handles report error 64 through ExprErr.goError with the localized "Variant_0" message.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

class VarLong extends VarBase {

	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// The cast runs before any type check, so a left value that is not a Long throws
		// ClassCastException even when right's code is 512 or more.
		long leftval = ((Long) left.getValue()).longValue();
		// For codes of 512 and above nothing is written, so the caller sees whatever result held
		// before the call.
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 0:
			// A right operand with code 0 makes result take left's value, so 5 plus a code-0
			// operand gives 5.
			result.setVariant(left);
			break;
		case 7:
			// The char is widened to its numeric code, so 10 + 'A' passes 10 and 65 to Util.add.
			Util.add(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.add(leftval, rightval, result);
			break;
		case 9:
			// Promoting the long to BigInteger keeps the sum exact even where a long addition
			// would overflow.
			result.setObject(((BigInteger) right.getValue()).add(BigInteger.valueOf(leftval)), 9);
			break;
		case 10:
			result.setObject(((BigDecimal) right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
			break;
		case 11:
			// The String is parsed as a BigDecimal, so "2.5" plus 3 stores 5.5 tagged 10, while a
			// non-numeric string makes the constructor throw NumberFormatException.
			result.setObject(new BigDecimal((String) right.getValue()).add(BigDecimal.valueOf(leftval)), 10);
			break;

		case 12:
			// A Date takes part through its epoch milliseconds from getTime().
			Util.add(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.add(leftval, right.longValue(), result);
			break;
		case 15:
			// The inner Variant of a code-15 operand is taken out, and left redoes the addition
			// against it, so nested wrappers unwind one level per call.
			left.add((Variant) right.getValue(), result);
			break;
		case 14:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 16:
		default:
			// Codes 1 to 6, 14, 16 and any unlisted code all end here.
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 0:
			// Subtracting a code-0 operand also returns left unchanged, so 10 minus code 0 gives
			// 10.
			result.setVariant(left);
			break;

		case 7:
			Util.subtract(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.subtract(leftval, rightval, result);
			break;
		case 9:
			// leftval is the minuend, so the big value is built from the long and right is taken
			// from it: 10 - 3 gives 7, not -3.
			result.setObject(BigInteger.valueOf(leftval).subtract((BigInteger) right.getValue()), 9);
			break;
		case 10:
			result.setObject(BigDecimal.valueOf(leftval).subtract((BigDecimal) right.getValue()), 10);
			break;
		case 11:
			result.setObject(BigDecimal.valueOf(leftval).subtract(new BigDecimal((String) right.getValue())), 10);
			break;

		case 12:
			Util.subtract(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.subtract(leftval, right.longValue(), result);
			break;
		case 15:
			left.subtract((Variant) right.getValue(), result);
			break;
		case 14:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 0:
			// A code-0 factor returns left rather than zero, so 7 times a code-0 operand gives 7.
			result.setVariant(left);
			break;
		case 7:
			Util.multiply(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.multiply(leftval, rightval, result);
			break;
		case 9:
			result.setObject(BigInteger.valueOf(leftval).multiply((BigInteger) right.getValue()), 9);
			break;
		case 10:
			result.setObject(BigDecimal.valueOf(leftval).multiply((BigDecimal) right.getValue()), 10);
			break;
		case 11:
			result.setObject(BigDecimal.valueOf(leftval).multiply(new BigDecimal((String) right.getValue())), 10);
			break;

		case 12:
			Util.multiply(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.multiply(leftval, right.longValue(), result);
			break;
		case 15:
			left.multiply((Variant) right.getValue(), result);
			break;
		case 14:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
	}

	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		// Only codes 9 and 10 are checked for a zero divisor here, by comparing doubleValue() with
		// 0; the other codes pass their divisor to Util.mod as it is.
		if ((right.getVt() == 9 || right.getVt() == 10) && right.doubleValue() == 0) {
			ExprErr.goError(ExprErr.Div0, null);
		}
		switch (right.getVt()) {
		case 7:
			Util.mod(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.mod(leftval, rightval, result);
			break;
		case 9:
			// BigInteger.remainder takes the sign of the dividend, so -7 mod 3 gives -1.
			result.setObject(BigInteger.valueOf(leftval).remainder((BigInteger) right.getValue()), 9);
			break;
		case 10:
			// The BigDecimal divisor is reduced to a double, so this remainder is computed through
			// Util.mod at double precision rather than in BigDecimal.
			Util.mod(leftval, right.doubleValue(), result);
			break;
		case 11:
			Variant vright = new Variant();
			// When isNumeric fills vright and returns true, mod is run again with that numeric
			// value, so the branch for its new type code does the work.
			if (right.isNumeric(vright))
				mod(left, vright, result);
			else
				ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
						"fi-bcm-common", new Object[0]));
			break;

		case 12:
			Util.mod(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.mod(leftval, right.longValue(), result);
			break;
		case 15:
			left.mod((Variant) right.getValue(), result);
			break;
		// Unlike add, subtract and multiply, a code-0 operand is not accepted for mod and reports
		// error 64.
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 14:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 7:
			Util.and(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.and(leftval, rightval, result);
			break;
		case 9:
			// The AND works on two's-complement bits, so 12 AND 10 gives 8.
			result.setObject(BigInteger.valueOf(leftval).and((BigInteger) right.getValue()), 9);
			break;
		case 10:
			// toBigInteger drops the fraction, so 12 AND 10.9 is computed as 12 AND 10, which is
			// 8, and is tagged 9.
			result.setObject(BigInteger.valueOf(leftval).and(((BigDecimal) right.getValue()).toBigInteger()), 9);
			break;
		case 11:
			// The String must parse as an integer: "10" works, but "10.5" makes the BigInteger
			// constructor throw NumberFormatException.
			result.setObject(BigInteger.valueOf(leftval).and(new BigInteger((String) right.getValue())), 9);
			break;

		case 12:
			Util.and(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.and(leftval, right.longValue(), result);
			break;
		case 15:
			left.and((Variant) right.getValue(), result);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 14:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 7:
			Util.or(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.or(leftval, rightval, result);
			break;
		case 9:
			result.setObject(BigInteger.valueOf(leftval).or((BigInteger) right.getValue()), 9);
			break;
		case 10:
			// The fraction is truncated as in and(), so 12 OR 3.7 becomes 12 OR 3, which is 15.
			result.setObject(BigInteger.valueOf(leftval).or(((BigDecimal) right.getValue()).toBigInteger()), 9);
			break;

		case 11:
			result.setObject(BigInteger.valueOf(leftval).or(new BigInteger((String) right.getValue())), 9);
			break;

		case 12:
			Util.or(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.or(leftval, right.longValue(), result);
			break;
		case 15:
			left.or((Variant) right.getValue(), result);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 14:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}

	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		long leftval = ((Long) left.getValue()).longValue();
		if (right.getVt() >= 512) {
			return;
		}
		switch (right.getVt()) {
		case 7:
			Util.xor(leftval, ((Character) right.getValue()).charValue(), result);
			break;
		case 8:
			int rightval = Util.booleanToInt(((Boolean) right.getValue()).booleanValue());
			Util.xor(leftval, rightval, result);
			break;
		case 9:
			result.setObject(BigInteger.valueOf(leftval).xor((BigInteger) right.getValue()), 9);
			break;
		case 10:
			// Truncation applies here too, so 12 XOR 10.2 becomes 12 XOR 10, which is 6.
			result.setObject(BigInteger.valueOf(leftval).xor(((BigDecimal) right.getValue()).toBigInteger()), 9);
			break;
		case 11:
			result.setObject(BigInteger.valueOf(leftval).xor(new BigInteger((String) right.getValue())), 9);
			break;

		case 12:
			Util.xor(leftval, ((Date) right.getValue()).getTime(), result);
			break;
		case 13:
			Util.xor(leftval, right.longValue(), result);
			break;
		case 15:
			left.xor((Variant) right.getValue(), result);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 14:
		case 16:
		default:
			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0",
					"fi-bcm-common", new Object[0]));
		}
	}
}
