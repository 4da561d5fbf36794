/*
 * Names the ABS function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class ABSFormula extends NormalFormula {

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
