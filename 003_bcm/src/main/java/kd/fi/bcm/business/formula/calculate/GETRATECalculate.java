/*
 * Reuses the Excel formula calculator but makes per-formula calculation a no-op.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

public class GETRATECalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
    }
}
