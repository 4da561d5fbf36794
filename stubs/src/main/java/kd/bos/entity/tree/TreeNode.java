// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private String color;
    private String icon;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private boolean expend;
    private boolean leaf;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int getNodeLevel(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int found = c.getNodeLevel(nodeId, level + 1);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return -1;
    }

    public void getTreeNodeListByText(List<TreeNode> hits, String search, int depth) {
        if (text != null && search != null && text.contains(search)) {
            hits.add(this);
        }
        if (depth > 0 && children != null) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(hits, search, depth - 1);
            }
        }
    }

    public void iterate(int depth, Consumer<TreeNode> action) {
        if (depth <= 0 || children == null) {
            return;
        }
        for (TreeNode c : new ArrayList<>(children)) {
            action.accept(c);
            c.iterate(depth - 1, action);
        }
    }
}
