/*
 * Mutable holder of a sheet's row count, column count and sheet name.
 */
package kd.fi.bcm.formplugin.report.export;

public class SheetInfo {
    private int maxRow;
    /**
     * An Integer, unlike maxRow, so it can be null.
     */
    private Integer maxCol;
    private String real_sheetName;

    /**
     * The arguments come in the order row, name, column, which differs from the field order, so
     * callers must pass the name second.
     */
    public SheetInfo(int maxRow, String real_sheetName, Integer maxCol) {
        this.maxRow = maxRow;
        this.real_sheetName = real_sheetName;
        this.maxCol = maxCol;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public Integer getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(Integer maxCol) {
        this.maxCol = maxCol;
    }

    public String getReal_sheetName() {
        return real_sheetName;
    }

    public void setReal_sheetName(String real_sheetName) {
        this.real_sheetName = real_sheetName;
    }
}
