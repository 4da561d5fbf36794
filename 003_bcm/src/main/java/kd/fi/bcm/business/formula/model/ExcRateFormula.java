/*
 * Gives a VFormula the name "excrate" and inherits everything else.
 */
package kd.fi.bcm.business.formula.model;

/**
 * 取汇率值
 */
public class ExcRateFormula extends VFormula {
    @Override
    public String getName() {
        return "excrate";
    }
}
