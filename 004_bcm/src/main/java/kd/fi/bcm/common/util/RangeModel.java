/*
 * Parses A1-style cell or area references such as "B3" or "A1:D4" into four zero-based indices, x
 * for the column and y for the row, and answers size and containment questions about them. The
 * string constructor splits at the first colon, finds where the letters end with getColAxisIndex,
 * then converts the letters with pos2X and the digits with pos2Y for each corner. Corners are
 * stored in the order written and are not reordered. Text output goes back through ExcelUtils, and
 * every field stays mutable through setters.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;

public final class RangeModel {
    /**
     * Zero-based bounds, inclusive at both ends: "A1:D4" gives x 0..3 and y 0..3.
     */
    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;
    private final static int ZeroCharValue = (int)'0';

    /**
     * Returns the index of the first non-letter after start, where the row digits begin; the part
     * must be at least two characters, start with a letter and contain a non-letter, or an
     * IllegalArgumentException is thrown.
     */
    private static int getColAxisIndex(String pos, int start, int end) {
        if (end - start <= 1) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：%s", "RangeModel_0", "fi-bcm-common", new Object[0]), pos));
        }

        // 不能以数字开头
        if (!Character.isLetter(pos.charAt(start))) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：%s", "RangeModel_0", "fi-bcm-common", new Object[0]), pos));
        }

        // 第二个字符不是字母时，列部分只有一个字母
        if (!Character.isLetter(pos.charAt(start + 1))) {
            // Example "A1": position 1 holds '1', so the letters end at index 1.
            return start + 1;
        }

        // Multi-letter columns: for "AB12" the scan starts at index 2 and returns 2; an all-letter
        // part such as "AB" finds no digit and falls through to the throw.
        for (int index = start + 2; index < end; ++index) {
            if (!Character.isLetter(pos.charAt(index))) {
                return index;
            }
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：%s", "RangeModel_0", "fi-bcm-common", new Object[0]), pos));
    }

    private static int pos2X(String pos, int start, int colAxisIndex) {
        int count = -1;
        for (int i = start; i < colAxisIndex; ++i) {
            char c = pos.charAt(i);
            if (c >= 'a' && c <= 'z') {
                // Each letter counts 1..26, lowercase the same as uppercase, times 26 to the power
                // of its distance from the last letter; the double from Math.pow is narrowed back
                // to int by the compound assignment. Example "AB": -1 + 1*26 + 2*1 = 27.
                count += (c - 'a' + 1) * Math.pow(26, colAxisIndex - 1 - i);
            } else {
                count += (c - 'A' + 1) * Math.pow(26, colAxisIndex - 1 - i);
            }
        }
        return count;
    }

    /**
     * Reads digits right to left, multiplying each by 1, 10, 100 and so on, and throws on any
     * non-digit; "12" sums to 12 and then returns 11 after the zero-based shift.
     */
    private static int pos2Y(String pos, int colAxisIndex, int end) {
        int result = 0;
        int j = 1;
        for (int i = end - 1; i >= colAxisIndex; --i) {
            char c = pos.charAt(i);
            if (c >= '0' && c <= '9') {
                result += (c - ZeroCharValue) * j;
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格坐标无效：%s", "RangeModel_1", "fi-bcm-common", new Object[0]), pos));
            }
            j *= 10;
        }
        // The digits are not range-checked, so "A0" produces y = -1.
        return result - 1;
    }

    /**
     * 构造器，输入区域表达式例：A1:D4
     * 
     * @param area 区域或单一坐标
     */
    public RangeModel ( String area){
        Objects.requireNonNull(area);

        // Only the first colon splits the text; with no colon both corners are the same cell, and
        // a colon at index 0 leaves no start corner and is rejected below.
        final int colonIndex = area.indexOf(':');

        if (colonIndex < 0) {
            final int colAxisIndex = getColAxisIndex(area, 0, area.length());
            x_start = x_end = pos2X(area, 0, colAxisIndex);
            y_start = y_end = pos2Y(area, colAxisIndex, area.length());
        } else if (colonIndex > 0) {

            // 验证起始坐标
            int colAxisIndex = getColAxisIndex(area, 0, colonIndex);
            // 起始列号
            x_start = pos2X(area, 0, colAxisIndex);
            // 起始行号
            y_start = pos2Y(area, colAxisIndex, colonIndex);


            // 验证end坐标
            colAxisIndex = getColAxisIndex(area, colonIndex + 1, area.length());
            // 终止列号
            x_end = pos2X(area, colonIndex + 1, colAxisIndex);
            // 终止行号
            y_end = pos2Y(area, colAxisIndex, area.length());

        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("表格区域坐标无效：%s", "RangeModel_0", "fi-bcm-common", new Object[0]), area));
        }

    }

    /**
     * Stores the indices as given, with no ordering or range check, so an end may be less than its
     * start.
     */
    public RangeModel (int x_start,int x_end,int y_start,int y_end){
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }

    /**
     * Inclusive count: y 0..3 gives 4; a range whose end precedes its start gives 0 or less.
     */
    public Integer getRowSize(){
        int startRowIndex = this.getY_start();
        int endRowIndex = this.getY_end();
        return endRowIndex - startRowIndex + 1;
    }

    public Integer getColSize(){
        int startColIndex = this.getX_start();
        int endColIndex = this.getX_end();
        return endColIndex - startColIndex + 1;
    }

    /**
     * 判断区域是否被包含
     * 
     * @param range 外部区域
     * @return 当前区域是否完全位于range内
     */
    public boolean checkIsInArea(RangeModel range) {

        // X_index start_other small than x_index start
        if (this.x_start < range.x_start)
            return false;

        // Y_index start_other small than Y_index start
        if (this.y_start < range.y_start)
            return false;

        // X_index_end_other great than x_index end
        if (this.x_end > range.x_end)
            return false;

        // Y_index_end_other great than y_index end
        if (this.y_end > range.y_end)
            return false;
        // Reached only when all four edges of this range lie on or inside range's edges, so equal
        // ranges count as contained.
        return true;
    }

    /**
     * 判断坐标是否被包含于区域
     *
     * @param range 单元格
     * @return 单元格是否位于当前区域内
     */
    public boolean checkIsInArea(Cell range) {

        // X_index start small than x_index other's col
        if (this.x_start > range.getCol())
            return false;

        // Y_index start small than Y_index other's row
        if (this.y_start > range.getRow())
            return false;

        // X_index_end great than x_index end
        if (this.x_end < range.getCol())
            return false;

        // Y_index_end great than y_index end
        if (this.y_end < range.getRow())
            return false;
        // Reached only when the cell's column and row both fall within the inclusive bounds; here
        // the receiver is the enclosing area, the reverse of the RangeModel overload.
        return true;
    }
    /**
     * 判断对应行是否在对应区域内
     * 
     * @param idx 行
     * @return true || false
     */
    public boolean isRowInArea(int idx) {
        // Inclusive on both ends: for y 2..4, rows 2, 3 and 4 are inside.
        if (this.y_start <= idx) {
            if (this.y_end >= idx) {
                return true;
            }
        }
        return false;
    }
    /**
     * 判断对应列是否在对应区域内
     * 
     * @param idx 列
     * @return true || false
     */
    public boolean isColInArea(int idx) {
        if (this.x_start <= idx) {
            if (this.x_end >= idx) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Shifts both corners toward A1 and formats them; rowOffSet is subtracted from the x indices
	 * and colOffSet from the y indices. A single cell yields one position, otherwise "start:end".
	 */
	public String getLeft_UpOne(int rowOffSet, int colOffSet) {

        if (this.x_start == x_end && this.y_start == y_end) {
            return ExcelUtils.xy2Pos(this.x_start - rowOffSet, this.y_start - colOffSet);
        } else {
            return ExcelUtils.xy2Pos(this.x_start - rowOffSet, this.y_start - colOffSet) + ":"
                + ExcelUtils.xy2Pos(this.x_end - rowOffSet, this.y_end - colOffSet);
        }

    }

    /**
     * Builds one "x_y" key per cell, e.g. "A1:B2" gives {"0_0","0_1","1_0","1_1"}; the set grows
     * with width times height, and SpreadAreaUtil.Area_Contains intersects these sets to detect
     * shared cells.
     */
    public Set<String> getCombination() {
        Set<String> set = new HashSet<>();
        for (int i = x_start; i <= x_end; i++) {
            for (int j = y_start; j <= y_end; j++) {
                set.add(i + "_" + j);
            }
        }
        return set;
    }

    /**
     * Produces one-based row labels: y 0..2 gives "1", "2", "3".
     */
    public Collection<String> spiltToRow() {
        Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = y_start; i <= y_end; i++) {
            collection.add(String.valueOf(i + 1));
        }
        return collection;
    }

    public Collection<String> spiltToCol() {
        Collection<String> collection = new ArrayList<>(y_end - y_start + 1);
        for (int i = x_start; i <= x_end; i++) {
            collection.add(ExcelUtils.int2pos(i));
        }
        return collection;
    }

    /**
     * Hashes the same four fields equals compares, so equal ranges hash alike; because the setters
     * change these fields, a range must not be changed while it is held in a hash-based set or as
     * a map key.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.x_start;
        result = prime * result + this.x_end;
        result = prime * result + this.y_start;
        result = prime * result + this.y_end;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RangeModel) {
            RangeModel other = (RangeModel)obj;
            return other.x_start == this.x_start && other.x_end == this.x_end && other.y_start == this.y_start && other.y_end == this.y_end;
        }
        return false;
    }

    /**
     * Collapses to a single position when both corners format the same, as for "B2:B2";
     * getAreaRangeStr below always keeps the colon form.
     */
    @Override
    public String toString() {
        String a = ExcelUtils.xy2Pos(this.x_start, this.y_start);
        String b = ExcelUtils.xy2Pos(this.x_end, this.y_end);
        if (a.equals(b)) {
            return a;
        } else {
            return ExcelUtils.xy2Pos(this.x_start, this.y_start) + ":" + ExcelUtils.xy2Pos(this.x_end, this.y_end);
        }

    }

    public String getAreaRangeStr() {
        return ExcelUtils.xy2Pos(this.x_start, this.y_start) + ":" + ExcelUtils.xy2Pos(this.x_end, this.y_end);
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    public void setX_start(int x_start) {
        this.x_start = x_start;
    }

    public void setX_end(int x_end) {
        this.x_end = x_end;
    }

    public void setY_start(int y_start) {
        this.y_start = y_start;
    }

    public void setY_end(int y_end) {
        this.y_end = y_end;
    }

    public Point getStartPoint() {
        return new Point(getX_start(),getY_start());
    }

    public Point getEndPoint() {
        return new Point(getX_end(),getY_end());
    }
}
