/*
 * Loads scenario members from bcm_scenemembertree with the shared query. It then gives every node
 * a quoteNode property that points to the scenario member it references.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 方案成员树查询
 */
public class ScenarioMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("isversioned", "scenequote.id");
    }

    @Override
    public String getEntityName() {
        return "bcm_scenemembertree";
    }

    @Override
    public MemberReader.NodeList getAllNodes(String modelNum) {
        MemberReader.NodeList nodeList = super.getAllNodes(modelNum);
        Map<Long, IDNumberTreeNode> id2Node = nodeList.getId2Node();
        id2Node.forEach((id, node) -> {
            IDNumberTreeNode quoteNode = node;
            // The cast unboxes the value, so scenequote.id must be present on every node, which is
            // why getProperties lists it. An id of 0 makes the node quote itself. A nonzero id
            // absent from id2Node gives NotFoundTreeNode, so quoteNode is never null. Example:
            // node 5 with scenequote.id 9 gets node 9 when node 9 is loaded.
            long quoteId = (long) node.getProperty("scenequote.id");
            if (quoteId != 0) {
                quoteNode = id2Node.get(quoteId);
                if (quoteNode == null) {
                    quoteNode = IDNumberTreeNode.NotFoundTreeNode;
                }
            }
            node.addProperty("quoteNode", quoteNode);
        });
        return nodeList;
    }
}
