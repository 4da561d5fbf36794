/*
 * Names the MIN function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class MINFormula extends NormalFormula {

    @Override
    public String getName() {
        return "MIN";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
