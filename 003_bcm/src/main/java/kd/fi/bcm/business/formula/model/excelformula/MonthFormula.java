/*
 * Names the MONTH function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class MonthFormula extends NormalFormula {

    @Override
    public String getName() {
        return "MONTH";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
