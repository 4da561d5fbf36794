/*
 * Names the OR function, exposes that name as NAME, and marks it via isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class ORFormula extends NormalFormula {

    public static final String NAME = "OR";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
