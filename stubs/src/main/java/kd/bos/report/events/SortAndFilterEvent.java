// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.report.events;

import java.util.EventObject;

public class SortAndFilterEvent extends EventObject {
    private final String columnName;
    private boolean sort = true;
    private boolean filter;

    public SortAndFilterEvent(Object source, String columnName) {
        super(source);
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }
}
