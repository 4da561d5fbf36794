/*
 * Builds an in-memory tree from a flat collection of dimension members and indexes it by id and by
 * member number ("alias"). It then copies a source member's substructure into each shared mirror
 * of that member. The constructor links members by their parent reference, infers a single root
 * and fills the id and alias indexes by a pre-order walk. syncShareStructure walks a source
 * subtree in pre-order and matches each node to an existing shared node under the mirror, creating
 * a new shared member when none is found. New members are reported through StructSyncResult and
 * also written back into the indexes, so later lookups and syncs see them.
 */
package kd.fi.bcm.business.dimension.struct;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 裸的、用于维度的缓存映射结构
 * 提供的功能
 * 1. 维护两个映射，一个是id到节点的映射，另外一个是别名{number}到节点的（1:n）映射，
 * * （别名基本算是共享维度的标识了，因此这里提供快速的查找映射）
 * 2. 方法getNodeById 能够根据ID找到这个维度成员节点
 * 3. 方法getNodeByAlias 能够根据别名找到这些维度成员节点
 * 4. 根节点自动推断
 * 5. 利用自动推断的根节点来进行先序和后序的遍历
 */
public class BareTree {

    private static final Log LOG = LogFactory.getLog(BareTree.class);

    /// 编号为主键的节点索引(id -> dynamicObject)
    private Map<String, DynamicObject> idIndex;

    /// 父节点->多个子节点的映射
    private Map<String, List<String>> pChildMap;

    /**
     * Holds only nodes reachable from the chosen root. It is filled after root selection and
     * extended by buildIndexForNewNode.
     */
    private Map<String, ITreeNode<DynamicObject>> idNodeIndex;

    /// 别名组和节点（可能有多个，考虑共享维度的同时标记）
    private Map<String, List<ITreeNode<DynamicObject>>> aliasNodeIndex = new HashMap<>(16) ;

    /// 记录被遍历过的ID，防止重复遍历
    private Set<String> _usedIds = new HashSet<>(16) ;

    /// 遍历出来的树的根节点
    private BareTreeNode root;


    /**
     * 根据给定的成员构造一棵树
     * @param members 数据装载
     */
    public BareTree(Collection<DynamicObject> members) {
        // The field initializers, including the extract functions declared further down, run
        // before this body, so extractIdF and the others are already set here.
        Objects.requireNonNull(members, "parameter members is null");
        idIndex = new HashMap<>(members.size()) ;
        pChildMap = new HashMap<>(16);
        List<String> possibleTreeRoots = new ArrayList<>(2) ;
        members
                .stream()
                .forEach(x -> {
                    String id = extractIdF.apply(x);
                    // When an id repeats, the first member seen wins and later ones are ignored,
                    // both as nodes and as children of their parent.
                    if (idIndex.containsKey(id)) {
                        LOG.info("there is duplicated member id " + id + " in current provided data, would be skipped.");
                        return ;
                    }
                    idIndex.put(id, x);
                    String parentId = extractParentIdF.apply(x);
                    // A member with no parent (the extractor returns "") is a root candidate;
                    // every other member is filed under its parent id even if that parent is not
                    // in the collection.
                    if (StringUtils.isEmpty(parentId)) {
                        possibleTreeRoots.add(id);
                    } else {
                        if (Objects.isNull(pChildMap.get(parentId))) {
                            pChildMap.put(parentId, new ArrayList<>(4));
                        }
                        pChildMap.get(parentId).add(id) ;
                    }
                });
        if (possibleTreeRoots.isEmpty()) {
            throw new IllegalStateException("can not find the root member from given members.");
        }
        // Each candidate root is expanded depth-first. _usedIds is shared across candidates, so a
        // member already placed under an earlier root is not placed again under a later one.
        List<BareTreeNode> possibleTrees = possibleTreeRoots.stream().map(rootId -> {
            DynamicObject rootValue = idIndex.get(rootId);
            BareTreeNode rootNode = new BareTreeNode(String.valueOf(rootId), extractNameF.apply(rootValue), rootValue);
            _usedIds.add(rootId) ;
            buildChild(rootNode);
            return rootNode ;
        }).collect(Collectors.toList());
        // Several candidate roots form separate trees. The one with the most nodes becomes the
        // root, and the members of the others are left out of idNodeIndex and aliasNodeIndex.
        if (possibleTreeRoots.size() == 1) {
            this.root = possibleTrees.get(0) ;
        } else  {
            // 这里必须找到一个节点最多的，作为目标根节点
            List<Integer> subTreeCoverNodeCnts = possibleTrees.stream().map(x -> {
                AtomicInteger nodeCnt = new AtomicInteger(0) ;
                preTravel(x, n->{ nodeCnt.incrementAndGet();});
                return nodeCnt.get() ;
            }).collect(Collectors.toList());
            int maxNodeCnt = Collections.max(subTreeCoverNodeCnts);
            // With a tie, the loop keeps overwriting root, so the last tree with the maximum count
            // wins. For example, counts [5, 3, 5] select the third tree.
            for (int i =0;i< possibleTrees.size(); ++i) {
                if (subTreeCoverNodeCnts.get(i) == maxNodeCnt) {
                    this.root = possibleTrees.get(i);
                }
            }
        }
        this.idNodeIndex = new HashMap<>(idIndex.size()) ;
        // 同时构建id映射和别名映射
        preTravelByConsumer(x-> {
            idNodeIndex.put(x.getId(), x);
            String alias = x.getName() ;
            if (Objects.isNull(aliasNodeIndex.get(alias))) {
                aliasNodeIndex.put(alias, new ArrayList<>(2));
            }
            aliasNodeIndex.get(alias).add(x);
        });
    }

    private void preTravelByConsumer(Consumer<ITreeNode<DynamicObject>> consumer) {
        this.preTravel(consumer);
    }

    /**
     * 先序遍历，根节点是bare tree 自动推断得到的根
     */
    public void preTravel(Consumer<ITreeNode<DynamicObject>> consumer) {
        preTravel(root, consumer);
    }

    /**
     * Pre-order from an arbitrary node: the node first, then each child subtree in child order. It
     * alternates with preTravel2, which does the same work.
     */
    public void preTravel(ITreeNode<DynamicObject> node,Consumer<ITreeNode<DynamicObject>> consumer){
        consumer.accept(node);
        for (ITreeNode<DynamicObject> child : node.getChildren()) {
            preTravel2(child,consumer);
        }
    }

    public void preTravel2(ITreeNode<DynamicObject> node, Consumer<ITreeNode<DynamicObject>> consumer) {
        consumer.accept(node);
        for (ITreeNode<DynamicObject> child : node.getChildren()) {
            this.preTravel(child, consumer);
        }
    }

    /**
     * Post-order from the inferred root: children are visited before their parent, so a consumer
     * sees every descendant before the node itself.
     */
    public void postTravel(Consumer<ITreeNode<DynamicObject>> consumer) {
        this._postTravel(root, consumer);
    }

    public Optional<ITreeNode<DynamicObject>> getNodeById(String id) {
        return Optional.ofNullable(idNodeIndex.get(id));
    }

    public List<ITreeNode<DynamicObject>> getNodeByAlias(String alias) {
        // A missing alias returns the shared immutable empty list, so callers must not add to the
        // result.
        return aliasNodeIndex.getOrDefault(alias, Collections.EMPTY_LIST);
    }

    /**
     * 后序遍历，自底向上
     */
    private void _postTravel(ITreeNode<DynamicObject> node, Consumer<ITreeNode<DynamicObject>> consumer) {
        for (ITreeNode<DynamicObject> child : node.getChildren()) {
            _postTravel(child, consumer);
        }
        consumer.accept(node);
    }

    // 构建子节点, DFS即可
    private void buildChild(BareTreeNode parentNode) {
        // Children keep the order in which members appeared in the input. Because _usedIds.add
        // returns false for an id already seen, a repeated child reference is attached only once,
        // and a child is not revisited if one turns up again further down.
        List<String> childIds = pChildMap.getOrDefault(parentNode.getId(), Collections.EMPTY_LIST);
        for (String cid : childIds) {
            if (_usedIds.add(cid)) {
                DynamicObject nodeValue = idIndex.get(cid);
                BareTreeNode node = new BareTreeNode(cid, extractNameF.apply(nodeValue), nodeValue);
                parentNode.addChild(node);
                buildChild(node);
            }
        }
    }

    /**
     * 构建新节点的缓存索引
     * @param newNode 节点
     */
    private void buildIndexForNewNode(ITreeNode<DynamicObject> newNode) {
        // Requires the node to already have a parent, because its parent id is read next. All four
        // indexes are updated so that getNodeById, getNodeByAlias and later syncs treat the node
        // like one loaded at construction.
        Objects.requireNonNull(newNode) ;
        String nodeId = newNode.getId() ;
        String parentNodeId = newNode.getParent().getId() ;
        // 构建ID映射和父子ID映射
        idIndex.put(nodeId, newNode.getData()) ;
        if (!pChildMap.containsKey(parentNodeId)) {
            pChildMap.put(parentNodeId, new ArrayList<>(8));
        }
        pChildMap.get(parentNodeId).add(nodeId) ;
        String nodeName = newNode.getName();
        if (!aliasNodeIndex.containsKey(nodeName)) {
            aliasNodeIndex.put(nodeName, new ArrayList<>(8)) ;
        }
        aliasNodeIndex.get(nodeName).add(newNode);
        idNodeIndex.put(nodeId, newNode);
    }

    /**
     * Narrows the nodes under one number to those for which StructHelper.isShareType is true.
     */
    public List<ITreeNode<DynamicObject>> listSharedNodesByAlias(String specificAlias) {
        return getNodeByAlias(specificAlias).stream()
                .filter(x -> StructHelper.isShareType(x.getData()))
                .collect(Collectors.toList());
    }

    /**
     * 同步共享成员的结构：找到与源节点同名的所有共享节点，逐个同步其下级结构
     * @param sourceTreeNode 源节点
     * @return 合并后的同步结果，没有同名共享节点时为空
     */
    public Optional<StructSyncResult> syncShareStructure(ITreeNode<DynamicObject> sourceTreeNode) {
        // 寻找这个节点的所有同名共享节点(alias)
        String sourceAlias = sourceTreeNode.getData().getString("number");
        // Each shared node with the same number is a separate mirror; each gets its own sync, and
        // the results are merged into one.
        List<ITreeNode<DynamicObject>> mirrorSharedNodes = listSharedNodesByAlias(sourceAlias) ;
        if (mirrorSharedNodes.isEmpty()) return Optional.empty();
        StructSyncResult combineSyncResult = new StructSyncResult();
        mirrorSharedNodes.stream()
                .forEach(sharedMirrorNode -> {
                    combineSyncResult.merge(syncShareStructure(sourceTreeNode, sharedMirrorNode));
                });
        return Optional.of(combineSyncResult);
    }

    /**
     * 对于给定的源节点，先序遍历其下级，在镜像共享节点下找不到对应节点时补建共享成员
     * @param sourceTreeNode 关联的源
     * @param mirrorSharedNode 关联的镜像，who related by the same alias with source tree node
     * @return 新增及变更的成员
     */
    private StructSyncResult syncShareStructure(ITreeNode<DynamicObject> sourceTreeNode, ITreeNode<DynamicObject> mirrorSharedNode) {
        // Both checks run before any work. A shared source node or an unshared mirror throws
        // IllegalStateException.
        Preconditions.checkState(Objects.nonNull(sourceTreeNode) && !StructHelper.isShareType(sourceTreeNode.getData()), "the source node must be not null and not be shared type.");
        Preconditions.checkState(Objects.nonNull(mirrorSharedNode) && StructHelper.isShareType(mirrorSharedNode.getData()), "the mirror node must be not null and be shared type.");
        StructSyncResult structSyncResult = new StructSyncResult();
        // 需要确保其number相同
        if (sourceTreeNode != null && mirrorSharedNode != null) {
            Preconditions.checkState(StructHelper.getNumber(sourceTreeNode.getData()).equals(StructHelper.getNumber(mirrorSharedNode.getData())), "the mirror node must be the same number with source node");
            // source id -> mirror ids
            Map<String, Set<String>> sourceToMirrorId = new HashMap<>(16);
            // 第一步，构造镜像下共享节点的映射(source id -> share mirror ids)
            preTravel(mirrorSharedNode, mnode -> {
                if (StructHelper.isShareType(mnode.getData())) {
                    Long mid = mnode.getData().getLong("id");
                    String sourceId = StructHelper.getSourceId(mnode.getData()) ;
                    if (!sourceToMirrorId.containsKey(sourceId)) {
                        sourceToMirrorId.put(sourceId, new HashSet<>(2)) ;
                    }
                    sourceToMirrorId.get(sourceId).add(String.valueOf(mid));
                }
            });

            // 源节点id -> 已确定的镜像节点id
            BiMap<String, String> definedSourceToMirrorId = HashBiMap.create();
            // Records which mirror node stands for each source node visited so far, starting with
            // the source and mirror roots; new members are attached under these.
            definedSourceToMirrorId.put(sourceTreeNode.getId(), mirrorSharedNode.getId());

            // Pre-order is required: a node's parent is always visited before the node, so the
            // parent's mirror id is already in definedSourceToMirrorId when the node needs it.
            preTravel(sourceTreeNode, snode -> {
                if (sourceTreeNode == snode) return ; // skip the current

                // Shared nodes inside the source subtree are resolved to the member they copy, so
                // a node and its own source map to the same mirror copies.
                String sourceId = !StructHelper.isShareType(snode.getData())? snode.getId(): StructHelper.getSourceId(snode.getData());
                // parent id
                ITreeNode<DynamicObject> _snodeParent = snode.getParent() ;
                String sourceParentSourceId = !StructHelper.isShareType(_snodeParent.getData())? _snodeParent.getId() : StructHelper.getSourceId(_snodeParent.getData());
                Set<String> possibleMirrorIds = sourceToMirrorId.getOrDefault(sourceId, Collections.EMPTY_SET);

                Function<String, String> mirrorParentMatchF = (mirrorId) -> {
                    ITreeNode<DynamicObject> possibleMirrorNode = idNodeIndex.get(mirrorId) ;
                    // 返回镜像父节点记录的源id，如果不是共享那么节点id就是源id
                    ITreeNode<DynamicObject> _mirrorParent = possibleMirrorNode.getParent() ;
                    return !StructHelper.isShareType(_mirrorParent.getData()) ? _mirrorParent.getId() :
                            StructHelper.getSourceId(_mirrorParent.getData()) ;
                };

                // 如果有含义相同的source parent ，那么就是说明已有映射节点了
                Optional<String> mirrorNodeId = possibleMirrorIds.stream().filter(id -> sourceParentSourceId.equals(mirrorParentMatchF.apply(id))).findFirst();
                if (!mirrorNodeId.isPresent()) { // 查找不到，就新增共享节点
                    // Example: source A(1) has child B(2) and grandchild C(3), and mirror A'(10)
                    // has shared child B'(11) copied from 2. B matches 11 and maps 2 to 11. C has
                    // no candidate, so it is created under definedSourceToMirrorId.get("2"), which
                    // is "11".
                    String mirrorParentId = definedSourceToMirrorId.get(_snodeParent.getId()) ;
                    Preconditions.checkState(StringUtils.isNotEmpty(mirrorParentId), "logic error");

                    Long newId = DBServiceHelper.genGlobalLongId() ;
                    DynamicObject newMember = (DynamicObject) OrmUtils.clone(snode.getData(), snode.getData().getDataEntityType(), true, true);
                    ITreeNode<DynamicObject> mirrorParent = getNodeById(mirrorParentId).get();
                    // The clone gets a fresh global id and is marked as shared storage. copyfrom
                    // points at the resolved source member, so copying a shared node still refers
                    // back to its source member.
                    newMember.set("id", newId);
                    newMember.set("storagetype", StorageTypeEnum.SHARE.index);
                    newMember.set("parent", mirrorParent.getData());
                    newMember.set("copyfrom", idNodeIndex.get(sourceId).getData());
                    // Level and long number come from the mirror parent, not from the source. For
                    // example, a mirror parent at level 3 with long number "A!B" gives level 4 and
                    // "A!B!C".
                    newMember.set("level", mirrorParent.getData().getInt("level")+1);
                    newMember.set("modifytime", new Date());
                    newMember.set("longnumber", mirrorParent.getData().getString("longnumber") + "!" + snode.getData().getString("number"));
                    newMember.set("isleaf", snode.getData().getBoolean("isleaf"));

                    // 对于上一级的父节点，需要将叶子状态更新为非叶子
                    DynamicObject parentMember = mirrorParent.getData();
                    // The mirror parent now has at least one child, so it is marked non-leaf and
                    // reported alongside the new member.
                    parentMember.set("isleaf", false);
                    structSyncResult.addNewMember(parentMember);
                    structSyncResult.addNewMember(newMember);
                    // 把新增节点也同步到内部结构中
                    BareTreeNode newNode = new BareTreeNode(newId.toString(), extractNameF.apply(newMember), newMember, mirrorParent);
                    buildIndexForNewNode(newNode);
                    if (!sourceToMirrorId.containsKey(sourceId)) {
                        sourceToMirrorId.put(sourceId, new HashSet<>(2)) ;
                    }
                    // The new id is added as a mirror copy of sourceId, so a later source node
                    // copied from the same member can match it.
                    sourceToMirrorId.get(sourceId).add(String.valueOf(newId));
                    // 为了保证后面的节点能够找到对应的镜像父节点
                    definedSourceToMirrorId.put(snode.getId(), String.valueOf(newId));
                } else {
                    if (!sourceToMirrorId.containsKey(sourceId)) {
                        sourceToMirrorId.put(sourceId, new HashSet<>(2)) ;
                    }
                    sourceToMirrorId.get(sourceId).add(mirrorNodeId.get());
                    // forcePut is used because BiMap values must be unique. If the matched mirror
                    // id is already bound to another source node, that older entry is dropped
                    // instead of throwing.
                    definedSourceToMirrorId.forcePut(snode.getId(), mirrorNodeId.get());
                }
            });
        }
        return structSyncResult;
    }

    public ITreeNode<DynamicObject> getRootNode() {
        return root ;
    }

    /**
     * 获取当前节点和底层最深节点的层级差距
     * @param sourceTreeNode
     * @return
     */
    public int computeLevelSpan(ITreeNode<DynamicObject> sourceTreeNode) {
        // Uses the stored "level" field rather than counting depth. For example, a node at level 2
        // whose deepest descendant is at level 5 returns 3, and a leaf returns 0.
        int currentLevel = sourceTreeNode.getData().getInt("level") ;
        AtomicInteger maxLevel = new AtomicInteger(currentLevel) ;
        preTravel(sourceTreeNode, x -> {
            int _level = x.getData().getInt("level") ;
            if (_level > maxLevel.get()) {
                maxLevel.set(_level);
            }
        });
        return maxLevel.get() - currentLevel;
    }

    // 各种提取函数
    private volatile Function<DynamicObject, String> extractIdF = x -> x.getString("id");

    private volatile Function<DynamicObject, String> extractNameF = x -> x.getString("number");

    /**
     * The parent field may hold either a raw Long id or a parent DynamicObject. Both are reduced
     * to the id string, and a null parent becomes "", which marks a root candidate.
     */
    private volatile Function<DynamicObject, String> extractParentIdF = x -> {
        if (Objects.isNull(x.get("parent"))) {
            return "";
        }
        return x.get("parent") instanceof Long ? x.getString("parent") : x.getDynamicObject("parent").getString("id");
    };




    /**
     * Collects the members created or changed by a sync, and any marked for deletion, in separate
     * sets.
     */
    public static class StructSyncResult {

        private final Set<DynamicObject> newMembers = new HashSet<>(16) ;

        private final Set<DynamicObject> delMembers = new HashSet<>(16) ;

        /**
         * A null argument is ignored. Otherwise both sets are unioned into this result, which is
         * how the public syncShareStructure combines the results for several mirrors.
         */
        public void merge(StructSyncResult anotherResult) {
            if (Objects.nonNull(anotherResult)) {
                newMembers.addAll(anotherResult.getNewMembers());
                delMembers.addAll(anotherResult.getDelMembers());
            }
        }

        public void addNewMember(DynamicObject newMember) {
            newMembers.add(newMember) ;
        }

        public void addDelMember(DynamicObject delMember) {
            delMembers.add(delMember) ;
        }

        /**
         * Returns the live set rather than a copy, so changes made by the caller affect this
         * result.
         */
        public Set<DynamicObject> getNewMembers() {
            return newMembers;
        }

        public Set<DynamicObject> getDelMembers() {
            return delMembers;
        }
    }

}
