/*
 * Immutable holder of one candidate cell's position, header distance score and the order it was
 * found in, all set once in the constructor.
 */
package kd.fi.bcm.formplugin.intergration.vo;

/**
 * A candidate cell for automatic cell mapping: its "row;col" position, the edit distance of its
 * header (point) and the order it was found in.
 */
public class CellPointModel {

    private final int point;
    private final String rowCol;
    private final int insertIndex;

    public CellPointModel(int point, String rowCol, int insertIndex) {
        this.point = point;
        this.rowCol = rowCol;
        this.insertIndex = insertIndex;
    }

    public int getPoint() {
        return point;
    }

    public String getRowCol() {
        return rowCol;
    }

    public int getInsertIndex() {
        return insertIndex;
    }
}
