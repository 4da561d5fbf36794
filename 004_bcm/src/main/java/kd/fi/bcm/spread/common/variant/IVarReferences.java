/*
 * Supplies the Variant that a reference currently resolves to.
 */
package kd.fi.bcm.spread.common.variant;

public interface IVarReferences {

	Variant getActualValue();
}
