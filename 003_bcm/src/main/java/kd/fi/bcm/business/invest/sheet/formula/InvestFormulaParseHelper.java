/*
 * Static dispatch for rewriting investment formula expression trees. walkExpress sends cell
 * references to a RefFormulaHandler and function calls to the handler registered under the
 * function name, falling back to the default handler. walkFloatExpress handles references and
 * areas with the float handlers and passes every function to the default handler with an extra
 * true argument. One instance of each handler is shared by all calls.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.invest.sheet.formula.handler.AbstractFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DefaultInvestFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.DespFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.EspFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.FloatAreaFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.FloatRefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvactFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.GetinvperFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.PFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.RefFormulaHandler;
import kd.fi.bcm.business.invest.sheet.formula.handler.VFormulaHandler;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

/**
 * 投资台帐解析辅助
 */
public class InvestFormulaParseHelper {

	/**
	 * Keyed by each handler's getName(). The static block fills it at class load.
	 */
	private static final Map<String, AbstractFormulaHandler> registerFormulaHandler = new HashMap<>(3);
	private static final FloatRefFormulaHandler floatHandler = new FloatRefFormulaHandler();
	private static final FloatAreaFormulaHandler areaHandler = new FloatAreaFormulaHandler();
	private static final RefFormulaHandler refHandler = new RefFormulaHandler();
	private static final DefaultInvestFormulaHandler defaultHandler = new DefaultInvestFormulaHandler();
	static {
		registerFormulaHandler(new EspFormulaHandler());
		registerFormulaHandler(new VFormulaHandler());
		registerFormulaHandler(new PFormulaHandler());
		registerFormulaHandler(new GetinvperFormulaHandler());
		registerFormulaHandler(new GetinvactFormulaHandler());
		registerFormulaHandler(new DespFormulaHandler());
	}
	private InvestFormulaParseHelper() {
		throw new IllegalStateException("Utility class");
	}

	public static void registerFormulaHandler(AbstractFormulaHandler formulaHandler) {
		// computeIfAbsent keeps the first handler registered for a name, so a later handler with
		// the same name is ignored rather than replacing it.
		registerFormulaHandler.computeIfAbsent(formulaHandler.getName(), key -> formulaHandler);
	}

	public static Expression walkExpress(InvestFormulaContext ctx,Expression expression, InvCalcLine line) {
		// Each node passed to the lambda comes back either as returned by a handler or unchanged
		// when it is neither a reference nor a function.
		return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
			if (expr instanceof ReferenceExpr) {
				expr = refHandler.dealFormula(ctx,expr,line);
			}else if (expr instanceof FunctionExpr) {
				// The lookup uses the exact function name in a HashMap, so names that are not
				// registered or differ in case use defaultHandler.
				expr = registerFormulaHandler.getOrDefault(((FunctionExpr) expr).getFuncionName(),defaultHandler).dealFormula(ctx,expr,line);
			}
			return expr;
		});
	}

	public static Expression walkFloatExpress(InvestFormulaContext ctx, Expression expression, InvCalcLine line) {
		return AdjustFormulaParseHelper.walkExpress(expression, expr -> {
			if (expr instanceof ReferenceExpr) {
				return floatHandler.dealFormula(ctx,expr,line);
			}else if (expr instanceof AreaExpr) {
				return areaHandler.dealFormula(ctx,expr,line);
			}else if (expr instanceof FunctionExpr) {
				// Only the float walk calls the default handler with the extra true argument, and
				// it does so for every function name; the registered handlers are not used here.
				return defaultHandler.dealFormula(ctx,expr,line,true);
			}else {
				return expr;
			}
		});
	}
}
