/*
 * Base class for the per-function formula handlers, holding the parameter clean-up, formula
 * parsing and recursion helpers they share. Subclasses supply dealFormula and getName; the name is
 * the key under which AdjustFormulaParseHelper dispatches to them.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractFormulaHandler.class);

    AbstractFormulaHandler() { }

    /**
     * 处理函数
     */
    public abstract Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line);

    /**
     * 函数名称
     */
    public abstract String getName();


    /**
     * Turns a parameter into text with surrounding whitespace and every double quote removed, and
     * null into an empty string; for example a parameter printing as "abc" with quotes yields abc.
     */
    protected String handelParam(Object value) {
        return value == null ? "" : value.toString().trim().replace("\"", "");
    }

    protected boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    /**
     * A parse failure is not thrown: it becomes a StringExpr carrying the localized message with
     * the formula and the exception text, so the error travels through the tree as a value.
     */
    protected Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        try {
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            return new StringExpr(
                    String.format(ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s", "AbstractFormulaHandler_1",
                            "fi-bcm-business", new Object[0]), formula, e.getMessage()));
        }
        return expr_Temp;
    }

    protected Expression walkExpress(AdjustOperationContext ctx, Expression expr,
                                     CalcLine line) {
        // Routes back through the central dispatcher so that nested references and function calls
        // reach their own handlers.
        return AdjustFormulaParseHelper.parseExpress(ctx, expr, line);
    }

}
