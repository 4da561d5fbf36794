/*
 * Builds and trims TreeNode trees from flat rows keyed by id, parentid and name. The setEntryNode
 * methods group rows by parent id and recurse from the head id, adding one TreeNode per row; the
 * child limit comes from the model's dimMaxCount setting via ThreadCache, and in createNode a
 * ThreadCache search text can admit rows beyond it. filterTree prunes rejected leaves from an
 * existing tree in place.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BCMTreeUtils {


    /**
     * Marks the node and every descendant as opened, depth first; a null node is ignored.
     */
    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    /**
     * Rows keep their input order within each parent's list; rows whose parent chain never reaches
     * headId are not attached.
     */
    public static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(16);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        int maxCount = getMaxCount(0L);
        String searchText = ThreadCache.get("search_text") != null ? ThreadCache.get("search_text").toString() : null;
        return createNode(root, nodeMap, headId, maxCount, searchText);
    }

    /**
     * Same grouping as setEntryNode, but the limit in createNodeDm ignores any search text.
     */
    public static TreeNode setEntryNodeDm(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        return createNodeDm(root, nodeMap, headId);
    }

    /**
     * For example, with rows A (parent X) and B (parent A) and no row X, A is placed under headId
     * and B stays under A.
     */
    public static TreeNode setEntryNodeWithBreak(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        Set<String> membIds = new HashSet<>();
        rootNodeList.forEach(memb -> membIds.add(memb.get("id")));
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            // nodes whose parent is not in the list are hung under the head node
            if (!membIds.contains(parentId)) {
                parentId = headId;
            }
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        int maxCount = getMaxCount(0L);
        String searchText = ThreadCache.get("search_text") != null ? ThreadCache.get("search_text").toString() : null;
        return createNode(root, nodeMap, headId, maxCount, searchText);
    }

    /**
     * Walks the tree depth first without recursion and removes, in place, every childless node the
     * predicate rejects; inner nodes are tested only once all their children are gone. Returns
     * root, or null when root itself is rejected.
     */
    public static TreeNode filterTree(TreeNode root, Predicate<? super TreeNode> predicate) {
        if (root == null || predicate == null) {
            throw new IllegalArgumentException();
        }

        Stack<TreeNode> wayStack = new Stack<>();
        Stack<Integer> indexStack = new Stack<>();
        TreeNode current;

        wayStack.push(root);
        indexStack.push(0);

        while (wayStack.size() != 0) {
            current = wayStack.peek();

            if (current.getChildren() != null && current.getChildren().size() > 0) {
                // Equal stack sizes mean the top node has just been reached, so its first child is
                // entered.
                if (wayStack.size() == indexStack.size()) {
                    wayStack.push(current.getChildren().get(0));
                    indexStack.push(0);
                } else if (wayStack.size() + 1 == indexStack.size()) {
                    int nextPoint = indexStack.peek() + 1;
                    if (nextPoint < current.getChildren().size()) {
                        indexStack.pop();
                        wayStack.push(current.getChildren().get(nextPoint));
                        indexStack.push(nextPoint);
                    } else {
                        indexStack.pop();
                        wayStack.pop();
                    }
                }

                continue;
            }

            if (current.getChildren() != null && current.getChildren().size() != 0) {
                continue;
            }

            // Only nodes without children get here, including inner nodes whose child list became
            // empty.
            boolean CouldView = predicate.test(current);
            if (!CouldView) {
                TreeNode self = wayStack.pop();
                int selfIndex = indexStack.pop();

                if (wayStack.size() == 0) {
                    return null;
                }

                TreeNode parent = wayStack.peek();
                // After removal the stacks are equal in size again, so the parent is re-entered
                // from its first child and surviving siblings are tested again; a parent left with
                // an empty list is then tested itself.
                parent.getChildren().remove(selfIndex);
            } else {
                wayStack.pop();
            }
        }

        return root;
    }

    /**
     * Returns root unchanged when headId has no rows; otherwise children are appended to any list
     * root already has.
     */
    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId, int maxCount, String searchText) {
        List<Map<String, String>> list = nodeMap.get(headId);

        if (list == null || list.isEmpty()) {
            return root;
        }

        List<TreeNode> children = root.getChildren();

        if (children == null) {
            children = new ArrayList<>(list.size());
            root.setChildren(children);
        }

        int i = 0;
        for (Map<String, String> map : list) {
            // beyond the limit only nodes matching the search text are kept
            if (maxCount != 0 && (maxCount <= 0 || ++i > maxCount) && !containsText(map, searchText)) {
                continue;
            }

            TreeNode entry = new TreeNode();
            entry.setParentid(headId);
            entry.setId(map.get("id"));
            entry.setText(map.get("name"));
            String entryHeadId = map.get("id");
            createNode(entry, nodeMap, entryHeadId, maxCount, searchText);
            children.add(entry);
        }
        return root;
    }

    /**
     * Number and name are lower-cased with the English locale before the substring test, while the
     * search text is used as stored; an empty or null search text never matches.
     */
    private static boolean containsText(Map<String, String> nodeMap, String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            return false;
        }
        if (nodeMap.get("number").toLowerCase(Locale.ENGLISH).contains(searchText) || nodeMap.get("name").toLowerCase(Locale.ENGLISH).contains(searchText)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike createNode, an empty row list still installs an empty child list on root.
     */
    private static TreeNode createNodeDm(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);

        if (list == null) {
            return root;
        }

        List<TreeNode> children = root.getChildren();

        if (children == null) {
            children = new ArrayList<TreeNode>(list.size());
            root.setChildren(children);
        }

        int i = 0;
        final int maxCount = getMaxCount(0L);
        for (Map<String, String> map : list) {
            // A positive limit stops the loop after maxCount rows; zero or less keeps all of them.
            if (maxCount > 0 && ++i > maxCount) {
                break;
            }
            TreeNode entry = new TreeNode();
            entry.setParentid(headId);
            entry.setId(map.get("id"));
            entry.setText(map.get("name"));
            String entryHeadId = map.get("id");
            if ("catalog".equals(map.get("type"))) {
                entry.setIcon("kdfont kdfont-wenjianjia");
            }
            createNodeDm(entry, nodeMap, entryHeadId);
            children.add(entry);
        }
        return root;
    }

    /**
     * A zero model id is replaced by the one stored in ThreadCache under getModelId.
     */
    public static int getMaxCount(long modelId) {
        if (modelId == 0) {
            modelId = LongUtil.toLong(ThreadCache.get("getModelId"));
        }
        return getStringParam(modelId, "dimMaxCount");
    }

    /**
     * Cached per model and parameter number; a missing setting or non-integer text yields 0, which
     * both tree builders treat as no limit.
     */
    public static int getStringParam(Long modelId, String paramNum) {
        return ThreadCache.get("BCMTreeUtils_" + modelId + paramNum, () -> {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("number", "=", paramNum);
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
            if (config != null) {
                try {
                    return Integer.parseInt(config.getString("config"));
                } catch (NumberFormatException ex) {
                    return 0;
                }
            }
            return 0;
        });

    }
}
