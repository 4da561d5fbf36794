/*
 * Defines the operators for a null left operand. If both sides are null, add and subtract give
 * BigDecimal zero; otherwise add returns right and subtract its negation. multiply always gives
 * zero, and divide gives zero unless the divisor is also null, which reports error 2. mod and and
 * give nullVariant, or returns right, and xor gives true exactly when right's type code is not 0.
 */
package kd.fi.bcm.spread.common.variant;

import java.math.BigDecimal;

class VarNull extends VarBase {

	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.isNull())
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
		else
			result.setVariant(right);
	}

	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// right.negate writes into result, so null minus 5 yields -5.
		if (right.isNull())
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
		else
			right.negate(result);
	}

	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setBigDecimal(BigDecimal.valueOf(0.0D));
	}

	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		if (right.isNull())
			ExprErr.goError(2L, null);
		else
			result.setBigDecimal(BigDecimal.valueOf(0.0D));
	}

	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(Variant.nullVariant);
	}

	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(Variant.nullVariant);
	}

	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setVariant(right);
	}

	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		result.setBoolean(right.getVt() != 0);
	}
}
