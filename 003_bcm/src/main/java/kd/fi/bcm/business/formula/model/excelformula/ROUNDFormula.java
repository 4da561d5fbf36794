/*
 * Names the ROUND function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class ROUNDFormula extends NormalFormula {

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
