/*
 * Hides empty rows in float areas after loading. The areas loaded during the current request are
 * kept as a list of FloatArea in the thread cache under ExtReportModelHandle.floatarea.
 * clearNoDataRC reads that list, scans each area's cells on the first sheet, and sends the client
 * one call that hides every row with no value. Because the list lives in the thread cache, only
 * areas recorded earlier in the same request are seen.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Areas that grew or shrank with the rows loaded into them during a request; they are kept in the
 * thread cache under {@link ExtReportModelHandle#floatarea}.
 */
public class AutoFloatLogicImpl {

    /** An area after loading: its range, the rows inserted and the rows deleted. */
    public static class FloatArea implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * All fields are final, so an area does not change once it is built.
         */
        private final String range;
        private final int insertSum;
        private final boolean isCol;
        private final String originalRange;
        private final String areaRange;
        private final List<Integer> deleteData;

        public FloatArea(String range, int insertSum, boolean isCol, String originalRange, String areaRange, List<Integer> deleteData) {
            this.range = range;
            this.insertSum = insertSum;
            this.isCol = isCol;
            this.originalRange = originalRange;
            this.areaRange = areaRange;
            // The delete list is copied, so later changes to the caller's list do not reach this
            // area. The getter, however, hands out the copy itself.
            this.deleteData = new ArrayList<>(deleteData);
        }

        public String getRange() {
            return range;
        }

        public int getInsertSum() {
            return insertSum;
        }

        public boolean isCol() {
            return isCol;
        }

        public String getOriginalRange() {
            return originalRange;
        }

        public String getAreaRange() {
            return areaRange;
        }

        public List<Integer> getDeleteData() {
            return deleteData;
        }
    }

    /** Hides the rows of the areas loaded in this request whose data cells are all empty. */
    @SuppressWarnings("unchecked")
    public static void clearNoDataRC(SpreadManager sm, AbstractMultiReportPlugin plugin) {
        List<FloatArea> areas = (List<FloatArea>) ThreadCache.get(ExtReportModelHandle.floatarea);
        // With no spread manager, or no areas recorded in this request, nothing is hidden.
        if (sm == null || areas == null) {
            return;
        }
        // Only the first sheet of the book is checked.
        Sheet sheet = sm.getBook().getSheet(0);
        List<Integer> rows = new ArrayList<>(16);
        for (FloatArea area : areas) {
            RangeModel range = new RangeModel(area.getAreaRange());
            // Rows come from the Y bounds and columns from the X bounds of the area range, both
            // inclusive.
            for (int r = range.getY_start(); r <= range.getY_end(); r++) {
                boolean empty = true;
                // The "&& empty" stops the column scan at the first cell that holds a value.
                for (int c = range.getX_start(); c <= range.getX_end() && empty; c++) {
                    Cell cell = sheet.getCell(r, c);
                    // an extension area's cells are no cube cells: one holding a value is data (as AutoFloatUtil counts them)
                    empty = cell == null || cell.getValue() == null || cell.getValue().toString().isEmpty();
                }
                // A zero or "0" is a non-empty value and keeps the row shown. Only null cells,
                // null values and empty strings count as empty. For example, an area with rows 5
                // to 7 where only row 6 holds "0" hides rows 5 and 7.
                if (empty) {
                    rows.add(r);
                }
            }
        }
        // The client is called only when at least one row is to be hidden. The call goes to the
        // plug-in's own spread key.
        if (!rows.isEmpty()) {
            SpreadEasyInvoker.setRowsVisble(plugin.getClientViewProxy(), plugin.getSpreadKey(), rows.stream().mapToInt(Integer::intValue).toArray(), false);
        }
    }
}
