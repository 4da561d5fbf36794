/*
 * Sorts float areas and their base points by position, and shows or hides float rows on the first
 * sheet. hideArea walks every area's vertical base points, tests each row in matches against the
 * toolbar key, and sends all matching rows to the client in one call.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * Float (dynamic) rows of a report: ordering of areas and base points, and showing or hiding the
 * float rows the toolbar items name.
 */
public class FloatLogicImpl {
    /**
     * Orders ranges by top row, then by left column. For example, a range starting at row 3,
     * column 1 comes before one at row 3, column 5, which comes before one at row 4, column 0.
     */
    private static final Comparator<RangeModel> BY_START = Comparator.comparingInt(RangeModel::getY_start).thenComparingInt(RangeModel::getX_start);

    public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePoints) {
        // Sorts a copy, so the caller's list is left unchanged.
        List<BasePointInfo> sorted = new ArrayList<>(basePoints);
        sorted.sort((a, b) -> BY_START.compare(new RangeModel(a.getDynaRange()), new RangeModel(b.getDynaRange())));
        return sorted;
    }

    /** Areas from top to bottom, or bottom to top when desc. */
    public static List<PositionInfo> sortPositionInfo(Set<PositionInfo> positions, boolean desc) {
        // Copies the set into a list, since a set cannot be sorted in place.
        List<PositionInfo> sorted = new ArrayList<>(positions);
        Comparator<PositionInfo> cmp = (a, b) -> BY_START.compare(new RangeModel(a.getAreaRange()), new RangeModel(b.getAreaRange()));
        // reversed() flips both keys, so with desc the lowest areas come first, and on the same
        // row the right-most comes first.
        sorted.sort(desc ? cmp.reversed() : cmp);
        return sorted;
    }

    /**
     * Shows or hides float rows: all of them for "bar_allfloat", those holding text for
     * "bar_txtfloat", those whose data are all empty or zero for "bar_nullzerofloat".
     */
    public static void hideArea(SpreadManager sm, String barKey, IClientViewProxy proxy, boolean visible) {
        Sheet sheet = sm.getBook().getSheet(0);
        // The TreeSet merges a row found by more than one base point and sends the rows in
        // ascending order.
        Set<Integer> rows = new TreeSet<>();
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            // Areas with no base points have no float rows and are skipped.
            if (position.getBasePoints() == null) {
                continue;
            }
            for (BasePointInfo basePoint : position.getBasePoints()) {
                // Horizontal base points are skipped because this method only shows or hides rows.
                if (basePoint.isDirectHoriz()) {
                    continue;
                }
                RangeModel range = new RangeModel(basePoint.getDynaRange());
                for (int r = range.getY_start(); r <= range.getY_end(); r++) {
                    if (matches(sheet, r, range, barKey)) {
                        rows.add(r);
                    }
                }
            }
        }
        if (!rows.isEmpty()) {
            // The spread key is fixed as "report" here, unlike AutoFloatLogicImpl, which takes it
            // from the plug-in. The client is not called when nothing matched, which includes an
            // unknown barKey.
            SpreadEasyInvoker.setRowsVisble(proxy, "report", rows.stream().mapToInt(Integer::intValue).toArray(), visible);
        }
    }

    private static boolean matches(Sheet sheet, int row, RangeModel range, String barKey) {
        // For "bar_allfloat" every row matches without reading any cells.
        if ("bar_allfloat".equals(barKey)) {
            return true;
        }
        boolean hasText = false;
        boolean allNullOrZero = true;
        for (int c = range.getX_start(); c <= range.getX_end(); c++) {
            Cell cell = sheet.getCell(row, c);
            Object v = cell == null ? null : cell.getValue();
            // Empty cells affect neither flag, so a row with no values at all still counts as all
            // null or zero.
            if (v == null || v.toString().isEmpty()) {
                continue;
            }
            if (v instanceof Number) {
                // The value is compared through BigDecimal, so 0, 0.0 and 0.00 all count as zero.
                // For example, [null, 0, 0.00] matches "bar_nullzerofloat".
                allNullOrZero &= new BigDecimal(v.toString()).signum() == 0;
            } else {
                // Any non-number value counts as text, even a numeric string such as "12". For
                // example, [null, "abc", 5] matches "bar_txtfloat" but not "bar_nullzerofloat".
                hasText = true;
                allNullOrZero = false;
            }
        }
        return "bar_txtfloat".equals(barKey) ? hasText : "bar_nullzerofloat".equals(barKey) && allNullOrZero;
    }
}
