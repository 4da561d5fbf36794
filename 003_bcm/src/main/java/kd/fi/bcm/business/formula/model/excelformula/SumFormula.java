/*
 * Names the SUM function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class SumFormula extends NormalFormula {

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
