/*
 * Rewrites a function call by walking each of its expression arguments; an extra overload selects
 * the float-area walk instead.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class DefaultInvestFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return this.dealFormula(ctx, expr, line, false);
    }

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        // Arguments are replaced in place and non-Expression arguments stay as they are. Any
        // expression that is not a FunctionExpr is returned untouched.
        if (expr instanceof  FunctionExpr){
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i=0; i< params.size(); i++) {
                Object childExpr = params.get(i);
                if(childExpr instanceof Expression) {
                    params.set(i, walkExpress(ctx, (Expression) childExpr, line, isFloatWalk));
                }
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }
    @Override
    public String getName() {
        // Unlike the other handlers, this name is the fully qualified class name.
        return this.getClass().getName();
    }
}
