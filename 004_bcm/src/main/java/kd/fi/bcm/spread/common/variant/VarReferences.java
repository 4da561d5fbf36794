/*
 * Forwards every operator for a left operand that wraps another Variant. Each method takes the
 * inner value from left.getVariant() and calls the same operation on it, passing right and result
 * through unchanged. The outcome is therefore whatever the inner value's own operation produces.
 * Nothing is checked or changed here, so errors come from the inner value's handling.
 */
package kd.fi.bcm.spread.common.variant;

class VarReferences extends VarBase {

	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().add(right, result);
	}

	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().subtract(right, result);
	}

	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().multiply(right, result);
	}

	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().divide(right, result);
	}

	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().mod(right, result);
	}

	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().and(right, result);
	}

	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().or(right, result);
	}

	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		left.getVariant().xor(right, result);
	}
}
