/*
 * Resolves a reference to another cell in an investment sheet formula. The reference can be kept
 * as it is, replaced by the referenced cell's own formula walked in the current context, or
 * replaced by that cell's value. Every source and target position pair is first registered in the
 * context's reference pool, and a refused registration is handled as a circular reference.
 * Expansion inside the data area depends on line flags, including the one PFormulaHandler sets
 * while expanding periods.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {
    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        ReferenceExpr newRef = (ReferenceExpr) expr;
        String srcPos = ExcelUtils.xy2Pos(line.getCol(), line.getRow());
        String tarPos = ExcelUtils.xy2Pos(newRef.col, newRef.row);
        // A false return from the pool is treated as a cycle: the current cell on the first sheet
        // is marked with a formula_fail user object, and the result is a localized message naming
        // srcPos.
        if (ctx.addExrToRefPosPool(srcPos, tarPos)) {
            Cell refCell = ctx.getCell(newRef.row, newRef.col, false);
            // When no cell exists at the target position, the reference is returned unchanged.
            if (refCell != null) {
                // 取被引用单元格的公式
                String realRefFormulaStr = InvestSpreadFormulaHandler.getRealCellFormula(refCell, "ff");
                if (StringUtils.isNotEmpty(realRefFormulaStr)) {
                    // A referenced formula inside the data area is expanded only during a P
                    // formula walk or a forced walk; otherwise the reference is kept. Outside the
                    // data area the formula is always parsed and walked.
                    if (ctx.isRefInDataPos(newRef.row, newRef.col)) {
                        // 被引用的单元格在有效区域
                        if (line.isHasPFormulaCell() || line.isForceWalkPass()) {
                            expr = walkExpress(ctx, parseFormula(realRefFormulaStr), line);
                        }
                    } else {
                        // 被引用公式不在有效区域，直接展开后进行解析
                        expr = walkExpress(ctx, parseFormula(realRefFormulaStr), line);
                    }
                } else {
                    // 没有公式
                    if (line.isForceWalkPass()) {
                        // With no formula, a forced walk substitutes the referenced cell's value
                        // as text. The value is read from an InvestSheetDataProvider over the
                        // first sheet, cached per thread by the sheet's hashCode; outside a forced
                        // walk the reference stays.
                        expr = new StringExpr(ThreadCache.get(ctx.getSheet().hashCode(),
                                () -> new InvestSheetDataProvider(ctx.getSheet().getBook().getSheet(0)))
                                .get(tarPos).toString());
                    }
                }
            }
        } else {
            // 公式循环引用
            ctx.getSheet().getBook().getSheet(0).getCell(line.getRow(), line.getCol()).setUserObject("formula_fail", true);
            expr = new StringExpr(String.format(ResManager.loadKDString("公式循环引用！当前单元格%s直接或间接的引用了自己，这会导致性能问题，请正确使用公式。", "RefFormulaHandler_3", "fi-bcm-business", new Object[0]), srcPos));
        }
        return expr;
    }

    @Override
    public String getName() {
        return "REF";
    }
}
