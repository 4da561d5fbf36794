/*
 * Checks annotated fields of request objects, and narrows sets of organization ids before
 * investment-ratio operations. getAnnotation2FieldMap groups a class's fields by annotation type
 * and makes them accessible. The check methods then read those fields by reflection and build a
 * map from field name to error text. Several messages for the same field are joined with a space.
 * The filtering methods drop org ids that lack write permission, whose data period is not open, or
 * that are not valid in the merge structure for the fiscal year and period, and log the dropped
 * member numbers as warnings.
 */
package kd.fi.bcm.business.invest.invratio;

import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.api.dto.MemberCheckEnum;
import kd.fi.bcm.business.invest.api.validator.EnumRange;
import kd.fi.bcm.business.invest.api.validator.IntRange;
import kd.fi.bcm.business.invest.api.validator.MemberExists;
import kd.fi.bcm.business.invest.api.validator.MemberPerm;
import kd.fi.bcm.business.invest.api.validator.NotNull;
import kd.fi.bcm.business.invest.api.validator.OrgIsLeaf;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public class InvRelationSearchService {

    /**
     * Used only to warn which organization members were filtered out; nothing is thrown for them.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationSearchService.class);

    /**
     * Writes into the caller's map rather than returning a new one, so it can extend the result of
     * nullAndExistsCheck. A field is skipped when its value, the map or modelId is null.
     */
    public static void orgIsLeafCheck(Object dto, Long modelId, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap,
                                      Map<String, String> maps) throws IllegalAccessException {
        List<Field> fieldList = annotation2FieldMap.getOrDefault(OrgIsLeaf.class, Collections.emptyList());
        for (Field field : fieldList) {
            Object orgId = field.get(dto);
            if (Objects.nonNull(orgId) && Objects.nonNull(maps) && Objects.nonNull(modelId)) {
                IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));
                // Compared by identity against the shared not-found sentinel, so an id with no
                // entity member in the model adds no message here.
                if (IDNumberTreeNode.NotFoundTreeNode != entityMember) {
                    if (entityMember.isLeaf()) {
                        String msg = ResManager.loadKDString("请传入合并节点。", "InvRelationSearchHelper_14", "fi-bcm-business");
                        // Merge rule used by every check: the first message is stored as is, and a
                        // later one is appended after a space, e.g. "A" then "B" gives "A B".
                        maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
                    }
                }
            }
        }
    }

    public static Map<String, String> nullAndExistsCheck(Object dto, Long modelId,
                                                         Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap) throws IllegalAccessException {
        List<Field> fieldList = annotation2FieldMap.getOrDefault(NotNull.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);
        for (Field field : fieldList) {
            Object o = field.get(dto);
            if (o == null) {
                String msg = ResManager.loadKDString("不能为空。", "InvRelationSearchHelper_6", "fi-bcm-business");
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        List<Field> memberExistsList = annotation2FieldMap.getOrDefault(MemberExists.class, Collections.emptyList());
        for (Field field : memberExistsList) {
            MemberExists annotation = field.getAnnotation(MemberExists.class);
            MemberCheckEnum value = annotation.value();
            // The enum named in the annotation supplies the existence test. It is called with the
            // raw field value even when that value is null.
            BiPredicate<Long, Object> predicate = value.getPredicate();
            Object u = field.get(dto);
            boolean test = predicate.test(modelId, u);
            if (!test) {
                // The message shows both the offending value and the modelId it was looked up in.
                String msg = String.format(ResManager.loadKDString("传入成员id【%1$s】 在体系%2$s中不存。", "InvRelationSearchHelper_7", "fi-bcm-business"), u, modelId);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }
    /**

     * 检查member的写权限
     */
    public static Map<String, String> memberPermCheck(Object dto, Long modelId, Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap
    ) throws IllegalAccessException {
        // Same shape as the @MemberExists pass, but the annotation's enum predicate decides write
        // permission. A failure is reported with the field value only.
        List<Field> memberPermList = annotation2FieldMap.getOrDefault(MemberPerm.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);

        for (Field field : memberPermList) {
            MemberPerm annotation = field.getAnnotation(MemberPerm.class);
            MemberCheckEnum value = annotation.value();
            BiPredicate<Long, Object> predicate = value.getPredicate();
            Object u = field.get(dto);
            boolean test = predicate.test(modelId, u);
            if (!test) {
                String msg = String.format(ResManager.loadKDString("你无%1$s写入权限", "InvRelationSearchHelper_8", "fi-bcm-business"), u);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }
    public static Map<String, String> rangeCheck(Object dto,
                                                 Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap) throws IllegalAccessException {
        List<Field> intRangeList = annotation2FieldMap.getOrDefault(IntRange.class, Collections.emptyList());
        Map<String, String> maps = new HashMap<>(16);
        for (Field field : intRangeList) {
            IntRange annotation = field.getAnnotation(IntRange.class);
            int min = annotation.min();
            int max = annotation.max();
            // The cast unboxes the value, so the field must hold an Integer. A null value throws
            // NullPointerException here rather than producing a message.
            int u = (int) field.get(dto);
            // Both bounds are inclusive: with min 1 and max 12, a value of 12 passes and 13 is
            // reported.
            if (u < min || u > max) {
                String msg = String.format(ResManager.loadKDString("传入值%1$s超出数值范围【%2$s,%3$s】", "InvRelationSearchHelper_9", "fi-bcm-business"), u, min, max);
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        List<Field> enumRangeList = annotation2FieldMap.getOrDefault(EnumRange.class, Collections.emptyList());
        for (Field field : enumRangeList) {
            EnumRange annotation = field.getAnnotation(EnumRange.class);
            int[] value = annotation.value();
            int u = (int) field.get(dto);
            // The value must equal one listed entry exactly: with allowed values {0, 1, 2}, a
            // value of 3 is reported with "[0, 1, 2]" in the message.
            if (Arrays.stream(value).noneMatch(i -> i == u)) {
                String msg = String.format(ResManager.loadKDString("传入值%1$s超出取值范围%2$s", "InvRelationSearchHelper_10", "fi-bcm-business"), u, Arrays.toString(value));
                maps.compute(field.getName(), (k, v) -> Objects.isNull(v) ? msg : new StringJoiner(" ").add(v).add(msg).toString());
            }
        }
        return maps;
    }
    /**
     * Only fields declared on this class are read, not inherited ones. Every field is made
     * accessible even if it has no annotations. A field with two annotations appears in both
     * lists, and annotation types no field uses have no key, which the checks handle with
     * getOrDefault.
     */
    public static Map<Class<? extends Annotation>, List<Field>> getAnnotation2FieldMap(Class<?> dtoClass) {
        Field[] fields = dtoClass.getDeclaredFields();
        Map<Class<? extends Annotation>, List<Field>> annotation2Field = new HashMap<>(16);
        for (Field field : fields) {
            Annotation[] annotations = field.getDeclaredAnnotations();
            ReflectionUtils.makeAccessible(field);
            for (Annotation annotation : annotations) {
                Class<? extends Annotation> aClass = annotation.annotationType();
                List<Field> fieldList = annotation2Field.computeIfAbsent(aClass, key -> Lists.newArrayList());
                fieldList.add(field);
            }
        }
        return annotation2Field;
    }
    /**
     * 判断体系是否存在
     */
    public static String modelExists(Long modelId) {
        if (modelId != null) {
            // Existence is checked by primary key against the bcm_model entity.
            boolean exists = QueryServiceHelper.exists("bcm_model", modelId);
            if (!exists) {

                return String.format(ResManager.loadKDString("不存在id为%1$s的体系。", "InvRelationSearchHelper_11", "fi-bcm-business"), modelId);
            }
        }
        // Null means no error, and it is also returned when modelId itself is null.
        return null;
    }
    /**
     * Any nonzero result from the platform permission check grants access. Otherwise the current
     * user's root permission on the model decides.
     */
    public static boolean checkModelPermission(long modelId, String entityNum, String permItemId) {
        int permission = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "bcm_model",
                modelId, AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(),
                entityNum, permItemId);
        return permission != 0 ? true : MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
    }
    /**
     * 处理无写入权限的组织，并返回有写入权限的组织id
     *
     * @param modelId    体系id
     * @param resSet     组织id set
     * @return Set<Long> 组织id set 有权限的组织
     */
    public static Set<Long> dealNoPermOrg(Set<Long> resSet, long modelId) {
        // When the model is in the list returned by getLimitedModelListByUser, the set is returned
        // as given and no permission lookup is made.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            return resSet;
        }
        // Asks which of the given ids have write permission on the model's Entity dimension, over
        // the entity member tree.
        Set<Long> writePermissionIds =
                PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                        "bcm_entitymembertree", resSet);
        Set<String> noWritePermSet = new HashSet<>(resSet.size());
        // Removes ids in place, so the caller's set is changed as well as returned. The member
        // numbers of removed ids are kept for the warning.
        resSet.removeIf(org -> {
            if (!writePermissionIds.contains(org)) {
                // Here the member is looked up through the model number, while dealPeriodOpen
                // looks it up by modelId.
                noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), org).getNumber());
                return true;
            }
            return false;
        });
        if (!noWritePermSet.isEmpty()) {
            log.warn(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。",
                    "InvRelationSearchHelper_12", "fi-bcm-business"
            ), noWritePermSet));
        }

        return resSet;
    }

/**
     * 组织数据期间状态，返回数据期间打开的组织id
     *
     * @param modelId    体系id
     * @param resSet     返回组织id set
     * @param scenario   场景id
     * @param year       年份id
     * @param period     期间id
     * @return Set<Long> 组织id set
     */
    public static Set<Long> dealPeriodOpen(long modelId, Set<Long> resSet, Long scenario, Long year, Long period) {
        // When model parameter CM012 is off, period status is not checked and the set is returned
        // unchanged.
        boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (!boolParam) {
            return resSet;
        }
        // Ids with no entity member in the model get no entry, so their number is null in the
        // removal step below.
        Map<Long, String> orgId2Number = new HashMap<>(resSet.size());
        resSet.forEach(s -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, s);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                orgId2Number.put(s, node.getNumber());
            }
        });
        Set<String> noOpenSet = new HashSet<>(resSet.size());
        // Period status is queried in one batch by member number, using the datastatus field, and
        // the result holds the numbers whose period is open.
        Set<String> result = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, new HashSet<>(orgId2Number.values()), scenario, year, period, "datastatus");
        // An id whose number is not in the open set is removed in place, and its number is kept
        // for the warning.
        resSet.removeIf(orgId -> {
            String orgNum = orgId2Number.get(orgId);
            if (!result.contains(orgNum)) {
                noOpenSet.add(orgNum);
                return true;
            }
            return false;
        });
        if (!noOpenSet.isEmpty()) {
            log.warn(String.format(ResManager.loadKDString("组织%s数据期间已关闭或未开启，无法进行操作。",
                    "InvRelationSearchHelper_16", "fi-bcm-business"
            ), noOpenSet));
        }
        return resSet;
    }

   /**
     * @param resSet     返回组织id set
     * @param modelId    体系id
     * @param scenarioId 场景id
     * @param yearId     年份id
     * @param periodId   期间id
     * @return Set<Long> 组织id set
     */
    public static Set<Long> getEffectiveEntity(Set<Long> resSet, long modelId, long scenarioId, long yearId, long periodId) {
        //按合并架构过滤出当前财年期间有效的组织
        IDNumberTreeNode node = MemberReader.findFyMemberById(modelId, yearId);
        // Ids of organizations that survive the merge-structure filter for this scenario,
        // fiscal-year number and period; the year is passed by number, not id.
        Set<Long> saveRes = getResSave(modelId,scenarioId, node.getNumber(), periodId);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        //有效的组织
        Set<String> effectiveSet = new HashSet<>();
        // Each input id is kept or dropped by membership in saveRes, and its member number is
        // recorded on the matching side.
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                res.add(e);
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            }
        });
        // A number reached by both a kept id and a dropped id is left out of the warning, so only
        // members dropped on every id are reported.
        noEffectiveSet.removeAll(effectiveSet);
        if (!noEffectiveSet.isEmpty()) {
            log.warn(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。",
                    "InvRelationSearchHelper_13", "fi-bcm-business"), noEffectiveSet));
        }
        // Unlike the two methods above, this builds a new set and leaves resSet itself unchanged.
        return res;


    }
    /**
     * Loads every entity tree row of the model, ordered by level and then dseq, and returns the
     * ids left after the merge-structure filter.
     */
    private static Set<Long> getResSave(long modelId, long scenario, String year, long periodId) {
        Set<Long> res = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", modelId);
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree", getSelector(), new QFilter[]{modelQf}, "level, dseq");
        FilterOrgStructParam param = new FilterOrgStructParam(modelId,scenario, year, periodId );
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        // The rows are copied into a plain list because the filter works on that list, and only
        // what remains in it afterwards is read.
        orgList.addAll(orgsSave);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add(e.getLong("id")));
        return res;
    }

    /**
     * Comma-separated field list for the entity tree query, in the order id, name, number, member,
     * parent.id, dseq, level, longnumber, storageType, share, isleaf.
     */
    private static String getSelector(){
        return new StringBuilder("id").append(',').append("name").append(',').append("number").append(',').append("member")
                .append(',').append("parent.id").append(',').append("dseq").append(',').append("level").append(',')
                .append("longnumber").append(',').append("storageType").append(',').append("share").append(',').append("isleaf").toString();
    }
}
