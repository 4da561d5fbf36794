/*
 * Holds the two corner CellReferences of an area and prints them as first:last, for example A1:B2.
 * The corners start with no absolute flags.
 */
package kd.fi.bcm.spread.formula.util;

/**
 * 区域引用：起止两个单元格
 */
public class AreaReference {

    private final CellReference[] cells;

    public AreaReference(int firstRow, int firstCol, int lastRow, int lastCol) {
        cells = new CellReference[] { new CellReference(firstRow, firstCol), new CellReference(lastRow, lastCol) };
    }

    /**
     * 下标 0 为起始单元格，1 为结束单元格
     */
    public CellReference[] getCells() {
        // The internal array itself is returned, so setting flags on its cells changes this area.
        return cells;
    }

    @Override
    public String toString() {
        return cells[0] + ":" + cells[1];
    }
}
