/*
 * Holds a rectangular cell selection as zero-based start and end row and column, and renders its
 * corners as A1-style positions through ExcelUtils. An optional list of selection maps is stored
 * alongside it and is independent of the rectangle.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 光标选择：单、多
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 构造后startRow和startCol都是大于等于0.
     */
    private int startRow = -1;

    private int startCol = -1;

    private int endRow = -1;

    private int endCol = -1;

    /**
     * Null until setSelections is called, and never checked against the rectangle.
     */
    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        // Each negative bound is clamped to 0 on its own, so (-3, 2, 5, -1) becomes start (0,2)
        // and end (5,0); nothing makes start precede end.
        this.startRow = startRow < 0 ? 0 : startRow;
        this.startCol = startCol < 0 ? 0 : startCol;
        this.endRow = endRow < 0 ? 0 : endRow;
        this.endCol = endCol < 0 ? 0 : endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    /**
     * 返回是否是多格选择.
     */
    public boolean isMultiSelectCells() {
        // False only when both corners are the same cell.
        return !(this.startRow == this.endRow && this.startCol == this.endCol);
    }

    /**
     * 返回选择范围，形如A1:C5.
     */
    public String getRangePosition() {
        // Gives the same text as getRect.
        return getStartPosition() + ":" + getEndPosition();
    }

    /**
     * 表示结束选择的位置。
     *
     * @return the endPosition
     */
    public String getEndPosition() {
        // xy2Pos takes the column first and the row second.
        return ExcelUtils.xy2Pos(this.endCol, this.endRow);
    }

    /**
     * 表示开始选择的位置。
     *
     * @return the startPosition
     */
    public String getStartPosition() {
        return ExcelUtils.xy2Pos(this.startCol, this.startRow);
    }

    /**
     * 矩形选择中A1:C5
     */
    public String getRect() {
        return getStartPosition() + ":" + getEndPosition();
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

}
