/*
 * Loads the audittrial member tree with assostoremem and datasource as node properties. It also
 * stores assostoremem on each node through setAssoStoreMem once the base node is built.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * description: 审计对账ids
 **/
public class AudittrialMemberQuery extends AbstractMemberQuery {
    @Override
    public String getEntityName() {
        return "bcm_audittrialmembertree";
    }

    @Override
    public List<String> getProperties() {
        return Arrays.asList("assostoremem", "datasource");
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        // The base builds and indexes the node first; only then is the extra id set on it.
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setAssoStoreMem(obj.getLong("assostoremem"));
        return node;
    }
}
