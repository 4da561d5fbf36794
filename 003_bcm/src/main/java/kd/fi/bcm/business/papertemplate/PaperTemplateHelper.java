/*
 * Stores and evaluates the scenario settings that decide in which scenarios paper templates are
 * visible. Settings are rows of "bcm_tmplscenario" keyed by model, template type and template
 * group. Each row names a scenario member, a range scope and whether it marks the group applicable
 * or not applicable. saveTmplScene replaces a group's rows, findTmplScene and
 * findTmplScene4Setting read them back for display, and deleteTmplScene removes rows of groups
 * whose templates are all being deleted. findTmplIdsByScene and findAuthTmplIds expand the ranges
 * into member ids to work out which templates a scenario or the current permissions allow.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 表样模板处理类
 */
public class PaperTemplateHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, PaperTemplateHelper.class);

    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum type, long groupId, List<Map<String, Object>> items) {
        // The delete and the insert run in one required transaction, so a failure during the
        // insert also rolls back the delete and the group keeps its old rows.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除该组的数据
                DeleteServiceHelper.delete("bcm_tmplscenario",
                        new QFilter[]{new QFilter("model", "=", modelId),
                                new QFilter("type", "=", type.getCode()),
                                new QFilter("groupid", "=", groupId)});

                // This object only provides the entity type for the collection and for each new
                // row; it is not saved itself.
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
                DynamicObjectCollection doc = new DynamicObjectCollection(dyn.getDynamicObjectType(), null);

                // Null or empty items leave the group with no rows after the delete, and
                // findAuthTmplIds then treats it as a group without scenario restriction.
                if (!CollectionUtils.isEmpty(items)) {
                    for (Map<String, Object> item : items) {
                        DynamicObject dynaObj = new DynamicObject(dyn.getDynamicObjectType(), null);
                        dynaObj.set("model", modelId);
                        dynaObj.set("scenario", LongUtil.toLong(item.get("id")));
                        dynaObj.set("scope", item.get("scope"));
                        dynaObj.set("isexcept", item.get("isexcept"));
                        dynaObj.set("groupid", groupId);
                        dynaObj.set("type", type.getCode());
                        doc.add(dynaObj);
                    }
                    SaveServiceHelper.save(doc.getDynamicObjectType(), doc.toArray(new Object[0]));
                }
            } catch (Exception e) {
                // Any exception, including one from the delete, marks the transaction for rollback
                // before being logged and rethrown as KDBizException carrying the original error
                // text.
                tx.markRollback();
                logger.error("保存共享情景数据失败。", e);
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
    }

    public static Map<String, Object> findTmplScene4Setting(long modelId, PaperTemplateTypeEnum type, long groupId) {
        // A null type returns this empty map, without the "name" and "items" keys that callers
        // otherwise get.
        Map<String, Object> result = new HashMap<>(16);
        if (type == null) {
            return result;
        }
        List<Map<String, Object>> items = new ArrayList<>(16);
        DynamicObjectCollection doc = findTmplScene(modelId, type, Sets.newHashSet(groupId));
        StringJoiner stringJoiner = new StringJoiner(";");
        for (DynamicObject dyn : doc) {
            // Each row gives one item with scenario id, scope and isexcept, and one display text.
            // The texts are joined with ";" into "name", in query row order.
            items.add(MapInitHelper.ofMap("id", dyn.getLong("scenario.id"),
                    "scope", dyn.getString("scope"),
                    "isexcept", dyn.getString("isexcept")));
            stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(dyn.getString("scenario.number"), dyn.getString("scenario.name"),
                    dyn.getString("scope"), dyn.getString("isexcept")));
        }
        result.put("name", stringJoiner.toString());
        result.put("items", items);
        return result;
    }

    public static DynamicObjectCollection findTmplScene(long modelId, PaperTemplateTypeEnum type, Set<Long> groupIds) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("type", "=", type.getCode());
        qf.add("groupid", "in", groupIds);
        return QueryServiceHelper.query("bcm_tmplscenario", "id,model.id,scenario.id,scenario.number,scenario.name,scope,isexcept,groupid,type", qf.toArray());
    }

    public static Set<Long> findAuthTmplIds(Long modelId, PaperTemplateTypeEnum type, Set<Long> tempIds) {
        // Starts from the templates allowed by scenario rows and the caller's permissions, then
        // adds templates that have no scenario rows at all.
        Set<Long> tmplIds = findTmplIdsByScene(modelId, type, null, tempIds);

        // The left join keeps templates whose group has no matching scenario row (b.fid is null)
        // and whose catalog long number starts with the type's catalog prefix.
        String sql = "select a.fid as fid from t_bcm_papertemplate a "
                + " left join t_bcm_tmplscenario b on a.fmodelid = b.fmodelid and a.fgroupid = b.fgroupid "
                + " left join t_bcm_papertplcatalog c on a.fmodelid = c.fmodelid and a.ftemplatecatalog  = c.fid "
                + " where b.fid is null and c.flongnumber like '" + type.getCatalogLongNumber() + "%'";
        try (DataSet ds = DB.queryDataSet("init_bcm_tmplscenario_date", DBRoute.of("bcm"), sql, null)) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long tmplId = row.getLong("fid");
                // With no tempIds every such template is added; otherwise only those contained in
                // tempIds are added.
                if (CollectionUtils.isEmpty(tempIds) || (CollectionUtils.isEmpty(tempIds) || tempIds.contains(tmplId))) {
                    tmplIds.add(tmplId);
                }
            }
        }
        return tmplIds;
    }

    public static Set<Long> findTmplIdsByScene(Long modelId, PaperTemplateTypeEnum type, Long sceneId, Set<Long> tempIds) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        qfb.add("type", "=", type.getCode());
        if (!CollectionUtils.isEmpty(tempIds)) {
            DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[]{new QFilter("id", "in", tempIds)});
            Set<Long> groupIds = tmplDoc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
            qfb.add("groupid", "in", groupIds);
        }
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_tmplscenario", "id,groupid,scenario.id,scenario.number,scope,isexcept", qfb.toArray());
        // Groups scenario rows by group id and then by isexcept code, so each group yields its
        // applicable and not-applicable rows separately. Groups with no rows never appear here and
        // are never returned by this method.
        Map<Long, Map<String, List<DynamicObject>>> groupExceptMap = doc.stream().collect(Collectors.groupingBy(e ->
                e.getLong("groupid"), Collectors.groupingBy(e -> e.getString("isexcept"))));

        Set<Long> authSceneIds = new HashSet<>(16);
        // A given sceneId is the only scenario checked. Otherwise all scenario members of the
        // model are narrowed to those the current user may read or write.
        if (sceneId != null) {
            authSceneIds.add(sceneId);
        } else {
            // 场景权限
            String modelNumber = MemberReader.findModelNumberById(modelId);
            Set<Long> sceneIds = MemberReader.getAllNodeByDimNum(DimTypesEnum.SCENARIO.getNumber(), modelNumber).stream()
                    .map(IDNumberTreeNode::getId)
                    .collect(Collectors.toSet());
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.SCENARIO.getNumber());
            authSceneIds = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(dimensionId, "bcm_scenemembertree", sceneIds);
        }

        Set<Long> groupIdSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> kv : groupExceptMap.entrySet()) {
            // 不适用
            Set<Long> exceptSceneIds = new HashSet<>(16);
            if (kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode()) != null) {
                exceptSceneIds = explainRange(modelId, kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode()));
            }
            Set<Long> fitSceneIds = new HashSet<>(16);
            // 适用
            if (kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()) != null) {
                fitSceneIds = explainRange(modelId, kv.getValue().get(PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode()));
            }
            // Applicable minus not-applicable scenarios. For example, ranges expanding to {1,2,3}
            // applicable and {3} not applicable leave {1,2}, so sceneId 2 shows the group and
            // sceneId 3 does not.
            fitSceneIds.removeAll(exceptSceneIds);
            //适用情景为空，默认可见
            if ((CollectionUtils.isEmpty(fitSceneIds) && sceneId == null) || (fitSceneIds.stream().anyMatch(authSceneIds::contains))) {
                groupIdSet.add(kv.getKey());
            }
        }
        if (CollectionUtils.isEmpty(groupIdSet)) {
            return new HashSet<>(16);
        }
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_papertemplate", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "in", groupIdSet)});
        Set<Long> ids = tmpls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(tempIds)) {
            ids.removeIf(e -> !tempIds.contains(e));
        }
        return ids;
    }

    /**
     * Expands each row's scenario and scope into member ids and returns their union. The scope
     * must be a numeric string, since it is parsed with Integer.parseInt.
     */
    private static Set<Long> explainRange(Long modelId, List<DynamicObject> doc) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dyn : doc) {
            // Results are cached per thread under scenario id and scope, so rows repeating the
            // same pair across groups are expanded only once.
            Set<Long> ids = BcmThreadCache.get("tmpl_scene_cache", dyn.getLong("scenario.id"), dyn.getString("scope"),
                    () -> {
                        MembRangeItem rangeItem = new MembRangeItem("bcm_scenemembertree", dyn.getLong("scenario.id"),
                                dyn.getString("scenario.number"), RangeEnum.getRangeByVal(Integer.parseInt(dyn.getString("scope"))), false, modelId);
                        Set<Long> tempSet = new HashSet<>(16);
                        rangeItem.matchItems(e -> tempSet.add(e.getId()));
                        return tempSet;
                    });
            result.addAll(ids);
        }
        return result;
    }

    public static void deleteTmplScene(long modelId, Set<Long> collect) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        // Collects the groups of the templates in collect, then loads every template of the model
        // that belongs to those groups.
        DynamicObjectCollection tmplDoc = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[]{new QFilter("id", "in", collect)});
        Set<Long> groupIds = tmplDoc.stream().map(e -> e.getLong("group")).collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> groupIdMap = QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "in", groupIds)}).stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // A group's scenario rows are deleted only if every template of the model in that group is
        // in collect. For example, group 10 with templates {1,2} loses its rows for collect {1,2}
        // but keeps them for collect {1}. Groups with no template in the model are left out of the
        // delete.
        groupIds.removeIf(item -> {
            List<DynamicObject> doc = groupIdMap.get(item);
            if (doc != null) {
                return !collect.containsAll(doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            return true;
        });
        qfb.add("groupid", "in", groupIds);
        BusinessDataWriter.delete("bcm_tmplscenario", qfb.toArray());

    }

}
