/*
 * Loads the internal company member tree with assostoremem as its only property. It also stores
 * that id on each node through setAssoStoreMem after the base node is built.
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
 * description: 内部公司ids
 **/
public class IcMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Collections.singletonList("assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_icmembertree";
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        // The base call builds and indexes the node before the extra id is set on it.
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setAssoStoreMem(obj.getLong("assostoremem"));
        return node;
    }
}
