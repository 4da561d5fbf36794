/*
 * Permission lookups for dimension members and models, mostly as static wrappers that create a new
 * MemberPermSpreadLogic for each call and delegate to it. Member permissions come back from
 * getCommonPermissions as a map from a PermEnum integer value to a set of member ids, which
 * helpers either read one bucket from, invert into member id to permission value, or merge into
 * one id set. Model visibility is decided by matching bcm_modelperm entries whose eusers hold the
 * current user's id or any of the user's group ids, narrowed by the model's report type. Several
 * answers are memoised in ThreadCache under composed string keys, so repeated calls in the same
 * thread reuse the first result. The entity-permission check can redirect to the parent
 * organisation when the model's CM021 setting is on.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ParamCheck;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * Holds no state of its own; every call works from the request context, the thread cache and
 * queries made at call time.
 */
public class MemberPermHelper {

    /**
     * Property names and dotted paths for queries; a dotted path such as users.id reads a field of
     * the referenced entity.
     */
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String USERS = "users";
    public static final String USERS_ID = "users.id";
    public static final String USERTYPE = "usertype";
    public static final String USERS_NUMBER = "users.number";
    public static final String USERNAME = "username";
    public static final String MODEL_ID = "model.id";
    public static final String MODEL_SHOWNUMBER ="model.shownumber";
    public static final String DIMENSION = "dimension";
    public static final String DIMENSION_ID = "dimension.id";
    public static final String DIMENSION_NUMBER = "dimension.number";
    public static final String MEMBER = "member";
    public static final String MEMBERTYPE = "membertype";
    public static final String MEMBER_ID = "member.id";
    public static final String MEMBER_NUMBER = "member.number";
    public static final String MEMBERNAME = "membername";
    public static final String RANGE = "range";
    public static final String PERMISSION = "permission";
    public static final String ISCUSTOMPROP = "iscustomprop";
    public static final String CM021_SYNCRPTCOMMIT ="syncrptcommit";

    private static PermissionService getService()
    {
        // Resolved through ServiceFactory on every call; in this class only getRolesByUIdMId uses
        // it.
        return ServiceFactory.getService(PermissionService.class);
    }



    /**
     * 得到没有权限的成员列表
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Set<Long> getNoPermMembers(Object dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
       return mp.getNoPermtMembers(dimensionId);

    }

    /**
     * 依据模板模型id得到没有权限的成员ID
     *
     * @param dimensionType 维度类型
     * @param modelId   模型id
     * @return Set(Long)
     */
    @Deprecated
    public static Set<Long> getNoPermMembers(String dimensionType, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtMembers(dimensionType,modelId);

    }

    /**
     * 依据模板模型id得到没有权限的成员编码
     *
     * @param dimensionType
     * @param modelId
     * @return
     */
    @Deprecated
    public static Set<String> getNoPermMemberNums(String dimensionType, Object modelId) {
        // The dimension type number is first turned into its entity number, and that entity number
        // serves both for the id lookup and for the follow-up query, which fetches only the number
        // field of those ids.
        Set<Long> ids = getNoPermMembers(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), modelId);
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper
                .query(DimEntityNumEnum.getEntieyNumByNumber(dimensionType), "number", new QFilter[]{idFilter});
        return doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
    }
    /**
     * 获取无权限维度成员编码
     * @return
     */
    public static Set<String> getNoPermMemberNums(String entityName, long dimId, Object modelId){
        // Only the NOPERM bucket for the current user is fetched; a null or empty result returns
        // an immutable empty set before any "in" query is built.
        Set<Long> ids = getNoPermissionIds(entityName, dimId, modelId);
        if(CollectionUtils.isEmpty(ids)){
            return Collections.emptySet();
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection doc = QueryServiceHelper
                .query(entityName, "number", new QFilter[]{idFilter});
        return doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
    }
    /*
    * 获取无权限维度成员编码缓存 （针对大量维度）
    * @param entityName
    * @param dimId
    * @param modelId
    * @return
     */
    public static Set<String> getNoPermMemberNumCaches(String entityName, long dimId, Object modelId){
        // Same shortcut as the method above, but numbers come from MemberReader's cache instead of
        // a database query; modelId is cast to Long, so any other runtime type throws
        // ClassCastException.
        Set<Long> ids = getNoPermissionIds(entityName, dimId, modelId);
        if(CollectionUtils.isEmpty(ids)){
            return Collections.emptySet();
        }
        Set<String> noPerms = MemberReader.change2MemberNumsById((Long) modelId,entityName, Lists.newArrayList(ids));

        return noPerms;
    }
    /**
     * 依据模板模型id得到没有写权限的成员ID
     *
     * @param dimensionType 维度类型
     * @param modelId   模型id
     * @return Set(Long)
     */
    @Deprecated
    public static Set<Long> getNoPermReadOnlyMembers(String dimensionType, Object modelId)
    {

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtReanOnlyMembers(dimensionType,modelId);
    }

    @Deprecated
    public static Set<Long> getNoPermMembersIds(String dimensionType, Object modelId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getNoPermtMembersIds(dimensionType,modelId);

    }

    /**
     * 获取编制方案维度成员权限
     * @param entityName
     * @return
     */
    @Deprecated
    public static Map<Long,Integer> getCslSchemePermission(String entityName,Long modelid, DynamicObjectCollection queryNodes) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getCslMemberPermission(entityName,modelid,queryNodes);

    }
    /**
     * 获取维度成员权限
     * @param entityName
     * @return
     */
    @Deprecated
    public static Map<Long,Integer> getMemberPermission(String entityName, long dimensionId, Object modelid) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return permMapTransform(mp.getCommonPermissions(entityName,
                dimensionId,
                modelid, Arrays.asList(PermEnum.values()),RequestContext.get().getCurrUserId()));
    }

    private static Map<Long, Integer> permMapTransform(Map<Integer, Set<Long>> commonPermissions) {
        // Inverts bucket map to member id → permission value; e.g. {1:[10,11], 2:[12]} becomes
        // {10:1, 11:1, 12:2}. A member found in two buckets keeps the value of whichever bucket
        // the entry iteration reaches last.
        Map<Long,Integer> map = Maps.newHashMap();
        for(Map.Entry<Integer,Set<Long>> entry : commonPermissions.entrySet())
        {
            Set<Long> memberIds = entry.getValue();
            // Null or empty buckets are skipped, so members without a requested permission are
            // absent from the result rather than mapped to a default.
            if(CollectionUtils.isEmpty(memberIds)){
                continue;
            }
            memberIds.forEach(t -> {map.put(t, entry.getKey());});

        }
        return map;
    }

    /**
     *获取维度成员权限
     * @param entityName
     * @param dimensionId
     * @param modelid
     * @param loginuserId
     * @return
     */
    @Deprecated
    public static Map<Long, Integer> getMemberPermission(String entityName, long dimensionId, Object modelid,
                                                         Long loginuserId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return permMapTransform(mp.getCommonPermissions(entityName, dimensionId, modelid,
                Arrays.asList(PermEnum.values()), loginuserId));
    }

    /**
     * 根据number寻找权限
     * @param modelId
     * @param numbers
     * @return
     */
    public static Map<String, Set<Long>> getHasEntityPermByNumber(Long modelId, List<String > numbers){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Always searches the entity member tree entity and the entity dimension type, so this
        // overload serves only entity members.
        return mp.getHasPermByNumber(modelId, "bcm_entitymembertree",
                DimTypesEnum.ENTITY.getNumber(), numbers);
    }

    /**
     *获取默认维度成员权限默认值
     * @param dimensionId
     * @return
     */
    public static int getDefaultPermValue(long dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // The primitive id is boxed because the delegate takes a Long.
        return mp.getDefaultPermValue(Long.valueOf(dimensionId));
    }


    /**
     *判断成员是否显示（依据权限和树层级关系）
     * @param memberId
     * @param permMap
     * @param relationMap
     * @return
     */
    public static boolean memberCanShow(Object memberId,Map<Long,Integer> permMap, Map<Long,List<Long>> relationMap) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Decides visibility from the given permission map together with the parent/child map,
        // which BuildPCRelation or getPCRelationByEntity can produce.
        return mp.memberCanShow( memberId,permMap,  relationMap);
    }




    /**
     *得到树层级关系
     * @param doc
     * @return
     */
    public static Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.BuildPCRelation(doc);
    }

    /**
     *得到树层级关系
     * @param treeList
     * @return
     */
    public static Map<Long, List<Long>> BuildPCRelation(List<Map<String, String>> treeList) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.BuildPCRelation(treeList);
    }

    /**
     *得到树层级关系
     * @param entityName
     * @return
     */
    public static Map<Long, List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
       return mp.getPCRelationByEntity(entityName, dimensionId);
    }

    /**
     * 模型权限过滤
     * */
    public static void addModelPermFilter(String filterField, BasedataEdit control) {
        // Mutates the control's own filter list, so the restriction applies to every later lookup
        // on that control; calling twice adds the filter twice.
        control.getQFilters().add(getModelPermFilter(filterField));
    }

    /**
     *得到维度成员权限
     *@param entityName
     * @param memberIds
     * @return Map<Long, PermEnum>
     */
    @Deprecated
    public static Map<Long, PermEnum> getPermByMemberIds(String entityName,
                                                      Object modelId, Set<Long> memberIds,long dimensionId) {
        // Rejects a blank entity name, null model id or empty id set before any lookup.
        checkParam(entityName, modelId, dimensionId,memberIds);
        // A model administrator skips member permissions entirely: every requested id maps to
        // READWRITE. The admin answer is cached for the thread by ifUserHasRootPermByModel.
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
        if (isAdmin) {
            Map<Long, PermEnum> map = Maps.newHashMapWithExpectedSize(memberIds.size());
            for (Long memberId : memberIds) {
                map.put(memberId,PermEnum.READWRITE);
            }
            return map;
        }
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getPermByMemberIds(entityName,modelId, memberIds,dimensionId);

    }


    @Deprecated
    public static PermEnum getPermByMemberId(String entityName,
                                            Object modelId, long memberId,long dimensionId) {
        // Returns null when the delegate's map has no entry for the id.
        return getPermByMemberIds(entityName, modelId, Sets.newHashSet(memberId), dimensionId).get(memberId);

    }

    /**
     * 获取无权限的成员id
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static Set<Long> getNoPermissionIds(String entityName,long dimensionId,Object modelId){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Only the NOPERM level is requested, then that bucket is read by its integer value; the
        // result can be null when the map has no such key, which is why callers such as
        // getNoPermMemberNums test it with CollectionUtils.isEmpty.
        return mp.getCommonPermissions(entityName, dimensionId,modelId,Collections.singletonList(PermEnum.NOPERM),RequestContext.get().getCurrUserId()).get(PermEnum.NOPERM.getValue());
    }
    /**
     * 获取只读成员id
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static Set<Long> getReadPermissionIds(String entityName,long dimensionId,Object modelId){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Same pattern as getNoPermissionIds, but for the READONLY bucket only.
        return mp.getCommonPermissions(entityName, dimensionId,modelId,Collections.singletonList(PermEnum.READONLY),RequestContext.get().getCurrUserId()).get(PermEnum.READONLY.getValue());
    }
    /**
     * 获取写权限成员id
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Set<Long> getWritePermissionIds(String entityName,long dimensionId,Object modelId){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        return mp.getCommonPermissions(entityName, dimensionId,modelId,Collections.singletonList(PermEnum.READWRITE),RequestContext.get().getCurrUserId()).get(PermEnum.READWRITE.getValue());
    }

    /**
     * 获取可见权限 = 读 + 写
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Map<Long,Integer> getReadAndWritePermission(String entityName,long dimensionId,Object modelId){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        // Requests both readable levels and flattens them; a member appears with READONLY or
        // READWRITE as its value.
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);
    }

    /**
     * 获取无权限及只读权限
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Map<Long,Integer> getNoPermAndReadPermission(String entityName,long dimensionId,Object modelId){
        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.NOPERM,  PermEnum.READONLY), RequestContext.get().getCurrUserId());
        return permMapTransform(commonPermissions);
    }

    /**
     * 获取可见部分 = 可读 + 可写
     * @param entityName
     * @param modelId
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Set<Long> getReadAndWritePermissionIds(String entityName,long dimensionId,Object modelId){

        MemberPermSpreadLogic mp = new MemberPermSpreadLogic();
        Map<Integer, Set<Long>> commonPermissions = mp.getCommonPermissions(entityName, dimensionId, modelId, Arrays.asList(PermEnum.READONLY, PermEnum.READWRITE), RequestContext.get().getCurrUserId());
        // Unlike permMapTransform, the permission level is dropped and only the union of member
        // ids is kept.
        return permMapTransformSet(commonPermissions);

    }

    private static Set<Long> permMapTransformSet(Map<Integer, Set<Long>> commonPermissions){
        // Adds every bucket's ids into one new set; duplicates across buckets collapse.
        Set<Long> returnSet = Sets.newHashSet();
        for(Set<Long> value  :  commonPermissions.values()){
            returnSet.addAll(value);
        }
        return returnSet ;
    }

    private static void checkParam(String entityName, Object modelId, Long dimensionId, Set<Long> memberIds) {
        ParamCheck.checkNotBlank(entityName);
        ParamCheck.checkNotNull(modelId);
        ParamCheck.checkNotNull(dimensionId);
        ParamCheck.checkNotEmpty(memberIds);
    }


    public static QFilter getModelPermFilter(String filterField) {
        // The model id set is computed for the current user at the moment the filter is built;
        // later permission changes do not alter an existing filter.
        QFilter qcfPerm = new QFilter(filterField, "in", getLimitedModelListByUser());
        return qcfPerm;
    }

    public static void clearPermCache(CacheTypeEnum cacheEnum, Set<String> keys){
        // Each key is treated as a prefix, so one key can clear many entries; an empty key set
        // clears nothing.
        ICache cache = GlobalCacheServiceHelper.getCache(cacheEnum);
        for(String key : keys){
            cache.invalidateStartsWithKey(key);
        }
    }


    public static QFilter getModelPermFilter(String filterField, String formId, ApplicationTypeEnum application) {
        // 模型权限管理界面 展示所有模型数据
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
           // The two model-permission maintenance forms pass true for ifCheckManager; every other
           // form id, including null, passes false.
           return new QFilter(filterField, "in", getLimitedModelListByUser(application, true));
        }

        return new QFilter(filterField, "in", getLimitedModelListByUser(application, false));
    }

    private static QFilter[] getRptModelQFilter(QFilter filter) {
        // Wraps one filter in the array form the query API takes.
        return new QFilter[] { filter };
    }

    /**
     * 获取用户可见模型列表
     *
     * @return
     */
    public static Set<Long> getLimitedModelListByUser() {
        // A null application is passed on, leaving any report-type narrowing to the delegate's
        // handling of null.
        return getLimitedModelListByUser(null);
    }

    /**
     *
     * @param application 是否过滤  应用程序类型
     * @return Set<Long>
     */

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return getLimitedModelListByUser(  application, false);
    }

    /**
     *
     * @param formId 当前操作界面
     * @param application 是否过滤  应用程序类型
     * @return Set<Long>
     */
    public static Set<Long> getLimitedModelListByUser(String formId, ApplicationTypeEnum application) {
        // 模型权限维护界面 展示所有模型
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            return getLimitedModelListByUser( application, true);

        } else {
            return getLimitedModelListByUser( application, false);
        }
    }

   /**
     *
    *  bcm_modelperm ->实体 模型权限->模型 -> 用户数据包
     * @param application 是否过滤  应用程序类型
     * @param ifCheckManager true 为模型权限维护界面，且模型管理员 则查看所有模型，只会过滤应用程序类型  false 查看用户可查看的模型
     * @return Set<Long>
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // The third argument to the delegate is fixed to true for every caller of this overload.
        return memberPermSpreadLogic.getLimitedModelListByUser(  application, ifCheckManager,true);
    }

    /**
     * 判断是否为管理员
     * @param application 应用
     * @param formId 当前操作界面
     * @return
     */
    public static boolean isManager(ApplicationTypeEnum application, String formId) {
        if ("bcm_modelperm_manager".equals(formId) || "report_modelperm_manager".equals(formId)) {
            // For any form other than the two maintenance forms the answer is false without
            // querying anything.
            return isManager(application);

        } else {
            return false;
        }
    }

    /**
     * 判断是否为管理员
     * @param application 应用
     * @return
     */
    public static boolean isManager(ApplicationTypeEnum application){
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Delegates the manager check for the given application to MemberPermSpreadLogic.
        return  memberPermSpreadLogic.isManager(  application);
    }

    public static Set<Long> getLimitedCompleteIsolationModelListByUser(ApplicationTypeEnum application){
        // The user id is parsed from getUserId here, while other methods use getCurrUserId.
        RequestContext tx = RequestContext.get();
        long userId = Long.parseLong(tx.getUserId());
        // The cache key joins the prefix, user id and the application's string form, so a null
        // application yields a distinct key ending in "null".
        return ThreadCache.get("isolate_model_" + userId+application, () -> {
        Set<Long> modelIds = new HashSet<>();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // The user's own id is added because a permission entry may name the user directly as well
        // as a group.
        groupIds.add(userId);
        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        if (application != null) {
            // RPT matches RPT and PUB report types; BGBD matches EB or BGMD; any other application
            // matches only its own index; null adds no report-type condition.
            if (application == ApplicationTypeEnum.RPT) {
                filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.PUB.index}));
            } else if (application == ApplicationTypeEnum.BGBD) {
                filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index).
                        or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index));
            }else {
                filter.and(new QFilter("model.reporttype", "=", application.index));
            }
        }
        QFilter[] filters = getRptModelQFilter(filter);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_modelperm", "model.id", filters);
        // With no matching rows the empty HashSet created above is returned and cached.
        if(!CollectionUtils.isEmpty(dys)){
            modelIds = dys.stream().map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
        }
        return modelIds;
        });
    }

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, String userId) {
        RequestContext.get();
        Set<Long> modelIds = new HashSet<>();
        //强制刷新缓存
        ThreadCache.remove("usergroup");
        // userId must be a numeric string, otherwise Long.parseLong throws NumberFormatException;
        // the result is not cached, unlike the isolation variant.
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(Long.parseLong(userId));
        groupIds.add(Long.valueOf(userId));
        QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        if (application != null) {
            if (application == ApplicationTypeEnum.RPT) {
                // For RPT this overload also admits CM report types, which
                // getLimitedCompleteIsolationModelListByUser does not.
                filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
            } else if (application == ApplicationTypeEnum.BGBD) {
                QFilter bgbd = new QFilter("model.reporttype", "=", ApplicationTypeEnum.EB.index);
                bgbd.or("model.reporttype", "=", ApplicationTypeEnum.BGMD.index);
                filter.and(bgbd);
            } else {
                filter.and(new QFilter("model.reporttype", "=", application.index));
            }
        }
        QFilter[] filters = getRptModelQFilter(filter);
        // The model reference is read as a long id from the selected "model" field.
        QueryServiceHelper.query("bcm_modelperm", "model", filters).forEach(p -> {
            modelIds.add(p.getLong("model"));
        });
        return modelIds;
    }

    /**
     * 判断用户是不是模型管理员
     * @param modelId
     * @return
     */
    public static boolean isModelManager(Long modelId){
         // True when the model is among the ones the current user can see through
         // getLimitedModelListByUser.
         Set<Long> ids = getLimitedModelListByUser();
         return ids.contains(modelId);
    }



    /**
     * 根据参数获取唯一key，以逗号分隔
     * @param strings
     * @return
     */
    public static String genUniqueLongKey(Long... strings){
        StringBuilder key = new StringBuilder();
        // The first element is read unconditionally, so a call with no arguments throws
        // ArrayIndexOutOfBoundsException; e.g. (1L, 2L, 3L) gives "1,2,3" and a null element
        // prints as "null".
        key.append(strings[0]);
        for (int i = 1; i < strings.length; i++) {
            key.append(',');
            key.append(strings[i]);
        }
        return key.toString();
    }




    /**
     * 校验该用户是否为模型管理员
     *
     * @param userId
     * @param modelId
     * @return
     */
    public static boolean ifUserHasRootPermByModel(long userId, String modelId) {
        // The cache key is "modelId-userId-check_admin", e.g. model "100" and user 5 give
        // "100-5-check_admin"; the cached Boolean is unboxed by the cast.
        return (boolean)ThreadCache.get(Joiner.on('-').join(modelId, userId, "check_admin"), () -> ifUserHasRootPermByModelFromDb(userId, modelId));
    }


    public static Set<Long> checkUsersIsAdmin(Set<Long> userId, long modelId){
        // The user set is joined through its string form, e.g. model 100 with users {5, 6} gives a
        // key like "100-[5, 6]-check_admin_by_users", so a set printing its elements in another
        // order caches separately.
        return ThreadCache.get(Joiner.on('-').join(modelId, userId, "check_admin_by_users"), () -> checkUsersIsAdminFromDb(userId, modelId));
    }

    private static boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Uncached database check; reached only through the thread-cached
        // ifUserHasRootPermByModel.
        return memberPermSpreadLogic.ifUserHasRootPermByModelFromDb(userId, modelId);
    }

    private static Set<Long> checkUsersIsAdminFromDb(Set<Long> userIds, long modelId){
        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Uncached database check; reached only through the thread-cached checkUsersIsAdmin.
        return memberPermSpreadLogic.checkUsersIsAdmin(userIds, modelId);
    }

    public static Set<Long> getManagersByModel(Long modelId){
        Set<Long> userIds = new HashSet<>();
        Set<Long> userGroup = new HashSet<>();
        // Every eusers id on the model's entries is collected, group ids included.
        QueryServiceHelper.query("bcm_modelperm","modelpermentry.eusers as user,modelpermentry.etype as usertype", new QFilter[]{new QFilter("model","=",modelId)}).forEach(obj->{
            userIds.add(obj.getLong("user"));
            // An entry whose type is not bos_user is treated as a user group and expanded below;
            // its own id stays in the result as well.
            if(!obj.getString("usertype").equals("bos_user")){
                userGroup.add(obj.getLong("user"));
            }
        });
        if(!userGroup.isEmpty()){
            // Adds each staff member of the collected groups; skipped entirely when no group
            // entries exist.
            QueryServiceHelper.query("bos_usergroupstaff","user", new QFilter[]{new QFilter("usergroup","in",userGroup)}).forEach(obj->{
                userIds.add(obj.getLong("user"));
            });
        }
        return userIds;
    }

    /**
     * 校验实体维度权限
     * @param pid
     * @param orgId
     * @param modelId
     * @param dimensionId
     */
    @SDKMark(description = "")
    public static void checkEntityMemberPerm(long pid,long orgId, long modelId, long dimensionId){
        // Throws a localized KDBizException when the check fails; returns normally otherwise.
        boolean hasPerm = checkHasEntityMemberPerm(pid,orgId,modelId,dimensionId);
        if(!hasPerm){
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MemberPermHelper_0", "fi-bcm-business", new Object[0]));
        }
    }

    private static Boolean checkHasEntityMemberPerm(long pid,long orgId, long modelId, long dimensionId){
        // The CM021 flag is cached per model in the thread under "CM021_" plus the model id.
        boolean boolParam = (boolean) ThreadCache.get("CM021_" + modelId,() ->  ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber()));
        // Stays empty when CM021 is off, so the exception test below can only matter when the flag
        // is on.
        Set<String> exceptOrgs = new HashSet<>(8);
        if (boolParam) {
            //get except orgs
            exceptOrgs = getExceptOrgs(modelId);
        }
        //当前操作组织编码
        String orgNumber = MemberReader.findEntityMemberById(modelId, orgId).getNumber();
        //当前操作组织的父级组织编码，无pid时为空
        String parentNumber = null ;
        // A pid of 0 means no parent, leaving parentNumber null.
        if ( pid != 0){
            parentNumber = MemberReader.findEntityMemberById(modelId, pid).getNumber();
        }


        //父级组织，CM021启用，操作组织不在例外方案内

        if(StringUtils.isNotEmpty(parentNumber) && !"Entity".equals(parentNumber) && boolParam && !exceptOrgs.contains(orgNumber)){
            // The parent is checked instead of the organisation only when a parent exists, it is
            // not the root member "Entity", CM021 is on and the organisation is not excepted.
            // Example: CM021 on, pid 7 with number "A", org "B" not excepted, so write permission
            // on 7 decides.
            return checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(),pid, modelId, dimensionId);
        } else {
            // Otherwise write permission on the operated organisation itself decides.
            return checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId,dimensionId);
        }


    }

    /**
     * get except orgs
     *
     * @return
     */
    public static Set<String> getExceptOrgs(Long modelId) {

        // Cached per model for the thread; the key has no config number, so it differs from the
        // overload below even when that one is passed "CM021".
        return ThreadCache.get(modelId + "exceptOrgs", () -> {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", "CM021");

            String fields = "orgentity,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_configsetting_cm021", fields, qf.toArray());
            Set<String> allEntityNumberSet = new HashSet<>(orgs.size());
            orgs.forEach(p -> {
                // Each configured row is expanded by its range value into entity member numbers,
                // and the rows' results are merged into one set of numbers.
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("orgentity.entity.id"),
                        p.getString("orgentity.entity.number"), p.getInt("orgentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                allEntityNumberSet.addAll(entitySet);
            });
            return allEntityNumberSet;

        });
    }

    /**
     * get except orgs
     *
     * @return
     */
    public static Set<String> getExceptOrgs(Long modelId, String configNum) {

        // Same expansion as the single-argument overload, but for any config number and cached
        // under a key that includes it.
        return ThreadCache.get(modelId + "exceptOrgs" + configNum, () -> {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", configNum);

            String fields = "orgentity,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_configsetting_cm021", fields, qf.toArray());
            Set<String> allEntityNumberSet = new HashSet<>(orgs.size());
            orgs.forEach(p -> {
                Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("orgentity.entity.id"),
                        p.getString("orgentity.entity.number"), p.getInt("orgentity.rangevalue"), String.valueOf(modelId), DetailTypeEnum.MEMBERPERM);
                allEntityNumberSet.addAll(entitySet);
            });
            return allEntityNumberSet;

        });
    }

    /**
     *维度成员权限
     * @param entityName
     * @param entityId
     * @param modelId
     * @param dimensionId
     * @return
     */
    @Deprecated
    public static Boolean checkMemberHasperm(String entityName,long entityId, long modelId,long dimensionId) {
        PermissionServiceImpl  permissionService = (PermissionServiceImpl) PermissionServiceImpl.getInstance(modelId);
        // The per-model service instance is cast to its implementation type to reach
        // isAllWritePerm; the result is true only when the single entity id has write permission.
        return permissionService.isAllWritePerm(dimensionId,entityName,Collections.singletonList(entityId));
    }

    /**
     * 校验该用户是否为模型管理员
     *
     * @param modelId
     * @return
     */
    public static boolean isModelAdmin(Long modelId) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // Same test as isModelManager: membership in the visible-model list.
        if(modelIds.contains(modelId)){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isFidmModelAdmin(Long modelId,String app){
        // Delegates to isDiscModelAdmin with the application passed as given.
        return isDiscModelAdmin(modelId,app);
    }
    public static Set<Long>  getFidmModelAdmin (){
        // Uses the FIDM application number.
        return getDisModelAdmin(ApplicationTypeEnum.FIDM.getAppnum());
    }

    public static boolean isDiscModelAdmin(Long modelId,String appType) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // The user's own id joins the group ids, as in the model list queries above.
        groupIds.add(Long.valueOf(userId));
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appType));
        // Both filters go to the query, so a match needs the user or a group, the application and
        // the exact model id.
        QFilter modelFilter = new QFilter("fidmmodel.id", "=", modelId);


        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // True when at least one matching permission row exists.
        return memberPermSpreadLogic.getFidmModelAdmin( new QFilter[]{userFilter,modelFilter}).size() > 0 ?true:false ;
    }

    public static Set<Long> getDisModelAdmin(String appNumber){
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(Long.valueOf(userId));
        QFilter userFilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        userFilter.and(new QFilter("app", "=", appNumber));


        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Rows with a fidmmodel id of 0 are dropped, so only model-bound entries contribute ids.
        return memberPermSpreadLogic.getFidmModelAdmin( new QFilter[]{userFilter}).stream()
                .filter(t->(t.getLong("fidmmodel.id") != 0))
                .map(t -> t.getLong("fidmmodel.id")).collect(Collectors.toSet());
    }

    public static DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appType) {

        MemberPermSpreadLogic memberPermSpreadLogic = new MemberPermSpreadLogic();
        // Delegates the query for the given model ids and application type to
        // MemberPermSpreadLogic.
        return memberPermSpreadLogic.getDiscModelAdmin( modelIds,appType);
    }


    public  static Set<String> getRolesByUIdMId(Long pUserId,Long pModelId){
        // Role lookup goes through the platform PermissionService rather than
        // MemberPermSpreadLogic.
        return getService().getRoles(pUserId,pModelId);
    }


}
