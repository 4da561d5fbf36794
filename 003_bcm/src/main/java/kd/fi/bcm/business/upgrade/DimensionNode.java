/*
 * Builds in-memory dimension member trees from member rows in which rows of the share storage type
 * point, via copyfrom, at the member they copy. A first pass wraps every row in a DimensionTree
 * node, links stored rows to their parents and records each share row as a pairing of share node,
 * stored node and parent in tuple lists. A second stage then copies matching stored children under
 * each share node, attaches share nodes to their parents, drops temporarily attached stored nodes,
 * fills leaf flags or rows for share nodes whose stored member was absent, and sorts. Static
 * helpers add circle checks, long-number paths, keyword search and pruning of the built tree.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * One tree node's payload: either a single member row, or a stored member row combined with a
 * share row that references it.
 */
public class DimensionNode {

    /**
     * Row that number and isleaf are read from; for a share node it is the stored member's row
     * when that was available, otherwise the share row itself.
     */
    private DynamicObject dyn;

    /**
     * Share row behind a share node; stays null for nodes built from a single row.
     */
    private DynamicObject shareDyn;

    private long id;

    /**
     * Id of the member this node stands for: copyfrom when it is nonzero, otherwise the node's own
     * id, so a share node and its stored member resolve to the same value.
     */
    private long memberId;

    /**
     * Parent id as read from the row; 0 marks a top-level member.
     */
    private long parent;

    private boolean isLeaf;

    private String storageType;

    private String aggoprt;

    private Date modifyTime;

    private String modifier;

    private String number;

    private String longNumber;

    private Integer dseq;

    /**
     * SHARE_E for share rows, SHARE_V for share copies made by the ref methods, STORE otherwise.
     */
    private DimNodeType nodeType;

    /**
     * Free-form extra values keyed by property name, set and read only through setPropExtend and
     * getPropExtend.
     */
    private Map<String,Object> propExtend = new HashMap<>(8);

    /**
     * Depth cap for the recursive ref methods: a cursor above 500 stops the copy, so a looping
     * stored subtree cannot recurse without end.
     */
    private static final int maxLevel = 500;


    /**
     * A null row leaves every field at its default, including a null nodeType; the share
     * constructor relies on this when the stored row is missing.
     */
    public DimensionNode(DynamicObject dyn) {
        if(dyn != null){
            this.dyn = dyn;
            DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
            this.id = dyn.getLong("id");
            // Read through getLongCompatible because parent may be held either as a raw long or as
            // a referenced object.
            this.parent = getLongCompatible(dyn,"parent");
            this.storageType = dyn.getString("storagetype");
            this. isLeaf = dyn.getBoolean("isleaf");
            long copyfrom = getLongCompatible(dyn,"copyfrom");
            // Example: a row with id 200 and copyfrom 100 gets memberId 100; a row with copyfrom 0
            // gets memberId 200.
            this.memberId = copyfrom == 0 ? id : copyfrom;
            // Rows of the bcm_structofextend entity do not read aggoprt and get an empty string
            // instead.
            this.aggoprt = !"bcm_structofextend".equals(dyn.getDynamicObjectType().getName()) ? dyn.getString("aggoprt") : "";
            this.modifyTime = dyn.getDate("modifytime");
            // Modifier is read only when the row's entity type declares that property; otherwise
            // it stays null.
            if(properties.get("modifier") != null){
                this.modifier = dyn.getString("modifier");
            }
            this.number = dyn.getString("number");;
            this.dseq = dyn.getInt("dseq");;
            // Only the share storage type gives SHARE_E; every other storage type is treated as a
            // stored member.
            if(StorageTypeEnum.SHARE.getOIndex().equals(this.getStorageType())){
                this.nodeType = DimNodeType.SHARE_E;
            } else{
                this.nodeType = DimNodeType.STORE;
            }
        }
    }

    /**
     * Runs the single-row constructor on the stored row first, then overrides identity, parent,
     * aggregation, modify data and order from the share row while keeping number and isleaf from
     * the stored row. Example: stored row id 100 and share row id 200 with copyfrom 100 give id
     * 200, memberId 100, number of the stored row and type SHARE_E.
     */
    public DimensionNode(DynamicObject dyn,DynamicObject shareDyn) {
        this(dyn);
        if(shareDyn != null) {
            // When the stored row is null the first constructor did nothing, so the share row
            // stands in as dyn and the reads of isleaf and number below still have a row.
            this.dyn = (dyn == null ? shareDyn : dyn);
            this.shareDyn = shareDyn;
            this.id = shareDyn.getLong("id");
            this.parent = getLongCompatible(shareDyn,"parent");
            this.storageType = StorageTypeEnum.SHARE.getOIndex();
            long copyfrom = getLongCompatible(shareDyn,"copyfrom");
            this.memberId = copyfrom == 0 ? id : copyfrom;
            this.isLeaf = this.dyn.getBoolean("isleaf");
            this.aggoprt = shareDyn.getString("aggoprt");
            this.modifyTime = shareDyn.getDate("modifytime");
            DataEntityPropertyCollection properties = shareDyn.getDataEntityType().getProperties();
            if(properties.get("modifier") != null){
                this.modifier = shareDyn.getString("modifier");
            }
            this.number = this.dyn.getString("number");
            this.dseq = shareDyn.getInt("dseq");
            this.nodeType = DimNodeType.SHARE_E;
        }
    }


    /**
     * Builds the full tree with share references resolved; entityId and fetch are alternative ways
     * to complete share nodes whose stored member was not among objs, and entityId wins when both
     * are given.
     */
    private static DimensionTree<String, DimensionNode> _createDimTreeWithShareRef(DynamicObject[] objs, String entityId, StoredMemberFetch fetch, boolean showShareAll) {
        Map<Long, DimensionNode> needUpdate = new HashMap<>(16);
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap = new ArrayList<>(10);  // 为后续父子关联关系弹入到树中
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap = new ArrayList<>(10);  // 为后续父子关联关系弹入到树中
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap = new ArrayList<>(10);  // 为后续引用的子节点弹入树中
        DimensionTree<String, DimensionNode> root = _createDimTreeWithShareAndStore(objs, needUpdate, parentChildStoredMap, parentChildSharedMap, sharedStoredMap, showShareAll);

        // 处理共享引用
        for(Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : sharedStoredMap){
            // Copies, under each share node, those children of its stored member that themselves
            // have a share row with the same number; this runs before share nodes are attached so
            // the copies exist when the share nodes enter the tree.
            refChildren2(tuple2.t1, tuple2.t2, 0, sharedStoredMap);
        }

        // Share nodes are attached with their parent link set, so their place in the tree follows
        // the share row's parent.
        for(Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildSharedMap){
            addChild(tuple2.t1, tuple2.t2, true);
        }
        // Undoes the extra attachment of stored nodes under share parents made during the first
        // stage; their own parent links were never changed, so removing them from the children
        // list restores the stored hierarchy.
        if(showShareAll) {
            for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildStoredMap) {
                removeChild(tuple2.t1, tuple2.t2);
            }
        }
        // needUpdate holds the share nodes whose stored member was absent from objs, keyed by
        // copyfrom; here only their leaf flag is refreshed from the member entity.
        if(entityId != null){
            // 在不传入属性时，需要从主表查询
            try (DataSet ds = QueryServiceHelper.queryDataSet("dimtree", entityId, "id,isleaf", new QFilter[]{new QFilter("id", "in", needUpdate.keySet())}, null)) {
                for (Row d : ds) {
                    Long id = d.getLong("id");
                    Boolean isleaf = d.getBoolean("isleaf");
                    needUpdate.get(id).setLeaf(isleaf);
                }
            }
        } else if(fetch != null){
            // The fetch path instead supplies whole stored rows, and setDyn also refreshes number
            // and isleaf from each one.
            DynamicObject[] storedDync = fetch.fetch(needUpdate.keySet());
            for(DynamicObject stored : storedDync){
                long id = stored.getLong("id");
                DimensionNode sharedNode = needUpdate.get(id);
                sharedNode.setDyn(stored);
            }
        }

        // Sorting runs last, after every attach and removal, so children added in any of the
        // passes are ordered together.
        DimensionTree.sort(root);
        return root;
    }

    /**
     * Runs only the first stage, with stored members left attached under share parents as well,
     * and discards the tuple lists and needUpdate; the circle checks walk this tree.
     */
    private static DimensionTree<String, DimensionNode> createNormalTree(DynamicObject[] objs) {
        Map<Long, DimensionNode> needUpdate = new HashMap<>(16);
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap = new ArrayList<>(10);  // 为后续父子关联关系弹入到树中
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap = new ArrayList<>(10);  // 为后续父子关联关系弹入到树中
        List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap = new ArrayList<>(10);  // 为后续引用的子节点弹入树中
        return _createDimTreeWithShareAndStore(objs, needUpdate, parentChildStoredMap, parentChildSharedMap, sharedStoredMap, true);
    }

    /**
     * First stage shared by both builders: it returns the root and fills the caller's map and
     * lists, which the second stage consumes.
     */
    private static DimensionTree<String, DimensionNode> _createDimTreeWithShareAndStore(DynamicObject[] objs, Map<Long, DimensionNode> needUpdate, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildStoredMap, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> parentChildSharedMap, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap, boolean showSharedAll) {
        // Empty or null input yields a null root.
        if(objs == null || objs.length == 0){
            return null;
        }
        DimensionTree<String, DimensionNode> root = null;
        Map<Long, DimensionTree<String, DimensionNode>> idTreeMap = new LinkedHashMap<>(16); // 不含共享节点
        Map<Long, DimensionTree<String, DimensionNode>> allidTreeMap = new LinkedHashMap<>(16); // 包含共享节点
        // Share rows grouped by their parent id, to be turned into share nodes once all parents
        // exist.
        Map<Long, List<DynamicObject>> idSharedChildrenMap = new HashMap<>(16);
        for(DynamicObject obj : objs){
            String storagetype = obj.getString("storagetype");
            Long id  = DimensionNode.getLongCompatible(obj,"id");
            String number = obj.getString("number");
            DimensionTree<String, DimensionNode> member = new DimensionTree<>(number, new DimensionNode(obj));
            allidTreeMap.put(id, member);
            // Only non-share rows enter idTreeMap, so the stored hierarchy below never links a
            // share row.
            if(!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)){
                idTreeMap.put(id, member);
            } else{
                Long pid = DimensionNode.getLongCompatible(obj,"parent");
                idSharedChildrenMap.computeIfAbsent(pid, k -> new ArrayList<>(10)).add(obj);
            }
        }

        // 储存父子关系
        for(DimensionTree<String, DimensionNode> value : idTreeMap.values()){
            DimensionNode node = value.getData();
            long pid = node.getParent();
            // A parent id of 0 always makes the node root, overriding an earlier fallback; with
            // several such rows the last in input order wins.
            if(pid == 0L){
                root = value;
                continue;
            }
            DimensionTree<String, DimensionNode> parent = idTreeMap.get(pid);
            // Fallback when no row has parent 0: the first stored row, in input order, whose
            // parent is not in the input becomes root. Example: rows B (parent 99, absent) then A
            // (parent 0) end with root A.
            if(parent == null && root == null){
                root = value;
            }
            if(parent != null) {
                addChild(parent, value, true);
            }
        }

        // 记录共享引用所要加入的父节点
        for(Map.Entry<Long, List<DynamicObject>> entry : idSharedChildrenMap.entrySet()){
            Long key = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // The parent is looked up among all nodes including share ones, and share rows whose
            // parent is not in the input are skipped entirely.
            DimensionTree<String, DimensionNode> parent = allidTreeMap.get(key);
            if(parent != null){
                for(DynamicObject dyn : value){
                    long copyfrom = DimensionNode.getLongCompatible(dyn,"copyfrom");
                    // A share row without copyfrom references nothing and gets no node.
                    if(copyfrom == 0L){
                        continue;
                    }
                    // 获得被共享的原节点
                    DimensionTree<String, DimensionNode> childStored = allidTreeMap.get(copyfrom);
                    // storedDyn is null when the copied member is not in objs; the node then rests
                    // on the share row alone.
                    DynamicObject storedDyn = childStored == null ? null : childStored.getData().getDyn();
                    // 设置原节点的共享引用
                    DimensionNode node = new DimensionNode(storedDyn, dyn);
                    DimensionTree<String, DimensionNode> childShared = new DimensionTree<>(dyn.getString("number"), node);
                    // With the stored member present, the pair feeds refChildren2 and the stored
                    // node is also queued for attachment under the share parent; without it, the
                    // node waits in needUpdate for completion.
                    if(childStored != null) {
                        sharedStoredMap.add(new Tuple2<>(childShared, childStored));
                        parentChildStoredMap.add(new Tuple2<>(parent, childStored));
                    } else{
                        needUpdate.put(copyfrom, node);
                    }
                    parentChildSharedMap.add(new Tuple2<>(parent, childShared));
                }
            }
        }

        // 将被共享的原节点挂到共享节点的父节点下，不改变其父节点
        if(showSharedAll) {
            for (Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>> tuple2 : parentChildStoredMap) {
                // setParent is false, so the stored node appears in the share parent's children
                // while its parent link still points at its real parent.
                addChild(tuple2.t1, tuple2.t2, false);
            }
        }

        return root;
    }

    /**
     * Checks the plain tree for cycles, describing each node by its long number.
     */
    public static boolean checkDimTreeCircle(DynamicObject[] objs) {
        DimensionTree<String, DimensionNode> root = createNormalTree(objs);
        return root.checkCircle(x -> new DimensionCircleNode(x.getData().getLongNumber()));
    }

    /**
     * Same check but returns the cycle path, describing each node by its number.
     */
    public static List<DimensionCircleNode> checkDimTreeCircleWithPath(DynamicObject[] objs) {
        DimensionTree<String, DimensionNode> root = createNormalTree(objs);
        return root.checkCircleWithPath(x -> new DimensionCircleNode(x.getData().getNumber()));
    }

    /**
     * Completes absent stored members by querying the given member entity for isleaf.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] objs, String menberentityid){
        return _createDimTreeWithShareRef(objs, menberentityid, null, true);
    }

    /**
     * Completes absent stored members with rows from the supplied fetcher.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] objs, StoredMemberFetch fetch){
        return _createDimTreeWithShareRef(objs, null, fetch, true);
    }

    /**
     * Removes by list equality; a null children list or null child is a no-op.
     */
    private static <K,V> void removeChild(DimensionTree<K,V> parent, DimensionTree<K, V> child){
        List<DimensionTree<K, V>> children = parent.getChildren();
        if(children == null || child == null){
            return;
        }
        children.remove(child);
    }

    /**
     * With setParent false only the parent's list changes, leaving the child's parent link as it
     * was.
     */
    private static <K,V> void addChild(DimensionTree<K,V> parent, DimensionTree<K, V> child, boolean setParent){
        parent.getChildren().add(child);
        if(setParent) {
            child.setParent(parent);
        }
    }


    /**
     * Recursively copies the children of a stored node under a share node. Each copy gets a fresh
     * DimensionNode from the stored child's rows, takes the share node's id as parent and keeps
     * the stored leaf flag. Under a share-type node the copy becomes SHARE_V with a newly
     * generated global id and aggoprt from its share row, or its stored row when none; otherwise
     * it keeps the stored id and storage type. Children are filled before the copy is attached.
     */
    public static void refChildren(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor){
        DimensionNode rootSharedNode = nodeShared.getData();
        if(cursor > maxLevel){
            return;
        }
        for(DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()){
            DimensionNode storedNode = storedChild.getData();
            // 重新生成节点，方便主数据读取和共享数据读取的引用
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if(StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())){
                sharedNode.setId(GlobalIdUtil.genGlobalLongId());
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if(Objects.nonNull(sharedNode.getShareDyn())){
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                }
                else{
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else{
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * Variant used during tree building: a stored child is copied only if sharedStoredMap holds a
     * share node with the same key (number), and the copy takes that share node's share row and
     * its id instead of a generated one. The map is scanned in full for each child.
     */
    public static void refChildren2(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor, List<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> sharedStoredMap){
        DimensionNode rootSharedNode = nodeShared.getData();
        if(cursor > maxLevel){
            return;
        }
        for(DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()){
            Optional<Tuple2<DimensionTree<String, DimensionNode>, DimensionTree<String, DimensionNode>>> shareChild = sharedStoredMap.stream().filter(x -> x.t1.getKey().equals(storedChild.getKey())).findFirst();
            if(!shareChild.isPresent()){
                continue;
            }
            DimensionNode oldSharedNode = shareChild.get().t1.getData();
            DimensionNode storedNode = storedChild.getData();
            // 重新生成节点，方便主数据读取和共享数据读取的引用
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), oldSharedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if(StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())){
                // Reuses the existing share row's id, so ids in the built tree match stored share
                // rows.
                sharedNode.setId(oldSharedNode.getShareDyn().getLong("id"));
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if(Objects.nonNull(sharedNode.getShareDyn())){
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                }
                else{
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else{
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren2(sharedChild, storedChild, cursor + 1, sharedStoredMap);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * Like refChildren for the first level, but tries to reuse ids of share rows already stored
     * under the share node; deeper levels go through refChildren and always get generated ids.
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> nodeShared, DimensionTree<String, DimensionNode> nodeStored, int cursor, String menberentityid){
        DimensionNode rootSharedNode = nodeShared.getData();
        if(cursor > maxLevel){
            return;
        }
        DynamicObjectCollection childs = null;
        //查询共享节点下的子节点
        if(StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())){
            // Share children are queried from menberentityid by the share node's id as parent,
            // fetching only id and number; non-share nodes query nothing.
            long sharePId = rootSharedNode.getId();
            QFilter qf = new QFilter("parent","=",sharePId);
            childs = QueryServiceHelper.query(menberentityid, "id,number", qf.toArray());
        }
        for(DimensionTree<String, DimensionNode> storedChild : nodeStored.getChildren()){
            DimensionNode storedNode = storedChild.getData();
            // 重新生成节点，方便主数据读取和共享数据读取的引用
            DimensionNode sharedNode = new DimensionNode(storedNode.getDyn(), storedNode.getShareDyn());
            DimensionTree<String, DimensionNode> sharedChild = new DimensionTree<>(storedNode.getNumber(), sharedNode);
            sharedNode.setParent(rootSharedNode.getId());
            sharedNode.setLeaf(storedNode.isLeaf());
            if(StorageTypeEnum.SHARE.getOIndex().equals(rootSharedNode.getStorageType())){
                long shardNodeId = 0L;
                //根据编码匹配共享节点，如果有共享节点则用共享节点Id,没有则生成新Id
                if(childs != null && childs.size() > 0){
                    // Matching is by number of the stored child's row; the first hit supplies the
                    // id, and no hit leaves 0 so a new id is generated.
                    Optional<DynamicObject> shareNode = childs.stream().filter(x -> x.getString("number").equals(storedNode.getDyn().getString("number"))).findFirst();
                    if(shareNode.isPresent()){
                        shardNodeId = shareNode.get().getLong("id");
                    }
                }
                if(shardNodeId == 0L){
                    shardNodeId = GlobalIdUtil.genGlobalLongId();
                }
                sharedNode.setId(shardNodeId);
                sharedNode.setNodeType(DimNodeType.SHARE_V);
                sharedNode.setStorageType(StorageTypeEnum.SHARE.getOIndex());
                if(Objects.nonNull(sharedNode.getShareDyn())){
                    sharedNode.setAggoprt(sharedNode.getShareDyn().getString("aggoprt"));
                }
                else{
                    sharedNode.setAggoprt(sharedNode.getDyn().getString("aggoprt"));
                }
            } else{
                sharedNode.setId(storedNode.getId());
                sharedNode.setStorageType(storedNode.getStorageType());
            }
            refChildren(sharedChild, storedChild, cursor + 1);
            addChild(nodeShared, sharedChild, true);
        }
    }

    /**
     * Sets each node's long number to its parent's long number joined with "!" and its own number;
     * a parentless node keeps an existing value or takes its number. Example: root A with child B
     * gives "A!B". This needs dfs to visit a parent before its children.
     */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree){
        tree.dfs(t -> {
            DimensionNode data = t.getData();
            String number = data.getNumber();
            DimensionTree<String, DimensionNode> parent = t.getParent();
            if(parent == null){
                String longNumber = data.getLongNumber();
                if(longNumber == null){
                    data.setLongNumber(number);
                }
            } else{
                String pln = parent.getData().getLongNumber();
                data.setLongNumber(String.join("!", pln, number));
            }
        });
    }

    /** 搜索树，并将里面的子树都切掉
     * @param tree
     * @param startLongNumber
     * @param term
     * @return 返回含有搜索词的节点的索引，如果没有搜到，则返回-1
     */
    public static int searchTree(DimensionTree<String, DimensionNode> tree, String startLongNumber, String term) {
        // An unmatched start long number falls back to the whole tree, so the search begins after
        // the root.
        DimensionTree<String, DimensionNode> st = findNodeByLongNumber(tree, startLongNumber);
        DimensionTree<String, DimensionNode> startTree = st == null ? tree : st;
        // Single-element arrays let the lambda change the search state; matching only starts after
        // the start node has been visited, so the start node itself is never a hit.
        boolean[] flag = new boolean[]{false};
        Object[] result = new Object[]{null};
        tree.dfs(t -> {
            if(flag[0]){
                DynamicObject dyn = t.getData().getDyn();
                // Name and number are lowercased but term is not, so a case-insensitive match
                // needs a lowercase term; the first hit also turns matching off, keeping the
                // earliest node in dfs order.
                String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
                String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);
                if(name.contains(term) || number.contains(term)){
                    result[0] = t;
                    flag[0] = false;
                }
            };
            if(t == startTree){
                flag[0] = true;
            }
        });
        if(result[0] == null){
            return -1;
        }
        DimensionTree<String, DimensionNode> t = (DimensionTree<String, DimensionNode>) result[0];
        return cutTreeByNode(tree, t);
    }

    /** 通过长编码，找到子树
     * @param tree
     * @param longNumber
     * @return
     */
    public static DimensionTree<String, DimensionNode> findNodeByLongNumber(DimensionTree<String, DimensionNode> tree, String longNumber){
        // Splits on "!" and walks down from the root one segment per level. Example: "A!B!C" needs
        // root number A, a child B and a grandchild C; any mismatch returns null.
        String[] split = longNumber.split("!");
        String number = tree.getData().getNumber();
        DimensionTree<String, DimensionNode>  result = tree;
        if(split[0].equals(number)){
            int idx = 0;
            node:
            while(idx < split.length - 1){
                idx++;
                List<DimensionTree<String, DimensionNode>> children = result.getChildren();
                if(children == null){
                    return null;
                }
                for(DimensionTree<String, DimensionNode> child : children){
                    String childNumber = child.getData().getNumber();
                    if(split[idx].equals(childNumber)){
                        result = child;
                        continue node;
                    }
                }
                return null;
            }
        } else{
            return null;
        }
        return result;
    }

    /** 剪树，只保留该节点所在路径，其它子节点删除
     * @param tree 树
     * @param node 留下的节点
     * @return 返回指定节点树的索引
     */
    public static int cutTreeByNode(DimensionTree<String, DimensionNode> tree, DimensionTree<String, DimensionNode> node){
        // Collects the ids of the node's ancestors, then empties the children of every node whose
        // id is not one of them, so only the ancestor path keeps children; the kept node's own
        // children are cleared too.
        List<Long> parentIds = getParentIds(node);
        tree.dfsPreOrder(t -> {
            long id = t.getData().getId();
            if(!parentIds.contains(id)){
                List<DimensionTree<String, DimensionNode>> children = t.getChildren();
                if(children != null) {
                    children.clear();
                }
            }
        });
        // Returns the node's dfs index in the pruned tree, or 0 if it is not reached.
        int[] a = new int[]{0};
        tree.dfsWithIdx((t,idx) -> {
            if(t == node){
                a[0] = idx;
            };
        }, 0);
        return a[0];
    }

    /**
     * Ancestor ids from nearest parent up to the root, gathered recursively. Example: C under B
     * under A gives [id of B, id of A].
     */
    public static List<Long> getParentIds(DimensionTree<String, DimensionNode> tree){
        List<Long> list = new ArrayList<>(10);
        DimensionTree<String, DimensionNode> parent = tree.getParent();
        if(parent != null){
            list.add(parent.getData().getId());
            list.addAll(getParentIds(parent));
        }
        return list;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    /**
     * The new row must not be null; number and isleaf are refreshed from it, other fields are left
     * as they were.
     */
    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
        this.number = this.dyn.getString("number");
        this.isLeaf = this.dyn.getBoolean("isleaf");
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public void setShareDyn(DynamicObject shareDyn) {
        this.shareDyn = shareDyn;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public String getNumber() {
        return number;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(DimNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public Object getPropExtend(String propName) {
        return propExtend.get(propName);
    }

    public void setPropExtend(String propName, Object value) {
        this.propExtend.put(propName, value);
    }

    /**
     * Returns 0 for a null value, the value itself when it is stored as a Long, and otherwise the
     * id of the referenced object. Example: a parent held as a referenced object with id 5 returns
     * 5.
     */
    public static long getLongCompatible(DynamicObject dyn,String prop){
        return Objects.isNull(dyn.get(prop))? 0L : (dyn.get(prop) instanceof Long ? dyn.getLong(prop) : dyn.getDynamicObject(prop).getLong("id"));
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}
