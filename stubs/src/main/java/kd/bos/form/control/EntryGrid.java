// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private int pageIndex = 1;
    protected final List<Object> listeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows().clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean focus) {
        selectRows(row);
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control c : getItems()) {
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    public EntryData getEntryData() {
        EntryData data = new EntryData();
        int count = getModel() == null ? 0 : getModel().getEntryRowCount(key);
        data.dataEntitys = count == 0 ? new DynamicObject[0] : getModel().getEntryEntity(key).toArray(new DynamicObject[0]);
        data.getData().put("rowcount", count);
        data.setEndIndex(count);
        return data;
    }

    public int getPageRow() {
        return 20;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setMustInput(String field, boolean mustInput) {
        setColumnProperty(field, "mustInput", mustInput);
    }

    /**
     * The body is empty in this stub, so nothing about the colour or the rows is kept. The
     * platform grid colours the given rows in the client.
     */
    public void setRowBackcolor(String color, int[] rows) {
    }

    /**
     * Also empty here, so the given rows stay editable in this stub. The platform grid locks or
     * unlocks those rows.
     */
    public void setRowLock(boolean lock, int[] rows) {
    }

    public void setColumnProperty(String field, String property, Object value) {
        Map<String, Object> p = columnProperties.get(field);
        if (p == null) {
            p = new HashMap<>();
            columnProperties.put(field, p);
        }
        p.put(property, value instanceof LocaleString ? value.toString() : value);
    }

    /** A click on a row of the grid: the row gets the focus, then the row click listeners hear it. */
    public void entryRowClick(int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof RowClickEventListener) {
                ((RowClickEventListener) l).entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
            }
        }
    }

    /** A click (or double click) on a cell of the grid: the row gets the focus, then the cell click listeners hear it. */
    public void cellClick(String field, int row, boolean twice) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof CellClickListener && twice) {
                ((CellClickListener) l).cellDoubleClick(new kd.bos.form.control.events.CellClickEvent(this, row, field));
            } else if (l instanceof CellClickListener) {
                ((CellClickListener) l).cellClick(new kd.bos.form.control.events.CellClickEvent(this, row, field));
            }
        }
    }

    /** A hyperlink cell of the grid clicked: the row gets the focus, then the hyperlink listeners hear the field and the row. */
    public void hyperLinkClick(String field, int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.events.HyperLinkClickListener) {
                ((kd.bos.form.events.HyperLinkClickListener) l).hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, field, row));
            }
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        listeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        listeners.add(listener);
    }

    public static class EntryData {
        private final Map<String, Object> data = new HashMap<>();
        private int endIndex;
        private DynamicObject[] dataEntitys;

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }

        public Map<String, Object> getData() {
            return data;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }
    }
}
