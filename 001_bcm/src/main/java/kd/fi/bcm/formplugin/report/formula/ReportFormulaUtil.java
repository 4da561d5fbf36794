/*
 * Walks every cell of sheet 0 of a server-side spread model and either forwards the formula cells
 * to the client spread in one call or collects the cells tagged with a "membergroup" user object.
 * Cells on any other sheet are never visited by either method.
 */
package kd.fi.bcm.formplugin.report.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Formula helpers of report pages.
 */
public class ReportFormulaUtil {

    /** Sends the formulas held by the cells of the spread to the client spread of the key. */
    public static void copyExcel(SpreadManager sm, IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula()) {
                formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), cell.getFormula()));
            }
        });
        // The client call is skipped when no cell has a formula, so no empty batch is sent.
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(proxy, spreadKey, formulas);
        }
    }

    /** The cells marked as member group cells ("membergroup"). */
    public static List<Cell> getMemberGroupCell(SpreadManager sm) {
        List<Cell> cells = new ArrayList<>(16);
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            // Any non-null value under the key counts, and the value itself is never read.
            if (cell.getUserObject("membergroup") != null) {
                cells.add(cell);
            }
        });
        return cells;
    }
}
