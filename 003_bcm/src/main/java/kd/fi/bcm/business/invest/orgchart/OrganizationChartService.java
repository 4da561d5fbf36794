/*
 * Builds the organization chart tree from a map that goes from organization number to the holder
 * rows under it. buildData starts from the root member's control-org number and calls
 * buildChildNodes, which recurses through the map by entity number. Each row also lists other
 * shareholders, and those not yet in the tree are collected as minority holder nodes, which end up
 * as the root's parents. treeNodeSet and minHolderMap are shared by the whole walk and are never
 * cleared, so a second buildData on the same instance starts with the numbers left by the first.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织关系图数据构建
 *
 */
public class OrganizationChartService {
    /**
     * Keyed by organization number; each list holds the child rows read through entity.number,
     * entity.name, directscale and entryentity.
     */
    private Map<String, List<DynamicObject>> holders;
    /**
     * A number enters at most once, and a number met again is skipped, which stops both repeats
     * and cycles.
     */
    private Set<String> treeNodeSet = new HashSet<>(16);// 所有树结构的树节点集合编码
    /**
     * An entry is removed when its number later joins the tree as a child, so only holders that
     * stay outside the tree remain here.
     */
    private Map<String, NodeModel> minHolderMap = new HashMap<>(16);// 未进入树结构的最小股权股东节点

    public OrganizationChartService(Map<String, List<DynamicObject>> structureTableMapList) {
        // A null map becomes an empty map, and buildData then returns a chart with an empty root
        // node.
        this.holders = Optional.ofNullable(structureTableMapList).orElseGet(Collections::emptyMap);
    }

    /**
     * Returns a chart whose root is an empty NodeModel when the member is null or its number has
     * no entry in the map; otherwise it returns the full tree.
     */
    public OrganizationChartData buildData(DynamicObject rootEntityMember) {
        String ctrlOrgNumber = "ctrlorg.number";
        if (rootEntityMember != null) {
            String rootNumber = rootEntityMember.getString(ctrlOrgNumber);
            if (holders.containsKey(rootNumber)) {
                NodeModel rootNode = new NodeModel();
                rootNode.setId(rootNumber);
                rootNode.setName(rootEntityMember.getString("ctrlorg.name"));

                // The root is marked before recursing, so a row that names the root as a child is
                // skipped.
                treeNodeSet.add(rootNumber);
                rootNode.setChildren(buildChildNodes(rootNode));
                // Minority holders still outside the tree after the whole walk are attached to the
                // root as parents; an empty collection becomes null.
                rootNode.setParents(minHolderMap.values().isEmpty() ? null : minHolderMap.values());
                OrganizationChartData chartData = new OrganizationChartData();
                chartData.setRootNode(rootNode);// 构造数据
                return chartData;
            }
        }

        OrganizationChartData chartData = new OrganizationChartData();
        chartData.setRootNode(new NodeModel());
        return chartData;
    }

    /**
     * 构建子节点
     *
     * @param nodeModel
     * @return List<NodeModel>
     */
    private List<NodeModel> buildChildNodes(NodeModel nodeModel) {
        // With no entry for this node, its children stay null rather than becoming an empty list.
        List<DynamicObject> childDy = holders.get(nodeModel.getId());
        if (childDy == null) {
            return null;
        }
        List<NodeModel> children = new ArrayList<>(childDy.size());
        // 循环构造树节点
        childDy.forEach(holder -> {
            String number = holder.getString("entity.number");
            // An entity already placed, including the root, is skipped; e.g. if A and B both list
            // C, C is attached only under whichever of them the depth-first walk reaches first.
            if (treeNodeSet.contains(number)) {
                return;
            }
            treeNodeSet.add(number);// 中心节点添加到树对象组中
            final NodeModel child;
            if (minHolderMap.containsKey(number)) {
                // Reuses the node made earlier as a minority holder, so that node leaves the
                // root's parents and takes tree data instead.
                child = minHolderMap.remove(number);// 之前已构造为最小股权股东节点,则更新树属性
            } else {
                child = new NodeModel();// 否则使用新节点
            }
            child.setId(number);
            child.setName(holder.getString("entity.name"));
            child.setPercent(getDirectScale(holder, "directscale"));
            // Recurses depth-first before this row's other holders are read, so numbers met deeper
            // are already in treeNodeSet when the minority check below runs.
            child.setChildren(buildChildNodes(child));
            children.add(child);
            // 按间接股比从高到低排序
            String indirectScale = "indirectscale";
            // Rows are sorted by indirectscale, largest first, before they are read into the map.
            List<DynamicObject> otherHolders = holder.getDynamicObjectCollection("entryentity").parallelStream().
                    sorted((c1, c2) -> c2.getBigDecimal(indirectScale).compareTo(c1.getBigDecimal(indirectScale))).collect(Collectors.toList());
            Map<String, String> minHolders = new HashMap<>(otherHolders.size());
            otherHolders.forEach(otherHolder -> {
                String minNumber = otherHolder.getString("shareholder.number");
                // The value is stored as text with two decimals and a percent sign.
                minHolders.put(minNumber, getDirectScale(otherHolder, "indirectscale"));//对应到图上为间接股比
                //最小股权股东列表, 这些持股关系不作为树的分支展开
                if (!treeNodeSet.contains(minNumber) && !minHolderMap.containsKey(minNumber)) {
                    // Only the first sighting of a shareholder creates a node; later rows still
                    // add its ratio to their own minHolders map but create no new node.
                    NodeModel minNode = new NodeModel();
                    minNode.setId(minNumber);
                    minNode.setName(otherHolder.getString("shareholder.name"));
                    minHolderMap.put(minNumber, minNode);
                }
            });
            child.setMinHolders(minHolders);
        });
        return children;
    }

    private String getDirectScale(DynamicObject holder, String fieldName) {
        // Rounds half-up to two decimals and appends a percent sign, e.g. 33.335 becomes "33.34%".
        return holder.getBigDecimal(fieldName).setScale(2, RoundingMode.HALF_UP).toString() + "%";
    }

}
