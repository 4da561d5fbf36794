/*
 * Uses the same key and fillBack as GetInvPerFormula, under the name "Getinvact".
 */
package kd.fi.bcm.business.formula.model;

public class GetInvActFormula extends GetInvPerFormula{

    @Override
    public String getName() {
        return FormulaEnum.Getinvact.name();
    }
}
