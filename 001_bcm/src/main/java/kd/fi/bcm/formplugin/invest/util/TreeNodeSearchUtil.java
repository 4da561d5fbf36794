/*
 * Searches a tree model cached in the page for nodes whose names contain a text, ignoring case,
 * and steps the focus through the matches. searchMember stores the matched ids as JSON in the page
 * cache and focuses the first one. searchBefore and searchNext read those ids back and move a
 * cursor, also kept in the page cache, so the search carries over between requests. Both cache
 * keys derive from treeKey, so two trees on one page keep separate searches. focus selects the
 * node, fires its click and expands all its ancestors.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;

/**
 * Quick search in a tree whose model is cached in the page: the ids of the nodes whose name holds
 * the text are kept in the page cache, and the previous or next one is focused on request.
 */
public class TreeNodeSearchUtil {
    private final IFormView view;
    private final String treeKey;
    private final String treeCacheKey;

    public TreeNodeSearchUtil(IFormView view, String treeKey, String treeCacheKey) {
        this.view = view;
        this.treeKey = treeKey;
        this.treeCacheKey = treeCacheKey;
    }

    private String matchKey() {
        return treeKey + "_searchmatches";
    }

    private String cursorKey() {
        return treeKey + "_searchcursor";
    }

    @SuppressWarnings("unchecked")
    private TreeModel<? extends AbstractTreeNode<Object>> treeModel() {
        return (TreeModel<? extends AbstractTreeNode<Object>>) TreeModel.toTreeModel(view.getPageCache(), treeCacheKey);
    }

    private void noData() {
        view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeNodeSearchUtil_0", "fi-bcm-formplugin", new Object[0]));
    }

    public void searchMember(String text) {
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = treeModel();
        // A missing cached model or an empty text only shows the tip, leaving any earlier matches
        // and cursor in the cache.
        if (treeModel == null || StringUtils.isEmpty(text)) {
            noData();
            return;
        }
        String lower = text.toLowerCase(Locale.ENGLISH);
        List<String> ids = new ArrayList<>(16);
        // Both sides are lower-cased with the English locale, so "abc" finds "xABCy". Nodes
        // without a name never match.
        for (AbstractTreeNode<Object> node : treeModel.seekAllChildrenIf(treeModel.getRoot().getId(),
                p -> p.getName() != null && p.getName().toLowerCase(Locale.ENGLISH).contains(lower))) {
            ids.add(node.getId());
        }
        if (ids.isEmpty()) {
            noData();
            return;
        }
        view.getPageCache().put(matchKey(), SerializationUtils.toJsonString(ids));
        // A new search always restarts the cursor at 0, because focus stores the index it is
        // given.
        focus(treeModel, ids, 0);
    }

    public void searchBefore() {
        step(-1);
    }

    public void searchNext() {
        step(1);
    }

    @SuppressWarnings("unchecked")
    private void step(int step) {
        String json = view.getPageCache().get(matchKey());
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = treeModel();
        if (StringUtils.isEmpty(json) || treeModel == null) {
            noData();
            return;
        }
        List<String> ids = SerializationUtils.fromJsonString(json, List.class);
        String cursor = view.getPageCache().get(cursorKey());
        // A missing cursor counts as 0. With 3 matches and cursor 0, a step back gives -1, which
        // the wrap turns into (-1 % 3 + 3) % 3 = 2, the last match.
        int index = (cursor == null ? 0 : Integer.parseInt(cursor)) + step;
        // The cursor wraps around at both ends.
        focus(treeModel, ids, (index % ids.size() + ids.size()) % ids.size());
    }

    private void focus(TreeModel<? extends AbstractTreeNode<Object>> treeModel, List<String> ids, int index) {
        view.getPageCache().put(cursorKey(), String.valueOf(index));
        String nodeId = ids.get(index);
        TreeView treeView = view.getControl(treeKey);
        ITreeNode<Object> parent = treeModel.searchByNodeId(nodeId).getParent();
        String parentId = parent == null ? null : parent.getId();
        // Focus and click both need the parent id as well as the node id. Expanding every ancestor
        // up to the root makes the focused node visible.
        treeView.focusNode(new TreeNode(parentId, nodeId, ""));
        treeView.treeNodeClick(parentId, nodeId);
        while (parent != null) {
            treeView.expand(parent.getId());
            parent = parent.getParent();
        }
    }
}
