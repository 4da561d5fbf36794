/*
 * Loads rule template members from bcm_rulemembertree through the shared member query. It adds
 * assostoremem to the properties read for each row and stores that value on each node.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 模板成员
 */
public class RuleMemberQuery extends AbstractMemberQuery {

    @Override
    public List<String> getProperties() {
        return Collections.singletonList("assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_rulemembertree";
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList,
                                              Map<String, Tuple<Long, String, String>> dimMap) {
        // The base node is built first. The associated storage member id is then set from
        // assostoremem, which getProperties lists so that the row carries it.
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setAssoStoreMem(obj.getLong("assostoremem"));
        return node;
    }
}
