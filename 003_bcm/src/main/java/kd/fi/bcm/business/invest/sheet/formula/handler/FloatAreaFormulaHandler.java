/*
 * Rewrites a cell-range expression by walking its two corners as single references through the
 * float-area walk. The walked corners are written back into the range.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class FloatAreaFormulaHandler extends AbstractFormulaHandler {

    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        AreaExpr areaExpr = (AreaExpr) expr;
        try {
            // One temporary reference carries each corner in turn, together with its
            // relative-column and relative-row flags. The end corner is set on the object the
            // first walk returned, which must be a ReferenceExpr.
            ReferenceExpr newRef = new ReferenceExpr();
            newRef.setCol(areaExpr.getStart_col());
            newRef.setRow(areaExpr.getStart_row());
            newRef.setColRel(areaExpr.isFirstColRel());
            newRef.setRowRel(areaExpr.isFirstRowRel());
            newRef = (ReferenceExpr) (walkFloatExpress(ctx, newRef, line));
            areaExpr.setStart_col(newRef.getCol());
            areaExpr.setStart_row(newRef.getRow());
            newRef.setCol(areaExpr.getEnd_col());
            newRef.setRow(areaExpr.getEnd_row());
            newRef.setColRel(areaExpr.isLastColRel());
            newRef.setRowRel(areaExpr.isLastRowRel());
            newRef = (ReferenceExpr) (walkFloatExpress(ctx, newRef, line));
            areaExpr.setEnd_col(newRef.getCol());
            areaExpr.setEnd_row(newRef.getRow());
        } catch (Throwable t) {
            return new StringExpr(ResManager.loadKDString("单元格范围解析失败，请检查公式。","FloatAreaFormulaHandler_1", "fi-bcm-business"));
        }
        return areaExpr;
    }

    @Override
    public String getName() {
        return "AREA";
    }
}
