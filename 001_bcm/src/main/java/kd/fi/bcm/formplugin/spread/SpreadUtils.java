package kd.fi.bcm.formplugin.spread;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Helpers on the server-side spread model.
 */
public class SpreadUtils {

    /** Index of the row after the last row, from startRow on, holding a non-empty value. */
    public static int getMaxNotNullRow(Sheet sheet, int startRow) {
        int next = startRow;
        for (int r = startRow; r < sheet.getMaxRowCount(); r++) {
            for (Cell cell : sheet.getRow(r)) {
                if (cell != null && cell.getValue() != null && !cell.getValue().toString().isEmpty()) {
                    next = r + 1;
                    break;
                }
            }
        }
        return next;
    }

    /** Sets the changed flag of every cell of the book. */
    public static void updateCellOnUnchangeState(Book book, boolean changed) {
        for (Sheet sheet : book) {
            sheet.iteratorCells(cell -> cell.setChangeVal(changed));
        }
    }
}
