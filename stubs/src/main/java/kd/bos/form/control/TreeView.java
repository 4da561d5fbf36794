// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Nodes, focus, checks and expanded ids are kept only in memory here, and nothing is sent to the
 * client page, as the platform's tree view does for each change.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private TreeState treeState = new TreeState();
    private boolean rootVisible = true;

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            addNode(n);
        }
    }

    /** A node of a held id (added, or a descendant of an added node) is replaced in its place; another is added. */
    public void updateNode(TreeNode node) {
        if (nodes.containsKey(node.getId()) || nodes.values().stream().noneMatch(n -> replace(n, node))) {
            addNode(node);
        }
    }

    private static boolean replace(TreeNode holder, TreeNode node) {
        List<TreeNode> kids = holder.getChildren() == null ? new ArrayList<TreeNode>() : holder.getChildren();
        for (int i = 0; i < kids.size(); i++) {
            if (node.getId() != null && node.getId().equals(kids.get(i).getId())) {
                kids.set(i, node);
                return true;
            } else if (replace(kids.get(i), node)) {
                return true;
            }
        }
        return false;
    }

    public void updateNodes(List<TreeNode> list) {
        list.forEach(this::updateNode);
    }

    /**
     * Only a node added at top level under that id is removed; a node held as another node's child
     * stays in the tree, whereas the platform's tree deletes the node wherever it sits.
     */
    public void deleteNode(String id) {
        nodes.remove(id);
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState = new TreeState();
    }

    /** The node of that id added to the tree, or null. */
    public TreeNode getNode(String id) {
        for (TreeNode n : nodes.values()) {
            TreeNode found = find(n, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TreeNode find(TreeNode node, String id) {
        if (id.equals(node.getId())) {
            return node;
        }
        for (TreeNode c : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            TreeNode found = find(c, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The tree as the client shows it (the launcher's `tree:` step): each node `<id> <text>`, its children in brackets (a node
     * added with the id of a held node as its parent id among them), siblings joined by ", ", then the focused node's id.
     */
    public String printed() {
        List<String> top = new ArrayList<>();
        for (TreeNode n : nodes.values()) {
            TreeNode parent = n.getParentid() == null ? null : getNode(n.getParentid());
            if (parent == null || parent == n) {
                top.add(printed(n));
            }
        }
        return top + " focus=" + treeState.focusNodeId;
    }

    private String printed(TreeNode node) {
        List<TreeNode> kids = new ArrayList<>(node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren());
        for (TreeNode n : nodes.values()) {
            if (n != node && node.getId() != null && node.getId().equals(n.getParentid()) && !kids.contains(n)) {
                kids.add(n);
            }
        }
        List<String> shown = new ArrayList<>();
        kids.forEach(k -> shown.add(printed(k)));
        return node.getId() + " " + node.getText() + (shown.isEmpty() ? "" : " " + shown);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        treeState.focusNode = node;
    }

    public void checkNode(TreeNode node) {
        if (node != null && !treeState.checkedNodeIds.contains(node.getId())) {
            treeState.checkedNodeIds.add(node.getId());
        }
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            checkNode(n);
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> list) {
        checkNodes(list);
    }

    /**
     * Only the id is recorded in the tree state; no node opens on the client, and no query
     * listener hears of it.
     */
    public void expand(String id) {
        if (!treeState.expandedNodeIds.contains(id)) {
            treeState.expandedNodeIds.add(id);
        }
    }

    /** The user clicks a node: it gets the focus and the tree's click listeners are told. */
    public void treeNodeClick(String parentId, String id) {
        treeState.focusNodeId = id;
        treeState.focusNode = getNode(id) != null ? getNode(id)
                : treeState.focusNode != null && id.equals(treeState.focusNode.getId()) ? treeState.focusNode : null;
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.control.events.TreeNodeClickListener) {
                ((kd.bos.form.control.events.TreeNodeClickListener) l).treeNodeClick(new kd.bos.form.control.events.TreeNodeEvent(this, parentId, id));
            }
        }
    }

    /** A node dragged under another on the client: the tree's drag listeners hear it. */
    public void treeNodeDragged(String id, String toParentId) {
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof kd.bos.form.control.events.TreeNodeDragListener) {
                ((kd.bos.form.control.events.TreeNodeDragListener) l).treeNodeDragged(new kd.bos.form.control.events.TreeNodeDragEvent(this, id, toParentId));
            }
        }
    }

    /** A node's children asked for (by the page, or the user expanding it): the tree's query listeners hear the node. */
    public void queryTreeNodeChildren(String parentId, String id) {
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof TreeNodeQueryListener) {
                ((TreeNodeQueryListener) l).queryTreeNodeChildren(new kd.bos.form.control.events.TreeNodeEvent(this, parentId, id));
            }
        }
    }

    /**
     * Only stored; nothing reads it here, so the printed tree and the client page don't change.
     */
    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeDragListener(TreeNodeDragListener listener) {
        listeners.add(listener);
    }

    public static class TreeState {
        private String focusNodeId;
        private TreeNode focusNode;
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final List<String> expandedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (focusNodeId != null) {
                m.put("id", focusNodeId);
            }
            if (focusNode != null) {
                m.put("text", focusNode.getText());
                // a root node (no parent set) answers "", as the page's root checks read it
                m.put("parentid", focusNode.getParentid() == null ? "" : focusNode.getParentid());
            }
            return m;
        }

        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>();
            if (focusNodeId != null) {
                ids.add(focusNodeId);
            }
            return ids;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }

        public List<Map<String, String>> getCheckedNodes() {
            List<Map<String, String>> list = new ArrayList<>();
            for (String id : checkedNodeIds) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", id);
                list.add(m);
            }
            return list;
        }
    }
}
