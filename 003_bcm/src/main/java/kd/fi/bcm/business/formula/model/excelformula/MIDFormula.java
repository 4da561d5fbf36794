/*
 * Names the MID function and marks it as supported through isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class MIDFormula extends NormalFormula {

    @Override
    public String getName() {
        return "MID";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
