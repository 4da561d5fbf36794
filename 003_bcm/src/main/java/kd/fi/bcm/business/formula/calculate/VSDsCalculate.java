/*
 * Calculator that inherits all behavior from VDsCalculate and adds no members.
 */
package kd.fi.bcm.business.formula.calculate;

public class VSDsCalculate extends VDsCalculate {
}
