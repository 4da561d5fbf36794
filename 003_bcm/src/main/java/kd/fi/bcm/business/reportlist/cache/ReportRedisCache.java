/*
 * Returns template models for a set of ids through two cache layers: a shared common-cache map
 * named queryTemplateList keyed by template id, and a per-template app cache holding each model
 * serialized. Entries missing from both layers are filled from TemplateRangeService and written
 * back to them. When only compilation templates are wanted, templates with usage 2 are left out.
 */
package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportRedisCache {
    public static List<TemplateModel> queryTemplateModelFromCache(Set<? extends Object> selecttemplateidList,boolean isOnlyWeaveTmpl){
        // The loader runs only when the shared map is absent, and it fills the map with this
        // caller's ids alone.
        Map<Long, TemplateModel> queryTemplateMap = GlobalCacheServiceHelper.getCommonCache().getOrLoad("queryTemplateList", () -> {
            Map<Long, TemplateModel> queryTemplateCache = new HashMap<>();
            queryTemplateModel(selecttemplateidList, isOnlyWeaveTmpl, queryTemplateCache);
            return queryTemplateCache;
        });
        // The caller's set is copied so it is not changed. Ids are matched after conversion to
        // Long through toString, so "17" and 17L both hit key 17.
        Set<Object> copy = new HashSet<>(selecttemplateidList);
        copy.removeIf(id -> queryTemplateMap.containsKey(Long.valueOf(id.toString())));
        if (!copy.isEmpty()) {
            // 当缓存有缺失时，重新加载所选模板
            queryTemplateModel(selecttemplateidList, isOnlyWeaveTmpl, queryTemplateMap);
            GlobalCacheServiceHelper.getCommonCache().replaceCache("queryTemplateList", queryTemplateMap);
        }
        // The usage filter runs again here because the shared map may hold templates loaded by an
        // earlier call without the weave-only flag.
        return queryTemplateMap.values().stream()
                .filter(template -> selecttemplateidList.contains(template.getId()))
                .filter(template -> !isOnlyWeaveTmpl || !"2".equals(template.getUsage()))
                .collect(Collectors.toList());
    }
    private static void queryTemplateModel(Set<? extends Object> selecttemplateidList, boolean isOnlyWeaveTmpl, Map<Long, TemplateModel> queryTemplateCache) {
        List<TemplateModel> models = new ArrayList<>();
        List<Object> notexist = new ArrayList<>();
        // Each id is first looked up in the app cache, and ids with empty entries are collected in
        // notexist for a single batch query.
        for (Object templateid : selecttemplateidList) {
            String templateSerial = AppCacheServiceHelper.get(getAppCacheKey(templateid), String.class);
            if (StringUtils.isEmpty(templateSerial)) {// 没有缓存
                notexist.add(templateid);
            } else {
                TemplateModel cached = (TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial);
                // 仅取编制模板时，跳过用途为2的模板
                if (isOnlyWeaveTmpl && "2".equals(cached.getUsage())) {
                    continue;
                }
                models.add((TemplateModel)ObjectSerialUtil.deSerializedBytes(templateSerial));
            }
        }
        // 查询不存在的缓存数据
        List<TemplateModel> templates = TemplateRangeService.getTemplateModels(notexist, false, isOnlyWeaveTmpl);
        for (TemplateModel template : templates) {
            // Freshly queried templates are serialized into the app cache, so a later miss in the
            // shared map is served without a query.
            AppCacheServiceHelper.put(getAppCacheKey(template.getId()),ObjectSerialUtil.toByteSerialized(template));
        }
        models.addAll(templates);
        models.forEach(model -> queryTemplateCache.put(model.getId(), model));
    }

    /**
     * Only the app cache entry is cleared; the shared "queryTemplateList" map keeps the model
     * until the template cache message (TemplateCacheConsumer) drops it.
     */
    public static void removeTemplateModelFromCache(Object templateid) {
        AppCacheServiceHelper.remove(getAppCacheKey(templateid));
    }
    /**
     * For id 17 the key is 17reportlistplugin.
     */
    public static String getAppCacheKey(Object templateid){
        return String.valueOf(templateid) + "reportlistplugin";
    }
}
