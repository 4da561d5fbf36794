/*
 * Keeps every EspFormula behaviour but reports the name "Desp".
 */
package kd.fi.bcm.business.formula.model;

public class DEspFormula extends EspFormula{
    @Override
    public String getName() {
        return FormulaEnum.Desp.name();
    }
}
