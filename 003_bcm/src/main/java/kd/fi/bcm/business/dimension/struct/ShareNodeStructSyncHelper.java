/*
 * Keeps shared copies of members in a dimension's member tree in step with the stored members they
 * copy, and then repairs leaf flags and, for the entity tree, each member's consolidation scheme.
 * optimizeResyncShareNodeStructure reloads the changed members and runs the full-tree
 * resyncShareNodeStructure only when a shared member or a parent with shared copies is involved.
 * The resync builds a BareTree from all non-temp members, merges one sync result per stored node
 * that has shared copies, saves inserts before deletes, batch-updates the changed flags and clears
 * the OLAP member cache. syncICNodeStorageType separately sets leaf flag and storage type for two
 * intercompany members and pushes each type to OLAP inside one transaction.
 */
package kd.fi.bcm.business.dimension.struct;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class ShareNodeStructSyncHelper {
    protected final static Log LOG = LogFactory.getLog(ShareNodeStructSyncHelper.class);
    /**
     * Numbers of the dimensions that resyncShareNodeStructureForAllDimensions selects from
     * bcm_dimension.
     */
    private final static List<String> NEED_SYNC_DIMS = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.Process.getNumber());
    /**
     * Member numbers whose leaf flag and storage type syncICNodeStorageType recomputes.
     */
    private static final Set<String> IC_STORAGE_TYPE_UPDATE_MEMBER = ImmutableSet.of("ICEntity", "ICOEntity");

    public static void optimizeResyncShareNodeStructure(List<DynamicObject> newMembers, long modelId, long dimensionId){
        if(CollectionUtils.isEmpty(newMembers)){
            return;
        }

        // 通过 id 重新加载成员，再判定共享属性
        DynamicObjectType entityType = newMembers.get(0).getDataEntityType();
        Object[] ids = newMembers.stream().map(x -> x.getPkValue()).collect(Collectors.toList()).toArray(new Object[0]);
        // The entity type of the first input member is used to load every id, so all input members
        // must be of one entity type.
        DynamicObject[] members = BusinessDataServiceHelper.load(ids, entityType);
        if(Objects.isNull(members) || members.length <= 0)
            return;

        // 假设所有非共享的都是有存储
        List<DynamicObject> nonShareMems = Arrays.stream(members).filter(x-> !StructHelper.isShareType(x)).collect(Collectors.toList());
        List<DynamicObject> shareMems = Arrays.stream(members).filter(x-> StructHelper.isShareType(x)).collect(Collectors.toList());
        // 如果没有共享节点属性变更，且有存储节点的父节点不存在共享的
        // 则直接返回，否则都需要全树一次同步
        if(!CollectionUtils.isEmpty(shareMems) || isParentExistShare(nonShareMems, modelId, dimensionId)) {
            resyncShareNodeStructure(entityType.getName(), modelId, dimensionId);
        }
    }

    /**
     * Returns true when any given member's direct parent is the copy source of some node in the
     * same model and dimension; the entity queried is that of the first member.
     */
    private static boolean isParentExistShare(List<DynamicObject> storeMems, long modelId, long dimensionId){
        if(CollectionUtils.isEmpty(storeMems)){
            return false;
        }

        List<Long> parentIds = storeMems.stream().map(x-> x.getLong("parent.id")).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension.id", "=", dimensionId);
        qfBuilder.add("copyfrom.id", "in", parentIds); // 如果有直接上级的共享节点则返回true
        return QueryServiceHelper.exists(storeMems.get(0).getDynamicObjectType().getName(), qfBuilder.toArray());
    }


    /**
     * 同步所有维度的共享节点结构
     */
    public static void resyncShareNodeStructureForAllDimensions(long modelId){
        // memberform holds the member entity name of each dimension, which is passed on as the
        // entity to resync.
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform",
                new QFilter[]{ new QFilter("model", "=", modelId), new QFilter("number", "in", NEED_SYNC_DIMS)});
        BatchProcessHelper.handle(dimCollection, dim->{
            resyncShareNodeStructure(dim.getString("memberform"), modelId, dim.getLong("id"));
            return null;
        }, 180);
    }

    /**
     * 同步维度下共享节点的结构
     */
    public static void resyncShareNodeStructure(String entityName, long modelId, long dimensionId){
        // Any exception is logged and not rethrown, so callers are not told when the resync fails.
        try {
            Collection<DynamicObject> allMembers = StructHelper.listAllMembers(entityName, modelId, dimensionId);
            BareTree tree = new BareTree(allMembers);

            // 全树同步将所有需要的同步的信息合并
            BareTree.StructSyncResult combineSyncResult = new BareTree.StructSyncResult();
            // 获取所有有存储，且在下级存在共享的节点，并根据层级排序
            List<ITreeNode<DynamicObject>> nonShareButSharedNodes = new ArrayList<>(16);
            // Pre-order walk picks non-shared nodes that have children and at least one shared
            // node carrying the same number, i.e. stored nodes whose subtree must be copied under
            // their shared copies.
            tree.preTravel(tree.getRootNode(), node->{
                if(!StructHelper.isShareType(node.getData())){
                    if (!node.getChildren().isEmpty() && tree.listSharedNodesByAlias(node.getData().getString("number")).size() > 0){
                        nonShareButSharedNodes.add(node);
                    }
                }
            });
            // Sorts ascending by the tree's computeLevelSpan; Collections.sort is stable, so nodes
            // with equal spans keep their pre-order sequence.
            Collections.sort(nonShareButSharedNodes, new Comparator<ITreeNode<DynamicObject>>() {
                @Override
                public int compare(ITreeNode<DynamicObject> o1, ITreeNode<DynamicObject> o2) {
                    return Integer.compare(tree.computeLevelSpan(o1), tree.computeLevelSpan(o2));
                }
            });

            // 针对每个节点同步其所引用的所有共享节点的结构
            nonShareButSharedNodes.forEach(storageNode->{
                // An empty Optional means the node's shared copies need no change; otherwise its
                // inserts and deletes are merged into the combined result.
                Optional<BareTree.StructSyncResult> singleNodeSyncResult = tree.syncShareStructure(storageNode);
                if (singleNodeSyncResult.isPresent()) {
                    combineSyncResult.merge(singleNodeSyncResult.get());
                }
            });
            // 单独处理合并结果集
            handleSyncResult(combineSyncResult);

            // 收集需要更新是否叶子节点标识的数据
            Set<DynamicObject> updateDysSet = new HashSet<>(128);
            // 组织维度下一级节点（组织视图根节点）的映射
            Map<String, DynamicObject> rootNumberDataMap = getOrgViewRootMap(tree);
            // 更新树上的所有数据的isleaf标识
            tree.preTravel(x -> {
                // Leaf flags follow the in-memory tree's children; only members whose flag
                // actually changes are collected for update.
                DynamicObject data = x.getData();
                // 无儿子，叶子节点
                if(CollectionUtils.isEmpty(x.getChildren()) && !data.getBoolean("isleaf")){
                    data.set("isleaf", true);
                    updateDysSet.add(data);
                } else if (!CollectionUtils.isEmpty(x.getChildren()) && data.getBoolean("isleaf")) {
                    // 有儿子，非叶子节点
                    data.set("isleaf", false);
                    updateDysSet.add(data);
                }

                // 组织维度的特殊处理，保证所有成员继承所归属的组织视图根节点的合并方案
                if ("bcm_entitymembertree".equalsIgnoreCase(entityName) && ! "Entity".equals(data.getString("number"))
                        && rootNumberDataMap != null) {
                    // Part 1 of the "!"-separated long number is the level-1 node under the root,
                    // e.g. "Entity!View1!A" gives "View1"; that node is looked up in
                    // rootNumberDataMap, and a missing key throws, which the outer catch logs.
                    String longNumber = data.getString("longnumber");
                    String rootNumberBelong = longNumber.split("!")[1];
                    long cslschemeIdOld = data.getLong("cslscheme_id");
                    long cslschemeIdNew = rootNumberDataMap.get(rootNumberBelong).getLong("cslscheme_id");
                    // Members whose scheme already matches their view root are left out of the
                    // update set.
                    if (cslschemeIdOld != cslschemeIdNew) {
                        data.set("cslscheme", cslschemeIdNew);
                        updateDysSet.add(data);
                    }

                }
            });

            // 更新数据
            List<DynamicObject> updateDys = new ArrayList<>(128);
            // The set holds each member once even when both its leaf flag and its scheme changed.
            updateDys.addAll(updateDysSet);
            batchUpdateMemberProp(updateDys);

            // 清除变更的维度的缓存
            OlapServiceHelper.clearDimMemberCache(MemberReader.findModelNumberById(modelId), MemberReader.getDimensionNumById(dimensionId));
        } catch (Exception e) {
            LOG.error("bcm_dimension_struct_full_sync failed to sync share member structure error: " + e.getMessage(), e);
        }
    }

    // 分批批量更新成员 属性
    private static void batchUpdateMemberProp(List<DynamicObject> updateMembers) {
        // Writes in chunks of 999 using the type of the first member, e.g. 2000 members give calls
        // of 999, 999 and 2.
        if (CollectionUtils.isEmpty(updateMembers)) {
            return;
        }
        DynamicObjectType objectType = updateMembers.get(0).getDynamicObjectType();
        final int batchSize = 999;
        List<DynamicObject> batch = new ArrayList<>(batchSize);
        for (int i = 0; i < updateMembers.size(); i++) {
            batch.add(updateMembers.get(i));
            if (batch.size() >= batchSize) {
                BusinessDataWriter.update(objectType, batch.toArray(new DynamicObject[0]));
                batch.clear();
            }
        }

        // 处理剩余数据
        if (!batch.isEmpty()) {
            BusinessDataWriter.update(objectType, batch.toArray(new DynamicObject[0]));
            batch.clear();
        }
    }


    /**
     * Inserts go before deletes; both lists come from the merged result, and a null result fails
     * fast with an exception.
     */
    private static void handleSyncResult(BareTree.StructSyncResult syncResult){
        Objects.requireNonNull(syncResult, "parameter syncResult is null");
        // 先插入新增
        if(!syncResult.getNewMembers().isEmpty()){
            DynamicObject[] newMembers = syncResult.getNewMembers().toArray(new DynamicObject[0]);
            DynamicObjectType objectType = newMembers[0].getDynamicObjectType();
            // 分批保存
            final int batchSize = 999;
            List<DynamicObject> batch = new ArrayList<>(batchSize);
            for (int i = 0; i < newMembers.length; i++) {
                batch.add(newMembers[i]);
                if(batch.size() >= batchSize) {
                    BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                    batch.clear();
                }
            }

            // 处理剩余数据
            if (!batch.isEmpty()) {
                BusinessDataWriter.save(objectType, batch.toArray(new DynamicObject[0]));
                batch.clear();
            }
        }

        // 再删除多余的成员
        if(!syncResult.getDelMembers().isEmpty()){
            // Each removed node's id and long number is logged before the single delete call,
            // which deletes by id using the type of the first removed member.
            for (DynamicObject delObj : syncResult.getDelMembers()) {
                LOG.info(String.format("bcm_dimension_struct_full_sync remove node: %s %s",
                        delObj.getLong("id"), delObj.getString("longnumber")));
            }
            BusinessDataWriter.delete(syncResult.getDelMembers().toArray(new DynamicObject[0])[0].getDynamicObjectType(),
                    syncResult.getDelMembers().stream().map(x-> x.getLong("id")).collect(Collectors.toList()).toArray(new Object[0]));
        }

    }

    // 获取树根节点下一级的所有编码与数据的Map
    private static Map<String, DynamicObject> getOrgViewRootMap(BareTree tree) {
        // Returns null when the root has no children, which makes the caller skip the scheme step;
        // level-1 nodes with equal numbers keep the last one.
        List<ITreeNode<DynamicObject>> level1s = tree.getRootNode().getChildren();
        if (level1s.size() < 1) {
            // 不存在的话不需要补充
            return null;
        }
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (ITreeNode<DynamicObject> level1 : level1s) {
            map.put(level1.getData().getString("number"), level1.getData());
        }
        return map;
    }

    /**
     * Loads the ICEntity and ICOEntity members of the model and dimension; one with any child
     * becomes non-leaf and dynamic, one without children becomes leaf and unshared.
     */
    public static void syncICNodeStorageType(long modelId, long dimensionId) {
        // 准备实体
        String entityName = "bcm_icmembertree";
        // 准备过滤条件
        QFilter modelQf = new QFilter("model.id", "=", modelId);
        QFilter dimensionQf = new QFilter("dimension.id", "=", dimensionId);
        QFilter numberQf = new QFilter("number", "in", IC_STORAGE_TYPE_UPDATE_MEMBER);
        // 查询待更新的成员
        DynamicObject[] dys = BusinessDataServiceHelper.load(entityName, "id,number, isleaf, storagetype, model.number, dimension.number",
                new QFilter[]{modelQf, dimensionQf, numberQf});
        for (DynamicObject dy : dys) {
            // 判断是否存在子节点
            QFilter parentQf = new QFilter("parent.id", "=", dy.getLong("id"));
            // 不存在子节点的 设为叶子节点 且修改为存储型
            if (QueryServiceHelper.exists(entityName, new QFilter[]{modelQf, dimensionQf, parentQf})) {
                dy.set("isleaf", "0");
                dy.set("storagetype", StorageTypeEnum.DYNAMIC.index);
            } else {
                dy.set("isleaf", "1");
                dy.set("storagetype", StorageTypeEnum.UNSHARE.index);
            }
        }
        // The database update and the per-member OLAP calls run in one required transaction; any
        // failure marks it for rollback and is rethrown as a KDBizException.
        TXHandle tx = TX.required();
        try {
            SaveServiceHelper.update(dys);
            // 更新olap维度成员数据；任意一个失败, 都应该中断
            for (DynamicObject dy : dys) {
                // The OLAP storage type mirrors the leaf flag set above: leaf members become
                // Stored, the rest DynamicCalc.
                MemberStorageTypes type = MemberStorageTypes.DynamicCalc;
                if (dy.getBoolean("isleaf")) {
                    type = MemberStorageTypes.Stored;
                }
                OlapServiceHelper.alterMemberStorageType(dy.getString("model.number"), dy.getString("dimension.number"),
                        dy.getString("number"), type);
            }
        } catch (Throwable e) {
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            tx.close();
        }
    }

}
