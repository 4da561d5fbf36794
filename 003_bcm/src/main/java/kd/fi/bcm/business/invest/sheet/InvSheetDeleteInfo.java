/*
 * Collects the extension data, relations and cells to be deleted, together with a flag for
 * clearing extension data.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录待删除的扩展数据、关系及单元格
 *
 */
public class InvSheetDeleteInfo {

    /**
     * The getters return these lists without copying, so callers add to the same lists, while the
     * setters replace them outright; the flag starts false.
     */
    List<Object> deleteExts = new ArrayList<>(10);
    List<Object> deleteRelas = new ArrayList<>(10);
    List<Object> deleteCells = new ArrayList<>(10);

    private boolean isClearExtData;

    public boolean isClearExtData() {
        return isClearExtData;
    }

    public void setClearExtData(boolean isClearExtData) {
        this.isClearExtData = isClearExtData;
    }

    public List<Object> getDeleteExts() {
        return deleteExts;
    }

    public void setDeleteExts(List<Object> deleteExts) {
        this.deleteExts = deleteExts;
    }

    public List<Object> getDeleteRelas() {
        return deleteRelas;
    }

    public void setDeleteRelas(List<Object> deleteRelas) {
        this.deleteRelas = deleteRelas;
    }

    public List<Object> getDeleteCells() {
        return deleteCells;
    }

    public void setDeleteCells(List<Object> deleteCells) {
        this.deleteCells = deleteCells;
    }

}
