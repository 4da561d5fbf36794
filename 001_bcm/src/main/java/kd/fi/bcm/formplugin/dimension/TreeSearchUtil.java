/*
 * Flattens a tree of view nodes into a list with a recursive pre-order walk: each node comes
 * before its children, and children keep their order.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Walks tree view nodes.
 */
public class TreeSearchUtil {

    private TreeSearchUtil() {
    }

    /** The root and all nodes below it, parents before children. */
    public static List<TreeNode> getNodeList(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        addNodes(root, nodes);
        return nodes;
    }

    private static void addNodes(TreeNode node, List<TreeNode> nodes) {
        // A null root yields an empty list, and a null children list is treated as a leaf.
        if (node == null) {
            return;
        }
        nodes.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                addNodes(child, nodes);
            }
        }
    }
}
