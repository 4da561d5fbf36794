/*
 * Holds the cell geometry of an investment sheet's float area and derives, for each float index,
 * the formula range and the range after it. The constructor fixes the start cell from the sheet's
 * user objects and places the formula area past the header. resetFloatCount must be called before
 * the range methods, because until then the formula area ends where it starts. The roles of rows
 * and columns swap with isFloatRow.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 浮动区域位置信息
 */
public class PositionInfo {

    /**
     * 行方向浮动
     */
    private final boolean isFloatRow;

    /**
     * 浮动区域起始行
     */
    private final int startRow;

    /**
     * 浮动区域起始列
     */
    private final int startCol;

    /**
     * 浮动区域结束行
     */
    private int endRow;

    /**
     * 浮动区域结束列
     */
    private int endCol;

    /**
     * 公式区域起始行
     */
    private int formulaStartRow;

    /**
     * 公式区域起始列
     */
    private int formulaStartCol;

    /**
     * 公式区域结束行
     */
    private int formulaEndRow;

    /**
     * 公式区域结束列
     */
    private int formulaEndCol;

    /**
     * 最大的浮动数
     */
    private int maxExtendFloatCount;

    /**
     * 最大的投资浮动数
     */
    private int maxInvFloatCount;

    public PositionInfo(Sheet sheet, boolean isFloatRow) {
        this.isFloatRow = isFloatRow;
        startRow = (Integer) sheet.getUserObject("startRow");
        startCol = (Integer) sheet.getUserObject("startCol");

        endRow = sheet.getMaxRowCount();
        endCol = sheet.getMaxColumnCount();
        // The header length depends on the dimension setting stored on the sheet.
        int sheetHeadLength = InvestConstant.getSheetHeadLength((String)sheet.getUserObject("dimSetting_V2.0"));

        // 公式区域起始行列
        if (isFloatRow) { // 投资方为行
            // With investors on rows, the first row holds the investor header and the header spans
            // sheetHeadLength columns. For example, startRow 2, startCol 0 and head length 3 give
            // formula start row 3 and formula start column 3.
            formulaStartRow = startRow + 1;
            formulaStartCol = startCol + sheetHeadLength;
        } else {//  投资方为列
            formulaStartRow = startRow + sheetHeadLength;
            formulaStartCol = startCol + 1;
        }

        formulaEndRow = formulaStartRow;
        formulaEndCol = formulaStartCol;
    }

    /**
     * 设置浮动区域范围
     * @param maxExtendFloatCount 扩展浮动最大个数
     * @param maxInvFloatCount 投资浮动最大个数
     */
    public void resetFloatCount(int maxExtendFloatCount, int maxInvFloatCount) {
        this.maxExtendFloatCount = maxExtendFloatCount;
        this.maxInvFloatCount = maxInvFloatCount;

        if (isFloatRow) {
            // Ends are inclusive: formula start row 3 with 4 investor floats gives end row 6. A
            // count of zero leaves the end one before the start.
            formulaEndRow = formulaStartRow + maxInvFloatCount -1;
            formulaEndCol = formulaStartCol + maxExtendFloatCount -1;
        } else {
            formulaEndRow = formulaStartRow + maxExtendFloatCount -1;
            formulaEndCol = formulaStartCol + maxInvFloatCount -1;
        }
    }

    /**
     * 浮动公式区
     * @param floatIndex 浮动索引
     * @return RangeModel
     */
    public RangeModel getFloatFormulaRangeModel(int floatIndex) {
        int x_start;
        int x_end;
        int y_start;
        int y_end;

        if (isFloatRow()) { // 投资方为行
            // 列浮动
            x_start = formulaStartCol + floatIndex;
            x_end =  formulaStartCol + floatIndex;
            y_start = formulaStartRow;
            y_end =  formulaEndRow;
        } else {        // 投资方为列  行浮动
            x_start = formulaStartCol ;
            x_end =  formulaEndCol;
            y_start = formulaStartRow + floatIndex;
            y_end =  formulaStartRow + floatIndex;
        }

        // Arguments are passed as column start, column end, row start, row end. With investors on
        // rows, index 2 and formula start column 3 give the single column 5 spanning all formula
        // rows.
        return new RangeModel(x_start, x_end, y_start, y_end);
    }

    /**
     * 非浮动公式区
     * @param floatIndex 浮动索引
     * @return RangeModel
     */
    public RangeModel getNoFloatRangeModel(int floatIndex) {
        int x_start;
        int x_end;
        int y_start;
        int y_end;

        if (isFloatRow()) { // 投资方为行
            // 列浮动
            x_start = formulaStartCol + floatIndex;
            x_end =  formulaStartCol + floatIndex;
            // Starts just below the formula area and runs to endRow, which is the sheet's max row
            // count unless setEndRow has changed it.
            y_start = formulaEndRow + 1;
            y_end =  endRow;
        } else {        // 投资方为列  行浮动
            // Starts right after the formula columns and runs to endCol.
            x_start = formulaEndCol + 1;
            x_end =  endCol;
            y_start = formulaStartRow + floatIndex;
            y_end =  formulaStartRow + floatIndex;
        }

        // 非浮动公式区取区域不含之前的浮动公式区域
        return new RangeModel(x_start, x_end, y_start, y_end);
    }

    public int maxExtendFloatCount() {
        return maxExtendFloatCount;
    }

    public int maxInvFloatCount() {
        return maxInvFloatCount;
    }

    public boolean isFloatRow() {
        return isFloatRow;
    }

    public int startRow() {
        return startRow;
    }

    public int startCol() {
        return startCol;
    }

    public int formulaStartRow() {
        return formulaStartRow;
    }

    public int formulaStartCol() {
        return formulaStartCol;
    }

    public int endRow() {
        return endRow;
    }

    public int endCol() {
        return endCol;
    }

    /**
     * Overrides the default taken from the sheet's max row count; the new value is read by
     * getNoFloatRangeModel.
     */
    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
