/*
 * Loads the entity member tree, skipping rows whose status is A, and gives each node its long
 * number, currency and consolidation scheme. Besides the base number index, each node is also
 * registered in its dimension's map under a parent_child key.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * description: 组织query
 **/
public class EntityMemberQuery extends AbstractMemberQuery {
    @Override
    public List<String> getProperties() {
        return Arrays.asList("currency.number", "cslscheme.id", "cslscheme.number", "isexchangerate", "orgcode", "parent.number", "isindependentorg");
    }

    @Override
    public String getEntityName() {
        return "bcm_entitymembertree";
    }



    @Override
    public void addQFilter(QFilter filter) {
        // Applied after the model condition, so only rows of that model whose status is not A are
        // read.
        filter.and(new QFilter("status", "!=", "A"));
    }


    @Override
    public void addProperties(IDNumberTreeNode node, DynamicObject obj, Map<String, Map<String, IDNumberTreeNode>> dimNumber2Node) {
        node.setCurrency(obj.getString("currency.number"));
        // cslscheme holds the scheme number; the loop at the end also stores cslscheme.id and
        // cslscheme.number under their own keys.
        node.addProperty("cslscheme", obj.get("cslscheme.number"));
        String dimNumber = obj.getString("dimension.number");
        String number = obj.getString("number");
        // Keys join the parent and own numbers, e.g. parent G01 and member E01 give G01_E01. The
        // member numbered Entity gets no such key, and neither does a member whose parent is a
        // share member.
        if (!"Entity".equals(number)) {
            String parentChildNum = obj.getString("parent.number") + "_" + number;
            if (!StorageTypeEnum.isShare(obj.getString("parent.storagetype"))) {
                // The map for this dimension already exists because createTreeNode ran before
                // addProperties.
                dimNumber2Node.get(dimNumber).put(parentChildNum, node);
            }
        }
        getProperties().forEach(pro -> node.addProperty(pro, obj.get(pro)));
    }

    @Override
    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList,  Map<String, Tuple<Long, String, String>> dimMap) {
        IDNumberTreeNode node = super.createTreeNode(obj, model, nodeList, dimMap);
        node.setLongNumber(obj.getString("longnumber"));
        return node;
    }

}
