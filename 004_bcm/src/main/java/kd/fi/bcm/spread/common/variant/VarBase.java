/*
 * Abstract set of binary operations on Variant operands, with one subclass per value type. Each
 * operation writes its outcome into the result argument instead of returning it, and reports
 * failures as SyntaxErrorException.
 */
package kd.fi.bcm.spread.common.variant;

abstract class VarBase {

	protected abstract void add(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void and(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void or(Variant left, Variant right, Variant result) throws SyntaxErrorException;

	protected abstract void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException;
}
