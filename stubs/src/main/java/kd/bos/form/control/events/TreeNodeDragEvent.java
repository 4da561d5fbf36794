// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeDragEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private Object nodeId;
    private Object toParentId;

    public TreeNodeDragEvent(Object source, Object nodeId, Object toParentId) {
        super(source);
        this.nodeId = nodeId;
        this.toParentId = toParentId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Object getToParentId() {
        return toParentId;
    }
}
