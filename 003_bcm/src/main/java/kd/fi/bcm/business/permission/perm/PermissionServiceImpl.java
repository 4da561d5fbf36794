/*
 * Answers member-level permission questions for one model and the current user. It can tell
 * whether members hold a given permission, which of a set of members match, and which query filter
 * limits rows to permitted members. Each answer merges three sources: per-member records from
 * MemberPermSpreadLogic, permission-class grants from PermClassEntityHelper, and a per-dimension
 * default that applies only to members with no record; when both sources rate a member, the larger
 * numeric value wins. Shared members are judged by the member they copy from, and account members
 * numbered ExchangeRate, or whose parent is, count as read-write. Model administrators
 * short-circuit most checks to read-write, and the instance and most results are memoised in
 * ThreadCache for the current thread.
 */
package kd.fi.bcm.business.permission.perm;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermSpreadLogic;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 成员权限核心处理类
 */

public class PermissionServiceImpl implements PermissionService {

    /**
     * Logger named after the interface; it is written to only by printLog, and only when timing is
     * switched on.
     */
    private static final Log log = LogFactory.getLog(PermissionService.class);

    /**
     * Above this many requested members, permission-class grants are loaded for the whole entity
     * instead of being filtered by the id list. For example, 6000 ids trigger the unfiltered load
     * and 5000 ids still use the filtered one.
     */
    private static final Integer MAX_SELECT_IN_COUNT = 5000;

    // 当前模型
    private Long modelId;

    /**
     * One instance per model per thread: the ThreadCache key combines the handler key with
     * modelId, so repeated calls with the same id in one thread get the same object. Because the
     * constructor is private, this is the only way to obtain one.
     */
    public static PermissionService getInstance(Long modelId) {
        return ThreadCache.get(PermCacheKey.PERM_HANDLER_SERVICE + modelId, () -> new PermissionServiceImpl(modelId));
    }

    private PermissionServiceImpl(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * True only when every member resolves in the dimension and its effective permission is
     * no-permission. The answer comes from matchPerm, so an identical call later in the same
     * thread is served from cache.
     */
    @Override
    public boolean isAllNoPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "isAllNoPerm", returnValue, startTime, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True only when every member resolves and is read-only, falling back to the dimension default
     * for members without a record.
     */
    @Override
    public boolean isAllReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "isAllReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True only when every member resolves and is read-write. In the account dimension, rate
     * members count as read-write whatever their records say.
     */
    @Override
    public boolean isAllWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "isAllWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * 判断成员是否具有期望的权限之一
     *
     * @param dimensionId     维度ID
     * @param memberId 成员ID
     * @return 是否具有期望的权限
     */
    private boolean hasExpectPerm(Long dimensionId, Long memberId, Set<PermEnum> permList){

        // Administrators are treated as read-write on every member, so an admin asking for NOPERM
        // or READONLY alone gets false.
        if (isAdmin()) {
            return permList.contains(PermEnum.READWRITE);
        }
        //当前成员是共享成员获取共享来源维度的编辑权限
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        // An unknown dimension gives false for any expected permission, including NOPERM.
        if (Objects.isNull(dim)) {
            return false;
        }
        // The dimension's membermodel field names the member entity used for every tree lookup
        // below.
        String entityName = dim.getString("membermodel");
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, memberId);
        // A member id missing from the member tree is reported as lacking every permission.
        if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, node)) {
            return false;
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (isAccount) {
            Boolean specialPerm = getSpecialAccountPerm(entityName, node, permList);
            // A null here means the member is not a rate member, so the normal record lookup still
            // decides.
            if (Objects.nonNull(specialPerm)) return specialPerm;
        }
        // Permissions are stored against the source member, so a share reads the record of the
        // member it copies.
        Long id = node.isShare() ? node.getCopyfromId() : node.getId();
        // A member with no merged record takes the dimension default. For example, if member 42 is
        // absent from the records, perm becomes getDefaultPerm(dimensionId).
        Integer perm = getRecords(modelId, dimensionId).getOrDefault(id, getDefaultPerm(dimensionId));
        return permList.stream().anyMatch(t -> Objects.equals(t.getValue(), perm));
    }

    /**
     * Three-state result for account members: false when a share's source cannot be found;
     * otherwise, when the member (or, for a share, its source) is a rate member, whether permList
     * contains READWRITE; null for ordinary members, so the caller falls back to records.
     */
    private Boolean getSpecialAccountPerm(String entityName, IDNumberTreeNode node, Set<PermEnum> permList) {
        if (node.isShare()) {
            IDNumberTreeNode copyFromNode = MemberReader.findMemberById(modelId, entityName, node.getCopyfromId());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, copyFromNode)) {
                return false;
            }
            if (isRate(copyFromNode)) {
                return permList.contains(PermEnum.READWRITE);
            }
        } else if (isRate(node)) {
            return permList.contains(PermEnum.READWRITE);
        }
        return null;
    }

    /**
     * Single-member check for read-write, timed and optionally logged through printLog.
     */
    @Override
    public boolean hasWritePerm(Long dimensionId, Long memberId){
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READWRITE));
        printLog(startTime, "hasWritePerm", returnValue, modelId, dimensionId, memberId );
        return returnValue;
    }

    /**
     * 判断是否只读权限
     *
     * @param dimensionId     维度ID
     * @param memberId 成员ID
     * @return 是否只读权限
     */
    @Override
    public boolean hasReadPerm(Long dimensionId, Long memberId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY));
        printLog(startTime, "hasReadPerm", returnValue, modelId, dimensionId, memberId);
        return returnValue;
    }

    /**
     * Single-member check for no-permission. Administrators always get false here because
     * hasExpectPerm treats them as read-write.
     */
    @Override
    public boolean hasNoPerm(Long dimensionId, Long memberId){
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.NOPERM));
        printLog(startTime, "hasNoPerm", returnValue, modelId, dimensionId, memberId);
        return returnValue;
    }

    /**
     * True when the member's effective permission is either read-only or no-permission.
     */
    @Override
    public boolean hasNoOrReadPerm(Long dimensionId, Long memberId){
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY,PermEnum.NOPERM));
        printLog(startTime, "hasNoOrReadPerm", returnValue, modelId, dimensionId, memberId);
        return returnValue;
    }

    /*
     *  判断是否有读写或仅读权限
     *
     *  @param dimensionId 维度ID
     *  @param memberId 成员ID
     *  @return 是否有读写或仅读权限
     */
    @Override
    public boolean hasWriteOrReadPerm(Long dimensionId, Long memberId){
        long startTime = System.currentTimeMillis();
        boolean returnValue = hasExpectPerm(dimensionId, memberId, Sets.newHashSet(PermEnum.READONLY,PermEnum.READWRITE));
        printLog(startTime, "hasWriteOrReadPerm", returnValue, modelId, dimensionId, memberId);
        return returnValue;
    }

    /**
     * Cached per model and dimension, so later calls in the same thread with the same ids return
     * the already built list instead of rebuilding it.
     */
    @Override
    public PermPackageList getDimPermSet(Long dimensionId) {
        long startTime = System.currentTimeMillis();
        PermPackageList returnValue = ThreadCache.get(Joiner.on("#")
                .join(PermCacheKey.GET_DIM_PERM_SET, modelId, dimensionId), () -> getDimPermSetFromLocal(dimensionId));
        printLog(startTime, "getDimPermSet", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Groups members by their effective permission, but only for values that differ from the
     * dimension default. Members in no package are implicitly at the default, and the default
     * itself is stored on the list. The building steps are done in the order buckets, records,
     * shares, rate members.
     */
    private PermPackageList getDimPermSetFromLocal(Long dimensionId) {
        Map<Long, Integer> records = getRecords(modelId, dimensionId);
        int defaultPerm = getDefaultPerm(dimensionId);
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        // The entity name stays empty when the dimension is missing. addSpecialAccount then
        // returns early because an empty name is not the account entity.
        String entityName = "";
        if (Objects.nonNull(dim)) {
            entityName = dim.getString("membermodel");
        }
        PermPackageList returnValue = new PermPackageList();
        returnValue.setDefaultPerm(PermEnum.getPermTypeByVal(defaultPerm));
        // One bucket is made for each permission value other than the default. A record whose
        // value equals the default finds no bucket and is skipped, so only deviations from the
        // default are listed.
        Map<Integer, Set<Long>> map=Maps.newHashMapWithExpectedSize(2);
        for (PermEnum value : PermEnum.values()) {
            if (value.getValue()==defaultPerm) continue;
            map.put(value.getValue(),Sets.newHashSetWithExpectedSize(16));
        }
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            Set<Long> ids = map.get(entry.getValue());
            if (Objects.isNull(ids)) continue;
            ids.add(entry.getKey());
            // Shared copies of a recorded member go into the same bucket, because they inherit the
            // source member's permission.
            addShareMember(modelId, entityName, ids, entry.getKey());
        }
        for (Map.Entry<Integer, Set<Long>> entry : map.entrySet()) {
            PermPackage permPackage = new PermPackage();
            permPackage.setPerm(PermEnum.getPermTypeByVal(entry.getKey()));
            permPackage.setPermSet(entry.getValue());
            returnValue.getList().add(permPackage);
        }
        // Runs after the packages exist because it adds rate members into the read-write package.
        addSpecialAccount(returnValue, entityName, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Adds rate members to the read-write package for the account dimension. It adds the member
     * numbered ExchangeRate, its shares, and each non-shared node from getAllChildren(2) together
     * with that node's shares.
     */
    private void addSpecialAccount(PermPackageList returnValue, String entityName, Long modelId, Long dimensionId) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) return;
        // With a read-write default, rate members are already read-write without being listed, so
        // nothing is added.
        if (Objects.equals(returnValue.getDefaultPerm(), PermEnum.READWRITE)) return;
        Optional<PermPackage> readWriteOpt = returnValue.getList().stream().filter(t -> Objects.equals(t.perm, PermEnum.READWRITE)).findFirst();
        // Nothing is added unless a read-write package was built in getDimPermSetFromLocal.
        if (!readWriteOpt.isPresent()) return;
        PermPackage permPackage = readWriteOpt.get();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) return;
        Set<Long> permSet = permPackage.getPermSet();
        permSet.add(memberByNumber.getId());
        permSet.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            // Shared children are skipped here; they are reached through the share lists of their
            // source nodes.
            if (allChild.isShare()) continue;
            permSet.add(allChild.getId());
            permSet.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        }
    }

    /**
     * Effective records for the model and dimension, cached per thread. An unknown dimension gives
     * an empty map, so every member falls back to the default.
     */
    private Map<Long, Integer> getRecords(Long modelId, Long dimensionId) {
        return ThreadCache.get(Joiner.on("#").join(PermCacheKey.PERM_RECORD, modelId, dimensionId), () -> {
            DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
            if (Objects.isNull(dim)) {
                return Collections.emptyMap();
            }
            String entityName = dim.getString("membermodel");
            Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
            Map<Long, Integer> permClass = getPermClass(modelId, entityName);
            Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberPerm.size() + permClass.size());
            // Permission classes are merged first and member records second. Because buildPerm
            // keeps the larger value and forces rate members to read-write in both passes,
            // swapping the two calls would not change the result.
            buildPerm(permClass, permRecords, modelId, entityName);
            buildPerm(memberPerm, permRecords, modelId, entityName);
            return permRecords;
        });
    }

    /**
     * True only when every member resolves and is read-only or read-write.
     */
    @Override
    public boolean isAllReadOrWritePerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.READONLY,PermEnum.READWRITE));
        printLog(startTime, "isAllReadOrWritePerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * True only when every member resolves and is read-only or no-permission.
     */
    @Override
    public boolean isAllNoOrReadPerm(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = matchPerm(modelId, dimensionId, entityName, memberIds, Sets.newHashSet(PermEnum.READONLY,PermEnum.NOPERM));
        printLog(startTime, "isAllNoOrReadPerm", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     *  匹配传入成员中的无权限成员
     *
     *  @param dimensionId 维度id
     *  @param memberIds  成员List
     *
     *  @return 匹配结果
     */
    @Override
    public Set<Long> matchNoPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Returns the subset of memberIds whose effective permission is read-only. Unknown ids are
     * left out unless the user is an administrator.
     */
    @Override
    public Set<Long> matchReadPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Returns the ids that are read-write, including account rate members and, for administrators,
     * every id passed in.
     */
    @Override
    public Set<Long> matchWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds, Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Returns the ids whose effective permission is read-only or read-write.
     */
    @Override
    public Set<Long> matchReadOrWritePermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds, Lists.newArrayList(PermEnum.READONLY,PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * Returns the ids whose effective permission is read-only or no-permission. For administrators
     * the result is empty.
     */
    @Override
    public Set<Long> matchNoOrReadPermMembers(Long dimensionId, String entityName, Collection<Long> memberIds) {
        long startTime = System.currentTimeMillis();
        Set<Long> returnValue = getMatchMembers(modelId, dimensionId, entityName, memberIds, Lists.newArrayList(PermEnum.READONLY,PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembers", returnValue, modelId, dimensionId, memberIds);
        return returnValue;
    }

    /**
     * The filter-building methods share getFilters. That method caches by permission list, model,
     * dimension and entity, and applies filterKey only after the cache lookup.
     */
    @Override
    public QFilter getNoPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey, Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "getNoPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    @Override
    public QFilter getReadPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey, Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "getReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Builds a filter on filterKey that keeps only read-write members, either as an IN list, a NOT
     * IN list or a constant condition.
     */
    @Override
    public QFilter getWritePermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey,  Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "getWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    @Override
    public QFilter getReadOrWritePermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey, Lists.newArrayList(PermEnum.READONLY,PermEnum.READWRITE));
        printLog(startTime, "getReadOrWritePermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Like getReadOrWritePermFilter, except that the ids in includeIds are forced into the
     * permitted result.
     */
    @Override
    public QFilter getHasPermFilterIncludeIds(Long dimensionId, String filterKey, Set<Long> includeIds) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getHasPermFilterIncludeIdsFromCache(dimensionId, filterKey, includeIds);
        printLog(startTime, "getHasPermFilterIncludeIds", returnValue, modelId, dimensionId, filterKey, includeIds);
        return returnValue;
    }

    public QFilter getHasPermFilterIncludeIdsFromCache(Long dimensionId, String filterKey, Set<Long> includeIds) {
        // The key includes includeIds in its string form and is hashed with MD5 to keep it short.
        // filterKey is left out because the cached value is either a constant QFilter or an
        // (operator, ids) pair turned into a filter on filterKey below.
        String longKey = Joiner.on("#").join(PermCacheKey.GET_FILTERS_INCLUDE_IDS, modelId, dimensionId, includeIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value = ThreadCache.get(md5Key, () -> getHasPermIncludeIdsFromCache(dimensionId, includeIds));
        if (value instanceof QFilter) {
            return (QFilter) value;
        }
        // p1 is the operator "in" or "not in", and p2 is the id set it applies to.
        Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
        return new QFilter(filterKey, newPair.p1, newPair.p2);
    }

    /**
     * 返回有权限的成员集合，包含指定成员
     *
     */
    private Object getHasPermIncludeIdsFromCache(Long dimensionId, Set<Long> includeIds) {
        // Administrators get the always-true filter, so every member passes.
        if (isAdmin()) {
            return getAllMemberFilter();
        }
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) {
            // An unknown dimension gives the always-false filter, so no member passes.
            return getNoneMemberFilter();
        }
        String entityName = dim.getString("membermodel");
        Set<Long> ids = Sets.newHashSet();
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> records = getRecords(modelId, dimensionId);
        String qcp;
        // When the default is no-permission, the permitted members are listed explicitly. Each
        // member whose record is not NOPERM is added with its shares, then rate members, then
        // includeIds. For example, records {10:NOPERM, 11:READONLY} with includeIds {20} give IN
        // {11, shares of 11, rate members, 20}.
        if (Objects.equals(defaultPerm, PermEnum.NOPERM.getValue())) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue()==PermEnum.NOPERM.getValue()) continue;
                ids.add(entry.getKey());
                addShareMember(modelId, entityName, ids, entry.getKey());
            }
            addSpecialAccount(ids, dimensionId);
            ids.addAll(includeIds);
            qcp = "in";
        }else {
            // Otherwise the default grants access, so only members recorded as NOPERM and their
            // shares are excluded. includeIds are removed from that exclusion. For example,
            // records {10:NOPERM, 12:NOPERM} with includeIds {10} give NOT IN {12, shares of 12}.
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (entry.getValue()!=PermEnum.NOPERM.getValue()) continue;
                ids.add(entry.getKey());
                addShareMember(modelId, entityName, ids, entry.getKey());
            }
            ids.removeAll(includeIds);
            qcp = "not in";
        }
        return new Pair<>(qcp, ids);
    }

    /**
     * Set-based version of the rate-member expansion. It runs for any account dimension without
     * checking the default permission, and reads the dimension number from the dimension object
     * itself.
     */
    private void addSpecialAccount(Set<Long> ids, Long dimensionId) {
        DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
        if (Objects.isNull(dim)) return;
        String entityName = dim.getString("membermodel");
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if (!isAccount) return;
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = dim.getString("number");
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) return;
        ids.add(memberByNumber.getId());
        ids.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            // Shared children are reached through their source node's share list, so they are
            // skipped here.
            if (allChild.isShare()) continue;
            ids.add(allChild.getId());
            ids.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        }
    }

    /**
     * Builds a filter that keeps members that are read-only or have no permission. For
     * administrators it becomes the always-false filter.
     */
    @Override
    public QFilter getNoOrReadPermFilter(Long dimensionId, String entityName, String filterKey) {
        long startTime = System.currentTimeMillis();
        QFilter returnValue = getFilters(modelId, dimensionId, entityName, filterKey, Lists.newArrayList(PermEnum.READONLY,PermEnum.NOPERM));
        printLog(startTime, "getNoOrReadPermFilter", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * 传入成员Num,
     * 匹配传入成员中的无权限成员
     *
     * @param dimensionId 维度id
     * @param memberNums  成员List
     * @return 匹配结果
     */
    @Override
    public Set<String> matchNoPermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums, Collections.singletonList(PermEnum.NOPERM));
        printLog(startTime, "matchNoPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Number-based variant: numbers that do not resolve in the dimension are dropped, except on
     * the administrator path, which returns every number given.
     */
    @Override
    public Set<String> matchReadPermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums, Collections.singletonList(PermEnum.READONLY));
        printLog(startTime, "matchReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Returns the member numbers whose effective permission is read-write, with rate members
     * always included.
     */
    @Override
    public Set<String> matchWritePermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums, Collections.singletonList(PermEnum.READWRITE));
        printLog(startTime, "matchWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Returns the member numbers whose effective permission is read-only or read-write.
     */
    @Override
    public Set<String> matchReadOrWritePermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums, Lists.newArrayList(PermEnum.READONLY,PermEnum.READWRITE));
        printLog(startTime, "matchReadOrWritePermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Returns the member numbers whose effective permission is read-only or no-permission.
     */
    @Override
    public Set<String> matchNoOrReadPermMembersByNum(Long dimensionId, String entityName, Collection<String> memberNums) {
        long startTime = System.currentTimeMillis();
        Set<String> returnValue = getMatchMembersByNum(modelId, dimensionId, entityName, memberNums, Lists.newArrayList(PermEnum.READONLY,PermEnum.NOPERM));
        printLog(startTime, "matchNoOrReadPermMembersByNum", returnValue, modelId, dimensionId, memberNums);
        return returnValue;
    }

    /**
     * Cached per model and dimension, so the source queries below run at most once per thread for
     * that pair.
     */
    @Override
    public boolean existsNoPermMember(Long dimensionId) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = ThreadCache.get(Joiner.on("#").join(PermCacheKey.EXISTS_NO_PERM_MEMBER, modelId, dimensionId),
                () -> existsNoPermMemberFormCache(dimensionId));
        printLog(startTime, "existsNoPermMember", returnValue, modelId, dimensionId);
        return returnValue;
    }

    /**
     * Answers from the raw sources, before buildPerm applies the rate-member override. An
     * administrator is never reported as having a no-permission member.
     */
    private boolean existsNoPermMemberFormCache(Long dimensionId) {
        if (isAdmin()) {
            return false;
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        // A no-permission default means every member without a record is blocked, so the answer is
        // true without loading any records.
        if (Objects.equals(PermEnum.NOPERM.getValue(), defaultPerm)) {
            return true;
        }
        // The entity name is derived from the dimension number through DimEntityNumEnum, not from
        // the membermodel field used elsewhere.
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(dimensionId));
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        if (memberPerm.containsValue(PermEnum.NOPERM.getValue())) {
            return true;
        }
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        if (permClass.containsValue(PermEnum.NOPERM.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * 匹配传入成员集权限
     *
     * @param modelId     模型id
     * @param dimensionId 维度id
     * @param memberIds   成员list
     * @return 匹配结果
     */
    private boolean matchPerm(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, Set<PermEnum> permEnum){
        // The key combines the permission names, model, dimension, entity and the string form of
        // memberIds. It is then hashed so that large id lists still give a fixed-length key.
        String longKey = Joiner.on("#").join(PermCacheKey.MATCH_PERM, permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName, memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return ThreadCache.get(md5Key, () -> matchPermFromLocal(modelId, dimensionId, entityName, memberIds, permEnum));
    }

    /**
     * Maps each id to the id its permission is stored under (the source for shares), drops ids not
     * in the tree, and removes duplicates. For example, shares 7 and 8 of source 5, plus 5 itself,
     * give {5}.
     */
    private Collection<Long> getBaseMemberIds(Long modelId, String entityName, Collection<Long> memberIds) {
        Set<Long> returnIds = Sets.newHashSetWithExpectedSize(memberIds.size());
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) continue;
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            returnIds.add(storageId);
        }
        return returnIds;
    }

    /**
     * Collects an explicit permission for each member that has one. It fails as soon as a member
     * is unknown or a rate member fails its check, and otherwise requires every explicit value to
     * be expected. The default is consulted only when some members had no record.
     */
    private boolean matchPermFromLocal(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, Set<PermEnum> permEnum) {
        if (isAdmin()) {
            return permEnum.contains(PermEnum.READWRITE);
        }
        Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        // Small requests narrow the permission-class query to the storage ids actually needed;
        // large ones load everything for the entity.
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            permClass = getPermClass(modelId, entityName, getBaseMemberIds(modelId, entityName, memberIds));
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            // A single member missing from the tree makes the whole check false.
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                return false;
            }
            if (isAccount) {
                Boolean specialPerm = getSpecialAccountPerm(entityName, member, permEnum);
                if (Objects.nonNull(specialPerm)) {
                    if (!specialPerm) return false;
                    // 汇率成员为读写权限，其余成员仍需校验
                    permRecords.put(memberId, PermEnum.READWRITE.getValue());
                    continue;
                }
            }
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            // Both sources are folded into the requested id, not the storage id, with the larger
            // value kept. A member rated by neither source stays absent from permRecords.
            buildPerm(permRecords, memberPerm, storageId, memberId);
            buildPerm(permRecords, permClass, storageId, memberId);

        }
        // Every explicit value must be one of the expected values. For example, with expected
        // {READONLY}, a single READWRITE record returns false.
        if (!permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet())
                .containsAll(permRecords.values())) {
            return false;
        }
        // When every member had an explicit value, no default is involved. Duplicate ids in
        // memberIds make the map smaller than the collection, so the default is then checked as
        // well.
        if (Objects.equals(permRecords.size(), memberIds.size())) {
            return true;
        }
        // 部分成员没有权限记录，需校验默认权限是否符合
        int defaultPerm = getDefaultPerm(dimensionId);
        return permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm));
    }

    /**
     * Writes a timing line only when the global parameter isPEnablePermTime is on. params[0] must
     * be the start time in milliseconds, and the rest are serialised with fastjson. For example, a
     * 12 ms call with params (start, "hasWritePerm", true) logs 12 # "hasWritePerm" # true. The
     * line is cut to 5000 characters.
     */
    private static void printLog(Object... params){
        if(!ConfigServiceHelper.getGlobalBoolParam("isPEnablePermTime")){
            return;
        }
        // Fewer than three parameters give nothing useful to log, so nothing is written.
        if(Objects.isNull(params) || params.length < 3){
            return;
        }
        long endTime = System.currentTimeMillis();
        long startTime = (long)params[0];
        StringJoiner stringJoiner = new StringJoiner(" # ");
        stringJoiner.add(String.valueOf(endTime - startTime));
        for(int i=1; i<params.length; i++){
            stringJoiner.add(JSON.toJSONString(params[i]));
        }
        String logStr = stringJoiner.toString();
        if(logStr.length()>5000){
            logStr = logStr.substring(0,5000);
        }
        log.info(logStr);
    }

    /**
     * Folds one source's value for storageId into permRecords under id, which may be a share's own
     * id. If both are present the larger wins; for example, an existing 1 and a source value of 3
     * leave 3.
     */
    private void buildPerm(Map<Long, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, Long id) {
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) return;
        permRecords.compute(id, (k, v) -> {
            if (v == null) return perm;
            return Math.max(perm, v);
        });
    }

    /**
     * Same merge as the id-keyed buildPerm, keyed by member number for getMatchMembersByNum.
     */
    private void buildPermByNumber(Map<String, Integer> permRecords, Map<Long, Integer> memberPerm, Long storageId, String number) {
        Integer perm = memberPerm.get(storageId);
        if (Objects.isNull(perm)) return;
        permRecords.compute(number, (k, v) -> {
            if (v == null) return perm;
            return Math.max(perm, v);
        });
    }

    /**
     * Note the argument order: the first map is the source and the second is the target being
     * filled. Ids missing from the tree are skipped. Rate members in the account dimension are set
     * to read-write, overwriting any earlier value instead of taking the maximum.
     */
    private void buildPerm(Map<Long, Integer> perms, Map<Long, Integer> permRecords, Long modelId, String entityName) {
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        for (Map.Entry<Long, Integer> entry : perms.entrySet()) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, entry.getKey());
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            if (isAccount && isRate(member)) {
                permRecords.put(entry.getKey() ,PermEnum.READWRITE.getValue());
                continue;
            }
            permRecords.compute(entry.getKey(), (k, v) -> {
                if (v == null) return entry.getValue();
                return Math.max(entry.getValue(), v);
            });
        }
    }

    /**
     * filterKey is excluded from the key because the cached value does not depend on it; a cached
     * pair is turned into a QFilter on the caller's key each time.
     */
    private QFilter getFilters(Long modelId, Long dimensionId, String entityName, String filterKey, List<PermEnum> permEnum) {
        String longKey = Joiner.on("#").join(PermCacheKey.GET_FILTERS,
                permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()),
                modelId, dimensionId, entityName);
        String md5Key = StringUtils.stringToMD5(longKey);
        Object value = ThreadCache.get(md5Key, () -> getFiltersFromLocal(modelId, dimensionId, entityName, permEnum));
        if (value instanceof QFilter) {
            return (QFilter) value;
        }
        Pair<String, Set<Long>> newPair = (Pair<String, Set<Long>>) value;
        return new QFilter(filterKey, newPair.p1, newPair.p2);
    }

    /**
     * Chooses the smaller filter form. When the default is acceptable it lists the exceptions with
     * NOT IN; otherwise it lists the matches with IN. Administrators and dimensions without any
     * records get constant conditions.
     */
    private Object getFiltersFromLocal(Long modelId, Long dimensionId, String entityName, List<PermEnum> permEnum) {
        // Administrators are read-write everywhere, so a request that includes READWRITE sees all
        // members and any other request sees none.
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return getAllMemberFilter();
            } else {
                return getNoneMemberFilter();
            }
        }
        int defaultPerm = getDefaultPerm(dimensionId);
        Map<Long, Integer> permRecords = Maps.newHashMap();
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass = getPermClass(modelId, entityName);
        // 如果都为空，直接用默认权限
        if (CollectionUtils.isEmpty(memberPerm) && CollectionUtils.isEmpty(permClass)) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
                return getAllMemberFilter();
            } else if (!(permEnum.contains(PermEnum.READWRITE)
                    && Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName))) {
                return getNoneMemberFilter();
            }
        }
        buildPerm(memberPerm, permRecords, modelId, entityName);
        buildPerm(permClass, permRecords, modelId, entityName);
        Set<Long> returnSet = Sets.newHashSet();
        // 所需权限包含默认权限时，转换为 NOT IN 权限不符合的成员
        if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), defaultPerm))) {
            Set<Integer> needPerms = permEnum.stream().map(PermEnum::getValue).collect(Collectors.toSet());
            // If every recorded value is acceptable, no member needs excluding, so the always-true
            // filter is returned.
            if (needPerms.containsAll(permRecords.values())) {
                // 是包含了所有权限，这里即全量
                return getAllMemberFilter();
            }
            // Members whose merged value is not wanted are excluded, together with their shares.
            // Rate members already carry READWRITE from buildPerm.
            for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
                if (permEnum.stream().noneMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                    returnSet.add(entry.getKey());
                    addShareMember(modelId, entityName, returnSet, entry.getKey());
                }
            }
            return new Pair<>("not in", returnSet);
        }
        // 所需权限不含默认权限时，转换为 IN 权限符合的成员
        for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                returnSet.add(entry.getKey());
                addShareMember(modelId, entityName, returnSet, entry.getKey());
            }
        }
        // Exchange-rate account members are always READWRITE, even without explicit records.
        if (permEnum.contains(PermEnum.READWRITE)) {
            addSpecialAccount(returnSet, dimensionId);
        }
        // With a restrictive default, only explicitly matching members, their shares and any
        // exchange-rate members are included, so an empty set gives an IN over no ids.
        return new Pair<String, Object>("in", returnSet);
    }

    /**
     * 使用一个永真条件模拟所有数据均有权限的情况
     *
     * @return 返回结果
     */
    private QFilter getAllMemberFilter() {
        return new QFilter("1", "=", 1);
    }

    /**
     * 使用一个永假条件模拟所有数据均无权限的情况
     *
     * @return 返回结果
     */
    private QFilter getNoneMemberFilter() {
        return new QFilter("1", "=", 2);
    }

    /**
     * Adds the ids of the member's shared copies to returnList. A member with no shares leaves the
     * set unchanged.
     */
    private void addShareMember(Long modelId, String entityName, Set<Long> returnList, Long memberId) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
        if (CollectionUtils.isEmpty(member.getShareNodes())) return;
        returnList.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
    }

    /**
     * 获得符合指定权限的成员编码集
     *
     * @param modelId     模型id
     * @param dimensionId 维度id
     * @return 符合权限的成员编码
     */
    private Set<String> getMatchMembersByNum(Long modelId, Long dimensionId, String entityName, Collection<String> memberNums, List<PermEnum> permEnum) {
        // Administrators get every number passed in, including numbers that do not exist in the
        // dimension, when READWRITE is requested, and an empty set otherwise.
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return Sets.newHashSet(memberNums);
            } else {
                return Collections.emptySet();
            }
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Long> memberIds = Lists.newArrayListWithCapacity(memberNums.size());
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        // Outside the administrator path, numbers that do not resolve are dropped here and so
        // never appear in the result.
        for (String memberNum : memberNums) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            memberIds.add(member.getId());
        }
        Map<String, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            // Resolved ids are passed directly to the class query, without mapping shares to their
            // sources as getBaseMemberIds does for the id-based methods.
            permClass = getPermClass(modelId, entityName, memberIds);
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        int defaultPerm = getDefaultPerm(dimensionId);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            // 汇率默认就是读写权限
            if (isAccount && isRate(member)) {
                permRecords.put(member.getNumber(), PermEnum.READWRITE.getValue());
                continue;
            }
            buildPermByNumber(permRecords, memberPerm, member.getId(), member.getNumber());
            buildPermByNumber(permRecords, permClass, member.getId(), member.getNumber());
            // A member with no value from either source takes the dimension default, so every
            // resolved member ends up with exactly one permission value.
            if (Objects.isNull(permRecords.get(member.getNumber()))) {
                permRecords.put(member.getNumber(), defaultPerm);
            }
        }
        Set<String> returnList = Sets.newHashSetWithExpectedSize(permRecords.size());
        // Numbers are kept only if their permission value is one of those requested.
        for (Map.Entry<String, Integer> entry : permRecords.entrySet()) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                returnList.add(entry.getKey());
            }
        }
        return returnList;
    }


    /**
     * The result is cached under an MD5 of the permission names, model, dimension, entity and
     * member list, so a repeated query in the same thread skips the tree walk.
     */
    private Set<Long> getMatchMembers(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, List<PermEnum> permEnum) {
        String longKey = Joiner.on("#").join(PermCacheKey.GET_MATCH_MEMBERS, permEnum.stream().map(PermEnum::getName).collect(Collectors.toList()), modelId, dimensionId, entityName, memberIds);
        String md5Key = StringUtils.stringToMD5(longKey);
        return ThreadCache.get(md5Key, () -> getMatchMembersFromLocal(modelId, dimensionId, entityName, memberIds, permEnum));
    }

    private Set<Long> getMatchMembersFromLocal(Long modelId, Long dimensionId, String entityName, Collection<Long> memberIds, List<PermEnum> permEnum) {

        // Administrators receive a copy of the input, unknown ids included, for READWRITE
        // requests, and an empty set otherwise.
        if (isAdmin()) {
            if (permEnum.contains(PermEnum.READWRITE)) {
                return Sets.newHashSet(memberIds);
            } else {
                return Collections.emptySet();
            }
        }

        Map<Long, Integer> permRecords = Maps.newHashMapWithExpectedSize(memberIds.size());
        Map<Long, Integer> memberPerm = getMemberPerm(modelId, dimensionId, entityName);
        Map<Long, Integer> permClass;
        if (memberIds.size() > MAX_SELECT_IN_COUNT) {
            permClass = getPermClass(modelId, entityName);
        } else {
            permClass = getPermClass(modelId, entityName, getBaseMemberIds(modelId, entityName, memberIds));
        }
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        int defaultPerm = getDefaultPerm(dimensionId);
        for (Long memberId : memberIds) {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, memberId);
            // Ids missing from the tree get no value and therefore never appear in the result.
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                continue;
            }
            // Rate handling matches getSpecialAccountPerm. A share is judged by its source and is
            // skipped if that source is missing; rate members are fixed at read-write before
            // records are read.
            if (isAccount) {
                if (member.isShare()) {
                    IDNumberTreeNode copyFromNode = MemberReader.findMemberById(modelId, entityName, member.getCopyfromId());
                    if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, copyFromNode)) {
                        continue;
                    }
                    if (isRate(copyFromNode)) {
                        permRecords.put(memberId, PermEnum.READWRITE.getValue());
                        continue;
                    }
                } else {
                    if (isRate(member)) {
                        permRecords.put(memberId ,PermEnum.READWRITE.getValue());
                        continue;
                    }
                }
            }
            Long storageId = member.isShare() ? member.getCopyfromId() : memberId;
            buildPerm(permRecords, memberPerm, storageId, memberId);
            buildPerm(permRecords, permClass, storageId, memberId);
            // Members without any record take the default, so the result depends on the default as
            // well as on explicit records.
            if (Objects.isNull(permRecords.get(memberId))) {
                permRecords.put(memberId, defaultPerm);
            }
        }
        Set<Long> returnList = Sets.newHashSetWithExpectedSize(permRecords.size());
        for (Map.Entry<Long, Integer> entry : permRecords.entrySet()) {
            if (permEnum.stream().anyMatch(perm -> Objects.equals(perm.getValue(), entry.getValue()))) {
                returnList.add(entry.getKey());
            }
        }
        return returnList;
    }

    /**
     * Builds a new MemberPermSpreadLogic on every call and is not cached here, so callers such as
     * getRecords do the caching.
     */
    private Map<Long, Integer> getMemberPerm(Long modelId, Long dimensionId, String entityName) {
        return new MemberPermSpreadLogic().getDistributeMemberPerm(entityName, dimensionId, modelId, RequestContext.get().getCurrUserId());
    }

    /**
     * The multimap keys are numeric strings and its values are member ids. Each pair is stored as
     * 4 minus the key; for example, key "1" gives 3. A member listed under several keys keeps the
     * value written last, not the larger one, and a key that is not a number throws
     * NumberFormatException.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName) {
        ArrayListMultimap<String, Long> permissionMapBatch = PermClassEntityHelper.getPermissionMapBatch(entityName, String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }

    /**
     * Same conversion as the other getPermClass, but the query is limited to memberIds.
     */
    private Map<Long, Integer> getPermClass(Long modelId, String entityName, Collection<Long> memberIds) {
        ArrayListMultimap<String, Long> permissionMapBatch = PermClassEntityHelper.getPermissionMapBatch(entityName, String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()), Lists.newArrayList(memberIds));
        Map<Long, Integer> returnMap = Maps.newHashMap();
        permissionMapBatch.forEach((k, v) -> returnMap.put(v, 4 - Integer.parseInt(k)));
        return returnMap;
    }

    /**
     * Only the direct parent is checked, so a grandchild of ExchangeRate is not a rate member. A
     * root node with no parent is judged by its own number.
     */
    private boolean isRate(IDNumberTreeNode member) {
        // 编码为 'ExchangeRate' 或父节点编码为 'ExchangeRate'
        return Objects.equals("ExchangeRate", member.getNumber()) ||
                (Objects.nonNull(member.getParent()) && Objects.equals("ExchangeRate", member.getParent().getNumber()));
    }


    /**
     * 判断当前用户是否管理员
     *
     * @return 判断结果
     */
    @Override
    public boolean isAdmin() {
        // An invalid model id means no administrator is possible, so the query is skipped.
        if (!LongUtil.isvalidLong(modelId)) {
            return Boolean.FALSE;
        }
        long userId = RequestContext.get().getCurrUserId();
        // Cached per model and user id, so the bcm_modelperm query runs at most once per thread
        // for that pair.
        return ThreadCache.get(Joiner.on('-').join(PermCacheKey.CHECK_ADMIN, modelId, userId), () -> {
            Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(RequestContext.get().getCurrUserId());
            // The user's own id joins its group ids, so an entry that names the user directly also
            // matches.
            groupIds.add(RequestContext.get().getCurrUserId());
            QFilter filter1 = new QFilter("model", "=", modelId);
            DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel", "bcm_modelperm",
                    "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null);
            // Try-with-resources closes the DataSet even when the loop returns true early.
            try (DataSet ignored = ds) {
                for (Row row : ds) {
                    if (groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * The cache key uses only the dimension id, with no model or user, so one default is shared by
     * all lookups for that dimension in the thread.
     */
    private int getDefaultPerm(Long dimensionId) {
        return ThreadCache.get(Joiner.on('_').join(PermCacheKey.DEFAULT_PERM, dimensionId), () -> new MemberPermSpreadLogic().getDefaultPermValue(dimensionId));
    }

}
