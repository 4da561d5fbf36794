/*
 * Resolves the formula's single referenced parameter through getRefValue, keyed by the formula's
 * UUID, and stores the value. A CalcQueue result is unwrapped to its own value first.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.model.IFormula;

public class ReferenceCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        Object v = getRefValue(f.getUUID(), f.getParamList().get(0));
        if (v instanceof CalcQueue) {
            f.setValue(CalcQueue.class.cast(v).getValue());
        } else {
            f.setValue(v);
        }
    }

}
