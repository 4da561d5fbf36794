/*
 * Turns a P call into one formula spanning periods. The first argument is parsed and walked for
 * the current period, then once per earlier period, and the pieces are joined as text and parsed
 * again. The line's lastPeriod4V and laspPeriod4Esp fields steer each walk, so they are set before
 * every re-parse.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Optional;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class PFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        String formula = ((FunctionExpr) expr).getParameters().get(0).toString();
        // 只取第一个参数作为公式
        Expression expr_Temp = parseFormula(formula);
        // A plain string result is returned directly, with no period expansion.
        if (expr_Temp instanceof StringExpr) {
            return expr_Temp;
        }
        // While this flag is true, RefFormulaHandler also expands referenced formulas inside the
        // data area. It is cleared before the combined text is parsed.
        line.setHasPFormulaCell(true);
        expr_Temp = walkExpress(ctx, expr_Temp, line);
        StringBuilder sectionFormulas = new StringBuilder(expr_Temp.toString());

        // 展开区间
        line.setLastPeriod4V(ctx.getPeriodNum());
        // 累加之前各期间的公式
        Optional<String> p;
        // Example with periods 1 to 3 and current period 3: this loop appends +(f at 2) and +(f at
        // 1), then stops once period 1 is reached.
        while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.getLastPeriod4V())
                &&
                (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent()) {
            line.setLastPeriod4V(p.get());
            line.setLaspPeriod4Esp(p.get());
            // Each period gets a freshly parsed tree so that its walk starts from the unaltered
            // formula.
            expr_Temp = parseFormula(formula);
            expr_Temp = walkExpress(ctx, expr_Temp, line);
            sectionFormulas.append("+(").append(expr_Temp.toString()).append(')');
        }

        // 1.不包含本期的
        Optional<String> p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), true);
        String tmpPeriod = ctx.getPeriodNum();
        // Continuing the example, this loop walks with lastPeriod4V 2 and laspPeriod4Esp 3, then
        // with 1 and 2, appending two -( ) terms. In the first period both loops are skipped and
        // only the current walk remains.
        if (p1.isPresent() && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum())) {
            do {
                line.setLastPeriod4V(p1.get());
                line.setLaspPeriod4Esp(tmpPeriod);
                expr_Temp = parseFormula(formula);
                expr_Temp = walkExpress(ctx, expr_Temp, line);
                tmpPeriod = p1.get();
                sectionFormulas.append("-(").append(expr_Temp.toString()).append(')');
            } while ((p1 = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), true)).isPresent()
                    && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));
        }

        line.setHasPFormulaCell(false);

        return parseFormula(sectionFormulas.toString());
    }

    @Override
    public String getName() {
        return "P";
    }
}
