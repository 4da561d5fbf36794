/*
 * Steps a cursor through a list of matching tree nodes, starting before the first element at -1. A
 * path list, set separately, supplies comma-separated path text for the current position.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<TreeNode> searchNodes;
    private int pos;
    private List<String> path;

    public SearchResult(List<TreeNode> searchNodes) {
        super();
        this.searchNodes = searchNodes;
        pos = -1;
    }

    /**
     * Step may be negative; a move that leaves the list is undone and null returned.
     */
    public TreeNode next(int step) {
        pos = pos + step;
        if ((pos >= 0) && (pos < searchNodes.size())) {
            return searchNodes.get(pos);
        }
        pos = pos - step;
        return null;
    }

    public TreeNode get() {
        if ((pos >= 0) && (pos < searchNodes.size())) {
            return searchNodes.get(pos);
        }
        return null;
    }

    public TreeNode getPrevious() {
        if ((pos >= 1) && (pos < searchNodes.size())) {
            return searchNodes.get(pos - 1);
        }
        return null;
    }

    public TreeNode getNext() {
        if (pos + 1 >= searchNodes.size()) {
            return (TreeNode) null;
        }
        return searchNodes.get(pos + 1);
    }

    public void setPath(List<String> path) {
        this.path = path;
    }

    /**
     * Reads the path at the current node's index, so setPath and a successful next must come
     * first.
     */
    public String[] getPath() {
        return path.get(pos).split(",");
    }
}
