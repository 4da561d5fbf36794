/*
 * Reads defined property values from bcm_definedpropertyvalue and turns each row into a tree node
 * with fixed defaults. createTreeNode builds the nodes one row at a time. setParentAndChild then
 * walks the same rows again: it links each node to its parent by parentid and registers share
 * nodes with the node they copy from. That second step needs id2Node to already hold the nodes
 * built from those rows.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class PropertyMemberQuery extends AbstractMemberQuery {
    @Override
    public String getEntityName() {
        return "bcm_definedpropertyvalue";
    }

    @Override
    public String getSelectFields() {
        // dimension.number keys dimMap, level sets the node depth and parentid drives
        // setParentAndChild, so removing any of these fields breaks those reads.
        return "id,number,longnumber,name,dimension.number,dimension,model,level,parentid";
    }

    @Override
    public String getAgg(DynamicObject obj){
        // Property values carry no aggregation type, so every row gets an empty string.
        return "";
    }

    @Override
    public IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList,
                                           Map<String, Tuple<Long, String, String>> dimMap) {
        String dimNumber = obj.getString("dimension.number");
        String number = obj.getString("number");
        // The aggregation type is empty and the prior-year opening value is 0. dimMap.compute
        // creates a tuple only for an unseen dimension number, so every row of one dimension
        // shares the tuple built from the first row's dimension id.
        IDNumberTreeNode node = new IDNumberTreeNode(obj.getLong("id"),
                number,
                "", //获取当前成员聚合类型
                0, //获取当前成员去年期初
                obj.getInt("level"),
                dimMap.compute(dimNumber,(k,v)->v == null
                        ? Tuple.create(obj.getLong("dimension"), k, getEntityName())
                        : v),
                StorageTypeEnum.DEFAULT,
                true,
                model,0L,obj.getString("name"));
        return node;
    }

    @Override
    public void setParentAndChild(Map<Long, IDNumberTreeNode> id2Node, DynamicObjectCollection dcs) {
        dcs.forEach(obj -> {
            IDNumberTreeNode node = id2Node.get(obj.getLong("id"));
            IDNumberTreeNode pNode = id2Node.get(obj.getLong("parentid"));
            // A row whose parentid has no loaded node stays without a parent and is not added as
            // anyone's child.
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
            if (node != null && node.isShare()) {
                IDNumberTreeNode baseNode = id2Node.get(node.getCopyfromId());
                if (baseNode != null) {
                    baseNode.addShareNode(node);
                }
            }
        });
    }
}
