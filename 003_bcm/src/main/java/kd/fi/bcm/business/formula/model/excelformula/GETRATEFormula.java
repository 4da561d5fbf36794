/*
 * Names the GETRATE function, exposed as NAME, and does not override isExcelSupport.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class GETRATEFormula extends NormalFormula {

    public static final String NAME = "GETRATE";

    @Override
    public String getName() {
        return NAME;
    }

}
