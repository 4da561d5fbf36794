/*
 * Rejects every operator when the left operand belongs to this handler. Each of the eight methods
 * ignores right and result and reports error 64 through ExprErr.goError with the localized message
 * keyed "Variant_5". No method writes result, so nothing is produced here even for a null or
 * numeric right operand. The key differs from the "Variant_0" message that VarLong uses when the
 * right operand's type is unsupported, so the two failures can be told apart.
 */
package kd.fi.bcm.spread.common.variant;

import kd.bos.dataentity.resource.ResManager;

class VarObject extends VarBase {

	protected void add(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		// Any change to this message or error code has to be repeated in all eight methods, since
		// each one builds the same call separately.
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void subtract(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void multiply(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void divide(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void mod(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void and(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void or(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}

	protected void xor(Variant left, Variant right, Variant result) throws SyntaxErrorException {
		ExprErr.goError(64L, ResManager.loadKDString("不支持未知数据类型的运算", "Variant_5",
				"fi-bcm-common", new Object[0]));
	}
}
