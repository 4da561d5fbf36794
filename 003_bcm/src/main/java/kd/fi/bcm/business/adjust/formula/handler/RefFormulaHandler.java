/*
 * Replaces a cell reference on the first sheet of the line's workbook with either the expanded
 * formula of the referenced cell or that cell's value as a number.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        ReferenceExpr newRef = (ReferenceExpr) expr;
        Sheet sheet = line.getSpreadManager().getBook().getSheet(0);
        Cell refCell = sheet.getCell(newRef.row, newRef.col);
        // A formula cell is parsed and expanded recursively using a cloned line that points at the
        // referenced cell, so references inside it resolve relative to that cell. First, the edge
        // from the current cell to the referenced cell is recorded in the context; if the context
        // refuses it, the reference becomes an error StringExpr about circular references. This
        // check is skipped when the line has no column.
        if (refCell.hasFormula()) {
            if (line.getCol() != null && !ctx.addExrToRefPosPool(ExcelUtils.xy2Pos(line.getCol(), line.getRow()),
                    ExcelUtils.xy2Pos(newRef.col, newRef.row))) {
                return new StringExpr(
                        ResManager.loadKDString("单元格存在循环引用，请检查公式。", "RefFormulaHandler_2", "fi-bcm-business",
                                new Object[0]));
            }
            CalcLine newSrcLine = line.clone();
            newSrcLine.setCol(newRef.col);
            newSrcLine.setRow(newRef.row);
            return walkExpress(ctx, parseFormula(refCell.getFormula()), newSrcLine);
        }
        else {
            // A plain cell is turned into a number, and a value that does not convert gives 0. The
            // plain string form avoids exponent notation such as 1E+3 when the number is parsed
            // back.
            BigDecimal refBic = InvestUtils.convertToBigDecimal(refCell.getValue());
            return parseFormula(refBic == null ? "0" : refBic.toPlainString());
        }
    }

    @Override
    public String getName() {
        return "Ref";
    }
}
