/*
 * Keeps a model's dimension members consistent across the member-tree tables, their change-history
 * rows, the member modify log and the OLAP cube. Read helpers load or query members, mostly
 * leaving out share (copy) nodes. The create paths build tree rows under a parent, give them the
 * next display sequence and a long number derived from the parent, mark the parent as non-leaf,
 * save in a transaction and then register the same members in the cube. The entity (organization)
 * paths also keep business, name and currency change records, side members in the intercompany and
 * MyCompany trees, share nodes linked to their original through copyfrom, and holding-org links
 * set only after a whole batch is saved. A failure inside those transactions marks rollback and is
 * rethrown as a KDBizException carrying only the original message.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.api.CreateEntityDTO;
import kd.fi.bcm.business.dimension.api.UpdateEntityDTO;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MemberServiceHelper {

    /**
     * Watch logger shared by the static methods; the two batch entity methods start its watch on
     * entry and log the full stack text of a failure before rethrowing.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MemberServiceHelper.class);

    /**
     * Loads one full member object that matches the caller's filter; when the entity type has a
     * storage-type field, share nodes are excluded by adding a storagetype != SHARE condition to
     * that filter.
     */
    public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {
        if (DataEntityUtils.isIncludeShareField(entityNum))
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        return BusinessDataServiceHelper.loadSingle(entityNum, fileds, new QFilter[]{filter});
    }


    /**
     * Plain query, not full objects, over the given filters. The share-node exclusion is attached
     * to the first filter only, so the array must hold at least one element whenever the entity
     * has a storage-type field.
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFilter[] filters) {
        if (DataEntityUtils.isIncludeShareField(entity))
            filters[0].and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        return QueryServiceHelper.query(entity, fileds, filters);
    }

    /**
     * Same as the array overload, but the exclusion goes into the builder before it is turned into
     * an array.
     */
    public static DynamicObjectCollection queryBaseMember(String entity, String fileds, QFBuilder filter) {
        if (DataEntityUtils.isIncludeShareField(entity)) {
            filter.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }
        return QueryServiceHelper.query(entity, fileds, filter.toArray());
    }


    /**
     * Returns the first row of the share-excluding query in whatever order the query yields it, or
     * null when nothing matches; further matches are ignored.
     */
    public static DynamicObject queryOneBaseMember(String entity, String fileds, QFBuilder filter) {
        DynamicObjectCollection doc = queryBaseMember(entity, fileds, filter);
        if (doc == null || doc.isEmpty()) {
            return null;

        }
        return doc.get(0);
    }

    /**
     * Resolves the non-share member with the given number in the model, then queries the rows
     * whose parent is that member, one level deep only; with includeSelf the member's own row is
     * ORed in. The first lookup must find a row, because its id is read directly.
     */
    public static DynamicObjectCollection getAllChildrenOfBaseMember(String entityNum, String fields, String number, Object modelId, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        DynamicObject dy = getBaseMember(entityNum, "id", filter);
        QFBuilder qfb = new QFBuilder();
        // The child query matches on parent id alone, so share nodes placed under this member are
        // returned as well.
        qfb.add("parent.id", "=", dy.get("id"));
        if (includeSelf) {
            qfb.or("id", "=", dy.get("id"));
        }
        return QueryServiceHelper.query(entityNum, fields, qfb.toArray());
    }

    /**
     * Every non-share member of one model, returned as plain rows; an entity type without a
     * storage-type field returns all of its rows for the model.
     */
    public static DynamicObjectCollection getAllBaseMember(String entityNum, String fields, Object modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (DataEntityUtils.isIncludeShareField(entityNum))
            filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        return QueryServiceHelper.query(entityNum, fields, new QFilter[]{filter});
    }

    /**
     * Loads one member by id through the platform cache with only the selected fields; unlike the
     * other readers, it applies no share-node exclusion.
     */
    public static DynamicObject queryMemberFromCache(String entityNum, String selectFields, long memberId) {
        return BusinessDataServiceHelper.loadSingleFromCache(memberId, entityNum, selectFields);
    }


    /**
     * Adds several members under one parent of the dimension named dim. For each map entry (number
     * to name) it builds a row in the plain member table and a matching tree row, saves both plus
     * the updated parent in a new transaction, and then creates the members in the cube named by
     * the model's number. Display sequence follows the map's iteration order.
     */
    public static void createMember(long modelid, String dim, Map<String, String> member, long parentid, DimMemTypeEnum type) {
        String cube = QueryDimensionServiceHelper.getModelNumber(modelid);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dim);
        QFilter dimFilterID = QFilter.of("model=? and number=?", modelid, dim);
        DynamicObject dimesion = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{dimFilterID});
        String membertable;
        // The plain member table is derived from the tree entity name. Intercompany trees map to
        // bcm_intercompanymember, and any other tree drops its last four characters, so a tree
        // named bcm_userdefinedmembertree would map to bcm_userdefinedmember.
        String icTreeFragment = "icmembertree";
        if (entity.contains(icTreeFragment))
            membertable = "bcm_intercompanymember";
        else
            membertable = entity.substring(0, entity.length() - 4);
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);
        // The parent gains children, so it stops being a leaf; it is written back in the same
        // transaction as the new rows.
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
        }
        // Sequences continue from the parent's current maximum: if that is 3, three entries get
        // dseq 4, 5 and 6 in map order.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);
        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set("number", number);
            none.set("name", name);
            none.set("model", modelid);
            none.set("dimension", dimesion.getLong("id"));
            nones[i] = none;

            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set("model", modelid);
            noneTree.set("dimension", dimesion.getLong("id"));
            // Tree level is one below the parent and is stored as text here; a parent at level 2
            // gives children level 3.
            noneTree.set("level", String.valueOf(((Integer) parent.get("level")) + 1));
            noneTree.set("member", none);
            noneTree.set("parent", parentid);
            String storagetype = StorageTypeEnum.STORAGE.getOIndex();
            noneTree.set("storagetype", storagetype);
            noneTree.set("datatype", "0");//数据类型
            noneTree.set("aggoprt", "1");//聚合操作
            noneTree.set("isleaf", true);
            // The long number joins the parent's long number and the new number with '!': a parent
            // path P!Q and a new number R give P!Q!R.
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set("number", number);
            noneTree.set("name", name);
            noneTree.set("issysmember", type.getIndex());
            seq++;
            noneTree.set("dseq", seq);

            noneTrees[i] = noneTree;
            i++;
        }
        // requiresNew runs these writes in their own transaction, apart from any caller
        // transaction. The cube call comes last, so a failed save never reaches the cube, while a
        // cube failure still rolls the saves back.
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[]{parent});
                // Each cube entry is a tuple of member number, aggregation sign and parent number;
                // the parent number is resolved from the tree entity through
                // DimensionServiceHelper.
                List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(Tuple.create(treeMember.getString("number"),
                            treeMember.getInt("aggoprt"),
                            DimensionServiceHelper.getMemberNumber(entity, treeMember.get("parent"))));
                }
                OlapServiceHelper.batchCreateDimensionMembers(cube, dim, list);
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Loads full entity-tree objects of one consolidation scheme in a model, skipping temp-saved
     * ones, together with their business and name change collections. Given a modifyTime, the
     * result is narrowed to rows modified at or after that time, plus any row whose number is in
     * numbers whatever its time. Without a modifyTime, numbers is ignored.
     */
    public static DynamicObject[] getOrgInfoByScheme(String cube, String scheme, Date modifyTime, Set<String> numbers) {
        QFilter filter = new QFilter("model.number", "=", cube);
        filter.and(new QFilter("cslscheme.number", "=", scheme));
        filter.and(new QFilter("status", "!=", OrgStoreStatusEnum.TEMPSAVE.getValue()));
        if (modifyTime != null) {
            // The time and number conditions are ORed together before being ANDed onto the scheme
            // filter, so the model, scheme and status limits still apply to the listed numbers.
            QFilter mFilter = new QFilter("modifytime", ">=", modifyTime);
            if (CollectionUtils.isNotEmpty(numbers)) {
                mFilter.or(new QFilter("number", "in", numbers));
            }
            filter.and(mFilter);
        }
        String fields = "id,number,name,simplename,longnumber,shownumber,orgcode,parent.id,parent.number,parent.name,creator.id,createtime," +
                "modifier.id,modifytime,enable,status,masterid,storagetype,aggoprt,isindependentorg,ctrlorg,currency.number,currency.name,isinnerorg,entitypart,isclearorg,isleaf,description," +
                "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,bizchangerds.bizmodifier,bizchangerds.bizmodifier.id,bizchangerds.bizmodifytime," +
                "namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,namechangerds.namemodifier,namechangerds.namemodifier.id,namechangerds.namemodifytime";
        return BusinessDataServiceHelper.load("bcm_entitymembertree", fields, new QFilter[]{filter});
    }

    //返回字段： orgnumber,orgpnumber,ismerge,year.number,period.number,scenario.number,modifytime；键为 上级编码|组织编码
    @SuppressWarnings("unchecked")
    public static Multimap<String, DynamicObject> getAllMergeStructInfo(String cube, String scene) {
        // Cached per thread under a key built from cube and scene, so repeated calls within one
        // thread query only once. Each row is filed under "parent number|org number", and one key
        // can hold several rows, for example one per year and period.
        return ThreadCache.get("getAllMergeStructInfo_" + cube + scene, () -> {
            QFBuilder qfBuilder = new QFBuilder("model.number", "=", cube);
            qfBuilder.add("scenario.number", "=", scene);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge,year.number,period.number," +
                            "scenario.number,modifytime"
                    , qfBuilder.toArray());
            Multimap<String, DynamicObject> multimap = HashMultimap.create();
            for (DynamicObject obj : docs) {
                multimap.put(obj.getString("orgpnumber") + "|" + obj.getString("orgnumber"), obj);
            }
            return multimap;
        });
    }

    /**
     * 批量新增维度成员
     *
     * @param entityName 往来组织或自定义维度成员树
     * @param modelId    模型ID
     * @param dimId      维度ID
     * @param members    成员 key编码，value名称
     * @param parentId   父节点
     * @param type       系统成员标识
     */
    public static void batchCreateMembers(String entityName, long modelId, long dimId, Map<String, String> members, long parentId, DimMemTypeEnum type, DefinedImpSourceEnum source, DimMemberOperateTypeEnum operateType) {
        // A null or empty map returns without writing anything. So does any entity name other than
        // the intercompany and user-defined trees, and a parent id that does not load.
        if (members == null || members.isEmpty()) {
            return;
        }
        if (!"bcm_icmembertree".equals(entityName) && !"bcm_userdefinedmembertree".equals(entityName)) {
            return;
        }
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, entityName);
        if (parent == null) {
            return;
        }
        // Intercompany members may only be added under the node numbered ICOEntity; any other
        // parent is rejected before anything is written.
        if ("bcm_icmembertree".equals(entityName) && !"ICOEntity".equals(parent.getString("number"))) {
            throw new KDBizException(ResManager.loadKDString("只允许在外部往来组织下新增成员。", "MemberServiceHelper_2",
                    "fi-bcm-business", new Object[0]));
        }
        // One exists query covers every requested number in the dimension; if any of them is
        // already present, the whole batch is refused.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimId));
        filter.and(new QFilter("number", "in", members.keySet()));
        if (QueryServiceHelper.exists(entityName, new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadKDString("“编码”已存在。", "MemberServiceHelper_1",
                    "fi-bcm-business", new Object[0]));
        }
        // The parent is added only when it has to change from leaf to non-leaf, so a parent that
        // is already non-leaf is not rewritten.
        List<DynamicObject> parents = new ArrayList<>(16);
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
            parents.add(parent);
        }
        // Sequence starts above the parent's highest dseq. With no children, getMaxSeqByParent
        // reports 1, so the first new child gets dseq 2.
        int seq = getMaxSeqByParent(entityName, modelId, parentId);
        List<DynamicObject> memberTrees = new ArrayList<>(members.size());
        List<Tuple<String, Integer, String>> memberList = new ArrayList<>(memberTrees.size());
        for (Map.Entry<String, String> entry : members.entrySet()) {
            seq++;
            DynamicObject memberTree = initCommonDyObject(entityName, modelId, dimId, entry.getKey(), entry.getValue(), parent, seq);
            // A null type falls back to the non-system marker.
            memberTree.set("issysmember", type == null ? DimMemTypeEnum.UNSYSMEM.getIndex() : type.getIndex());
            memberTree.set("source", source);
            if ("bcm_userdefinedmembertree".equals(entityName)) {
                memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
            }
            memberTrees.add(memberTree);
            // Cube entries always use the ADD aggregation sign and the parent's number, matching
            // the tree rows built above.
            memberList.add(Tuple.create(entry.getKey(), AggOprtEnum.ADD.getIntSign(), parent.getString("number")));
        }
        // The saves and the log insert run in a new transaction before the cube call. Any
        // exception, including one from the cube, marks it for rollback and is rethrown as a
        // KDBizException with only the original message.
        try (TXHandle th = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(memberTrees.toArray(new DynamicObject[0]));
                if (!parents.isEmpty()) {
                    SaveServiceHelper.save(parents.toArray(new DynamicObject[0]));
                }
                modifyLog(modelId, dimId, members, operateType);
                OlapServiceHelper.batchCreateDimensionMembers(MemberReader.findModelNumberById(modelId), MemberReader.getDimensionNumById(dimId), memberList);
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Builds an unsaved tree row under parent with the defaults shared by the create paths: stored
     * (non-share), ADD aggregation, leaf, level one below the parent, long number parent!number
     * and the given dseq. Callers override storagetype, aggoprt and other fields afterwards where
     * they differ. The parent must carry id, level and longnumber.
     */
    private static DynamicObject initCommonDyObject(String entityName, long modelId, long dimId, String number, String name, DynamicObject parent, int seq) {
        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("number", number);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
        memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
        memberTree.set("isleaf", true);
        memberTree.set("longnumber", parent.get("longnumber") + "!" + number);
        memberTree.set("level", parent.getInt("level") + 1);
        memberTree.set("parent", parent.getLong("id"));
        memberTree.set("dseq", seq);
        return memberTree;
    }

    /**
     * Reads only the single highest dseq among the parent's direct children in the model, sorted
     * descending with a limit of 1.
     */
    public static int getMaxSeqByParent(String entityName, long modelId, long parentId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        DynamicObjectCollection docs = QueryServiceHelper.query(entityName, "dseq", new QFilter[]{filter}, "dseq desc", 1);
        // An empty result yields 1, not 0, so a caller that adds one before use starts its
        // children at 2.
        return docs.size() == 0 ? 1 : docs.get(0).getInt("dseq");
    }

    /**
     * Writes one modify-log row per map entry (number to name) in a single batch insert, recording
     * the current user and login IP. The previous-name argument is null and the new name is the
     * entry's value.
     */
    public static void modifyLog(long modelId, long dimension, Map<String, String> members, DimMemberOperateTypeEnum operateType) {
        // A null operate type is logged as a batch creation.
        if (operateType == null) {
            operateType = DimMemberOperateTypeEnum.BATCH_CREATE;
        }
        List<DynamicObject> logs = new ArrayList<>(members.size());
        for (Map.Entry<String, String> entry : members.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId,
                    dimension, null, number, name, operateType.getValue(), operateType.getName(),
                    null, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
            logs.add(modifyLog);
        }
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
    }

    /**
     * Copies an org's current name, short name and change history to every entity-tree node of the
     * model whose copyfrom points at it. Each node is loaded in full and stamped with the current
     * user and time, and all of them are saved in one call at the end. The org object must have
     * its name and business change collections and parent.number loaded.
     */
    public static void syncChangeRecord(long modelId, DynamicObject entity) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("copyfrom", "=", entity.getLong("id")));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_entitymembertree", "id", filter.toArray());
        List<DynamicObject> nodes = new ArrayList<>(docs.size());
        DynamicObjectCollection bizChangeRds = entity.getDynamicObjectCollection("bizchangerds");
        DynamicObjectCollection nameChangeRds = entity.getDynamicObjectCollection("namechangerds");
        // One full load per node; many copies mean as many loads.
        for (DynamicObject doc : docs) {
            DynamicObject node = BusinessDataServiceHelper.loadSingle(doc.getLong("id"), "bcm_entitymembertree");
            node.set("name", entity.getString("name"));
            node.set("simplename", entity.getString("simplename"));
            node.set("modifier", RequestContext.get().getCurrUserId());
            node.set("modifytime", TimeServiceHelper.now());

            DynamicObjectCollection nameRecords = new DynamicObjectCollection();
            // Rows are deep-cloned so each node owns its own name-change entries rather than
            // sharing the org's row objects; the node's earlier name history is replaced, not
            // merged.
            nameChangeRds.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
            node.set("namechangerds", nameRecords);

            // Business change history is copied only to a node whose parent has the same number as
            // the org's own parent; nodes under other parents keep their own business records.
            if (node.getString("parent.number").equals(entity.getString("parent.number"))) {
                DynamicObjectCollection bizRecords = new DynamicObjectCollection();
                bizChangeRds.forEach(s -> bizRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
                node.set("bizchangerds", bizRecords);
            }
            nodes.add(node);
        }
        if (!nodes.isEmpty()) {
            SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Creates a batch of organizations in the entity dimension of a model under one consolidation
     * scheme. The first pass checks and saves each org in list order and collects cube entries on
     * the side. The second pass links holding orgs, which may themselves be in the batch. Then the
     * parent snapshots are updated, the cube is extended and a share-structure resync is started.
     * Everything runs in one required transaction, so one bad org undoes the whole batch.
     */
    public static void batchCreateEntity(String modelNum, String schemeNum, List<CreateEntityDTO> orgs) {
        logger.startWatch();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", schemeNum));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6",
                    "fi-bcm-business", new Object[0]));
        }
        long schemeId = scheme.getLong("id");
        // Cube work collected in the first pass: new entity members with their aggregation sign
        // under the Entity root, "parent_number" link strings for both new and share nodes, and
        // new intercompany and MyCompany members.
        List<Tuple<String, Integer, String>> members = new ArrayList<>(orgs.size());
        List<String> pMembers = new ArrayList<>(orgs.size());
        List<Tuple<String, Integer, String>> icMembers = new ArrayList<>(orgs.size());
        List<Tuple<String, Integer, String>> myCompanyMembers = new ArrayList<>(orgs.size());
        // Parent snapshots loaded per org with the leaf flag cleared; a parent with several new
        // children appears once for each child.
        List<DynamicObject> parents = new ArrayList<>(16);
        // TX.required joins an enclosing transaction when one exists and otherwise starts one.
        try (TXHandle tx = TX.required()) {
            try {
                orgs.forEach(org -> {
                    String number = org.getNumber();
                    String name = org.getName();
                    String checkMsg = DimensionUtils.checkNumber(number);
                    if (checkMsg != null) {
                        throw new KDBizException(checkMsg);
                    }
                    // The parent must be a non-share node with the given number in this scheme; it
                    // is read through the cache.
                    DynamicObject parent = getEntity(modelId, schemeId, org.getParentNum());
                    if (parent == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("上级组织[%s]在当前视图不存在。", "MemberServiceHelper_4",
                                "fi-bcm-business", new Object[0]), org.getParentNum()));
                    }
                    // The snapshot is marked non-leaf here but written back only in bulk, after
                    // both passes.
                    parent.set("isleaf", "0");
                    parents.add(parent);
                    long pid = parent.getLong("id");
                    OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue(org.getChangeType());
                    // 不限视图查询同编码的非共享组织
                    DynamicObject entity = getEntity(modelId, 0L, number);
                    // The requested storage type chooses the path: SHARE makes a copy of the
                    // existing org under the new parent, and any other type creates a new org.
                    StorageTypeEnum storageType = StorageTypeEnum.getStorageTypeEnumByIndex(org.getStorageType());
                    // Duplicate rules differ by path. A share copy is refused only when a node
                    // with that number already sits under this parent. A new org is refused when a
                    // non-share org with that number exists anywhere in the model, in any scheme.
                    if (storageType == StorageTypeEnum.SHARE && entityExist(modelId, pid, number)
                            || (storageType != StorageTypeEnum.SHARE && entity != null)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("当前组织[%s]已存在。", "MemberServiceHelper_5",
                                "fi-bcm-business", new Object[0]), number));
                    }
                    // Next sequence under the parent: existing children with a highest dseq of 5
                    // give 6, and a parent with no children gives 2.
                    int seq = getMaxSeqByParent("bcm_entitymembertree", modelId, pid) + 1;
                    Date now = TimeServiceHelper.now();
                    long userId = RequestContext.get().getCurrUserId();
                    // The effect date is truncated to the day before it is checked against the
                    // model's date rules; any non-empty message rejects the org.
                    Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                    String message = EntityVersioningUtil.checkModelDate(modelId, effectDate);
                    if (StringUtils.isNotEmpty(message)) {
                        throw new KDBizException(message);
                    }
                    if (storageType == StorageTypeEnum.SHARE) {
                        // Clones the original non-share org found above, then points the clone at
                        // the new parent and the parent's scheme; this path needs that original to
                        // exist.
                        DynamicObject shareTree = (DynamicObject) OrmUtils.clone(entity, entity.getDataEntityType(), true, true);
                        shareTree.set("parent", parent);
                        // copyfrom holds only the original's id, in a bare object of the tree
                        // type; syncChangeRecord later queries this field to find the copies.
                        DynamicObject copyFrom = new DynamicObject(shareTree.getDynamicObjectType());
                        copyFrom.set("id", entity.getLong("id"));
                        shareTree.set("copyfrom", copyFrom);
                        shareTree.set("cslscheme", parent.getLong("cslscheme.id"));
                        shareTree.set("storagetype", StorageTypeEnum.SHARE.getOIndex());
                        // Share copies get system-member value 4 and take their level, long number
                        // and dseq from the new parent, as a new child would.
                        shareTree.set("issysmember", 4);
                        shareTree.set("dseq", seq);
                        shareTree.set("level", parent.getInt("level") + 1);
                        shareTree.set("longnumber", parent.get("longnumber") + "!" + number);
                        shareTree.set("modifytime", now);
                        shareTree.set("createtime", now);
                        shareTree.set("modifier", userId);
                        shareTree.set("creator", userId);
                        // 业务生效日期记录
                        DynamicObjectCollection bizRecords = shareTree.getDynamicObjectCollection("bizchangerds");
                        // A business change record with seq 1, the requested change type and the
                        // effect day is appended to whatever business rows the clone carries.
                        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                        bizRecord.set("changetype", changeType.getValue());
                        bizRecord.set("bizeffdate", effectDate);
                        bizRecord.set("bizmodifier", userId);
                        bizRecord.set("bizmodifytime", now);
                        bizRecord.set("seq", 1);
                        bizRecords.add(bizRecord);
                        // 待更新或添加父组织信息
                        pMembers.add(parent.getString("number") + "_" + number);
                        // The copy gets its own part row before it is saved; share copies add only
                        // a parent link string, not a new cube member.
                        createEntityPart(shareTree);
                        SaveServiceHelper.save(new DynamicObject[]{shareTree});
                    } else {
                        //验证币别是否存在
                        DynamicObject currency = getBDCurrency(org.getCurrency());
                        // The currency must be an audited, enabled base currency; an unknown or
                        // disabled code rejects the org.
                        if (currency == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("币别[%s]不存在。", "MemberServiceHelper_7",
                                    "fi-bcm-business", new Object[0]), org.getCurrency()));
                        }
                        // The aggregation sign from the request is mapped to its integer form,
                        // which is used both on the tree row and in the cube entry.
                        int aggOprt = AggOprtEnum.getAggOprtEnumBySign(org.getAggoprt()).getIntSign();
                        DynamicObject memberTree = initCommonDyObject("bcm_entitymembertree", modelId, dimId, number, name, parent, seq);
                        memberTree.set("storagetype", storageType.getOIndex());
                        memberTree.set("aggoprt", aggOprt);
                        // These two checks run after the row is built but before it is saved, so a
                        // rejected org leaves no row behind; the throw also rolls back the earlier
                        // orgs of the batch.
                        if (org.isInnerOrg() && org.isOuterOrg()) {
                            throw new KDBizException(ResManager.loadKDString("不能同时为内外部往来组织。", "MemberServiceHelper_8",
                                    "fi-bcm-business", new Object[0]));
                        }
                        // 独立法人不允许设置控股组织
                        if (org.isIndependentOrg() && StringUtils.isNotEmpty(org.getCtrlOrg())) {
                            throw new KDBizException(ResManager.loadKDString("独立法人不允许设置控股组织。", "MemberServiceHelper_9",
                                    "fi-bcm-business", new Object[0]));
                        }
                        memberTree.set("simplename", org.getSimpleName());
                        memberTree.set("cslscheme", scheme.getLong("id"));
                        memberTree.set("shownumber", number);
                        memberTree.set("isclearorg", org.isClearOrg());
                        memberTree.set("isinnerorg", org.isInnerOrg());
                        memberTree.set("isouterorg", org.isOuterOrg());
                        memberTree.set("isindependentorg", org.isIndependentOrg());
                        memberTree.set("description", org.getDescription());
                        memberTree.set("currency", currency.getLong("id"));
                        // Change records are seeded only after name, simple name and currency are
                        // set, because createChangeRecord copies those current values into the
                        // first records.
                        createChangeRecord(memberTree, changeType, effectDate);
                        createEntityPart(memberTree);
                        SaveServiceHelper.save(new DynamicObject[]{memberTree});
                        // Every new org enters the cube list with parent Entity; the link to its
                        // actual parent is carried by the "parent_number" string added next.
                        members.add(new Tuple<>(number, aggOprt, "Entity"));
                        pMembers.add(parent.getString("number") + "_" + number);
                        // Inner orgs go under ICEntity and outer orgs under ICOEntity in the
                        // intercompany tree. A null result (the member already exists or the root
                        // is missing) queues no cube entry.
                        if (org.isOuterOrg() || org.isInnerOrg()) {
                            DynamicObject ic = createICMember(modelId, number, name, org.isInnerOrg());
                            if (ic != null) {
                                icMembers.add(new Tuple<>(number, AggOprtEnum.ADD.getIntSign(), "ICEntity"));
                            }
                        }
                        // A MyCompany member is attempted for every new non-share org, under the
                        // MyCompany root, with the same null rule.
                        DynamicObject myCompany = createMyCompanyMember(modelId, number, name);
                        if (myCompany != null) {
                            myCompanyMembers.add(new Tuple<>(number, AggOprtEnum.ADD.getIntSign(), "MyCompany"));
                        }
                    }
                    // Both paths write a batch-create log row with no previous name.
                    modifyLog(modelId, dimId, number, null, name, DimMemberOperateTypeEnum.BATCH_CREATE);
                });
                // 更新控股组织
                List<DynamicObject> toUpdate = new ArrayList<>(16);
                // This second pass runs after every org of the batch is saved, so a holding org
                // created in the same batch can be found. The holding org must exist as a
                // non-share node in the scheme, or the whole batch fails.
                orgs.forEach(org -> {
                    if (StringUtils.isNotEmpty(org.getCtrlOrg())) {
                        DynamicObject ctrlOrg = getEntity(modelId, schemeId, org.getCtrlOrg());
                        if (ctrlOrg == null) {
                            throw new KDBizException(ResManager.loadKDString("控股组织不存在。", "MemberServiceHelper_10",
                                    "fi-bcm-business", new Object[0]));
                        }
                        // Reloads the non-share org with this number in the scheme and sets its
                        // holding org.
                        DynamicObject entity = getEntity(modelId, schemeId, org.getNumber());
                        entity.set("ctrlorg", ctrlOrg.getLong("id"));
                        toUpdate.add(entity);
                        // A child in this batch took a snapshot of this org as its parent; that
                        // snapshot is written below and must keep the holding org too.
                        parents.stream().filter(p -> p.getLong("id") == entity.getLong("id")).forEach(p -> p.set("ctrlorg", ctrlOrg.getLong("id")));
                    }
                });
                // Write order: holding-org rows first, then the parent snapshots through update,
                // then the cube.
                if (!toUpdate.isEmpty()) {
                    SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
                }
                if (!parents.isEmpty()) {
                    SaveServiceHelper.update(parents.toArray(new DynamicObject[0]));
                }
                // Cube entries are added in this order: new entity members, then parent links,
                // then intercompany and then MyCompany members; each call is skipped when its list
                // is empty.
                if (!members.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.ENTITY.getNumber(), members);
                }
                if (!pMembers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.ENTITY.getNumber(), pMembers.toArray(new String[0]));
                }
                if (!icMembers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), icMembers);
                }
                // After the MyCompany members, the share-node structure resync of the entity tree
                // is handed to BatchProcessHelper.handleAsync, and this method returns without
                // waiting for it.
                if (!myCompanyMembers.isEmpty()) {
                    OlapServiceHelper.batchCreateDimensionMembers(modelNum, DimTypesEnum.MYCOMPANY.getNumber(), myCompanyMembers);
                }
                // 更新共享树结构
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimId));
            } catch (Exception ex) {
                // An exception from either pass or from the cube calls marks the transaction for
                // rollback, is logged with its full stack text and is rethrown as a KDBizException
                // carrying only the message.
                tx.markRollback();
                logger.error("batch create entity fail: " + ThrowableHelper.toString(ex));
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    public static void batchUpdateEntity(String modelNum, String schemeNum, List<UpdateEntityDTO> orgs) {
        // Updates a batch of existing orgs in one scheme. Each org gets a new modifier and time
        // and possibly a new business change record; on a name change it also gets an updated name
        // history and renamed intercompany and MyCompany members. The org is then saved, its
        // copies are synced and a log row is written. Orgs are handled one at a time in list order
        // inside one required transaction, so a failure on any org undoes the earlier ones as
        // well.
        logger.startWatch();
        long modelId = MemberReader.findModelIdByNum(modelNum);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", schemeNum));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("视图编码不存在。", "MemberServiceHelper_6",
                    "fi-bcm-business", new Object[0]));
        }
        long schemeId = scheme.getLong("id");
        // One timestamp and one user id are used for every org in the batch.
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        try (TXHandle tx = TX.required()) {
            try {
                orgs.forEach(org -> {
                    String number = org.getNumber();
                    String name = org.getName();
                    // Only a non-share org with this number in the given scheme can be updated; a
                    // missing one aborts the batch.
                    DynamicObject entity = getEntity(modelId, schemeId, number);
                    if (entity == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("组织[%s]不存在。", "MemberServiceHelper_11",
                                "fi-bcm-business", new Object[0]), number));
                    }
                    // 更新最后维护信息
                    entity.set("modifier", userId);
                    entity.set("modifytime", now);
                    // 业务记录
                    Date effectDate = DateTimeUtils.truncateDate(org.getEffectDate());
                    // When getEnumByValue4Rule yields null, no business change record is added.
                    OrgBizChangeTypeEnum changeType = OrgBizChangeTypeEnum.getEnumByValue4Rule(org.getChangeType());
                    DynamicObjectCollection bizRecords = entity.getDynamicObjectCollection("bizchangerds");
                    // The last business record is the one in force, and the org must already have
                    // at least one.
                    DynamicObject lastBiz = bizRecords.get(bizRecords.size() - 1);
                    // A new record is added only when the change type differs from the last one;
                    // repeating the current type changes nothing, whatever the date.
                    if (changeType != null && !changeType.getValue().equals(lastBiz.getString("changetype"))) {
                        Date lastEffDate = lastBiz.getDate("bizeffdate");
                        // The new effect day must fall after the last record's effect day, as
                        // judged by dayAfter; otherwise the batch fails.
                        if (!DateTimeUtils.dayAfter(effectDate, lastEffDate)) {
                            throw new KDBizException(ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。", "MemberServiceHelper_3",
                                    "fi-bcm-business", new Object[0]));
                        }
                        // The previous record ends the day before the new one starts: if the last
                        // record took effect on day D and the new effect day is D+5, the old
                        // record expires on D+4 and the new one takes the next seq.
                        lastBiz.set("bizexpdate", DateTimeUtils.getDayAround(effectDate, -1));
                        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                        bizRecord.set("changetype", changeType.getValue());
                        bizRecord.set("bizeffdate", effectDate);
                        bizRecord.set("bizmodifier", userId);
                        bizRecord.set("bizmodifytime", now);
                        bizRecord.set("seq", lastBiz.getInt("seq") + 1);
                        bizRecords.add(bizRecord);
                    }
                    // 更新名称记录(生效日期和旧名称生效日期一致则只更新名称)
                    String beforeName = entity.getString("name");
                    // An empty simple name in the request keeps the org's current one.
                    String simpleName = org.getSimpleName();
                    if (StringUtils.isEmpty(org.getSimpleName())) {
                        simpleName = entity.getString("simplename");
                    }
                    // Name history and side-member work run only when the name actually changes;
                    // the simple name is written only together with a changed name.
                    if (!beforeName.equals(name)) {
                        entity.set("name", name);
                        entity.set("simplename", simpleName);
                        DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
                        // The last name record is the one in force and must exist.
                        DynamicObject lastName = record.get(record.size() - 1);

                        Date lastEffDate = lastName.getDate("nameeffdate");
                        // An effect day before the last name record's day is refused; the same day
                        // is allowed and handled below.
                        if (DateTimeUtils.dayBefore(effectDate, lastEffDate)) {
                            throw new KDBizException(ResManager.loadKDString("生效日期不能早于上一条记录的生效日期。", "MemberServiceHelper_3",
                                    "fi-bcm-business", new Object[0]));
                        }
                        // 如果生效日期一致则只更新名称
                        if (!DateTimeUtils.dayEquals(effectDate, lastEffDate) && !beforeName.equals(name)) {
                            // 更新最后一条记录失效日期
                            Date expDate = DateTimeUtils.getDayBefore(effectDate);
                            // 如果失效日期早于生效日期，则替换成生效日期
                            if (expDate.before(lastEffDate)) {
                                expDate = lastEffDate;
                            }
                            // Example: the last name took effect on day D and the new name on D+3,
                            // so the old record expires on D+2 and a new record with the next seq
                            // starts on D+3. For a new day of D+1, the expiry is D, the same as
                            // the old record's start.
                            lastName.set("nameexpdate", expDate);
                            // 添加最新一条记录
                            DynamicObject newRecord = new DynamicObject(lastName.getDynamicObjectType());
                            newRecord.set("namerds", name);
                            newRecord.set("simplenamerds", simpleName);
                            newRecord.set("nameeffdate", effectDate);
                            newRecord.set("namemodifier", userId);
                            newRecord.set("namemodifytime", now);
                            newRecord.set("seq", lastName.getInt("seq") + 1);
                            record.add(newRecord);
                        } else {
                            // On the same effect day the current record is rewritten in place, so
                            // one day never gets a second record.
                            lastName.set("namerds", name);
                            lastName.set("simplenamerds", simpleName);
                            lastName.set("namemodifier", userId);
                            lastName.set("namemodifytime", now);
                        }
                        // 按模型和组织编码查找往来组织、我的公司成员
                        QFilter memberFilter = new QFilter("model", "=", modelId);
                        // Side members are matched by model and org number only, since they were
                        // created with the org's own number.
                        memberFilter.and(new QFilter("number", "=", number));
                        // 如果为内部或外部往来组织则往来组织树中的名称也要更新
                        boolean isInnerOrg = entity.getBoolean("isinnerorg");
                        // The flags come from the stored org, not from the request.
                        boolean isOuterOrg = entity.getBoolean("isouterorg");
                        if (isInnerOrg || isOuterOrg) {
                            // At most one intercompany row is loaded; a missing row is skipped,
                            // and only its name, modifier and time change.
                            DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,name,modifier,modifytime", new QFilter[]{memberFilter});
                            if (Objects.nonNull(icObj)) {
                                icObj.set("name", name);
                                icObj.set("modifier", RequestContext.get().getCurrUserId());
                                icObj.set("modifytime", TimeServiceHelper.now());
                                SaveServiceHelper.update(icObj);
                            }
                        }
                        // 我的公司是只要有关联组织就需要只要名称变更都需要同步更新
                        DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,name,modifier,modifytime", new QFilter[]{memberFilter});
                        // The MyCompany row is renamed whenever one exists for this number,
                        // regardless of the intercompany flags.
                        if (Objects.nonNull(myCompanyObj)) {
                            myCompanyObj.set("name", name);
                            myCompanyObj.set("modifier", RequestContext.get().getCurrUserId());
                            myCompanyObj.set("modifytime", TimeServiceHelper.now());
                            SaveServiceHelper.update(myCompanyObj);
                        }
                    }
                    // The org is saved before its copies are synced, and syncChangeRecord reads
                    // the name and history from this in-memory object, so the copies receive
                    // exactly what was just saved.
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                    // 同步修改由该组织复制出的共享节点的记录
                    syncChangeRecord(modelId, entity);
                    // An EDIT_NAME log row with the old and new names is written for every updated
                    // org, even when the name did not change.
                    modifyLog(modelId, entity.getLong("dimension.id"), number, beforeName, name, DimMemberOperateTypeEnum.EDIT_NAME);
                });
            } catch (Exception e) {
                // As in batchCreateEntity, any failure rolls back the whole batch and is rethrown
                // with only its message.
                tx.markRollback();
                logger.error("batchUpdateEntity fail: " + ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 新增 name change record、biz change record 和 currency change record
     */
    public static DynamicObject createChangeRecord(DynamicObject memberTree, OrgBizChangeTypeEnum changeType, Date effectDate) {
        // Seeds the three histories of a new org with one record each, all with seq 1, effective
        // on effectDate and stamped with the current user and time; the object returned is the
        // same memberTree. name, simplename and currency must be set beforehand, because their
        // current values become the first records.
        Date nowTime = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        // 添加名称变更记录
        DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
        // The first name record copies the row's current name and short name.
        DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
        nameRecord.set("namerds", memberTree.get("name"));
        nameRecord.set("simplenamerds", memberTree.get("simplename"));
        nameRecord.set("nameeffdate", effectDate);
        nameRecord.set("namemodifier", userId);
        nameRecord.set("namemodifytime", nowTime);
        nameRecord.set("seq", 1);
        nameRecords.add(nameRecord);
        // 业务生效日期记录
        DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
        DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
        // changeType must not be null, because its value is read directly.
        bizRecord.set("changetype", changeType.getValue());
        bizRecord.set("bizeffdate", effectDate);
        bizRecord.set("bizmodifier", userId);
        bizRecord.set("bizmodifytime", nowTime);
        bizRecord.set("seq", 1);
        bizRecords.add(bizRecord);
        //币种变更记录
        DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
        DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
        // The currency record stores the id currently held in the row's currency field.
        currencyRecord.set("currencyrds", memberTree.getLong("currency"));
        currencyRecord.set("currencyeffdate", effectDate);
        currencyRecord.set("currencymodifier", userId);
        currencyRecord.set("currencymodifytime", nowTime);
        currencyRecord.set("seq", 1);
        currencyRecords.add(currencyRecord);

        return memberTree;
    }

    /**
     * Adds an org to the intercompany tree, under ICEntity when isInner and under ICOEntity
     * otherwise, and saves it at once. It returns null without writing when the model already has
     * an intercompany member with this number or when the chosen root is missing; callers treat
     * null as nothing created.
     */
    public static DynamicObject createICMember(long modelId, String number, String name, boolean isInner) {
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{mFilter, nFilter}))
            return null;
        QFilter filter = new QFilter("number", "=", isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_icmembertree",
                "id,number,name,longnumber,dimension.id,level,isleaf", new QFilter[]{mFilter, filter});
        if (Objects.isNull(parent))
            return null;
        int seq = getMaxSeqByParent("bcm_icmembertree", modelId, parent.getLong("id"));
        long dimId = parent.getLong("dimension.id");
        DynamicObject memberTree = initCommonDyObject("bcm_icmembertree", modelId, dimId, number, name, parent, seq);
        // Replaces the storage type set by initCommonDyObject with UNSHARE.
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", dimId);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});
        return memberTree;
    }

    /**
     * Works like createICMember, but for the MyCompany tree and always under the MyCompany root;
     * null means the number already exists there or the root is missing.
     */
    public static DynamicObject createMyCompanyMember(long modelId, String number, String name) {
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", number);
        if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[]{mFilter, nFilter}))
            return null;
        QFilter filter = new QFilter("number", "=", "MyCompany");
        DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache("bcm_mycompanymembertree",
                "id,number,name,longnumber,dimension.id,level,isleaf", new QFilter[]{mFilter, filter});
        if (Objects.isNull(parent))
            return null;
        int seq = getMaxSeqByParent("bcm_mycompanymembertree", modelId, parent.getLong("id"));
        long dimId = parent.getLong("dimension.id");
        DynamicObject memberTree = initCommonDyObject("bcm_mycompanymembertree", modelId, dimId, number, name, parent, seq);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("dimension", dimId);
        SaveServiceHelper.save(new DynamicObject[]{memberTree});
        return memberTree;
    }

    /**
     * Loads one full non-share entity-tree row through the cache by model and number. A scheme of
     * 0 drops the scheme condition so that any scheme matches. Share nodes are excluded in every
     * case, so the original org is found rather than one of its copies.
     */
    public static DynamicObject getEntity(long modelId, long scheme, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", number));
        if (scheme != 0) {
            filter.and(new QFilter("cslscheme", "=", scheme));
        }
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", filter.toArray());
    }

    /**
     * Looks up a base currency by code among audited, enabled ones and returns its id, number and
     * name, or null when none qualifies.
     */
    public static DynamicObject getBDCurrency(String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and(new QFilter("status", "=", "C")); // 已审核
        filter.and(new QFilter("enable", "=", "1")); // 已启用
        return BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,name", filter.toArray());
    }

    /**
     * True when a tree node with this number already sits under parentId in the model, whatever
     * its storage type, so an existing share copy there also counts.
     */
    public static boolean entityExist(long modelId, long parentId, String number) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        filter.and(new QFilter("number", "=", number));
        return QueryServiceHelper.exists("bcm_entitymembertree", filter.toArray());
    }

    /**
     * Makes sure the tree row points at a saved entity-part row holding its outer-org flag and
     * account type. A row without a part gets a new one with a globally generated id; a row with
     * one has that part reloaded and refreshed. The part is written at once, but the tree row is
     * only changed in memory and must be saved by the caller afterwards.
     */
    public static void createEntityPart(DynamicObject dyTree) {
        DynamicObject part = dyTree.getDynamicObject("entitypart");
        if (part == null) {
            part = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
            part.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            part = BusinessDataServiceHelper.loadSingle(part.getLong("id"), "bcm_entitymemberpart");
        }
        part.set("isouterorg", dyTree.getBoolean("isouterorg"));
        part.set("accounttype", dyTree.get("accounttype"));
        dyTree.set("entitypart", part.getLong("id"));
        BusinessDataWriter.save(part.getDataEntityType(), new DynamicObject[]{part});
    }

    /**
     * Single-org form of the log: one row with the given previous and new names, inserted on its
     * own.
     */
    public static void modifyLog(long modelId, long dimension, String number, String beforeName, String name, DimMemberOperateTypeEnum operateType) {
        DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId,
                dimension, null, number, name, operateType.getValue(), operateType.getName(),
                beforeName, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
        SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
    }

}
