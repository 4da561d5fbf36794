/*
 * Writes a sheet's cells out for debugging. outputLogFile returns at once unless debug logging is
 * on. Otherwise it visits the cells through sheet.iteratorCells, adds one line per cell with its
 * row, column, hash code, saved form and value, and logs the whole text in one debug call.
 * testRangeMoveCorrect walks every row and column below the sheet's maximum counts and formats
 * each position with its address and value.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class PrintLogger {

    private static Log log = LogFactory.getLog(PrintLogger.class);

    public static void outputLogFile(final Sheet sheet) {
        // Checking the level first skips walking and formatting every cell when the text would be
        // discarded.
        if (!log.isDebugEnabled()) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sheet.iteratorCells((Cell cell) -> {
            sb.append('[').append(cell.getRow()).append(',').append(cell.getCol()).append("] hascode:")
                    .append(cell.hashCode()).append(' ').append(Arrays.toString(cell.toSaveFormat())).append('=')
                    .append(cell.getValue()).append('\n');
        });
        log.debug(sb.toString());
    }

    public static void testRangeMoveCorrect(final Sheet sheet) {
        // 测试代码，检查格子是否错乱
        final int maxrow = sheet.getMaxRowCount();
        final int maxcol = sheet.getMaxColumnCount();
        StringBuilder sb = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        int mod = 0;
        for (int r = 0; r < maxrow; r++) {
            lines.append("[r=").append(r + 1).append(" cols=").append(sheet.getCountOnRow(r)).append("],");
            for (int c = 0; c < maxcol; c++) {
                mod++;
                final Cell cell = sheet.getCell(r, c);
                String pos = ExcelUtils.xy2Pos(c, r);
                // Two-character addresses get a trailing space so that their entries line up with
                // three-character ones.
                if (pos.length() == 2) {
                    pos = pos + " ";
                }
                sb.append('[').append(r).append(',').append(c).append(',').append(pos).append(']').append('=')
                        .append(cell != null && cell.getVariant() != null ? cell.getValue() : "NL").append("\t\t");
                // mod counts cells across all rows, so a line break follows each full row of
                // maxcol cells. With maxcol 0 the inner loop never runs, so no division by zero
                // occurs.
                if (mod % (maxcol) == 0) {
                    sb.append('\n');
                }
            }
        }
    }
}
