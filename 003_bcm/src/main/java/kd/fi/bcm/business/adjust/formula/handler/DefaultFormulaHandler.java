/*
 * Handles any function that has no registered handler. Each of its arguments is passed through the
 * central dispatcher, so references and known functions nested inside unknown ones are still
 * rewritten.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class DefaultFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        if (expr instanceof FunctionExpr) {
            // Builds a new list rather than editing the old one. Arguments that are not
            // expressions are copied across unchanged and keep their position.
            List<Object> params = new ArrayList<>(((FunctionExpr) expr).getParameters().size());
            for (Object childExpr : ((FunctionExpr) expr).getParameters()) {
                if (childExpr instanceof Expression) {
                    childExpr = walkExpress(ctx, (Expression) childExpr, line);
                }
                params.add(childExpr);
            }
            ((FunctionExpr) expr).setParameters(params);
        }
        return expr;
    }

    @Override
    public String getName() {
        return "Default";
    }
}
