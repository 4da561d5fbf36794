// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.HashMap;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState = new GridState();
    }

    public static class GridState extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] rows) {
            selectedRows = rows == null ? new int[0] : rows.clone();
        }

        public void setSortInfo(String sortInfo) {
            put("sortInfo", sortInfo);
        }

        public void selectRow(int row) {
            focusRow = row;
            setSelectedRows(new int[] {row});
        }

        public int getCurrentPageIndex() {
            Object v = get("currentPageIndex");
            return v instanceof Integer ? (Integer) v : 1;
        }

        public int getPageRows() {
            Object v = get("pageRows");
            return v instanceof Integer ? (Integer) v : 20;
        }
    }
}
