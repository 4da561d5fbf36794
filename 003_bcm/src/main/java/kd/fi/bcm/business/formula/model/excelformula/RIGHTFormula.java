/*
 * Names the RIGHT function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class RIGHTFormula extends NormalFormula {

    @Override
    public String getName() {
        return "RIGHT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
