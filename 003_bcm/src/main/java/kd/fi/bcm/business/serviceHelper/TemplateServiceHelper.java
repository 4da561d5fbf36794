/*
 * Loads template models through an app-level cache of serialized strings, falling back to the
 * template entity in the database on a miss, and keeps a per-model map from template id to the
 * account numbers each template uses. The cache keys are the template id as text, or
 * "Template2AcctModel" plus the model id. When templates change, removeTemplateModelCacheByIds and
 * cacheTemplateWholeModel update that mapping, clear the report and global caches, and publish an
 * MQ invalidation for the ids. getTemplateIdsByIncludeAccts reads the mapping through a global
 * cache node, rebuilding it from all valid templates when no cached copy exists.
 */
package kd.fi.bcm.business.serviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.Template2AcctModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class TemplateServiceHelper {

    /**
     * The import class is resolved by name only when setDefaultTemplate runs, and importTemplates
     * must take (DynamicObject, ApplicationTypeEnum, boolean).
     */
    private static final String templateimport_class_path = "kd.fi.bcm.formplugin.template.TemplateImport";
    private static final String templateimport_method_name = "importTemplates";

    /**
     * Creates the import object with its no-arg constructor and calls importTemplates(model, app,
     * false); any reflection failure, or an exception thrown inside the import, is rethrown
     * wrapped in a RuntimeException.
     */
    public static void setDefaultTemplate(DynamicObject model, ApplicationTypeEnum app) {
        Class<?> clazz;
        try {
            clazz = Class.forName(templateimport_class_path);
            Object obj = clazz.newInstance();
            Method method = clazz.getMethod(templateimport_method_name, DynamicObject.class, ApplicationTypeEnum.class, boolean.class);
            method.invoke(obj, model, app, false);
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false both for a fin template and when no template has this id, so a missing id is
     * treated like a fin template.
     */
    public static boolean isNotFinTemplate(Object pk){
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "isfintemplate", new QFilter[]{new QFilter("id","=",pk)});
        if(template!=null){
            return !template.getBoolean("isfintemplate");
        }
        return false;
    }

    /**
     * 根据模版id获取模版实体
     *
     * @param templateId
     * @return
     */
    public static TemplateModel getTemplateModelById(Object templateId) {
        // On a cache hit the stored model is deserialized; on a miss the entity is loaded from the
        // database but is not written back to the cache.
        String templateSerial = AppCacheServiceHelper.get(templateId.toString(), String.class);
        TemplateModel model = new TemplateModel();
        if (StringUtils.isEmpty(templateSerial)) {
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
            model.loadDynaObj2Model(template);
        } else {
            model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return model;
    }

    /**
     * 根据模版id获取模版实体
     *
     * @param templateId
     * @return
     */
    public static TemplateModel getTemplateModelById(Object templateId, DynamicObject template) {
        // The supplied entity is used only on a cache miss, so it must be the record for
        // templateId or the result depends on cache state.
        String templateSerial = AppCacheServiceHelper.get(templateId.toString(), String.class);
        TemplateModel model = new TemplateModel();
        if (StringUtils.isEmpty(templateSerial)) {
            model.loadDynaObj2Model(template);
        } else {
            model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return model;
    }

    /**
     * Returns the cached models plus the ids that had no cache entry; duplicate ids are collapsed
     * by the set, so ids [1, 2, 2, 3] with only 1 cached give ([model 1], {2, 3}).
     */
    public static Pair<List<TemplateModel>,Collection<Object>> getTemplateModelsFromCache(Collection<?> ids) {
        List<TemplateModel> templates  = new ArrayList<>();
        Set<Object> idSet = new HashSet<>(ids);
        idSet.forEach(id -> {
            String templateSerial = AppCacheServiceHelper.get(id.toString(), String.class);
            if (!StringUtils.isEmpty(templateSerial)){
                TemplateModel model = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                templates.add(model);
            }
        });
        // Removal uses equals, so an id passed in a different type from what getId() returns stays
        // in the missing set.
        templates.forEach(t -> idSet.remove(t.getId()));
        return Pair.onePair(templates,idSet);
    }


    /**
     * 模板改变后 更新缓存
     * @param modelId
     * @param ids
     */
    public static void removeTemplateModelCacheByIds(Object modelId, Object... ids){
        // The account mapping is read before any cache is cleared, then edited and stored back
        // below.
        Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(modelId);
        for (Object id : ids) {
            String idStr = id.toString();
            AppCacheServiceHelper.remove(idStr);
            ReportRedisCache.removeTemplateModelFromCache(id);
            GlobalCacheServiceHelper.invalidateTemplateModel(idStr);
        }

        if (null != mapModel){
            mapModel.remove(ids);
            // If no mapping was cached nothing is built here; the next account lookup rebuilds it
            // from the database.
            AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(mapModel));
        }

        // Dropping the global node makes getOrLoadNode reload the edited mapping from the app
        // cache.
        GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + modelId);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(Arrays.stream(ids).map(Object::toString).collect(Collectors.toList()));
    }

    /**
     * models must be non-empty, and models[0] supplies the model id for the mapping, so all models
     * should belong to one model.
     */
    public static void cacheTemplateWholeModel(TemplateModel... models){
        List<String> ids = new ArrayList<>(models.length);
        for (TemplateModel model : models) {
            AppCacheServiceHelper.put("" + model.getId(), ObjectSerialUtil.toByteSerialized(model));
            ReportRedisCache.removeTemplateModelFromCache(model.getId());
            GlobalCacheServiceHelper.invalidateTemplateModel(""+model.getId());
            ids.add(""+model.getId());
        }
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(ids);
        Template2AcctModel mapModel = getTemplate2AcctModelFromRedis(models[0].getModelId());
        if (null != mapModel){
            for (TemplateModel model : models) {
                // Type 2 templates are kept out of the account mapping, matching
                // queryAllValidataTemplateIds, which excludes template type "2".
                if(model.getTemplateType().intValue()!=2){
                    mapModel.putPair(model.getId(), findAcctNumbsInTemplateModel(model));
                }
            }
            AppCacheServiceHelper.put("Template2AcctModel" + models[0].getModelId(), ObjectSerialUtil.toByteSerialized(mapModel));
        }
        // Only the first model's type decides whether the global mapping node is invalidated.
        if(models[0].getTemplateType().intValue()!=2){
            GlobalCacheServiceHelper.invalidateAllCurrentCache("Template2AcctModel" + models[0].getModelId());
        }
    }

    /**
     * Returns ids of templates in the model with version status "1" and a template type other than
     * "2", in database order.
     */
    public static List<Long> queryAllValidataTemplateIds(Object modelId){
        StringBuilder sql = new StringBuilder("select fid from t_bcm_template where FModelid =? and FVersionstatus = ?  and FTemplatetype != ?");
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FModelid", java.sql.Types.BIGINT, modelId);
        params[1] = new SqlParameter(":FVersionstatus", java.sql.Types.VARCHAR, "1");
        params[2] = new SqlParameter(":FTemplatetype", java.sql.Types.VARCHAR, "2");
        List<Long> list = new ArrayList<>();
        // The callback drains the result set into list; its return value is ignored.
        DB.query(BCMConstant.DBROUTE, sql.toString(), params, rs -> {
            while (rs.next()) {
                list.add(rs.getLong("fid"));
            }
            return null;
        });
        return list;
    }

    /**
     * Returns ids of templates whose accounts include any requested number, plus the union of all
     * accounts of those templates; with template 10 = {A, B}, 11 = {C} and acctNums {B}, the
     * result is ([10], {A, B}).
     */
    public static Pair<List<Long>,Set<String>> getTemplateIdsByIncludeAccts(Set<String> acctNums, Object modelId){
        // Load order: global node, then app cache, then a full rebuild from the database that also
        // fills the app cache.
        Template2AcctModel model = GlobalCacheServiceHelper.getOrLoadNode("Template2AcctModel" + modelId, () -> {
            Template2AcctModel cache = getTemplate2AcctModelFromRedis(modelId);
            if (cache == null){
                List<Long> ids = queryAllValidataTemplateIds(modelId);
                List<TemplateModel> templates = TemplateRangeService.getWholeTemplateModels(ids);

                Template2AcctModel newmodel = new Template2AcctModel();
                for (TemplateModel template : templates) {
                    newmodel.putPair(template.getId(), findAcctNumbsInTemplateModel(template));
                }
                AppCacheServiceHelper.put("Template2AcctModel" + modelId, ObjectSerialUtil.toByteSerialized(newmodel));
                return newmodel;
            }else{
                return cache;
            }
        });
        List<Long> ids = new ArrayList<>();
        Set<String> acctNumSet = new HashSet<>();
        model.iterator().forEachRemaining(t -> {
            for(String numb : acctNums){
                if (t.getValue().contains(numb)){
                    ids.add(Long.valueOf(t.getKey()));
                    acctNumSet.addAll(t.getValue());
                    // Stops at the first matching number so a template is added once even when
                    // several requested accounts match.
                    break;
                }
            }
        });
        return Pair.onePair(ids, acctNumSet);
    }

    /**
     * Returns null when the app cache holds no mapping for the model.
     */
    public static Template2AcctModel getTemplate2AcctModelFromRedis(Object modelId){
        String cache = AppCacheServiceHelper.get("Template2AcctModel" + modelId, String.class);
        if (StringUtils.isNotEmpty(cache)) {
            return (Template2AcctModel) ObjectSerialUtil.deSerializedBytes(cache);
        }else{
            return null;
        }
    }

    /**
     * Collects the account-dimension members referenced by the template.
     */
    private static Set<String> findAcctNumbsInTemplateModel(TemplateModel template){
        return TemplateRangeService.findMembsBySpecificDim(DimTypesEnum.ACCOUNT.getNumber(), template);
    }

    /**
     * 依据参数模板集,获取模板 号-模板动态对象的映射表
     * @param tempIds
     * @return
     */
    public static Map<Object, DynamicObject> getTemplates(Object[] tempIds){
        // Only number, name and catalog name are loaded; the map is keyed by template primary key.
        QFilter filter = new QFilter("id","in",tempIds);
        return BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "number,name,templatecatalog.name", new QFilter[]{filter});
    }

    /**
     * 依据模型获取该模型下最后一个"模板组id-模板id"映射表
     * @param modelId
     * @return
     */
    public static Map<Long, Long> getGroupId2LastTempIdMap(long modelId){
        // Only fixed and dynamic templates with status "1", sorted by version number descending.
        DynamicObjectCollection tpls = QueryServiceHelper.query("bcm_templateentity","id,number,name,group,versionnumber", new QFilter[]{
                new QFilter("model", "=",modelId),
                new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()),String.valueOf(TemplateTypeEnum.DYNA.getType()))),
                new QFilter("status", "=","1")},"versionnumber desc");
        Map<Long, Long> map = new HashMap<>(16);
        // putIfAbsent keeps the first row per group, that is the highest version: group 5 with
        // version 3 (id 30) and version 2 (id 20) maps 5 to 30.
        tpls.forEach(t->map.putIfAbsent(t.getLong("group"),t.getLong("id")));
        return map;
    }
}
