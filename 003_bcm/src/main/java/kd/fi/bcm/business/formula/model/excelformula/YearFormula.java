/*
 * Names the YEAR function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class YearFormula extends NormalFormula {

    @Override
    public String getName() {
        return "YEAR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
