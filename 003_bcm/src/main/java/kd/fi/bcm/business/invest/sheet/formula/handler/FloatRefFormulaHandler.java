/*
 * Rewrites a cell reference in an investment sheet formula so that it still points at the intended
 * cell after floating rows or columns are added. When ctx.isFlowRow is true the row moves;
 * otherwise the column moves. Both paths change the given ReferenceExpr in place and return it.
 * The float count comes from the "inv_relation_count" user object on the book's first sheet.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

public class FloatRefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        if (ctx.isRefInDataPos(line.getRow(), line.getCol())) {
            // 当前单元格在有效区内
            return dealDataPosFloatRef(ctx, (ReferenceExpr) expr, line);
        } else {
            // 当前单元格不在有效区
            return dealOutsideDataPosFloatRef(ctx, (ReferenceExpr) expr, line);
        }
    }

    /**
     * 当前单元格在有效区内
     */
    private ReferenceExpr dealDataPosFloatRef(InvestFormulaContext ctx, ReferenceExpr newRef, InvCalcLine line) {
        if (ctx.isFlowRow()) {

            // The index is shifted by the line's offset even when the row is absolute, because the
            // comparison below uses it. Only a relative row is actually moved to it, and then the
            // line is flagged as holding a relative cell.
            int newRefIndex = newRef.row + line.getOffset();
            if (newRef.isRowRel()) {
                newRef.setRow(newRefIndex);
                line.setHasRelativeCell(true);
            }

            if (newRefIndex > line.getRow()) {
                // 引用的单元格在当前单元格的下方，此时应该加上浮动行的行数
                int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                // Example: reference row 5, offset 2, relative, current row 3, float count 4. The
                // row becomes 7; because 7 > 3 it then becomes 7 + 4 - 1 = 10. A float count of 1
                // leaves it unchanged.
                newRef.setRow(newRef.row + floatCount - 1);
            }
        } else {

            int newRefIndex = newRef.col + line.getOffset();
            if (newRef.isColRel()) {
                newRef.setCol(newRefIndex);
                line.setHasRelativeCell(true);
            }

            if (newRefIndex > line.getCol()) {
                // 引用的单元格在当前单元格的右方，此时应该加上浮动的列数
                int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
                newRef.setCol(newRef.col + floatCount - 1);
            }
        }
        return newRef;
    }

    /**
     * 当前单元格不在有效区
     */
    private ReferenceExpr dealOutsideDataPosFloatRef(InvestFormulaContext ctx, ReferenceExpr newRef, InvCalcLine line) {
        // Outside the data area the offset is not applied. Only a relative row or column moves, by
        // the float count minus one; absolute references are returned untouched.
        int floatCount = (int) ctx.getSheet().getBook().getSheet(0).getUserObject("inv_relation_count");
        if (ctx.isFlowRow()) {
            if (newRef.isRowRel()) {
                newRef.setRow(newRef.row + floatCount - 1);
            }

        } else {
            if (newRef.isColRel()) {
                newRef.setCol(newRef.col + floatCount - 1);
            }
        }

        return newRef;
    }

    @Override
    public String getName() {
        return "FLOATREF";
    }
}
