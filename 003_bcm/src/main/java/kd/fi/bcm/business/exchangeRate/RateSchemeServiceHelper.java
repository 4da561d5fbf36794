/*
 * Builds the tree for a TreeView from flat rows that carry id, parent_id, number, name and
 * issharescene. Rows are grouped by parent id, the first row filed under parent "0" becomes the
 * root, and nodes are created recursively from it. Each node is labelled by formatDisplayName, and
 * the root and its descendants are marked open before the tree model fills the control.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

public class RateSchemeServiceHelper {
    /**
     * Number of the row that is always filed under parent "0", whatever parent it stores.
     */
    private static final String NO_RATE_ROOT = "RateEntity";


    /**
     * 构建树表数据
     *
     * @param datas    树节点数据
     * @param tree     treeview控件
     * @param showType 1,仅显示编号；2,仅显示名称；3,编号+名称
     * @return
     */
    public static OrgTreeNode buildLeftTree(DynamicObjectCollection datas, TreeView tree,
                                            String showType) {
        // getOrgTree returns null when no row sits under parent "0".
        OrgTreeNode root = getOrgTree(datas, showType);
        root = (OrgTreeNode) TreeBuilder.setOpen(root);
        root.SetIsOpened(true);
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
        treemodel.buildEntryTree(tree);
        return root;
    }

    /**
     * 获取完整的树
     *
     * @param rootNodeList
     * @return
     */
    public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, String showType) {
        return getOrgRoot(rootNodeList, showType);

    }

    /**
     * 创建根节点
     *
     * @param rootNodeList
     * @return
     */
    private static OrgTreeNode getOrgRoot(DynamicObjectCollection rootNodeList, String showType) {
        // Maps a parent id string to its child rows in input order, so the order of children in
        // the tree follows the order of the rows passed in.
        Map<String, List<DynamicObject>> nodeMap = new HashMap<>(16);
        for (DynamicObject node : rootNodeList) {
            String parentId = node.getString("parent_id");
            // The node numbered RateEntity is forced to be a root by filing it under parent "0",
            // whatever its stored parent is.
            if (NO_RATE_ROOT.equals(node.getString("number"))) {
                node.set("parent_id", 0L);
                parentId = "0";
            }
            List<DynamicObject> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>(10);
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }
        //没有查询到根节点，不能创建树

        DynamicObject rootNode = null;
        if (nodeMap.get("0") != null) {
            // When several rows sit under "0", only the first becomes the root, and the others and
            // their subtrees are left out of the tree.
            rootNode = nodeMap.get("0").get(0);
        }
        if (rootNode == null) {
            return null;
        }
        return createNode(rootNode, null, nodeMap, showType);
    }

    /**
     * 递归创建节点
     *
     * @param map
     * @param parentNode
     * @param nodeMap
     * @param showType
     * @return
     */
    private static OrgTreeNode createNode(DynamicObject map, OrgTreeNode parentNode,
                                          Map<String, List<DynamicObject>> nodeMap, String showType) {
        String id = map.getString("id");
        String name = map.getString("name");
        String number = map.getString("number");
        Boolean isshare = map.getBoolean("issharescene");
        String formatName = formatDisplayName(showType, name, number, isshare);
        OrgTreeNode curNode = new OrgTreeNode(id, formatName, number);
        // Children are looked up by this node's id string, which matches the parent_id strings
        // used as map keys; a row whose parent id never appears as an id is never reached.
        List<DynamicObject> list = nodeMap.get(id);
        curNode.SetIsOpened(true);
        if (parentNode != null) {
            curNode.setParent(parentNode);
            parentNode.addChild(curNode);
        }
        if (list != null) {
            for (DynamicObject dnm : list) {
                // Each child is attached to curNode before its own children are built, and the
                // recursion goes as deep as the tree.
                createNode(dnm, curNode, nodeMap, showType);
            }
        }
        return curNode;
    }

    /**
     * 格式化显示名
     *
     * @param showType
     * @param name
     * @param number
     * @param isshare  是否共享
     * @return
     */
    public static String formatDisplayName(String showType, String name, String number,
                                           Boolean isshare) {

        StringBuilder formatName = new StringBuilder();
        // An empty showType falls back to "3", and any other unknown value leaves the label empty
        // apart from the share suffix. Example: showType "3", number "A01" and name "Cash" give
        // "A01 Cash".
        showType = StringUtils.isEmpty(showType) ? "3" : showType;
        switch (showType) {
            case "1":
                formatName.append(number);
                break;
            case "2":
                formatName.append(name);
                break;
            case "3":
                formatName.append(number);
                formatName.append(" ");
                formatName.append(name);
                break;
            default:
                break;
        }

        // Shared rows get a localized suffix in parentheses after the label.
        if (isshare) {
            formatName.append("(");
            formatName.append(ResManager.loadKDString("共享", "RateSchemeServiceHelper_0", "fi-bcm-business", new Object[0]));
            formatName.append(")");
        }
        return formatName.toString();
    }


}
