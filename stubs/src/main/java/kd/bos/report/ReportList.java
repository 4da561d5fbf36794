// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final GridState entryState = new GridState();
    private final ReportListModel reportModel = new ReportListModel();

    public GridState getEntryState() {
        return entryState;
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public static class GridState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }

    public static class ReportListModel {
        private final List<DynamicObject> rows = new ArrayList<>();

        public List<DynamicObject> getRows() {
            return rows;
        }

        public DynamicObject getRowData(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : null;
        }
    }
}
