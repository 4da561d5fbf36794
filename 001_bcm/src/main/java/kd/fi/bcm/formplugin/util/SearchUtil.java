/*
 * Searches a tree held in the page cache and steps through the hits. searchMember stores matching
 * nodes as JSON under the tree key plus HITS and the position under the key plus INDEX, then
 * focuses the first hit. getLeftOrRight reads both entries, moves the position by one and focuses
 * that hit. The cache is the only shared state, so getLeftOrRight needs an earlier searchMember
 * call for the same tree key.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;

/** 树搜索：命中节点存入页面缓存，上一个/下一个依次定位 */
public class SearchUtil {

    /**
     * Suffixes added to the tree cache key, so hits and position are kept separately for each
     * tree.
     */
    private static final String HITS = "_searchhits";
    private static final String INDEX = "_searchindex";

    /** treeCacheKey 下缓存的是树节点JSON或序列化的TreeModel */
    public static void searchMember(String text, boolean exact, IFormView view, IPageCache pageCache, TreeView tree, String treeCacheKey) {
        List<TreeNode> hits = new ArrayList<>(8);
        // Matching ignores case: the search text is trimmed, and both sides are lower-cased with
        // the English locale.
        String search = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
        String cached = pageCache.get(treeCacheKey);
        // An empty search text or a missing tree skips collection. That clears the stored hits and
        // shows the not-found tip.
        if (StringUtils.isNotEmpty(search) && StringUtils.isNotEmpty(cached)) {
            // Text starting with { is parsed as one TreeNode JSON; anything else is loaded as a
            // TreeModel from the same key.
            if (cached.startsWith("{")) {
                collect(SerializationUtils.fromJsonString(cached, TreeNode.class), search, exact, hits);
            } else {
                TreeModel<?> model = TreeModel.toTreeModel(pageCache, treeCacheKey);
                collect(model == null ? null : model.getRoot(), null, search, exact, hits);
            }
        }
        // Every search resets the position to 0. With no hits, null is stored, so later navigation
        // shows the search-first tip.
        pageCache.put(treeCacheKey + HITS, hits.isEmpty() ? null : JSON.toJSONString(hits));
        pageCache.put(treeCacheKey + INDEX, "0");
        if (hits.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("未找到相关成员。", "SearchUtil_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        focus(tree, hits.get(0));
    }

    /** btns[0] 为上一个，btns[1] 为下一个 */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String key, TreeView tree, String[] btns, String treeCacheKey) {
        String cached = pageCache.get(treeCacheKey + HITS);
        if (StringUtils.isEmpty(cached)) {
            view.showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "SearchUtil_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<TreeNode> hits = JSON.parseArray(cached, TreeNode.class);
        // A key equal to btns[0] steps back one; any other key steps forward. Example: position 0
        // plus previous gives -1, which stops at the first-item tip.
        int index = Integer.parseInt(pageCache.get(treeCacheKey + INDEX)) + (btns[0].equals(key) ? -1 : 1);
        // A step out of range leaves the stored position unchanged.
        if (index < 0) {
            view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SearchUtil_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (index >= hits.size()) {
            view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "SearchUtil_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        pageCache.put(treeCacheKey + INDEX, String.valueOf(index));
        focus(tree, hits.get(index));
    }

    /**
     * Expands the parent so the node can be reached, focuses it, then fires a node click with the
     * parent id and node id.
     */
    private static void focus(TreeView tree, TreeNode node) {
        tree.expand(node.getParentid());
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * Exact mode compares the whole lower-cased name; otherwise any substring matches. A null name
     * counts as empty text.
     */
    private static boolean match(String name, String search, boolean exact) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ENGLISH);
        return exact ? lower.equals(search) : lower.contains(search);
    }

    /**
     * Depth-first, pre-order walk, so hits follow the tree's top-down order. Each hit is copied
     * with only its parent id, id and text, without children.
     */
    private static void collect(TreeNode node, String search, boolean exact, List<TreeNode> hits) {
        if (node == null) {
            return;
        }
        if (match(node.getText(), search, exact)) {
            hits.add(new TreeNode(node.getParentid(), node.getId(), node.getText()));
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> collect(child, search, exact, hits));
        }
    }

    /**
     * Same walk for an ITreeNode tree, which has no parent id of its own, so the id of the node
     * above is passed down; the root's parent id is null.
     */
    private static void collect(ITreeNode<?> node, String parentId, String search, boolean exact, List<TreeNode> hits) {
        if (node == null) {
            return;
        }
        if (match(node.getName(), search, exact)) {
            hits.add(new TreeNode(parentId, node.getId(), node.getName()));
        }
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                collect(child, node.getId(), search, exact, hits);
            }
        }
    }
}
