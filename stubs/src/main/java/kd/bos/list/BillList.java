// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.AfterBindDataListener;
import kd.bos.list.events.BeforePackageDataListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllListener;
import kd.bos.list.events.PagerClickListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private String billFormId;
    private String entityId;
    private String entryEntity;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter;
    private String orderBy;
    private int pageIndex = 1;
    private int pageRow = 20;
    private boolean clearSelection;
    private boolean hasFilter;
    private String defaultView;
    private final ListModel listModel = new ListModel();
    private final ListColumnContext context = new ListColumnContext(null, false);
    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection currentListAllRows = new ListSelectedRowCollection();
    private final List<IListColumn> showListColumns = new ArrayList<>();
    private final List<ListField> listFields = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId == null ? billFormId : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public void setHasFilter(boolean hasFilter) {
        this.hasFilter = hasFilter;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }

    public ListModel getListModel() {
        return listModel;
    }

    public ListColumnContext getContext() {
        return context;
    }

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        int focus = entryState.getFocusRow();
        if (focus >= 0 && focus < currentListAllRows.size()) {
            return currentListAllRows.get(focus);
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public int getRealCount() {
        return currentListAllRows.size();
    }

    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void selectRows(int row) {
        entryState.selectRow(row);
        selectedRows.clear();
        if (row >= 0 && row < currentListAllRows.size()) {
            selectedRows.add(currentListAllRows.get(row));
        }
    }

    public void entryRowClick(int row) {
        selectRows(row);
        ListRowClickEvent evt = new ListRowClickEvent(this, row, getCurrentSelectedRowInfo(), selectedRows);
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof ListRowClickListener) {
                ((ListRowClickListener) l).listRowClick(evt);
            }
        }
    }

    /** The user clicks a hyperlink cell of the list: the hyperlink listeners are told the column's field and the row. */
    public void hyperLinkClick(String fieldName, int rowIndex, ListSelectedRow row) {
        ListSelectedRow shown = rowIndex >= 0 && rowIndex < currentListAllRows.size() ? currentListAllRows.get(rowIndex) : null;
        // the row clicked among the rows shown (with rows ticked), else the only one
        if (shown == null || !String.valueOf(shown.getPrimaryKeyValue()).equals(String.valueOf(row.getPrimaryKeyValue()))) {
            currentListAllRows.clear();
            currentListAllRows.add(row);
        }
        kd.bos.form.events.BillListHyperLinkClickEvent evt = new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, rowIndex, row);
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof kd.bos.form.events.HyperLinkClickListener) {
                ((kd.bos.form.events.HyperLinkClickListener) l).hyperLinkClick(evt);
            }
        }
    }

    /**
     * A formula part (a reference) in a list's cell clicked: the row is the list's current one, then the list's reference
     * link listeners hear the part's key, the column and the row.
     */
    public void listHyperLinkClick(String key, String colId, ListSelectedRow row) {
        currentListAllRows.clear();
        currentListAllRows.add(row);
        entryState.setFocusRow(0);
        kd.bos.list.events.ListHyperLinkClickEvent evt = new kd.bos.list.events.ListHyperLinkClickEvent(this, colId, 0, key, colId, 0);
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof kd.bos.list.events.ListHyperLinkClickListener) {
                ((kd.bos.list.events.ListHyperLinkClickListener) l).hyperLinkClick(evt);
            }
        }
    }

    /** The host asks the list's listeners for the list's data provider: the one a listener hands, else the given one. */
    public kd.bos.mvc.list.ListDataProvider createListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof CreateListDataProviderListener) {
                ((CreateListDataProviderListener) l).createListDataProvider(args);
            }
        }
        return args.getListDataProvider();
    }

    /** The host makes the list's columns: its CreateListColumnsListeners may change them. */
    /** The list's filter asked for: its SetFilterListeners hear the event (but the one asked already, the page's plug-in). */
    public void setFilter(kd.bos.form.events.SetFilterEvent e, Object asked) {
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof SetFilterListener && l != asked) {
                ((SetFilterListener) l).setFilter(e);
            }
        }
    }

    public void createListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
        // a listener added for several events (the plug-in itself) hears this one once
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof CreateListColumnsListener) {
                ((CreateListColumnsListener) l).createListColumns(args);
            }
        }
    }

    /** The host packages the list's page: its BeforePackageDataListeners hear the page's rows. */
    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof BeforePackageDataListener) {
                ((BeforePackageDataListener) l).beforePackageData(e);
            }
        }
    }

    /** Then each cell of the page: its PackageDataListeners may set the value shown. */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
        for (Object l : new java.util.LinkedHashSet<>(listeners)) {
            if (l instanceof PackageDataListener) {
                ((PackageDataListener) l).packageData(e);
            }
        }
    }

    public void clearSelection() {
        selectedRows.clear();
        entryState.setSelectedRows(new int[0]);
        entryState.setFocusRow(-1);
        for (Object l : listeners) {
            if (l instanceof ClearSelectionListener) {
                ((ClearSelectionListener) l).clearSelection(new EventObject(this));
            }
        }
    }

    public void clearData() {
        currentListAllRows.clear();
        clearSelection();
    }

    public void refresh() {
        if (clearSelection) {
            clearSelection();
        }
    }

    public void refreshData() {
        refresh();
    }

    public void addSetFilterListener(SetFilterListener l) {
        listeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        listeners.add(l);
    }

    public void addListHyperLinkClickListener(ListHyperLinkClickListener l) {
        listeners.add(l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        listeners.add(l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        listeners.add(l);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener l) {
        listeners.add(l);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        listeners.add(l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        listeners.add(l);
    }

    public void addClearSelectionListener(ClearSelectionListener l) {
        listeners.add(l);
    }

    public void addListRowSelectAllListeners(ListRowSelectAllListener l) {
        listeners.add(l);
    }

    public void addPagerClickListener(PagerClickListener l) {
        listeners.add(l);
    }

    public void addAfterBindDataListener(AfterBindDataListener l) {
        listeners.add(l);
    }
}
