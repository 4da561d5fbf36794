/*
 * Implemented by the row and column areas to compute the span their dimensions expand to.
 */
package kd.fi.bcm.spread.domain;

public interface ExtendOprt {
	/**
	 * 扩展行，列
	 */
	void extendStructure();
}
