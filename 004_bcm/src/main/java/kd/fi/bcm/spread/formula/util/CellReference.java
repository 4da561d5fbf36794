/*
 * A cell address whose row and column are fixed while the two absolute flags can be set later.
 * toString writes A1-style text with a $ before each absolute part.
 */
package kd.fi.bcm.spread.formula.util;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * 单元格引用，行列从 0 开始；行或列为 -1 表示整列或整行
 */
public class CellReference {

    private final int row;

    private final int col;

    /**
     * Both flags start false, so a new reference prints with no $.
     */
    private boolean rowAbsolute;

    private boolean colAbsolute;

    public CellReference(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public short getCol() {
        // The cast to short wraps any column above 32767 to a negative value.
        return (short) col;
    }

    public boolean isRowAbsolute() {
        return rowAbsolute;
    }

    public void setRowAbsolute(boolean rowAbsolute) {
        this.rowAbsolute = rowAbsolute;
    }

    public boolean isColAbsolute() {
        return colAbsolute;
    }

    public void setColAbsolute(boolean colAbsolute) {
        this.colAbsolute = colAbsolute;
    }

    /**
     * 例如 B3、$B$3；整列只输出列字母，整行只输出行号
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A negative coordinate drops its part: column -1 with row 0 and rowAbsolute true gives
        // $1, and row -1 gives only the column letters.
        if (col >= 0) {
            sb.append(colAbsolute ? "$" : "").append(ExcelUtils.int2pos(col));
        }
        if (row >= 0) {
            sb.append(rowAbsolute ? "$" : "").append(row + 1);
        }
        return sb.toString();
    }
}
