/*
 * Names the NUMBERVALUE function and keeps the inherited isExcelSupport answer.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class NUMBERVALUEFormula extends NormalFormula {

    @Override
    public String getName() {
        return "NUMBERVALUE";
    }

}
