/*
 * Query and filter helpers over the bcm_entitymembertree member tree of one model. Most lookups
 * filter by model plus ids, parent or numbers, leave out rows whose isexchangerate flag is "1",
 * and return a fixed field list sorted by level then dseq. A second group works out which members
 * do not merge into their parent for a scenario, year and period. MergeControlHelper supplies
 * flags keyed "parentNumber!childNumber", and a missing key counts as merging. Depending on config
 * parameter CM030, the result either relabels names or removes rows from the caller's collection
 * in place, with descendants found by longnumber segments joined with "!".
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 公司资源表ServiceHelper
 *
 */
@SuppressWarnings("unchecked")
public class OrgServiceHelper {

    /**
     * Illegal Class Constructor
     */
    private OrgServiceHelper() {
        // Always throws, so the class is used only through its static methods.
        throw new IllegalStateException("Illegal Class Constructor");
    }

    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Joins a parent and child number into a merge-map key, and marks longnumber segment
     * boundaries. Appending it to a longnumber before contains() keeps "A!B" from matching the
     * sibling "A!BC".
     */
    private static final String SEPARATOR = "!";

    /**
     * The root is the model's single level-1 member; null is returned when the query finds no such
     * row.
     */
    public static Long getEntityRoot(Long modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", LongUtil.toLong(modelId));
        qf.add("level", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", ID, qf.toArray());
        return dy == null ? null : dy.getLong(ID);
    }


    /**
     * Looks up one row by model and id, with no status or isexchangerate filter, so exchange-rate
     * members are found too; returns null when absent. The alias memberid repeats id for callers
     * that read that key.
     */
    public static DynamicObject getOrg(Long modelId, long orgId) {
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and("id", "=", orgId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qcs});
        return dynamicObject;
    }

    /**
     * Unlike the child queries below, this has no status filter, so members of any status come
     * back; only exchange-rate members are left out.
     */
    public static DynamicObjectCollection getOrgList(Long modelId, List<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("id", "in", orgIds);
        qf.and("isexchangerate", "=", "0");
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bcm_entitymembertree",
                "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                new QFilter[]{qf}, "level,dseq");
        return dyCol;
    }

    /**
     * Same rows as getOrgList, further narrowed by the permission filter for the model's Entity
     * dimension. That dimension's id is first resolved by number from bcm_dimension.
     */
    public static DynamicObjectCollection getOrgListByPremOnWrite(Long modelId, List<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("id", "in", orgIds);
        qf.and("isexchangerate", "=", "0");
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension",
                modelId, DimEntityNumEnum.ENTITY.getNumber());
        qf.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId,
                "bcm_entitymembertree", ID));
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bcm_entitymembertree",
                "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                qf.toArray(), "level,dseq");
        return dyCol;
    }

    /**
     * 查询公司子节点
     *
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getOrgChildren(Long modelId, long pid) {
        // Returns only direct children by parent.id, and leaves out members with status "A" and
        // exchange-rate members.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("parent.id", "=", pid);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                new QFilter[]{qf}, "level,dseq");
        return dyCol;
    }

    /**
     * Passes inInclude false, so pid itself is not part of the result.
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid) {
        return getAllOrgChildren(modelId, pid, false);
    }

    /**
     * Matches by member number rather than id, so every row in the model carrying a listed number
     * is returned, with the same status and exchange-rate filters as the child queries.
     */
    public static DynamicObjectCollection getShareOrgList(Long modelId, Collection<String> orgNumbers){
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(NUMBER, "in", orgNumbers);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        DynamicObjectCollection orgInfos = QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf}, "level,dseq");
        return orgInfos;
    }

    /**
     * 查询公司所有子节点
     *
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long pid, boolean inInclude) {
        // The id set comes from the cached tree, and the database query then re-reads those rows.
        // Ids filtered by status or exchange-rate flag, or missing in the database, drop out of
        // the result.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<Long> ids = new ArrayList<>();
        if (inInclude) {
            ids.add(pid);
        }
        // getAllChildrenIds covers descendants at every depth, whereas getDirectOrgChildren uses
        // getChildrenIds for one level only.
        ids.addAll(orgNode.getAllChildrenIds());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", ids);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                new QFilter[]{qf}, "level,dseq");
        return dyCol;
    }

    /**
     * 查询公司直接子节点
     *
     * @param pid
     * @return
     */
    public static DynamicObjectCollection getDirectOrgChildren(Long modelId, long pid, boolean inInclude) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, pid);
        List<Long> ids = new ArrayList<>();
        if (inInclude) {
            ids.add(pid);
        }
        ids.addAll(orgNode.getChildrenIds());
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(ID, "in", ids);
        qf.and("status", "!=", "A");
        qf.and("isexchangerate", "=", "0");
        DynamicObjectCollection dyCol = QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                new QFilter[]{qf}, "level,dseq");
        return dyCol;
    }

    /**
     * 获取历史汇率公司维度成员
     *
     * @param modelId
     * @return
     */
    public static PairList<String, Object> getAllRateOrgPairList(Long modelId) {
        // Builds the member combination for exchange-rate members: every year and period of the
        // model, paired with the numbers of all rate members. An empty PairList comes back when
        // the model has no rate members.
        DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
        PairList<String, Object> pairList = new PairList<>();
        if (!allRateOrgList.isEmpty()) {
            List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
            List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
            pairList.addPair(PresetConstant.FY_DIM, allYear);
            pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
            pairList.addPair(PresetConstant.ENTITY_DIM, allRateOrgList.stream().map(o -> o.getString("number")).collect(Collectors.toList()));
        }
        return pairList;
    }

    /**
     * 获取要删除的历史汇率公司维度成员
     *
     * @param modelId
     * @return
     */
    public static PairList<String, Object> getDeleteRateOrgPairList(Long modelId, List<String> deleteRateOrgNumberList) {
        // Uses the same year and period lists, but the entity list is the caller's. The result is
        // still empty if the model has no rate members at all, even when deleteRateOrgNumberList
        // is non-empty.
        DynamicObjectCollection allRateOrgList = getAllRateOrgList(modelId);
        PairList<String, Object> pairList = new PairList<>();
        if (!allRateOrgList.isEmpty()) {
            List<String> allYear = DimensionServiceHelper.getAllYear(modelId);
            List<String> allPeriod = DimensionServiceHelper.getAllPeriod(modelId);
            pairList.addPair(PresetConstant.FY_DIM, allYear);
            pairList.addPair(PresetConstant.PERIOD_DIM, allPeriod);
            pairList.addPair(PresetConstant.ENTITY_DIM, deleteRateOrgNumberList);
        }
        return pairList;
    }


    /**
     * Selects only members flagged "1" in isexchangerate, of any status.
     */
    private static DynamicObjectCollection getAllRateOrgList(Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("isexchangerate", "=", "1");
        return QueryServiceHelper.query("bcm_entitymembertree", "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate", new QFilter[]{qf},
                "level,dseq");
    }

    /**
     * 不参与合并的名称变更
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, String modelId, final String scenarioId, final String yearId, final String periodId) {
        // If any argument is null, doc is returned untouched. Non-numeric strings make
        // Long.parseLong throw NumberFormatException.
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }

        return dealNoMergeOrgList(doc, Long.valueOf(Long.parseLong(modelId)), Long.valueOf(Long.parseLong(scenarioId)), Long.valueOf(Long.parseLong(yearId)), Long.valueOf(Long.parseLong(periodId)));
    }

    /**
     * 不参与合并的名称变更
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, Long modelId, final Long scenarioId, final Long yearId, final Long periodId) {
        if (modelId == null || yearId == null || scenarioId == null || periodId == null) {
            return doc;
        }

        // With CM030 on, non-merging rows keep their place and get a label. With it off, they are
        // removed from doc in place by delNoMergeOrgListAll.
        if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
            // true模式会名称加标签（不参与合并）,false模式会删除
            List<String> mergeOrgListIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
            // Ids are compared as strings because getNoMergeOrgIds collects them with getString.
            for (DynamicObject dy : doc) {
                if (mergeOrgListIds.contains(dy.getString(ID))) {
                    // Wraps the current name with the localized pattern loaded under key
                    // OrgServiceHelper_1; the row object in doc is changed directly.
                    dy.set(NAME, String.format(ResManager.loadKDString("%s(\u4e0d\u53c2\u4e0e\u5408\u5e76)", "OrgServiceHelper_1",
                            "fi-bcm-business", new Object[0]), dy.getString(NAME)));
                }
            }
        } else {
            delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
        }

        return doc;
    }

    /**
     * 删除所有父级不参与合并的公司
     *
     * @param doc:公司成员，需要注意doc中的字段
     * @param modelId  模型Id
     * @param scenarioId 情景Id
     * @param yearId   年Id
     * @param periodId 期间Id
     */
    public static DynamicObjectCollection delNoMergeOrgListAll(DynamicObjectCollection doc, Long modelId, final Long scenarioId, final Long yearId, final Long periodId) {
        // A null or empty doc yields a new empty collection, not the argument.
        if (null == doc || doc.isEmpty()) {
            return new DynamicObjectCollection();
        }

        // Loads the whole cached tree of the model, not just the members in doc, so that a
        // non-merging parent can look at all of its descendants.
        Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();

        // 准备不可见明细公司
        List<Long> hideOrgIds = new ArrayList<>(orgMembersCol.size());

        // 准备不合并的明细公司
        Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
        // Returns the very same doc instance with nothing removed.
        if (noMergeOrgIds.isEmpty()) {
            // 无不合并公司，doc原样返回
            return doc;
        }

        // doc 不可见公司
        for (long orgId : noMergeOrgIds) {
            // A non-merging leaf is always hidden. A non-merging parent is hidden only when none
            // of its descendants merges. Example: P with longnumber "E!P", children C1 and C2, P
            // and C1 non-merging. C2 ("E!P!C2") contains "E!P!" and is not in the set, so P stays;
            // if C2 also does not merge, P is hidden.
            IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
            // Every id in noMergeOrgIds was read from this same map, so the lookup finds a node.
            if (orgNode.isLeaf()) {
                // 叶子节点 且 不合并: 明细公司信息不可见
                hideOrgIds.add(orgId);
            } else {
                // 非叶子节点: 找不到可合并的明细公司则删除
                String longNumber = orgNode.getLongNumber() + SEPARATOR;
                Set<IDNumberTreeNode> collect = orgMembersCol.stream()
                        .filter(x -> x.getLongNumber().contains(longNumber) && !noMergeOrgIds.contains(x.getId()))
                        .collect(Collectors.toSet());
                if (collect.isEmpty()) {
                    hideOrgIds.add(orgId);
                }
            }
        }

        if (!hideOrgIds.isEmpty()) {
            // 移除doc中标记为不可见的公司
            Set<DynamicObject> collect = doc.stream()
                    .filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
            // Removes rows from the caller's collection in place; the returned doc is the same
            // instance.
            doc.removeAll(collect);
        }
        return doc;
    }

    /**
     * 删除不参与合并的公司及其所有下级公司（pid除外）
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param pid
     * @return
     */
    public static DynamicObjectCollection delNoMergeOrgListAllChildren(DynamicObjectCollection doc, Long modelId, final Long scenarioId, final Long yearId, final Long periodId, Long pid) {
        // A null or empty doc yields a new empty collection, as in delNoMergeOrgListAll.
        if (null == doc || doc.isEmpty()) {
            return new DynamicObjectCollection();
        }

        Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);
        Collection<IDNumberTreeNode> orgMembersCol = allOrgNodes.values();

        // 准备不可见明细公司
        List<Long> hideOrgIds = new ArrayList<>(orgMembersCol.size());

        // 准备不合并的明细公司
        Set<Long> noMergeOrgIds = getAllNoMergeOrgIds(allOrgNodes, modelId, scenarioId, yearId, periodId);
        if (noMergeOrgIds.isEmpty()) {
            // 无不合并公司，doc原样返回
            return doc;
        }

        // doc 不可见公司
        for (long orgId : noMergeOrgIds) {
            // pid is not hidden for its own flag. It is still hidden if it lies under another
            // non-merging member, because that member's descendant sweep below picks it up.
            if (Objects.equals(orgId, pid)) {
                continue;
            }
            IDNumberTreeNode orgNode = allOrgNodes.get(orgId);
            // Unlike delNoMergeOrgListAll, a non-merging member is hidden outright, together with
            // every descendant found by longnumber, whether or not those descendants merge. An id
            // may be added more than once, which only repeats a contains() match.
            hideOrgIds.add(orgId);
            if (!orgNode.isLeaf()) {
                String longNumber = orgNode.getLongNumber() + SEPARATOR;
                hideOrgIds.addAll(orgMembersCol.stream()
                        .filter(x -> x.getLongNumber().contains(longNumber)).map(e -> e.getId()).collect(Collectors.toList()));
            }
        }

        // Removes the hidden rows from doc in place and returns the same instance.
        if (!hideOrgIds.isEmpty()) {
            // 移除doc中标记为不可见的公司
            Set<DynamicObject> collect = doc.stream()
                    .filter(x -> hideOrgIds.contains(x.getLong(ID))).collect(Collectors.toSet());
            doc.removeAll(collect);
        }
        return doc;
    }

    /**
     * 获取不参与合并的公司
     * <p>
     * 当doc内的公司的父节点与该公司不参与合并，则认为该公司不参与合并
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Builds a new collection with the rows of doc whose link to their cached parent is
        // flagged not merging. Rows with no cached node, root members and members with an empty
        // number or parent number are skipped, so they count as merging.
        final DynamicObjectCollection noMergeDoc = new DynamicObjectCollection();
        if (null == doc || doc.isEmpty()) {
            return noMergeDoc;
        }
        Set<String> orgnums = doc.stream().map(x -> x.getString(NUMBER)).collect(Collectors.toSet());

        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_entitymembertree", modelId);

        // 已组装好的公司是否合并的关系
        Map<String, Boolean> isMergeMap = MergeControlHelper.getOrgsIsMerge(modelId, scenarioId, yearId, periodId, orgnums);
        for (DynamicObject dy : doc) {
            Long orgId = dy.getLong(ID);
            IDNumberTreeNode orgTreeNode = allNodeFromCache.get(orgId);
            if (null == orgTreeNode) {
                continue;
            }
            String number = orgTreeNode.getNumber();

            IDNumberTreeNode parentOrgTreeNode = orgTreeNode.getParent();
            if (null == parentOrgTreeNode) {
                continue;
            }

            String parentNumber = parentOrgTreeNode.getNumber();
            if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)) {
                // Example key: child C01 under parent P01 is looked up as "P01!C01", and only an
                // explicit false marks it as not merging.
                if (!isMerge(parentNumber + SEPARATOR + number, isMergeMap)) {
                    noMergeDoc.add(dy);
                }
            }
        }
        return noMergeDoc;
    }

    /**
     * 获取不参与合并的公司Id
     *
     * @param allOrgNodes:全部公司节点
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static Set<Long> getAllNoMergeOrgIds(Map<Long, IDNumberTreeNode> allOrgNodes, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Applies the same parent-child test as getNoMergeOrgList, but over every node in the map,
        // and collects ids instead of rows.
        Set<Long> noMergeIds = new HashSet<>(10);
        Set<String> orgNumbers = allOrgNodes.values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());

        // 已组装好的公司是否合并的关系
        Map<String, Boolean> isMergeMap = MergeControlHelper.getOrgsIsMerge(modelId, scenarioId, yearId, periodId, orgNumbers);
        for (IDNumberTreeNode node : allOrgNodes.values()) {
            Long orgId = node.getId();
            String number = node.getNumber();

            IDNumberTreeNode parentOrgTreeNode = node.getParent();
            if (null == parentOrgTreeNode) {
                continue;
            }

            String parentNumber = parentOrgTreeNode.getNumber();
            if (StringUtils.isNotEmpty(parentNumber) && StringUtils.isNotEmpty(number)) {
                if (!isMerge(parentNumber + SEPARATOR + number, isMergeMap)) {
                    noMergeIds.add(orgId);
                }
            }
        }
        return noMergeIds;
    }

    /**
     * 获取不参与合并的公司Id
     *
     * @param doc
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @return
     */
    public static List<String> getNoMergeOrgIds(DynamicObjectCollection doc, Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Returns ids as strings, taken from the rows getNoMergeOrgList selects.
        DynamicObjectCollection noMergeDoc = getNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);

        List<String> selectIds = new ArrayList<>(noMergeDoc.size());
        for (DynamicObject dy : noMergeDoc) {
            selectIds.add(dy.getString(ID));
        }
        return selectIds;
    }

    // 从isMergeMap中判定mergeKey对应的是否合并，如果没有查到关系，则默认为合并
    private static boolean isMerge(String mergeKey, Map<String, Boolean> isMergeMap) {
        // A missing key counts as merging; only a stored false makes this return false.
        Boolean isMerge = isMergeMap.get(mergeKey);
        if (isMerge == null) {
            return true;
        }
        return isMerge;
    }

    /**
     * 给不参与合并的节点名称加标注：[不参与合并]
     *
     * @param actSelectIds
     */
    public static void setLeftTreeNoteChange(List<String> actSelectIds, OrgTreeNode children) {
        // Walks the tree depth first and renames matching nodes in place; a null node ends that
        // branch. Every child must be an OrgTreeNode, or the cast throws ClassCastException.
        if (children != null) {
            String id = children.getId();
            if (actSelectIds.contains(id)) {
                children.setName(String.format(ResManager.loadKDString("%s(\u4e0d\u53c2\u4e0e\u5408\u5e76)", "OrgServiceHelper_1",
                        "fi-bcm-business", new Object[0]), children.getName()));
            }
            if (children.getChildren() != null && children.getChildSize() > 0) {
                for (ITreeNode<Object> tn : children.getChildren()) {
                    setLeftTreeNoteChange(actSelectIds, (OrgTreeNode) tn);
                }
            }
        }
    }

    public static DynamicObjectCollection getMergeOrgListByParentDisable(DynamicObjectCollection doc, Object modelId, long sceneId, String yearNum, Object periodId, String cslschemeId) {
        // Loads the business-change and name-change entry fields as well, for use by the
        // merge-structure filter below.
        String selectField = "id,name,number,longNumber,isleaf,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate";
        Collection<DynamicObject> orgMembersCol;
        QFBuilder qfBuilder = new QFBuilder().add("model", "=", LongUtil.toLong(modelId));
        // With a scheme id, the filter also requires that consolidation scheme, and adds an or
        // condition so the member numbered "Entity" can be loaded besides the scheme's members.
        if (cslschemeId != null) {
            qfBuilder.add("cslscheme", "=", LongUtil.toLong(cslschemeId));
            qfBuilder.or(NUMBER, "=", "Entity");
        }
        // loadFromCache returns a map of loaded objects; only its values are used.
        Map<Object, DynamicObject> orgMembers = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, qfBuilder.toArray());
        orgMembersCol = orgMembers.values();
        DynamicObjectCollection memberColls = new DynamicObjectCollection();
        memberColls.addAll(orgMembersCol);
        // The filter narrows memberColls to the merge structure of the given scene, year and
        // period; the loop below then reads the ids that remain.
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(LongUtil.toLong(modelId).longValue(), sceneId, yearNum, LongUtil.toLong(periodId).longValue()), memberColls);
        Map<Long, Boolean> orgMap = Maps.newHashMap();
        for (DynamicObject memberColl : memberColls) {
            orgMap.put(memberColl.getLong(ID), true);
        }
        // Iterates from the end so that removing a row does not shift the rows still to be
        // visited. Rows of doc whose id is not in orgMap are dropped in place.
        for (int i = doc.size() - 1; i >= 0; i--) {
            DynamicObject dy = doc.get(i);
            Long entityId = dy.getLong(ID);
            if (null == orgMap.get(entityId))
                doc.remove(dy);
        }
        return doc;

    }

    /**
     * Variant for a built tree. With CM030 on and a non-null root, matching tree nodes are
     * labelled and doc itself is left alone. With it off, rows are removed from doc. Any null id
     * argument makes the method do nothing.
     */
    public static void dealNoMergeOrgs(DynamicObjectCollection doc, Long modelId, final Long scenarioId, final Long yearId, final Long periodId, OrgTreeNode root) {
        if (modelId != null && yearId != null && scenarioId != null && periodId != null) {
            if (ConfigServiceHelper.getBoolParam(modelId, "CM030")) {
                if (root != null) {
                    List<String> mergeOrgListIds = getNoMergeOrgIds(doc, modelId, scenarioId, yearId, periodId);
                    setLeftTreeNoteChange(mergeOrgListIds, root);
                }
            } else {
                delNoMergeOrgListAll(doc, modelId, scenarioId, yearId, periodId);
            }
        }
    }

    /**
     * Accepts a change type that exists in bcm_invchangetype for this model or for model 0, and
     * returns the input unchanged; otherwise it throws KDBizException.
     */
    public static String getEnumValueByValue(String changetype, Long modelId) {
        QFilter qf = new QFilter(NUMBER, "=", changetype);
        qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
        boolean exists = QueryServiceHelper.exists("bcm_invchangetype", qf.toArray());
        if (exists) {
            return changetype;
        } else {
            throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
        }
    }

    //根据编码获取变更类型的文本
    public static String getEnumTextByValue(String changetype, Long modelId) {
        // Built-in change types are resolved through the enum first. Other types fall back to the
        // name of a bcm_invchangetype row in this model or model 0, and an unknown type throws.
        OrgBizChangeTypeEnum enumByValue = OrgBizChangeTypeEnum.getEnumByValue4Rule(changetype);
        if (enumByValue != null) {
            return enumByValue.getBridge().getDescription();
        } else {
            QFilter qf = new QFilter(NUMBER, "=", changetype);
            qf.and(new QFilter("model", "=", modelId).or(new QFilter("model", "=", 0L)));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_invchangetype", NAME, qf.toArray());
            if (dynamicObject != null) {
                return dynamicObject.getString(NAME);
            }
        }

        throw new KDBizException(String.format("not fount OrgBizChangeTypeEnum value %s", changetype));
    }

    /**
     * Cached for the current thread under a key that includes orgId. Returns -1 when the member
     * row is not found.
     */
    public static long getCslSchemeId(final long orgId) {
        // 按公司缓存，避免同一线程内不同公司取到同一方案
        return ThreadCache.get("CsSchemeId" + orgId, () -> {
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", orgId).toArray());
            return scheme != null ? scheme.getLong("cslscheme.id") : -1L;
        });
    }

    /**
     * Overload without merge data: the table stays empty, so every lookup is null. Every ancestor
     * below the "Entity" root is collected for each input id.
     */
    public static List<Long> findAllParentOrgs(Long modelId, List<Long> orgIdList) {
        List<Long> allOrgIds = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(orgIdList)) {
            return allOrgIds;
        }
        Table<String,String,Boolean> isMergeMap = HashBasedTable.create();
        for (Long tempOrgId : orgIdList) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
            initParentOrgs(orgNode, allOrgIds, isMergeMap);
        }
        return allOrgIds;
    }
    public static List<Long> findAllParentOrgs(Long modelId, Long scenarioId,
            Long yearId, Long periodId, List<Long> orgIdList) {
        List<Long> allOrgIds = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(orgIdList)) {
            return allOrgIds;
        }
        // The table is read with the parent number as row and the child number as column.
        Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllMerge(modelId, scenarioId, yearId,
                periodId);
        for (Long tempOrgId : orgIdList) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, tempOrgId);
            initParentOrgs(orgNode, allOrgIds, isMergeMap);
        }
        return allOrgIds;
    }

    /**
     * Climbs from orgNode to the root, adding parent ids nearest first. It stops at a not-found
     * node, at a node or parent numbered "Entity", at a null parent, or at a link flagged false.
     * Example: chain Entity > G > S > L, input L: S, then G are added, and the climb ends because
     * G's parent is "Entity". If (S, L) is false, nothing is added.
     */
    private static void initParentOrgs(IDNumberTreeNode orgNode, List<Long> orgIds, Table<String,String,Boolean> isMergeMap) {
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode || "Entity".equals(orgNode.getNumber())) {
            return;
        }
        IDNumberTreeNode nodeParent = orgNode.getParent();
        if (nodeParent == null || IDNumberTreeNode.NotFoundTreeNode == nodeParent || "Entity".equals(nodeParent.getNumber())) {
            return;
        }
        // A null result means no entry for this link, which counts as merging, so only
        // Boolean.FALSE ends the climb.
        Boolean isMerge = isMergeMap.get(nodeParent.getNumber(), orgNode.getNumber());
        if (Boolean.FALSE.equals(isMerge)) {
            return;
        }
        Long nodeParentId = nodeParent.getId();
        // The contains check keeps ids unique across several inputs, though each input still
        // climbs its full chain.
        if (!orgIds.contains(nodeParentId)) {
            orgIds.add(nodeParentId);
        }
        initParentOrgs(nodeParent, orgIds, isMergeMap);
    }

    /**
     * 检查组织变更类型是否被使用
     */
    public static void checkChangeTypeUsed(long modelId, Set<String> numbers, BiConsumer<String,String> consumer) {
        // Finds members of the model whose bizchangerds entries use any of the given change types,
        // and calls consumer once per returned row with the change type number and the member's
        // longnumber.
        QFBuilder qfBuilder = new QFBuilder("bizchangerds.changetype", "in", numbers);
        qfBuilder.and("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber,bizchangerds.changetype", qfBuilder.toArray());
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String changeTypeNumber = dynamicObject.getString("bizchangerds.changetype");
                String longNumber = dynamicObject.getString("longnumber");
                consumer.accept(changeTypeNumber, longNumber);
            }
        }
    }

}
