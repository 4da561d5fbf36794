/*
 * Loads the account member tree, copying ten account fields, from accounttype to assostoremem,
 * onto each node as properties. After the base node is built, it also sets the node's associated
 * store member from assostoremem.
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
 * description: 科目 query
 **/
public class AccountMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("accounttype", "drcrdirect", "exchange",
                "isparticipmerge", "accountpart.isaccountoffset", "islosscarry", "iscaltype", "entryrate", "datatype", "assostoremem");
    }

    @Override
    public String getEntityName() {
        return "bcm_accountmembertree";
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        // assostoremem ends up both in the node's properties, because getProperties lists it, and
        // in setAssoStoreMem.
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setAssoStoreMem(obj.getLong("assostoremem"));
        return node;
    }
}
