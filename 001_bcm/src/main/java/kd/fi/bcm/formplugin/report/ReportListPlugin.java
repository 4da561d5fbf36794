/*
 * Flattens a tree of report nodes into a queue in breadth-first order, so each node comes before
 * any node on a deeper level.
 */
package kd.fi.bcm.formplugin.report;

import java.util.LinkedList;
import java.util.Queue;

import kd.fi.bcm.business.tree.ITreeNode;

/**
 * Report list page helpers.
 */
public class ReportListPlugin {

    /** All nodes of the tree under root, root first, level by level. */
    public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
        Queue<ITreeNode<Object>> result = new LinkedList<>();
        Queue<ITreeNode<Object>> pending = new LinkedList<>();
        pending.add(root);
        // Example: root A with children B and C, where B has child D, gives A, B, C, D. A node
        // whose children are null is treated as a leaf.
        while (!pending.isEmpty()) {
            ITreeNode<Object> node = pending.poll();
            result.add(node);
            if (node.getChildren() != null) {
                pending.addAll(node.getChildren());
            }
        }
        return result;
    }
}
