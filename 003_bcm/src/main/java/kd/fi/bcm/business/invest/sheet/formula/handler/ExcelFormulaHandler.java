/*
 * Handler named EXCEL whose dealFormula returns null for every input instead of a rewritten
 * expression.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;

public class ExcelFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return null;
    }

    @Override
    public String getName() {
        return "EXCEL";
    }
}
