/*
 * Builds a display tree from flat query rows in two passes. The first pass makes one node per row
 * and records that row's parent id. Each node is labelled with its number, name and storage
 * suffix. The LinkedHashMaps keep query order, so children are attached in row order. The second
 * pass hangs each node under its parent. The first parentless node becomes the opened root, and
 * every later parentless node is added under that root.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;

/** 按查询结果（id,name,number,parent,storagetype，已按序排列）构建往来组织树 */
public class ICEntityTreeBuilder {

    public static DimensionTreeNode getICEntityTreeNode(DynamicObjectCollection doc) {
        Map<String, DimensionTreeNode> nodes = new LinkedHashMap<>(16);
        Map<String, String> parents = new LinkedHashMap<>(16);
        for (DynamicObject row : doc) {
            String id = row.getString("id");
            DimensionTreeNode node = new DimensionTreeNode(id, row.getString("number") + " " + row.getString("name")
                    + DimensionTreeNode.getStorage(row.getString("storagetype")));
            node.setNumber(row.getString("number"));
            node.setStoragetype(row.getString("storagetype"));
            nodes.put(id, node);
            parents.put(id, row.getString("parent"));
        }
        DimensionTreeNode root = null;
        for (Map.Entry<String, DimensionTreeNode> entry : nodes.entrySet()) {
            // Linking starts only after every node exists, so a child row may come before its
            // parent row. A null or unknown parent id finds no node, so that row counts as
            // parentless.
            DimensionTreeNode parent = nodes.get(parents.get(entry.getKey()));
            if (parent != null) {
                parent.addChild(entry.getValue());
            } else if (root == null) {
                root = entry.getValue();
                root.SetIsOpened(true);
            } else {
                root.addChild(entry.getValue());
            }
        }
        // Null when doc has no rows.
        return root;
    }
}
