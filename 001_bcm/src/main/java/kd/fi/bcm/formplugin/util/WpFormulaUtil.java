/*
 * Turns a working paper column formula into a cell formula for one sheet row. It finds column
 * numbers with WorkPaperUtil.COL_TOKEN, looks up each one's position in the ordered column map,
 * and writes its cell address. An expanded column is written as a SUM over its columns up to the
 * next mapped column.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.poi.ss.util.CellReference;

import kd.fi.bcm.common.Pair;

/** 底稿列公式转为单元格公式 */
public class WpFormulaUtil {

    /**
     * 公式中的列编码换成该行的单元格坐标；展开列（p2为true）取到下一列之前的区域并求和。
     * numberIndex：列编码 -> (列号, 是否展开)，按列顺序。
     */
    public static String transFormula2Coordinate(int row, String formula, LinkedHashMap<String, Pair<Integer, Boolean>> numberIndex) {
        // The map is copied to a list so a column can be found by position and the next column
        // read from the following index.
        List<Map.Entry<String, Pair<Integer, Boolean>>> entries = new ArrayList<>(numberIndex.entrySet());
        StringBuilder sb = new StringBuilder();
        Matcher m = WorkPaperUtil.COL_TOKEN.matcher(formula);
        int last = 0;
        while (m.find()) {
            int idx = indexOf(entries, m.group(1));
            if (idx < 0) {
                // Unknown tokens stay in the text, because last is not advanced and the text is
                // copied with the next match or the tail.
                continue;
            }
            Pair<Integer, Boolean> col = entries.get(idx).getValue();
            // The column index is zero-based and the row is one-based in the result: column 1 on
            // row 2 gives "B3".
            String start = CellReference.convertNumToColString(col.p1) + (row + 1);
            String coordinate = start;
            // For example, {c1:(0,false), c2:(1,true), c3:(4,false)} at row 2 turns "c1+c2" into
            // "A3+SUM(B3:D3)". An expanded column that comes last in order becomes a single cell.
            if (Boolean.TRUE.equals(col.p2) && idx + 1 < entries.size()) {
                int endCol = entries.get(idx + 1).getValue().p1 - 1;
                coordinate = "SUM(" + start + ":" + CellReference.convertNumToColString(endCol) + (row + 1) + ")";
            }
            // The whole match, including any @ suffix, is replaced by the coordinate.
            sb.append(formula, last, m.start()).append(coordinate);
            last = m.end();
        }
        return sb.append(formula.substring(last)).toString();
    }

    /**
     * Linear search that returns the first position whose key equals the number, or -1.
     */
    private static int indexOf(List<Map.Entry<String, Pair<Integer, Boolean>>> entries, String number) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(number)) {
                return i;
            }
        }
        return -1;
    }
}
