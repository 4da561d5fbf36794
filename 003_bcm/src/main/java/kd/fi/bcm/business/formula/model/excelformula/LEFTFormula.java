/*
 * Names the LEFT function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class LEFTFormula extends NormalFormula {

    @Override
    public String getName() {
        return "LEFT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
