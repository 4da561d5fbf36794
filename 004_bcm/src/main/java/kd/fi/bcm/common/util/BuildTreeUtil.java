/*
 * Builds a TreeNode hierarchy from flat rows. getTreeList turns rows into maps with id, number,
 * parentid and isleaf, using "0" as parentid when a row has no parent. getTree groups those maps
 * by parentid and builds the tree recursively from a node whose parentid is "0". A node that has
 * children shows its number followed by its child count.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;

/*该类用于动态创建树
 * 
 */
public class BuildTreeUtil {
    public static TreeNode getTree(List<Map<String,String>> rootNodeList, String showType,boolean isAllOpen) {
        // An empty list, or one with no "0" parent, yields an empty TreeNode.
        if (rootNodeList.isEmpty()) {
            return new TreeNode();
        }
        Map<String, List<Map<String,String>>> nodeMap = new HashMap<>();
        for (Map<String,String> node: rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>();
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }
        Map<String, String> rootNode = null;
        // 获取根节点
        if (nodeMap.get("0") != null) {
            // Only the first top-level node becomes the root; other nodes under "0" are not
            // included.
            rootNode = nodeMap.get("0").get(0);
        }
        if (rootNode == null) {
            return new TreeNode();
        } else {
            TreeNode node = createNode(rootNode, null, nodeMap, showType,isAllOpen);
            return node;
        }
    }


    /**
     * 递归建树
     */
    private static TreeNode createNode(Map<String,String> map, TreeNode parentNode,
                                      Map<String, List<Map<String,String>>> nodeMap, String showType,boolean isOpen) {
        String id = map.get("id");
        String number = map.get("number");
        String parentId = map.get("parentid");
        TreeNode curNode = new TreeNode();
        curNode.setId(id);
        curNode.setData(number);
        curNode.setText(number);
        List<Map<String,String>> list = nodeMap.get(id);
        curNode.setIsOpened(isOpen);
        // The root gets no parent id and is not attached to anything.
        if (parentNode != null) {
            curNode.setParentid(parentId);
            parentNode.addChild(curNode);
        }

        if (list != null) {
            for (Map<String,String> dnm : list) {
                createNode(dnm, curNode, nodeMap, showType,isOpen);
            }
            // Runs after all children are built, so the count is final: a node "A" with three
            // children shows "A(3)", while its data keeps "A". Leaves get no count.
            curNode.setText(curNode.getText() + '(' + curNode.getChildren().size() + ')');
        }
        return curNode;
    }

    public static List<Map<String,String>> getTreeList(DynamicObjectCollection colls){
        List<Map<String,String>> list = new ArrayList<>();
        if(colls.size()!=0){
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject row = colls.get(i);
                Map<String,String> map = new HashMap<>();
                map.put("id",row.getString("id"));
                map.put("number",row.getString("number"));
                // parent may be a referenced object, whose id is read through "parent.id", or a
                // plain value that is read as a string.
                Object parent =row.get("parent");
                if(parent==null){
                    map.put("parentid","0");
                }else if(parent instanceof DynamicObject){
                    map.put("parentid",row.getString("parent.id"));
                }else{
                    map.put("parentid",row.getString("parent"));
                }
                map.put("isleaf",row.getString("isleaf"));
                list.add(map);
            }
        }
        return list;
    }
}
