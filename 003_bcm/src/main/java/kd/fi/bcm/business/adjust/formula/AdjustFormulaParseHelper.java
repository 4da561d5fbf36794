/*
 * Rewrites a parsed spreadsheet formula tree for one calculation line before it is evaluated.
 * walkExpress descends through binary and unary operator nodes and hands every other node to a
 * callback; the callback's result replaces that node in its parent. parseExpress supplies the
 * callback. It sends cell references to the handler registered as "Ref", and function calls to the
 * handler registered under the function's name, or to the default handler when no name matches.
 * The handler registry is filled once in a static block and shared by all callers. Handlers call
 * back into parseExpress to process nested expressions.
 */
package kd.fi.bcm.business.adjust.formula;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctCfFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.AcctFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.DefaultFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.adjust.formula.handler.VFormulaHandler;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class AdjustFormulaParseHelper {
    /**
     * Keyed by each handler's getName value; a later registration with the same name replaces the
     * earlier one.
     */
    private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(1);
    private static final DefaultFormulaHandler defaultFormulaHandler = new DefaultFormulaHandler();

    static {
        registerFormulaHandler(new VFormulaHandler());
        registerFormulaHandler(new AcctCfFormulaHandler());
        registerFormulaHandler(new AcctFormulaHandler());
        registerFormulaHandler(new RefFormulaHandler());
    }


    private static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
        registerFormulaHandler.put(formulaHandler.getName(), formulaHandler);
    }

    public static Expression parseExpress(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        return walkExpress(expr, (exr) -> {
            if (exr instanceof ReferenceExpr) {
                // Assumes a handler named "Ref" is registered; the reference node is replaced by
                // whatever that handler returns.
                exr = registerFormulaHandler.get("Ref").dealFormula(ctx, exr, line);
            } else if (exr instanceof FunctionExpr)
                exr = registerFormulaHandler.getOrDefault(((FunctionExpr) exr).getFuncionName(), defaultFormulaHandler)
                        .dealFormula(ctx, exr, line);
            // Leaf nodes that are neither references nor function calls come back unchanged.
            return exr;
        });
    }


    public static Expression walkExpress(Expression expr, Function<Expression, Expression> fDeal) {
        // Operator nodes are rewritten in place through their setters and the same object is
        // returned, so only leaf nodes can be swapped for new objects.
        if (expr instanceof BinaryOperationExpr) {
            ((BinaryOperationExpr) expr).setLeft(walkExpress(((BinaryOperationExpr) expr).getLeft(), fDeal));
            ((BinaryOperationExpr) expr).setRight(walkExpress(((BinaryOperationExpr) expr).getRight(), fDeal));
        } else if (expr instanceof UnaryOperationExpr) {
            ((UnaryOperationExpr) expr).setOperand(walkExpress(((UnaryOperationExpr) expr).getOperand(), fDeal));
        } else {
            expr = fDeal.apply(expr);
        }
        return expr;
    }
}
