/*
 * Answers tree-relationship questions about dimension members (child, descendant, sibling, self,
 * leaf, assigned level) and returns matching member lists. Plain-dimension checks mostly walk the
 * in-memory node map from getAllNode. Custom-property variants first read one row of
 * bcm_definedpropertyvalue, take propertyid.propertyn as the name of the member field that stores
 * that property, and then query the member entity with that field filtered to a set of
 * property-value ids. getAllMember and getOrgInYearAndPeriod build MemberTreeNode maps in two
 * passes, creating every node and then linking parents. Several lookups memoise their results in
 * LocalCacheHelper or ThreadCache under keys built from their arguments.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 基础档案树型结构业务帮助类
 */
public class TreeStructureServiceHelper {


    /**
     * 传进来的成员的实体ID是否是模板维度的的树顶
     * 
     * @param modelId
     *            模型ID
     * @param entityId
     *            成员ID
     * @param type
     *            维度类别
     * @return 是否是模板维度的的树顶
     */
    public static boolean isRootEntityNodeId(long modelId, Object entityId, DetailTypeEnum type) {
        // entityId goes through toString before parsing, so a Long, a String or another number
        // type all resolve to the same member. The member lookup runs before the type test, and
        // the result is true only for TEMPLATEDIS when the node's number is "Entity".
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.parseLong(entityId.toString()));
        return DetailTypeEnum.TEMPLATEDIS == type && "Entity".equals(node.getNumber());
    }

    /**
     * 该成员是否父级成员节点的直接子节点
     *
     * @param entityNum
     *            维度名称
     * @param pId
     *            父级成员ID
     * @param id
     *            要判断的成员ID
     * @return 是否是直接子节点
     */
    public static boolean isDirectChild(String entityNum, Object pId, Object id, Object modelId) {
        // The map is keyed by Long, and Map.get matches by equals, so pId and id must be Long
        // values; an Integer or String with the same digits finds nothing.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        IDNumberTreeNode parentNode = nodes.get(pId);
        if (parentNode == null) {
            return false;
        }
        // getIds collects only the direct children's ids, so a grandchild gives false here.
        return getIds(parentNode.getChildren()).contains(id);
    }

    /**
     * 该成员是否自定义属性ID的自定义维度直接子节点
     *
     * @param mEntityNum
     *            该成员ID的维度名称
     * @param mId
     *            成员ID
     * @param cusPropId
     *            自定义属性ID
     * @return 是否是直接子节点
     */
    public static boolean isDirectChildByCustom(String mEntityNum, Object mId, Object cusPropId, Object modelId) {
        // The tree of custom property values for the model is used only to reach the node for
        // cusPropId and its direct children.
        Map<Long, IDNumberTreeNode> nodes = getAllNode("bcm_definedpropertyvalue", modelId);
        IDNumberTreeNode node = nodes.get(cusPropId);
        if (node == null) {
            return false;
        }
        List<IDNumberTreeNode> props = node.getChildren();
        // A property value with no children cannot have a direct child, so this returns before any
        // database query.
        if (props.isEmpty()) {
            return false;
        }
        // propertyid.propertyn names the field on the member entity that holds this property's
        // value, and it becomes the column of the member filter below.
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        // True when member mId stores one of the direct child property-value ids in that field; a
        // missing property row gives false.
        return cusPropDyna != null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", getIds(props).toArray()), new QFilter("id", "in", mId)});
    }

    /**
     * Checks whether mId sits below pId in any of its positions (the base node and each shared
     * node), and whether its leaf flag equals isOnlyLeaf. With isOnlyLeaf false, a leaf below pId
     * therefore gives false.
     */
    public static boolean isChildByAssign(String entityNum, Object mId, Object pId, Object modelId, boolean isOnlyLeaf) {
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        // pId is converted to Long so strings and other numbers work, but mId is looked up as
        // given and must already be a Long.
        IDNumberTreeNode mNode = nodes.get(mId), parentNode = nodes.get((pId instanceof Long) ? (Long)pId : Long.parseLong(pId.toString()));
        if (mNode != null && parentNode != null) {
            // Uses the base node, so its shared copies are searched even when mId is itself a
            // shared node.
            mNode = mNode.getBaseTreeNode();
            List<IDNumberTreeNode> searchNodeList = new ArrayList<>(4);
            searchNodeList.add(mNode);
            if (mNode.getShareNodes() != null) {
                searchNodeList.addAll(mNode.getShareNodes());
            }
            for (IDNumberTreeNode childNode : searchNodeList) {
                // Walks each candidate's ancestors up to the root, where getParent returns null
                // and the loop stops.
                for (IDNumberTreeNode parentOfChild = childNode.getParent(); parentOfChild != null; parentOfChild = parentOfChild.getParent()) {
                    // Ancestors are compared by number, not id, so a shared copy of the parent
                    // elsewhere in the tree also counts as the parent.
                    if (parentNode.getNumber().equals(parentOfChild.getNumber())) {
                        // The first matching ancestor decides the answer; the leaf test uses the
                        // base node, whichever position matched.
                        return mNode.isLeaf() == isOnlyLeaf;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 该成员主体ID是否自定义属性ID指派的自定义维度下层节点，直接从当前属性成员本维度做单表查询，并根据参数判断是否是叶子节点
     *
     * @param mEntityNum
     *            该成员ID的维度名称
     * @param mId
     *            该成员ID
     * @param cusPropId
     *            自定义属性ID
     * @param isOnlyLeaf
     *            是否只限于叶子
     * @param modelId
     *            模型ID
     * @return 是否是指派自定义的下层成员
     */
    public static boolean isAssignChildByCustom(String mEntityNum, Object mId, Object cusPropId, boolean isOnlyLeaf, Object modelId) {
        // Accepts members whose property value is cusPropId or any descendant of it, and whose
        // isleaf equals isOnlyLeaf.
        Map<Long, IDNumberTreeNode> nodes = getAllNode("bcm_definedpropertyvalue", modelId);
        IDNumberTreeNode node = nodes.get(cusPropId);
        if (node == null) {
            return false;
        }

        Set<Long> propIds = getIds(node.getAllChildren());
        // Adding the node itself means propIds is never empty, so unlike the other custom checks
        // there is no early return.
        propIds.add(node.getId());

        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        // Example: with isOnlyLeaf false, a member that stores a descendant value but is itself a
        // leaf fails the isleaf filter and gives false.
        return cusPropDyna != null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray()), new QFilter("id", "=", mId), new QFilter("isleaf", "=", isOnlyLeaf)});
    }

    /**
     * 该自定义属性ID是否自定义属性ID的自定义维度兄弟节点
     *
     * @param mEntityNum
     *            该成员ID的维度名称
     * @param mId
     *            成员ID
     * @param cusPropId
     *            自定义属性ID
     * @return 是否是兄弟节点
     */
    public static boolean isBrotherByCustom(String mEntityNum, Object mId, Object cusPropId, Object modelId) {
        // Siblings are taken from the cached property-value tree; only propertyid.propertyn is
        // read from the query below.
        Map<Long, IDNumberTreeNode> nodes = getAllNode("bcm_definedpropertyvalue", modelId);
        IDNumberTreeNode node = nodes.get(cusPropId);
        if (node == null) {
            return false;
        }

        Set<Long> propIds = getIds(node.getBrother());
        // A property value with no siblings gives false without touching the member entity.
        if (propIds.isEmpty()) {
            return false;
        }

        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        return cusPropDyna != null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray()), new QFilter("id", "in", mId)});
    }

    /**
     * 获取成员节点的所有直接子节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            父级ID
     * @return 直接子节点
     */
    public static List<SimpleItem> getDirectChild(String entityNum, Object pId, Object modelId) {
        // Reads direct children from the cached tree; pId must be a Long for the lookup to match.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        List<SimpleItem> s = new ArrayList<>();
        if (nodes.get(pId) == null) {
            return s;
        }
        // Each child becomes a SimpleItem of id and number, in the order getChildren returns them.
        nodes.get(pId).getChildren().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
        return s;
    }

    /**
     * 获取成员节点的所有直接子节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            父级ID
     * @return 直接子节点数据集合
     */
    public static DynamicObjectCollection getDirectChild(String entityNum, Object pId, String select) {
        // Reads direct children straight from the database instead of the cache, returning the
        // fields named by select.
        QFBuilder qf = new QFBuilder();
        qf.add("parent", "=", pId);

        /* 实体维度查所有正常的非汇率节点 */
        if ("bcm_entitymembertree".equals(entityNum)) {
            // Only entity-dimension rows with isexchangerate "0" are returned; other dimensions
            // get no such filter.
            qf.add("isexchangerate", "=", "0");
        }

        // Rows are ordered by dseq so siblings come back in their stored display order.
        DynamicObjectCollection result = QueryServiceHelper.query(entityNum, select, qf.toArray(), "dseq");
        return result;
    }

    /**
     * 获取成员节点本身
     *
     * @param entityNum
     *            维度编码
     * @param id
     *            成员ID
     * @return DynamicObject
     */
    public static DynamicObject getSelfById(String entityNum, Long id, String select) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entityNum, select);
    }

    /**
     * 获取成员节点本身
     *
     * @param entityNum
     *            维度编码
     * @param filters
     *            过滤条件
     * @return DynamicObject
     */
    public static DynamicObject getSelfByFilter(String entityNum, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityNum, filters);
    }

    /**
     * 获取自定义属性的所有直接子节点
     *
     * @param mEntityNum
     *            维度编码
     * @param cusPropId
     *            父级自定义属性ID
     * @param isIncludeSelf
     *            是否包含本身
     * @return 直接子节点
     */
    public static List<SimpleItem> getDirectChildByCustom(String mEntityNum, Object cusPropId, boolean isIncludeSelf, long schemeId) {
        // Direct child property values are queried from the database by parentid rather than from
        // the cached tree, so no model is needed.
        List<SimpleItem> s = new ArrayList<>();
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter[] {new QFilter("parentid", "=", cusPropId)});
        List<Object> propIds = new ArrayList<>();
        children.forEach(e -> propIds.add(e.get("id")));
        if (isIncludeSelf) {
            propIds.add(cusPropId);
        }

        // Without any property ids or without the property row, nothing can be matched and the
        // empty list is returned.
        if (!propIds.isEmpty() && cusPropDyna != null) {
            QFilter filter = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray());
            // 这里去确保如果数据源有方案的，则要去筛选方案
            if ("bcm_entitymembertree".equals(mEntityNum) && schemeId != 0) {
                filter.and(new QFilter("cslscheme", "=", schemeId));
            }
            DynamicObjectCollection result = QueryServiceHelper.query(mEntityNum, "id,number", filter.toArray());
            result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"), e.getString("number"))));
        }
        return s;
    }

    /**
     * 获取成员节点的所有直接或非直接子孙节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            父级ID
     * @return 子孙节点
     */
    public static List<SimpleItem> getChild(String entityNum, Long pId, Object modelId) {
        // getAllChildren yields every descendant at any depth, not the node itself; the list
        // capacity is sized to the whole dimension.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        IDNumberTreeNode node = nodes.get(pId);
        List<SimpleItem> s = new ArrayList<>(nodes.size());
        if (node != null) {
            node.getAllChildren().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
        }
        return s;
    }

    /**
     * 获取成员节点的所有叶子子孙节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            父级ID
     * @return 叶子子孙节点
     */
    public static List<SimpleItem> getLeafChildren(String entityNum, Long pId, Object modelId) {
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        IDNumberTreeNode node = nodes.get(pId);
        List<SimpleItem> s = new ArrayList<>();
        if (node != null) {
            // Mode 2 is the argument getChildByAssign passes when isOnlyLeaf is true.
            node.getAllChildren(2).forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
        }
        return s;
    }

    /**
     * 该成员是否自定义属性ID的自定义维度子孙节点
     *
     * @param mEntityNum
     *            该成员ID的维度名称
     * @param mId
     *            成员ID
     * @param cusPropId
     *            自定义属性ID
     * @return 是否是子孙节点
     */
    public static boolean isChildByCustom(String mEntityNum, Object mId, Object cusPropId, Object modelId) {
        // Like isDirectChildByCustom, but matches any descendant of cusPropId rather than only its
        // direct children.
        Map<Long, IDNumberTreeNode> nodes = getAllNode("bcm_definedpropertyvalue", modelId);
        IDNumberTreeNode node = nodes.get(cusPropId);
        if (node == null) {
            return false;
        }

        Set<Long> propIds = getIds(node.getAllChildren());
        // A property value with no descendants gives false before any query.
        if (propIds.isEmpty()) {
            return false;
        }

        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        return cusPropDyna != null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray()), new QFilter("id", "in", mId)});
    }

    /**
     * 获取自定义属性的所有直接或非直接子孙节点
     *
     * @param mEntityNum
     *            维度编码
     * @param cusPropId
     *            父级自定义属性ID
     * @param isIncludeSelf
     *            是否包含本身
     * @return 子孙节点
     */
    public static List<SimpleItem> getChildByCustom(String mEntityNum, Object cusPropId, String cusPropLongNum, boolean isIncludeSelf, long schemeId) {
        // Collects members whose property value is a descendant of cusPropId, found by long
        // number, plus cusPropId itself when isIncludeSelf is set.
        List<SimpleItem> s = new ArrayList<>();
        List<Object> propIds = new ArrayList<>();
        if (isIncludeSelf) {
            propIds.add(cusPropId);
        }

        // dimension is read so the long-number search below stays inside the same custom
        // dimension.
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn,dimension", new QFilter[] {new QFilter("id", "=", cusPropId)});
        // A missing property row returns an empty list even when isIncludeSelf added cusPropId.
        if (cusPropDyna == null) {
            return s;
        }
        String dimId = cusPropDyna.getString("dimension");
        // Descendants are matched by the prefix cusPropLongNum plus "!", for example "A!B" matches
        // "A!B!C" and "A!B!C!D" but not "A!BX". The long number comes from the caller and is not
        // checked against cusPropId.
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter[] {new QFilter("longnumber", "like", cusPropLongNum + '!' + "%"), new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimId))});

        children.forEach(e -> propIds.add(e.get("id")));
        if (!propIds.isEmpty()) {
            QFilter filter = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray());
            // 这里去确保如果数据源有方案的，则要去筛选方案
            if ("bcm_entitymembertree".equals(mEntityNum) && schemeId != 0) {
                filter.and(new QFilter("cslscheme", "=", schemeId));
            }
            DynamicObjectCollection result = QueryServiceHelper.query(mEntityNum, "id,number", filter.toArray());
            result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"), e.getString("number"))));
        }
        return s;
    }

    /**
     * 该成员是否是基本成员的兄弟
     *
     * @param entityNum
     *            维度编码
     * @param id
     *            基本成员ID
     * @param pId
     *            兄弟成员ID
     * @return 是否是兄弟
     */
    public static boolean isBrother(String entityNum, Object id, Object pId, Object modelId) {
        // id is the member whose siblings are examined; pId is tested for membership among them
        // and must be a Long to match.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        IDNumberTreeNode node = nodes.get(id);
        if (node != null) {
            return getIds(node.getBrother()).contains(pId);
        }
        return false;
    }

    /**
     * 获取成员节点的所有平级节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            基本成员ID
     * @return 所有平级节点
     */
    public static List<SimpleItem> getBrother(String entityNum, Long pId, Object modelId) {
        // getBrother lists the node's siblings; an unknown id yields an empty list.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        List<SimpleItem> s = new ArrayList<>();
        IDNumberTreeNode node = nodes.get(pId);
        if (node != null) {
            node.getBrother().forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
        }
        return s;
    }

    /**
     * 获取成员指派平步级的子节点
     *
     * @param entityNum
     *            维度编码
     * @param pId
     *            父级ID
     * @return 子孙节点
     */
    public static List<SimpleItem> getChildByAssign(String entityNum, Long pId, Object modelId, boolean isOnlyLeaf) {
        // Returns the descendants for assignment plus the node itself when its own leaf status
        // matches isOnlyLeaf, the same rule isChildByAssign applies.
        Map<Long, IDNumberTreeNode> nodes = getAllNode(entityNum, modelId);
        List<SimpleItem> s = new ArrayList<>();
        IDNumberTreeNode node = nodes.get(pId);
        if (node != null) {
            // Mode 2 is used when only leaves are wanted and mode 1 otherwise.
            node.getAllChildren(isOnlyLeaf ? 2 : 1).forEach(e -> s.add(SimpleItem.newOne(e.getId(), e.getNumber())));
            // Having any descendant means the node is not a leaf. Example: a parent with
            // isOnlyLeaf false is added after its descendants, while a leaf node with isOnlyLeaf
            // true is added on its own.
            if (node.getAllChildren().size() > 0) {
                if (!isOnlyLeaf) {
                    s.add(SimpleItem.newOne(node.getId(), node.getNumber()));
                }
            } else {
                if (isOnlyLeaf) {
                    s.add(SimpleItem.newOne(node.getId(), node.getNumber()));
                }
            }
        }
        return s;
    }

    /**
     * 获取自定义属性指派平步级的子节点
     *
     * @param mEntityNum
     *            维度编码
     * @param cusPropId
     *            自定义属性ID
     * @param cusPropLongNum
     *            自定义属性长编码
     * @return 子孙节点
     */
    public static List<SimpleItem> getAssignChildByCustom(String mEntityNum, Object cusPropId, String cusPropLongNum, boolean isOnlyLeaf, long schemeId) {
        // Matches members whose property value is cusPropId or one of its descendants, keeping
        // only members whose isleaf equals isOnlyLeaf.
        List<SimpleItem> s = new ArrayList<>();
        List<Object> propIds = new ArrayList<>();
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn,dimension", new QFilter[] {new QFilter("id", "=", cusPropId)});

        if (cusPropDyna == null) {
            return s;
        }
        long dimId = cusPropDyna.getLong("dimension");
        // The or() joins the prefix match and the exact long number into one condition, which is
        // then combined with the dimension filter, so the value itself is included. Example: "A!B"
        // matches "A!B" and "A!B!C".
        DynamicObjectCollection children = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter[] {new QFilter("longnumber", "like", cusPropLongNum + '!' + "%").or("longnumber", "=", cusPropLongNum), new QFilter("dimension", "=", dimId)});

        children.forEach(e -> propIds.add(e.get("id")));
        if (!propIds.isEmpty()) {
            QFilter filter = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray());
            // With isOnlyLeaf false, only non-leaf members are returned, not all members.
            filter.and(new QFilter("isleaf", "=", isOnlyLeaf));
            // 这里去确保如果数据源有方案的，则要去筛选方案
            if ("bcm_entitymembertree".equals(mEntityNum) && schemeId != 0) {
                filter.and(new QFilter("cslscheme", "=", schemeId));
            }
            DynamicObjectCollection result = QueryServiceHelper.query(mEntityNum, "id,number", filter.toArray());
            result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"), e.getString("number"))));
        }
        return s;
    }

    /**
     * 获取自定义维度自定义属性的兄弟节点
     *
     * @param mEntityNum
     *            维度编码
     * @param cusPropId
     *            自定义属性ID
     * @param isIncludeSelf
     *            是否包含本身
     * @return 兄弟节点
     */
    public static List<SimpleItem> getBrotherByCustom(String mEntityNum, Object cusPropId, boolean isIncludeSelf, long schemeId) {
        List<SimpleItem> s = new ArrayList<>();
        // parentid is read so the siblings can be found by querying rows that share it.
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        if (cusPropDyna == null) {
            return s;
        }

        // This query returns cusPropId itself among the siblings, which is why it is removed below
        // unless isIncludeSelf is set.
        DynamicObjectCollection brothers = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter[] {new QFilter("parentid", "=", cusPropDyna.get("parentid"))});
        List<Object> propIds = new ArrayList<>();
        brothers.forEach(e -> propIds.add(e.get("id")));

        // 不包含本身时剔除自身
        if (!isIncludeSelf) {
            // remove matches by equals, so cusPropId must be of the same type as the queried id
            // values for self to be dropped.
            propIds.remove(cusPropId);
        }
        if (!propIds.isEmpty()) {
            QFilter filter = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", propIds.toArray());
            // 这里去确保如果数据源有方案的，则要去筛选方案
            if ("bcm_entitymembertree".equals(mEntityNum) && schemeId != 0) {
                filter.and(new QFilter("cslscheme", "=", schemeId));
            }
            DynamicObjectCollection result = QueryServiceHelper.query(mEntityNum, "id,number", filter.toArray());
            result.forEach(e -> s.add(SimpleItem.newOne(e.get("id"), e.getString("number"))));
        }
        return s;
    }

    /**
     * 该自定义ID是否是指定的自定义ID
     *
     * @param mEntityNum
     *            维度编码
     * @param mId
     *            基本成员ID
     * @param cusPropId
     *            自定义属性ID
     * @return 是否是本身
     */
    public static boolean isSelfByCustom(String mEntityNum, Object mId, Object cusPropId) {
        // True only when member mId stores exactly cusPropId in the property field; no descendants
        // or siblings are considered.
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        return cusPropDyna != null && QueryServiceHelper.exists(mEntityNum, new QFilter[] {new QFilter(cusPropDyna.getString("propertyid.propertyn"), "=", cusPropId), new QFilter("id", "=", mId)});
    }

    /**
     * 获取指定的自定义ID的所有数据维度值
     *
     * @param entityName
     *            维度编码
     * @param cusPropId
     *            自定义属性ID
     * @param modelId
     *            模型ID
     * @return 成员集合
     */
    public static List<SimpleItem> getSelfByCustom(Object modelId, String entityName, Object cusPropId, long schemeId) {
        // 特殊处理【无上述属性】的ID
        if (SystemVarsEnum.PR_NONE.getId().equals(cusPropId) && LongUtil.toLong(modelId) != 0L) {
            // 判断条件特殊成对构建cusPropId的所有维度过滤属性，而且必须是指定模型下的成员
            return getNonePropertyMembers(LongUtil.toLong(modelId), entityName, schemeId);
        }
        // The key combines every argument that shapes the query, so each entity, property, scheme
        // and model combination gets its own cached list.
        String key = "getSelfByCustom" + entityName + "-" + cusPropId + "-" + schemeId + "-" + modelId;
        List<SimpleItem> s = LocalCacheHelper.get(key, List.class);
        if (s == null) {
            s = new ArrayList<>(16);
            // The property row is read through a DataSet limited to one row; try-with-resources
            // closes it.
            try (DataSet ds = QueryServiceHelper.queryDataSet("getSelfByCustom", "bcm_definedpropertyvalue", "propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)}, null, 1)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    // Members match when their property field equals cusPropId itself.
                    QFilter filter = new QFilter(row.getString("propertyid.propertyn"), "=", cusPropId);
                    // 这里去确保如果数据源有方案的，则要去筛选方案
                    if ("bcm_entitymembertree".equals(entityName) && schemeId != 0) {
                        filter.and(new QFilter("cslscheme", "=", schemeId));
                    }
                    // add模型约束
                    if (LongUtil.toLong(modelId) != 0L) {
                        filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
                    }
                    DynamicObjectCollection result = QueryServiceHelper.query(entityName, "id,number", filter.toArray());
                    for (DynamicObject e : result) {
                        s.add(SimpleItem.newOne(e.get("id"), e.getString("number")));
                    }
                }
            }
            // The list is stored even when empty, for example when the property row does not
            // exist.
            LocalCacheHelper.put(key, s);
        }
        return s;
    }

    /**
     * 根据模型和维度，获取对应特定属性组合下的所有成员
     *
     * @param modelId
     *            模型ID
     * @param entityName
     *            维度标识
     * @return 获取对应特定属性组合下的所有成员
     */
    public static List<SimpleItem> getNonePropertyMembers(long modelId, String entityName, long schemeId) {
        // Cached under entityName-modelId-schemeId, and the lambda supplies the list for that key.
        return LocalCacheHelper.get(entityName + "-" + modelId + "-" + schemeId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            // 这里去确保如果数据源有方案的，则要去筛选方案
            if ("bcm_entitymembertree".equals(entityName) && schemeId != 0) {
                filter.and(new QFilter("cslscheme", "=", schemeId));
            }
            // All ten property slots must be 0. Example: a member with dpropertyid3 set to any
            // value is excluded, and a member with none set is included.
            filter.and("dpropertyid1", "=", 0).and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0).and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0).and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0).and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0).and("dpropertyid10", "=", 0);
            List<SimpleItem> items = new ArrayList<>(16);
            QueryServiceHelper.query(entityName, "id,number", filter.toArray()).forEach(d -> items.add(SimpleItem.newOne(d.getLong("id"), d.getString("number"))));
            return items;
        });
    }

    /**
     * 获取成员对应的长路径
     *
     * @param entityNum
     * @param number
     *            成员编码
     * @param modelId
     * @return 长路径编码
     */
    public static String getLongNumber(String entityNum, String number, Object modelId) {
        // The base member is matched by number within the model; a missing member throws
        // KDBizException naming the dimension and the code.
        DynamicObject baseMember = MemberServiceHelper.getBaseMember(entityNum, "longnumber", new QFilter("number", "=", number).and(new QFilter("model", "=", modelId)));
        if (baseMember == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s中不存在编码为%2$s的成员", "TreeStructureServiceHelper_1", "fi-bcm-business", new Object[0]), DimEntityNumEnum.getNumberByEntieyNum(entityNum), number));
        }
        return baseMember.getString("longnumber");
    }

    /**
     * 获取成员对应的长路径
     *
     * @param entityNum
     * @param id
     *            成员ID
     * @return 长路径编码
     */
    public static String getLongNumber(String entityNum, Long id) {
        // Looks the member up by id from the cache; the error message shows the id where the code
        // would appear.
        DynamicObject baseMember = MemberServiceHelper.queryMemberFromCache(entityNum, "longnumber", id);
        if (baseMember == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s中不存在编码为%2$s的成员", "TreeStructureServiceHelper_1", "fi-bcm-business", new Object[0]), DimEntityNumEnum.getNumberByEntieyNum(entityNum), id));
        }
        return baseMember.getString("longnumber");
    }

    /**
     * 是否是基础成员叶子
     * 
     * @param entityNum
     *            维度
     * @param number
     *            成员编码
     * @param modelId
     *            模型ID
     * @return
     */
    public static boolean isLeafMembNode(String entityNum, String number, Object modelId) {
        // Same lookup as getLongNumber by number, but reads isleaf; a missing member throws rather
        // than returning false.
        DynamicObject baseMember = MemberServiceHelper.getBaseMember(entityNum, "isleaf", new QFilter("number", "=", number).and(new QFilter("model", "=", modelId)));
        if (baseMember == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度%1$s中不存在编码为%2$s的成员", "TreeStructureServiceHelper_1", "fi-bcm-business", new Object[0]), DimEntityNumEnum.getNumberByEntieyNum(entityNum), number));
        }
        return baseMember.getBoolean("isleaf");
    }

    /**
     * 获取传入的维度下的数据
     *
     * @param entityname
     *            维度
     * @param modelid
     *            模型
     * @return IDNumberTreeNode的集合
     */
    public static Map<Long, IDNumberTreeNode> getAllNode(String entityname, Object modelid) {
        // Most tree checks in this class go through this map; nodes are keyed by Long id.
        return MemberReader.getAllNodeFromCache(entityname, modelid);
    }

    /**
     * 获取传入的维度下的数据
     *
     * @param entityname
     *            维度
     * @param modelid
     *            模型
     * @param function
     *            传入要查的字段，最终返回需要的数据格式
     * @return IDNumberTreeNode的集合
     */
    public static Map<Long, MemberTreeNode> getAllMember(String entityname, Object modelid, Pair<Supplier<String>, Function<DynamicObject, Map<String, Object>>> function) {
        String key = "membertree|" + entityname + "|" + modelid + "|" + function.p1.get();
        Map<Long, MemberTreeNode> nodes = (Map<Long, MemberTreeNode>)ThreadCache.get(key);
        if (nodes != null) {
            return nodes;
        }
        QFilter qf = null;
        // Custom property values are loaded without a model filter; every other entity is limited
        // to modelid.
        boolean isCust = "bcm_definedpropertyvalue".equals(entityname);
        if (!isCust) {
            qf = new QFilter("model.id", "=", modelid);
        }
        // 实体维度查所有正常的非汇率节点
        if ("bcm_entitymembertree".equals(entityname)) {
            QFilter rfilter = new QFilter("isexchangerate", "=", "0");
            // The exchange-rate filter is added to the model filter, or stands alone if there is
            // none.
            qf = qf == null ? rfilter : qf.and(rfilter);
        } else if ("bcm_eb_versionmembertree".equals(entityname)) {
            // The version dimension excludes rows whose isactual is "1".
            QFilter rfilter = new QFilter("isactual", "!=", "1");
            qf = qf == null ? rfilter : qf.and(rfilter);
        }

        // Custom property values link to their parent through parentid, and other dimensions
        // through parent.
        String parent = isCust ? "parentid" : "parent";
        // p1's string is prefixed directly to "id, number...", so it must end with a separator,
        // for example "level, ".
        Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache(entityname, function.p1.get() + "id, number, name, copyfrom.id, " + parent, qf == null ? null : qf.toArray(), null);
        nodes = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
            // First pass creates every node, so the second pass finds a parent whatever order the
            // rows were loaded in.
            MemberTreeNode node = new MemberTreeNode(entry.getValue().getLong("id"), entry.getValue().getString("number"), entry.getValue().getString("name"), entry.getValue().getLong("copyfrom.id"));
            // p2 turns each loaded row into the node's data map.
            node.setData(function.p2.apply(entry.getValue()));
            // The map key from loadFromCache is cast to Long, matching the ids used for the parent
            // lookup.
            nodes.put((Long)entry.getKey(), node);
        }
        for (DynamicObject obj : dcs.values()) {
            MemberTreeNode node = nodes.get(obj.getLong("id"));
            // The loaded row exposes the parent reference as parent_id or parentid_id.
            MemberTreeNode pNode = nodes.get(obj.getLong(parent + "_id"));
            // A node whose parent is not in the loaded set, such as a root or a filtered-out
            // parent, is left unlinked.
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
        }
        ThreadCache.put(key, nodes);

        return nodes;
    }

    /**
     * 获取某个期间或者年份下的组织
     * 
     * @param modelid
     *            模型
     * @param sceneId
     *            情景方案
     * @param periodId
     *            期间
     * @param function
     *            传入要查的字段，最终返回需要的数据格式
     * @return IDNumberTreeNode的集合
     */
    public static Map<Long, MemberTreeNode> getOrgInYearAndPeriod(Long modelid, Long schemeId, Long sceneId, Long yearId, Long periodId, Pair<Supplier<String>, Function<DynamicObject, Map<String, Object>>> function) {
        // Unlike getAllMember, this result is rebuilt on every call and not cached.
        Map<Long, MemberTreeNode> nodes = new HashMap<>();
        QFilter qf = new QFilter("model.id", "=", modelid);
        qf.and("isexchangerate", "=", "0");
        if (schemeId != null && schemeId != 0) {
            qf.and("cslscheme", "=", schemeId);
        }
        // Rows with status "A" are excluded along with exchange-rate nodes.
        qf.and("status", "!=", "A");
        // Rows are ordered by level and then dseq.
        DynamicObjectCollection allOrg = QueryServiceHelper.query("bcm_entitymembertree", function.p1.get() + "id, number, name, copyfrom.id, parent", qf.toArray(), "level,dseq");

        // modelid, sceneId and periodId are unboxed with longValue, so they must not be null;
        // schemeId may be null and then adds no filter.
        String fynu = MemberReader.findMemberById(modelid.longValue(), DimEntityNumEnum.YEAR.getEntityNum(), yearId).getNumber();
        FilterOrgStructParam param = new FilterOrgStructParam(modelid.longValue(), sceneId.longValue(), fynu, periodId.longValue());
        // allOrg is passed to the merge-structure filter before any node is built, so the tree
        // contains whatever that call leaves in the collection.
        EntityVersioningUtil.filterOrgsByMergeStruct(param, allOrg);

        for (DynamicObject org : allOrg) {
            MemberTreeNode node = new MemberTreeNode(org.getLong("id"), org.getString("number"), org.getString("name"), org.getLong("copyfrom.id"));
            node.setData(function.p2.apply(org));
            nodes.put(org.getLong("id"), node);
        }
        for (DynamicObject org : allOrg) {
            MemberTreeNode node = nodes.get(org.getLong("id"));
            // Here the query result exposes the parent id as plain parent, unlike the parent_id
            // used in getAllMember.
            MemberTreeNode pNode = nodes.get(org.getLong("parent"));
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
        }

        return nodes;
    }

    /**
     * 获取树型节点的ID
     *
     * @param nodes
     *            传入的节点
     * @return ID的集合
     */
    public static Set<Long> getIds(List<IDNumberTreeNode> nodes) {
        // A null list gives an empty set, and repeated ids collapse into one entry.
        Set<Long> ids = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    /**
     * 获取传入的节点的编码的集合
     *
     * @param nodes
     *            传入的节点
     * @return 编码集合
     */
    public static Set<String> getNumbers(List<IDNumberTreeNode> nodes) {
        // Same as getIds but for numbers; a null list gives an empty set.
        Set<String> numbers = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                numbers.add(node.getNumber());
            }
        }
        return numbers;
    }

    /**
     * 获取传入的成员的存储成员ID，拷贝成员取其来源ID
     *
     * @param nodes
     * @return 要去取id的list
     */
    public static Set<Long> getStorageIds(List<IDNumberTreeNode> nodes) {
        // Each node maps to the member that stores its data. Example: id 101 with copyfromId 55
        // gives 55, and id 60 with copyfromId 0 gives 60.
        Set<Long> ids = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                if (node.getCopyfromId() != 0) {
                    ids.add(node.getCopyfromId());
                } else {
                    ids.add(node.getId());// 基础成员的拷贝Id为0，但自定义出来的Id非０，由于与实体是一样的，就不用做区分了
                }
            }
        }
        return ids;
    }

    /**
     * 根据传入的单一组合属性和控制范围获取去过滤的
     *
     * @param range
     *            控制范围
     * @param cusPropId
     *            组合属性的ID
     * @param modelId
     *            模型ID
     * @return QFilter对象
     */
    public static QFilter getFilterByCustomScope(RangeEnum range, Object cusPropId, Object modelId) {
        // Builds a member filter for a custom property value according to a range, using the
        // cached property-value tree for the model.
        Map<Long, IDNumberTreeNode> nodes = getAllNode("bcm_definedpropertyvalue", modelId);
        // The property row is fetched before the switch, so it is queried even when the range is
        // unsupported.
        DynamicObject cusPropDyna = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "parentid,propertyid.propertyn", new QFilter[] {new QFilter("id", "=", cusPropId)});
        Set<Object> ids = new HashSet<>();
        // A null node still lets the ranges that include the value itself add cusPropId.
        IDNumberTreeNode node = nodes.get(cusPropId);
        // VALUE_20 and VALUE_30 use only direct children, VALUE_40 and VALUE_50 use
        // getAllChildren(0), VALUE_90 uses mode 2 and VALUE_110 uses mode 1.
        switch (range) {
            case VALUE_10:
                // 本身
                ids.add(cusPropId);
                break;
            case VALUE_20:
                // 下层
                if (node != null) {
                    ids.addAll(node.getChildrenIds());
                }
                break;
            case VALUE_30:
                // 本及下层
                if (node != null) {
                    ids.addAll(node.getChildrenIds());
                }
                ids.add(cusPropId);
                break;
            case VALUE_40:
                // 下层非直接
                if (node != null) {
                    // Lists.transform gives a view of the ids that addAll copies into the set.
                    ids.addAll(Lists.transform(node.getAllChildren(0), child -> child.getId()));
                }
                break;
            case VALUE_50:
                // 本及下层非直接
                if (node != null) {
                    ids.addAll(Lists.transform(node.getAllChildren(0), child -> child.getId()));
                }
                ids.add(cusPropId);
                break;
            case VALUE_60:
                // 平级
                if (node != null) {
                    ids.addAll(Lists.transform(node.getBrother(), child -> child.getId()));
                }
                break;
            case VALUE_70:
                // 本及平级
                if (node != null) {
                    ids.addAll(Lists.transform(node.getBrother(), child -> child.getId()));
                }
                ids.add(cusPropId);
                break;
            case VALUE_90:
                // 等级
                if (node != null) {
                    ids.addAll(Lists.transform(node.getAllChildren(2), child -> child.getId()));
                }
                break;
            case VALUE_110:
                // 指派
                if (node != null) {
                    ids.addAll(Lists.transform(node.getAllChildren(1), child -> child.getId()));
                }
                break;
            default:
                // Any range without a case, including VALUE_80 and VALUE_100 if they exist, throws
                // KDBizException naming the enum.
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的范围枚举{%s}", "TreeStructureServiceHelper_0", "fi-bcm-business", new Object[0]), range));

        }
        QFilter qf;
        // The filter is built only when some ids were collected and the property row exists.
        if (!ids.isEmpty() && cusPropDyna != null) {
            qf = new QFilter(cusPropDyna.getString("propertyid.propertyn"), "in", ids.toArray());
        } else {
            // The condition "1" = 2 can never be true, so callers get no rows instead of all rows.
            // Example: VALUE_20 on a value without children ends here.
            qf = new QFilter("1", "=", 2);
        }
        return qf;
    }

    /**
     * 通过id，获取id对应的基本成员id，如果传入的是基本成员id，则直接返回
     * 
     * @param id
     *            成员id或copyOfId
     * @return 基本成员id
     */
    public static long getEntityBaseMemberId(long id) {
        // Cached per thread under "base_" plus the id. A row with storagetype 3 resolves to its
        // copyfrom id, any other row to its own id, and a missing row to 0. Example: id 101 of
        // type 3 with copyfrom 55 returns 55.
        return ThreadCache.get("base_" + id, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_entitymembertree", "id,storagetype,copyfrom");
            if (dyna == null) {
                return 0L;
            }
            return dyna.getInt("storagetype") == 3 ? dyna.getLong("copyfrom_id") : dyna.getLong("id");
        });
    }

    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> ids) {
        // The key is "base_" plus the collection's toString, such as "base_[1, 2]", so the same
        // ids in another order or collection type are stored separately. Ids without a row are
        // simply absent from the map.
        return ThreadCache.get("base_" + ids, () -> {
            Map<Long, Long> map = new HashMap<>();
            // Each loaded id maps to its base id by the same storagetype 3 rule as
            // getEntityBaseMemberId.
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,storagetype,copyfrom", new QFilter("id", "in", ids).toArray()).values().stream().filter(dyna -> dyna != null).forEach(dyna -> map.put(dyna.getLong("id"),
                dyna.getInt("storagetype") == 3 ? dyna.getLong("copyfrom_id") : dyna.getLong("id")));
            return map;
        });
    }

    public static Map<String, Long> getEntityBaseMemberNumbers(Collection<Long> ids) {
        // Keys the result by member number; two rows with the same number leave only the last one
        // loaded in the map.
        return ThreadCache.get("base_num2baseid" + ids, () -> {
            Map<String, Long> map = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,storagetype,copyfrom", new QFilter("id", "in", ids).toArray()).values().forEach(dyna -> map.put(dyna.getString("number"),
                dyna.getInt("storagetype") == 3 ? dyna.getLong("copyfrom_id") : dyna.getLong("id")));
            return map;
        });
    }

    /**
     * 返回传入实体id的基本成员的Map<BASE_id, NUMBER>
     * 
     * @param ids
     *            实体Id
     * @return Map<BASE_id, NUMBER>
     */
    public static Map<Long, String> getEntityBaseMemberid2Numbers(Collection<Long> ids) {
        // Each given id maps to that row's own number; storagetype is not read, so copies are not
        // resolved to their base member here.
        return ThreadCache.get("base_id2num" + ids, () -> {
            Map<Long, String> map = new HashMap<>();
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number", new QFilter("id", "in", ids).toArray()).values().forEach(dyna -> map.put(dyna.getLong("id"), dyna.getString("number")));
            return map;
        });
    }
    
    /**
     * entityid is converted to long before filtering; the parent is returned only when exactly one
     * row matches, otherwise 0.
     */
    public static long getParentId(String entity, String entityid) {
        String selectFields = "parent";
        QFilter filter = new QFilter("id", "=", ConvertUtil.convertObjToLong(entityid));
        /* 构件QFilter */
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(entity, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getLong("parent");
        }
        return 0;
    }
    
    /**
     * The member is found by model number and org number, and its parent is used without a null
     * check, so the member must not be a root.
     */
    public static String getParentOrgBaseNumber(String modelNum, String currentOrgNum) {
        IDNumberTreeNode orgMember = MemberReader.findEntityMemberByNum(modelNum, currentOrgNum);
        IDNumberTreeNode parent = orgMember.getParent();
        // 获取拷贝都面向的基本的组织的id
        String parentOrgBaseNum = parent.getNumber();
        // For a parent that is not a STORAGE member, the number is re-read from
        // bcm_entitymembertree using the parent's id.
        if (StorageTypeEnum.STORAGE != parent.getStorageType()) {
            Map<Long, String> baseId2Number = getEntityBaseMemberid2Numbers(Collections.singletonList(parent.getId()));
            parentOrgBaseNum = baseId2Number.get(parent.getId());
        }
        return parentOrgBaseNum;
    }
    
    /**
     * Walks from orgNode up through its ancestors, adding each one to num2NodeMap keyed by number,
     * and returns the same map it was given.
     */
    public static Map<String, IDNumberTreeNode> initParentOrgs(IDNumberTreeNode orgNode , String mergeNum, Map<String, IDNumberTreeNode> num2NodeMap){
        // The walk stops at null, at the NotFoundTreeNode sentinel (compared by identity), or at
        // the root "Entity", none of which are added.
        if(null == orgNode || IDNumberTreeNode.NotFoundTreeNode == orgNode || orgNode.getNumber().equals("Entity")) return num2NodeMap;
        // The merge node stops the walk and is excluded. Example: for the chain Entity > G > M > A
        // with mergeNum "M", starting at A adds only A.
        if(orgNode.getNumber().equals(mergeNum)) return num2NodeMap;

        num2NodeMap.put(orgNode.getNumber(), orgNode);
        // The recursion depth equals the number of levels between orgNode and the stopping node.
        initParentOrgs(orgNode.getParent(),mergeNum,num2NodeMap);
        return num2NodeMap;
    }
}
