/*
 * Names the CONCAT function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class CONCATFormula extends NormalFormula {

    @Override
    public String getName() {
        return "CONCAT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
