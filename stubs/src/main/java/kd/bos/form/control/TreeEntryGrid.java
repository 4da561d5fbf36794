// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeEntryGrid extends EntryGrid {
    private final List<Object> expandNodes = new ArrayList<>();
    private boolean collapse;

    public void addCellClickListener(TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    /** A row's expander clicked on the client: the row's id is one of the expanded nodes; the grid's query listeners hear the row (its id and pid as node and parent). */
    public void expandRow(int row) {
        kd.bos.dataentity.entity.DynamicObject r = getModel() == null || row >= getModel().getEntryRowCount(key) ? null : getModel().getEntryRowEntity(key, row);
        if (r != null && !expandNodes.contains(String.valueOf(r.getPkValue()))) {
            expandNodes.add(String.valueOf(r.getPkValue()));
        }
        query(row, r == null ? null : r.getPkValue());
    }

    /** A row's children loaded again ({"rowkey": row, "id": its id}): the grid's query listeners hear the row, as when it is expanded. */
    public void loadChildrenData(Map<String, Object> data) {
        query(((Number) data.get("rowkey")).intValue(), data.get("id"));
    }

    private void query(int row, Object id) {
        kd.bos.dataentity.entity.DynamicObject r = getModel() == null || row >= getModel().getEntryRowCount(key) ? null : getModel().getEntryRowEntity(key, row);
        boolean tree = r != null && r.getDynamicObjectType().getProperties().containsKey("pid");
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, tree ? r.get("pid") : null, id, row);
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof TreeNodeQueryListener) {
                ((TreeNodeQueryListener) l).queryTreeNodeChildren(e);
            }
        }
    }

    /**
     * The field is ignored and only the focus row is set, whereas the platform's grid focuses that
     * cell on the client.
     */
    public void focusCell(int row, String field) {
        getEntryState().setFocusRow(row);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    /**
     * expandOne, collapse and collapseOne do nothing here; the platform's grid expands or
     * collapses those rows on the client.
     */
    public void expandOne(int... rows) {
    }

    public void collapse(int... rows) {
    }

    public void collapseOne(int... rows) {
    }

    public List<Object> getExpandNodes() {
        return expandNodes;
    }

    public List<Object> getRowBindValue(BindingContext context) {
        return new ArrayList<>();
    }
}
