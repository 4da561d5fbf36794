/*
 * Works out which active adjustment paper templates are assigned to which entity members of a
 * model, and keeps the results in the app cache. Assignment rows are read sorted by template and
 * grouped one template at a time. Each group's scope is expanded through DimensionScope into org
 * ids, exception scopes are subtracted, and the ids are turned into member numbers. Template
 * bodies are cached separately as a serialized id-to-model map. All cache loads go through
 * getAllCache, which rechecks the cache under a per-key distributed lock. A separate path finds
 * the data range of one template for one merge org, mapping assignments made on shared copies of
 * that org onto the org's own place in the tree.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustTemplateHelper {
    /**
     * Prefix for distributed lock names; getAllCache locks on this prefix plus the cache key, so
     * each cache entry has its own lock.
     */
    private static final String LOCK_ASSIGN = "lock.";
    /**
     * Prefix of every app-cache key built by getCacheKey.
     */
    private static final String CACHE_HEAD = "adjPapertemp.";
    /**
     * Sign for the cached map from org number to template ids.
     */
    public static final String ASSIGN_CACHE = "assign";
    /**
     * Sign for the cached serialized map from template id to template model.
     */
    public static final String TEMPLATE_CACHE = "temp";
    private AdjustTemplateHelper() {

    }
    /**
     * Returns the ids of templates assigned to the org numbered orgNum, after exceptions are
     * removed. The cached map covers every org of the model under one model-and-scenario key, so a
     * lookup after the first call does not hit the database. An unknown org number gives an empty
     * list.
     */
    public static Collection<Long> getAssignOrgNumToTempIdCache(Long modelId, Long scenarioId, String orgNum, String templatetype){
        Map<String, Collection<Long>> distributeMapFromCache = getAllCache(
                getCacheKey(ASSIGN_CACHE, modelId, scenarioId),
                () -> getAssignOrgNumAndTempIdMap(modelId, scenarioId, templatetype), HashMap.class);
        // getAllCache returns null when it could not take the lock within its wait, and nothing
        // was loaded.
        if(distributeMapFromCache == null) {
            return Collections.emptyList();
        }
        return distributeMapFromCache.getOrDefault(orgNum, Collections.emptyList());
    }

    /**
     * Builds org id to template ids for rows with the given isexcept flag ("0" for assignments,
     * "1" for exceptions), limited to active templates of the given type. Returns an empty map
     * when the model has no Entity dimension.
     */
    private static Map<Long, Set<Long>> getAssignOrgIdToTempId(Long modelId, Long scenarioId, String templatetype, String isExcept) {
        // 加载所有指派
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template.templatetype", "=", templatetype);
        qFilter.and("template.status", "=", "1");
        qFilter.and("isexcept", "=", isExcept);
        // Rows come sorted by template, and the grouping below relies on that: each run of rows
        // for one template fills one scope map.
        DataSet assignRecords = getPaperTemplateAssign(qFilter);
        Dimension entityDimension = getEntityDimension(modelId);
        if (entityDimension != null) {
            Map<Long, Set<Long>> orgIdToTempMap = new HashMap<>(32);
            Map<Long, Integer> orgIdScopeMap = new HashMap<>(16);
            // Template id of the run being collected, with 0 meaning no row has been read yet. It
            // is a holder object because the lambdas below cannot reassign a local.
            AtomicLong currTemplateId = new AtomicLong(0L);
            // Expands one template's scope map into org ids and adds the current template id to
            // each org's set.
            Consumer<Map<Long, Integer>> consumer = scope -> {
                DimensionScope ds = new DimensionScope(modelId.toString(), entityDimension, scope);
                Set<Long> resolveScopes = ds.getResolveScopeIds();
                resolveScopes.forEach(orgId -> {
                    Set<Long> templateSet = orgIdToTempMap.get(orgId);
                    if (CollectionUtils.isEmpty(templateSet)) {
                        templateSet = new HashSet<>();
                        orgIdToTempMap.put(orgId, templateSet);
                    }
                    templateSet.add(currTemplateId.get());
                });
            };
            // Rows (T1,A), (T1,B), (T2,C) fill {A,B} under T1. The third row sees T1 differ from
            // T2, flushes {A,B} for T1, clears the map and starts {C} for T2.
            assignRecords.forEachRemaining(e -> {
                if (currTemplateId.get() != (e.getLong("template.id")) && currTemplateId.get() != 0L) {
                    consumer.accept(orgIdScopeMap);
                    currTemplateId.set((e.getLong("template.id")));
                    orgIdScopeMap.clear();
                    // A row with entity id 0 is keyed by its property value instead. Two rows of
                    // one template with the same key keep the last range.
                    orgIdScopeMap.put(e.getLong("entity.id") == 0L ? e.getLong("propertyvalue") : e.getLong("entity.id"), e.getInteger("range"));
                } else {
                    orgIdScopeMap.put(e.getLong("entity.id") == 0L ? e.getLong("propertyvalue") : e.getLong("entity.id"), e.getInteger("range"));
                    currTemplateId.set(e.getLong("template.id"));
                }
            });
            // Flushes the last run, because the loop only flushes when the template changes.
            consumer.accept(orgIdScopeMap);
            return orgIdToTempMap;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Subtracts exception templates from assigned templates for each org, then rekeys the result
     * by member number.
     */
    private static Map<String, Collection<Long>> getAssignOrgNumAndTempIdMap(Long modelId, Long scenarioId, String templatetype) {
        Map<Long, Set<Long>> assignOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "0");
        Map<Long, Set<Long>> exceptOrgIdToTempId = getAssignOrgIdToTempId(modelId, scenarioId, templatetype, "1");
        // 处理指派给例外。（例外优先级大于指派）
        if (!CollectionUtils.isEmpty(assignOrgIdToTempId) && !CollectionUtils.isEmpty(exceptOrgIdToTempId)) {
            Set<Long> noOrgSet = new HashSet<>();
            assignOrgIdToTempId.forEach((k, v) -> {
                if (exceptOrgIdToTempId.containsKey(k)) {
                    v.removeAll(exceptOrgIdToTempId.get(k));
                    if (v.isEmpty()) {
                        noOrgSet.add(k);
                    }
                }
            });
            // Orgs are removed after the forEach rather than inside it, so the map is not changed
            // while it is being iterated.
            noOrgSet.forEach(assignOrgIdToTempId::remove);
        }
        Map<String, Collection<Long>> assignOrgNumToTempId = new HashMap<>(16);
        if (!assignOrgIdToTempId.isEmpty()) {
            // 将id替换成编码
            assignOrgIdToTempId.forEach((key, value) -> assignOrgNumToTempId.computeIfAbsent(MemberReader.findEntityMemberById(modelId, key).getNumber(), k -> Sets.newHashSet()).addAll(value));
        }
        return assignOrgNumToTempId;
    }


    /**
     * Collects the base node of the merge org together with all of its shared copies, so
     * assignments made on any copy can be found.
     */
    private static Set<Long> getAllShareOrg(Long modelId, Long mergeId) {
        Set<Long> allOrgs = new HashSet<>(16);

        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        // An unknown mergeId gives an empty set, so the "in" filter below matches no assignment.
        if (mergeNode != IDNumberTreeNode.NotFoundTreeNode) {
            IDNumberTreeNode baseTreeNode = mergeNode.getBaseTreeNode();
            baseTreeNode.getShareNodes().forEach(e -> allOrgs.add(e.getId()));
            allOrgs.add(baseTreeNode.getId());
        }
        return allOrgs;
    }

    /**
     * Returns the org ids covered by the template's assignments for mergeId, with scopes placed
     * relative to mergeId's own position in the tree.
     */
    public static Set<Long> getAssignTemplateOrgDataRange(Long modelId, Long mergeId, Long templateId) {
        //取所有的共享组织
        Set<Long> allShareOrg = AdjustTemplateHelper.getAllShareOrg(modelId, mergeId);
        // 找到指派给原组织和共享组织的指派
        //取指派
        QFilter qf = new QFilter("type", "=", "1");
        qf.and("belongid", "=", templateId);
        qf.and("mergeorg", "in", allShareOrg);
        DynamicObject[] ass = BusinessDataServiceHelper.load("bcm_merge_assign_data",
                "mergeorg.id,belongid,entryentity.entity,entryentity.range,entryentity.property1,entryentity.propertyvalue1,isexcept", qf.toArray(), "isexcept");
        SchemeContext schemeContext= new SchemeContext(modelId);
        Dimension dimension = schemeContext.getDimensionByNumber("Entity");
        Map<String, Long> orgScopeMap = new HashMap<>(16);
        // 如果没有指派，则默认给原组织
        if (ass.length == 0 || ass[0].getBoolean("isexcept")) {
            Map<Long, Integer> collect = new HashMap<>(16);
            collect.put(mergeId, RangeEnum.VALUE_20.getValue());
            orgScopeMap = resolveEntity(modelId, dimension, collect, mergeId);
        }
        //解析范围
        for (DynamicObject as : ass) {
            DynamicObjectCollection entryentity = as.getDynamicObjectCollection("entryentity");
            Map<Long, Integer> collect = new HashMap<>(16);
            if (CollectionUtils.isEmpty(entryentity)) {
                collect.put(mergeId, RangeEnum.VALUE_20.getValue());
            } else {
                for (DynamicObject orgRange : entryentity) {
                    // An entry with entity id 0 falls back to its property value id.
                    long orgId = orgRange.getLong("entity_id") != 0 ? orgRange.getLong("entity_id") : orgRange.getLong("propertyvalue1_id");
                    int range = orgRange.getInt("range");
                    // Ranges are rewritten only when the entry names the merge org or one of its
                    // shared copies: VALUE_10, VALUE_60 and VALUE_70 are dropped, and VALUE_30 and
                    // VALUE_50 become VALUE_20 and VALUE_40.
                    if (allShareOrg.contains(orgId)) {
                        //排除掉下级
                        if (RangeEnum.VALUE_10.getValue() == range || RangeEnum.VALUE_60.getValue() == range || RangeEnum.VALUE_70.getValue() == range) {
                            continue;
                        } else if (RangeEnum.VALUE_30.getValue() == range) {
                            range = RangeEnum.VALUE_20.getValue();
                        } else if (RangeEnum.VALUE_50.getValue() == range) {
                            range = RangeEnum.VALUE_40.getValue();
                        }
                    }
                    collect.put(orgId, range);
                }
            }
            //解析实体指派范围
            Map<String, Long> resolveMap = resolveEntity(modelId, dimension, collect, (as.getLong("mergeorg.id")));
            // 处理例外
            if (as.getBoolean("isexcept")) {
                for (Map.Entry<String, Long> entry : resolveMap.entrySet()) {
                    orgScopeMap.remove(entry.getKey());
                }
            } else {
                orgScopeMap.putAll(resolveMap);
            }
        }
        Set<Long> orgScopeIds = new HashSet<>(orgScopeMap.size());
        String longNumber = MemberReader.findEntityMemberById(modelId, mergeId).getLongNumber();
        orgScopeMap.forEach((k, id) -> {
            // If mergeId's long number is L1 and a resolved member sat at L2+S under a copy at L2,
            // its key is S and it is looked up here at L1+S.
            String realPath = longNumber + k;
            IDNumberTreeNode baseNode = MemberReader.findEntityMemberById(modelId, id).getBaseTreeNode();
            if (StringUtils.equals(realPath, baseNode.getLongNumber())) {
                orgScopeIds.add(baseNode.getId());
            } else {
                // When the base node is not at realPath, its shared copies are searched; a key
                // with no match adds nothing.
                baseNode.getShareNodes().forEach(e -> {
                    if (StringUtils.equals(realPath, e.getLongNumber())) {
                        orgScopeIds.add(e.getId());
                    }
                });
            }
        });
        return orgScopeIds;
    }

    /**
     * Resolves a scope and keys each org by its long number minus the merge node's long-number
     * prefix. The resolved org's long number must be at least as long as the merge node's, or
     * substring throws. Orgs with equal suffixes overwrite each other, and the last one wins.
     */
    private static Map<String, Long> resolveEntity(long modelId, Dimension dimension, Map<Long, Integer> map, Long mergeId) {
        DimensionScope ds = new DimensionScope(modelId + "", dimension, map);
        Map<String, Long> res = new HashMap<>(16);
        IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelId, mergeId);
        ds.getResolveScopeIds().forEach(orgId -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            String newLongNumber = org.getLongNumber().substring(merge.getLongNumber().length());
            res.put(newLongNumber, orgId);
        });
        return res;
    }
    /**
     * Same as the overload below, reading the cache value as Object.
     */
    private static <T> T getAllCache(String cacheKey, Supplier<T> supplier) {
        return getAllCache(cacheKey, supplier, Object.class);
    }
    /**
     * Double-checked load: the cache is read, then read again under the lock before the supplier
     * runs. This way only one caller per key builds the value while the others wait.
     */
    private static <T> T getAllCache(String cacheKey, Supplier<T> supplier, Class clazz) {
        T res = (T) AppCacheServiceHelper.get(cacheKey, clazz);
        if (res == null) {
            // 分布式锁下二次检查缓存
            try (DLock lock = DLock.create(LOCK_ASSIGN + cacheKey)) {
                // If the lock is not taken within the wait, res stays null and nothing is cached;
                // callers turn null into an empty result.
                if (lock.tryLock(1000 * 60)) {
                    res = (T) AppCacheServiceHelper.get(cacheKey, clazz);
                    if (res == null) {
                        res = supplier.get();
                        // 60 is the expiry argument passed to the app cache for this entry.
                        AppCacheServiceHelper.put(cacheKey, res, 60);
                    }
                }
            }
        }
        return res;
    }
    private static DataSet getPaperTemplateAssign(QFilter qFilter) {
        return QueryServiceHelper.queryDataSet("bcm_templateassignrecord",
                "bcm_templateassignrecord", "entity.id,entity.number,template.id,range,isexcept,propertyvalue,property", qFilter.toArray(), "template");
    }

    /**
     * Returns null when the model has no dimension numbered Entity.
     */
    private static Dimension getEntityDimension(Long modelId) {

        // The thread cache key includes modelId, so each model keeps its own Entity dimension.
        return ThreadCache.get("templateEntityDimension" + modelId, () -> {
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id,dseq,membermodel,issysdimension,name,number,fieldmapped,shortnumber", new QFilter("model", "=", modelId).and("number", "=", "Entity").toArray());
            if(dimensionDy != null) {
                Dimension dimension = new Dimension(dimensionDy);
                dimension.setSeq(dimensionDy.getInt("dseq"));
                dimension.setMembermodel(dimensionDy.getString("membermodel"));
                return dimension;
            }
            return null;
        });

    }

    private static String getCacheKey(String sign, Long modelId, Long scenarioId) {
        // For sign "assign", model 5 and scenario 9 the key is "adjPapertemp.assign5.9"; a null
        // scenario gives "adjPapertemp.assign5.null".
        return CACHE_HEAD + sign + modelId + "." + scenarioId;
    }

    private static void clearDistributeMapFromCache(Long modelId, Long scenarioId, String... signs) {
        // A null varargs array removes nothing.
        if (signs != null) {
            for (String sign : signs) {
                AppCacheServiceHelper.remove(getCacheKey(sign, modelId, scenarioId));
            }
        }
    }
    /**
     * Drops both the assignment and the template caches for the given scenario and for every
     * scenario of the model.
     */
    public static void clearDistributeMapFromAllCache(Long modelId, Long scenarioId) {
        clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE, TEMPLATE_CACHE);
        clearAllSceneTemplateCache(modelId, ASSIGN_CACHE, TEMPLATE_CACHE);
    }

    /**
     * Drops only the assignment maps; cached template bodies stay.
     */
    public static void clearAssignTemplateCache(Long modelId, Long scenarioId) {
        clearDistributeMapFromCache(modelId, scenarioId, ASSIGN_CACHE);
        clearAllSceneTemplateCache(modelId, ASSIGN_CACHE);
    }

    public static void clearAllSceneTemplateCache(Long modelId, String... signs) {
        // Ids of every member of the model's scenario dimension, whose keys are each cleared
        // below.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Set<Long> sceneIds = MemberReader.getAllNodeByDimNum(DimTypesEnum.SCENARIO.getNumber(), modelNumber).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        for (Long sceneId : sceneIds) {
            clearDistributeMapFromCache(modelId, sceneId, signs);
        }
        // Also clears keys built with a null, 0 or -1 scenario id, which no scenario member id
        // produces.
        clearDistributeMapFromCache(modelId, null, signs);
        clearDistributeMapFromCache(modelId, 0L, signs);
        clearDistributeMapFromCache(modelId, -1L, signs);
    }
    /**
     * Returns cached template models for the requested ids. A null or empty id collection returns
     * at once without touching the cache.
     */
    public static List<CommonAdjustTemplateModel> getTemplateListCache(Long modelId, Long scenarioId, Collection<Long> templateIds){
        if (templateIds == null || templateIds.isEmpty()){
            return Collections.emptyList();
        }
        String cache = getAllCache(getCacheKey(TEMPLATE_CACHE, modelId, scenarioId), () -> {
            // Limits the load to the adjustment template ids found for this scenario.
            Set<Long> tmplIds = PaperTemplateHelper.findTmplIdsByScene(modelId, PaperTemplateTypeEnum.PRTADJUST, scenarioId, null);
            QFilter qf = new QFilter("model", "=", modelId).and("status", "=", "1")
                    .and("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()).and("id", "in", tmplIds);
            String selectFields = "id,templatecatalog,model,scenario,versionnumber,versiondescription,effectivedate,expiringdate,creator,status," +
                    "templatetype,number,permclass,effectivescope,createtime,modifytime,group,description,versionstatus,modifier,spreadjson" +
                    ",data,name,bussnesstype,linkcreatetype,balancetype,journaltype,commembid,comdimension,comentitysign,commembentry.seq," +
                    "spreadmembid,spreaddimension,spreadentitysign,spreadmembentry.seq,multiplecurrency,cvtbeforecurrency,executeorder";
            DynamicObject[] templs = BusinessDataServiceHelper.load("bcm_papertemplate", selectFields, qf.toArray());
            Map<Long, CommonAdjustTemplateModel> templateMap = new HashMap<>(16);
            CommonAdjustTemplateModel commonAdjustTemplateModel;
            for (DynamicObject templ : templs){
                commonAdjustTemplateModel = new CommonAdjustTemplateModel();
                commonAdjustTemplateModel.loadDynaObj2Model(templ);
                templateMap.put(templ.getLong("id"), commonAdjustTemplateModel);
            }
            // The map is stored in serialized form, so the cached value is the string that
            // getAllCache returns here.
            return ObjectSerialUtil.toByteSerialized(templateMap);
        });
        if (cache != null){
            Map<Long, CommonAdjustTemplateModel> mapCache = (Map<Long, CommonAdjustTemplateModel>) ObjectSerialUtil.deSerializedBytes(cache);
            // The result follows the order of templateIds. Ids absent from the cached map are
            // dropped, and a repeated id is repeated in the result.
            return templateIds.stream().map(mapCache::get).filter(e -> e!= null).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
