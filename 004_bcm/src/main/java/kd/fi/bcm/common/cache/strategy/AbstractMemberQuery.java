/*
 * Loads every member row of one model from a member-tree entity and turns each row into an
 * IDNumberTreeNode gathered in a MemberReader.NodeList. getAllNodes drives the flow: it builds a
 * model filter that subclasses can extend through addQFilter, and queries the fields from
 * getSelectFields. For each row it calls createTreeNode and then addProperties before indexing the
 * node by id. Finally setParentAndChild links parents, children and share nodes. Subclasses choose
 * the entity and extra fields and may override any of these hooks.
 */
package kd.fi.bcm.common.cache.strategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * description: 抽象query
 **/
public abstract class AbstractMemberQuery implements IMemberQuery {

    public static final String EMPTY_STR = "";


    /**
     * Extra fields queried and copied onto each node as properties; empty here, so only the base
     * field list is selected.
     */
    protected List<String> getProperties() {
        return new ArrayList<>(16);
    }

    protected String getSelectFields() {

        String selectFields = "id,number,longnumber,name,dimension.number,dimension,model,level,issysmember,aggoprt,parent,copyfrom,dseq,storagetype,isleaf,simplename,parent.storagetype";
        // With properties [a, b], the selection ends in ",a,b".
        if (!getProperties().isEmpty()) {
            selectFields += "," + String.join(",", getProperties());
        }
        return selectFields;
    }

    protected void addProperties(IDNumberTreeNode node, DynamicObject obj, Map<String, Map<String, IDNumberTreeNode>> dimNumber2Node) {
        getProperties().forEach(pro -> node.addProperty(pro, obj.get(pro)));
    }


    /**
     * Hook for subclasses to add conditions to the model filter; it does nothing here.
     */
    protected void addQFilter(QFilter filter) {
    }

    protected String getAgg(DynamicObject obj) {
        if (Objects.isNull(obj)) {
            return EMPTY_STR;
        }
        String agg = obj.getString("aggoprt");
        // An empty value or "0" means no aggregation operator; any other sign is resolved through
        // AggOprtEnum to its name.
        if (StringUtils.isEmpty(agg) || "0".equals(agg)) {
            return EMPTY_STR;
        } else {
            return AggOprtEnum.getAggOprtEnumBySign(obj.getString("aggoprt")).getName();
        }
    }

    /**
     * Runs only after every row has a node in id2Node, so a parent that appears later in the query
     * order is still found. A row whose parent id has no node, such as a root, gets no parent
     * link.
     */
    protected void setParentAndChild(Map<Long, IDNumberTreeNode> id2Node, DynamicObjectCollection dcs) {
        dcs.forEach(obj -> {
            IDNumberTreeNode node = id2Node.get(obj.getLong("id"));
            IDNumberTreeNode pNode = id2Node.get(obj.getLong("parent"));
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
            if (node != null && node.isShare()) {
                // A share node is registered on the node it was copied from, but only when that
                // node was loaded too.
                IDNumberTreeNode baseNode = id2Node.get(node.getCopyfromId());
                if (baseNode != null) {
                    baseNode.addShareNode(node);
                }
            }
        });
    }

    protected IDNumberTreeNode createTreeNode(DynamicObject obj, Pair<Long, String> model, MemberReader.NodeList nodeList, Map<String, Tuple<Long, String, String>> dimMap) {
        String dimNum = obj.getString("dimension.number");
        String number = obj.getString("number");
        // compute keeps the first tuple per dimension number (dimension id, number, entity name),
        // so every node of one dimension shares it.
        Tuple<Long, String, String> dim = dimMap.compute(dimNum, (k, v) -> v == null ? Tuple.create(obj.getLong("dimension"), k, getEntityName()) : v);
        Map<String, IDNumberTreeNode> number2Node = nodeList.getNumber2Node().computeIfAbsent(dimNum, k -> new LinkedHashMap<>(16));

        Map<String, List<IDNumberTreeNode>> number2ShareNode = nodeList.getNumber2ShareNode().computeIfAbsent(dimNum, k -> new LinkedHashMap<>(16));
        IDNumberTreeNode node = new IDNumberTreeNode(obj.getLong("id"), number, getAgg(obj), obj.getInt("dseq"), obj.getInt("level"),
                dim, StorageTypeEnum.stringToStorageType(obj.getString("storagetype")), obj.getBoolean("isleaf"), model, obj.getLong("copyfrom"), obj.getString("name"));

        // A copyfrom of 0 marks a base member, indexed once per number so that a later duplicate
        // replaces the earlier one. Any other value marks a share member, and all shares with one
        // number are kept together in a list.
        if (obj.getLong("copyfrom") == 0L) {
            number2Node.put(number, node);
        } else {
            number2ShareNode.computeIfAbsent(number, k -> new ArrayList<>(16)).add(node);
        }
        return node;
    }

    public MemberReader.NodeList getAllNodes(String modelNum) {
        long modelId = MemberReader.findModelIdByNum(modelNum);
        Map<Long, IDNumberTreeNode> id2Node = new LinkedHashMap<>(16);

        Map<String, Map<String, IDNumberTreeNode>> dimNumber2Node = new HashMap<>(16);
        Map<String, Map<String, List<IDNumberTreeNode>>> dimNumber2ShareNode = new HashMap<>(16);
        Map<String, Tuple<Long, String, String>> dimMap = new HashMap<>(16);
        Pair<Long, String> model = Pair.onePair(modelId, modelNum);
        MemberReader.NodeList nodeList = new MemberReader.NodeList();
        nodeList.setId2Node(id2Node);
        nodeList.setNumber2ShareNode(dimNumber2ShareNode);
        nodeList.setNumber2Node(dimNumber2Node);
        QFilter filter = new QFilter("model", "=", modelId);
        addQFilter(filter);
        DynamicObjectCollection docs = QueryServiceHelper.query(getEntityName(), getSelectFields(), filter.toArray());
        // With no rows, the NodeList is returned with empty maps.
        if (docs == null || docs.isEmpty()) {
            return nodeList;
        } else {
            docs.forEach(obj -> {
                IDNumberTreeNode node = createTreeNode(obj, model, nodeList, dimMap);
                // addProperties runs after createTreeNode, so an override can use the
                // per-dimension map in dimNumber2Node that createTreeNode has just ensured.
                addProperties(node, obj, dimNumber2Node);
                id2Node.put(obj.getLong("id"), node);
            });
            setParentAndChild(id2Node, docs);
            return nodeList;
        }
    }
}
