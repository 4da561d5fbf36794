/*
 * Sorts selected spread cells into four buckets, each created lazily by one shared helper on its
 * first add. The getters return the live lists, or null for a kind never added, so callers must
 * null-check before iterating.
 */
package kd.fi.bcm.formplugin.report.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;

/**
 * Selected cells sorted by kind. Each list stays null until a cell of its kind is added.
 */
public class SelectCell {
    private List<Cell> extSelectCell;
    private List<Cell> selectCellWithFormulaWithoutLock;
    private List<Cell> selectOtherCell;
    private List<Cell> lockFormulaCell;

    /**
     * When the bucket is still null, this creates an eight-slot list, appends the cell and returns
     * the list for the caller to store back into its field. Duplicates are kept.
     */
    private static List<Cell> add(List<Cell> list, Cell cell) {
        List<Cell> result = list == null ? new ArrayList<>(8) : list;
        result.add(cell);
        return result;
    }

    public void addExtCell(Cell cell) {
        extSelectCell = add(extSelectCell, cell);
    }

    public void addCellWithFormulaWithoutLock(Cell cell) {
        selectCellWithFormulaWithoutLock = add(selectCellWithFormulaWithoutLock, cell);
    }

    public void addOtherCell(Cell cell) {
        selectOtherCell = add(selectOtherCell, cell);
    }

    public void addLockFormulaCell(Cell cell) {
        lockFormulaCell = add(lockFormulaCell, cell);
    }

    public List<Cell> getExtSelectCell() {
        return extSelectCell;
    }

    public List<Cell> getSelectCellWithFormulaWithoutLock() {
        return selectCellWithFormulaWithoutLock;
    }

    public List<Cell> getSelectOtherCell() {
        return selectOtherCell;
    }

    public List<Cell> getLockFormulaCell() {
        return lockFormulaCell;
    }
}
