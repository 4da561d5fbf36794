/*
 * Names the MAX function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class MAXFormula extends NormalFormula {

    @Override
    public String getName() {
        return "MAX";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
