/*
 * Gathers, for each consolidation scheme id taken from a node's "cslscheme.id" property, the nodes
 * on the path from each merged node up through its ancestors, stopping before an "Entity" node or
 * the not-found marker. Two instances are compared scheme by scheme: getCommonPathList intersects
 * the node sets of the schemes both hold, and getCommonPathNode turns each intersection into the
 * numbers of the nodes findHighLevel picks. The ids of all added nodes are also kept in one set.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.CollectionUtil;

public class OrgPathNode {

    /**
     * Shared instance that starts with no paths, so isEmpty() is true and both comparison methods
     * return empty results for it.
     */
    public final static OrgPathNode emptyOrgPathNode = new OrgPathNode();

    /**
     * 按层级倒序排序
     */
    private static final Comparator<IDNumberTreeNode> comparator = Comparator.comparingInt(IDNumberTreeNode::getLevel).reversed();

    private final Map<Long/*合并方案id*/, Set<IDNumberTreeNode>> allPathMap = new HashMap<>(3);

    /**
     * Ids of every node added under any scheme; allIdPath() hands out this set itself, so later
     * merges show through.
     */
    private final Set<Long> allIdPath = new HashSet<>(16);

    public OrgPathNode mergeOrgNode(IDNumberTreeNode orgNode) {
        // The scheme's set is created before the walk, so even a skipped node (Entity or not
        // found) leaves an empty entry and makes isEmpty() false.
        initParentOrgs(orgNode, allPathMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), csl -> new HashSet<>(2)));
        return this;
    }

    /**
     * 1、以合并方案id为key，将每个节点及其所有上级节点存入allPathMap
     * 2、遇到Entity节点或未找到的节点时结束
     */
    public OrgPathNode mergeAllOrgNode(Collection<IDNumberTreeNode> orgNodeList) {
        orgNodeList.forEach(orgNode -> initParentOrgs(orgNode, allPathMap.computeIfAbsent(orgNode.getProperty("cslscheme.id"), csl -> new HashSet<>(2))));
        return this;
    }

    /**
     * 将节点及其上级节点逐级加入orgNodes，直到Entity节点或未找到的节点
     */
    private void initParentOrgs(IDNumberTreeNode orgNode, Set<IDNumberTreeNode> orgNodes) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return;
        }
        orgNodes.add(orgNode);
        allIdPath.add(orgNode.getId());
        // The walk also ends at a node with no parent. Example: merging A, whose parent is B,
        // whose parent is the "Entity" node, adds A and B and then stops.
        if (orgNode.getParent() != null && IDNumberTreeNode.NotFoundTreeNode != orgNode.getParent()) {
            initParentOrgs(orgNode.getParent(), orgNodes);
        }
    }

    /**
     * 获取本路径跟其他路径的共同节点中层级最高的节点编码
     **/
    public Set<String> getCommonPathNode(OrgPathNode otherOrgPathNode) {
        if (isEmpty() || otherOrgPathNode.isEmpty()) {
            return Collections.EMPTY_SET;
        }
        Map<Long, List<IDNumberTreeNode>> commonPathList = getCommonPathList(otherOrgPathNode);
        Set<IDNumberTreeNode> result = new HashSet<>(2);
        // Numbers are collected into a set, so a number picked under several schemes appears once.
        commonPathList.forEach((clsId, patchList) -> result.addAll(InvDynamicStockRatioHelper.findHighLevel(patchList)));
        return result.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
    }

    /**
     * 按合并方案从allPathMap中匹配出同时包含在otherOrgPathNode中的节点，按层级倒序返回
     */
    public Map<Long, List<IDNumberTreeNode>> getCommonPathList(OrgPathNode otherOrgPathNode) {
        if (isEmpty() || otherOrgPathNode.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        Map<Long, List<IDNumberTreeNode>> result = new HashMap<>(6);

        // One scratch set is reused for every scheme; computeIfAbsent runs its lambda at once and
        // collects a new list, so the clear() below does not touch stored results.
        Set<IDNumberTreeNode> cslTempResult = new HashSet<>(16);
        for (Map.Entry<Long, Set<IDNumberTreeNode>> cell : allPathMap.entrySet()) {
            Long cslId = cell.getKey();
            Set<IDNumberTreeNode> v;
            // Schemes held by only one of the two instances are skipped. Example: this {1: A,B,C}
            // and other {1: B,C,D; 2: E} give scheme 1 with B and C, larger getLevel first.
            if ((v = otherOrgPathNode.allPathMap.get(cslId)) != null) {
                cslTempResult.addAll(v);
                //取交集
                cslTempResult.retainAll(cell.getValue());
                if (!CollectionUtil.isEmpty(cslTempResult)) {
                    result.computeIfAbsent(cslId, a -> cslTempResult.stream().sorted(comparator).collect(Collectors.toList()));
                }
                cslTempResult.clear();
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return allPathMap.isEmpty();
    }


    public Set<Long> allIdPath() {
        return allIdPath;
    }
}
