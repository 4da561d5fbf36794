/*
 * Calculator that inherits all behavior from VDsExCalculate and adds no members.
 */
package kd.fi.bcm.business.formula.calculate;

public class VSDsExCalculate extends VDsExCalculate {
}
