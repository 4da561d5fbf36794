// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object parentNodeId;
    private Object nodeId;
    private int rowKey;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    /** A row of a tree entry grid expanded: the event's row is that row of the entry. */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        this(source, parentNodeId, nodeId);
        this.rowKey = rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public int getRowKey() {
        return rowKey;
    }
}
