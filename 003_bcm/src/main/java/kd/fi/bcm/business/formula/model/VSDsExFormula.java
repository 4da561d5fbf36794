/*
 * Adds nothing to VDsExFormula; only the class type differs.
 */
package kd.fi.bcm.business.formula.model;

public class VSDsExFormula extends VDsExFormula {
}
