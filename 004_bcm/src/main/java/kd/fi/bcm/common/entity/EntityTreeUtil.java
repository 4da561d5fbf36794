/*
 * getEntityFieldNodes produces a flat node list through a fresh EntityFieldNodeHandle.
 * buildBillTree links such a list into a parent-child tree.
 */
package kd.fi.bcm.common.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

/**
 * 维度字段类型树节点构造
 *
 */
public class EntityTreeUtil {

    /**
     * 获取实体的字段树
     *
     * @param option 返回的字段树Option
     * @return 字段树节点
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldNodeHandle handle = new EntityFieldNodeHandle(option);
        return handle.getNodes();
    }

    /**
     * Works in two passes. The first indexes nodes by id and takes the last node with a blank
     * parent id as the root. The second attaches each node to its parent by id, and falls back to
     * the root when the parent id is blank or not in the list.
     */
    public static TreeNode buildBillTree(List<TreeNode> fieldNodes) {
        TreeNode root = null;
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fieldNodes) {
            if (StringUtils.isBlank(node.getParentid())) {
                root = node;
            }
            if (StringUtils.isNotBlank(node.getId())) {
                nodeMap.put(node.getId(), node);
            }
        }
        for (TreeNode node : fieldNodes) {
            TreeNode parentNode = root;
            if (StringUtils.isNotBlank(node.getParentid()) && nodeMap.containsKey(node.getParentid())) {
                parentNode = nodeMap.get(node.getParentid());
            }
            // Skips nodes when there is no parent to attach them to, and keeps the root from being
            // attached to itself.
            if (parentNode == null || node.getId() == parentNode.getId()) {
                continue;
            }
            parentNode.addChild(node);
        }
        // With no blank-parent node, nodes whose parent is known are still linked to each other,
        // but a new empty root with id "0" is returned.
        if (root == null) {
            root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "EntityTreeUtil_0", "fi-bcm-common"));
        }
        root.setIsOpened(true);
        return root;
    }
}
