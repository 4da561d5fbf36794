/*
 * Works out which report templates and template catalogs a user may see in a model, and turns that
 * into catalog trees, filtered template lists or extra QFilter conditions. Model managers skip the
 * checks; getCatalogToTemplateMap instead skips them for users with root permission on the model.
 * Otherwise a model parameter picks one of two schemes. The permission-cross scheme builds an
 * allowed template id set through getCatalogToTemplateMap, where a template in a denied catalog
 * survives only with its own read or write grant. The other scheme subtracts denied template ids
 * and denied catalogs, with the catalog denial spread to all sub-catalogs, and permission data
 * sits in a PermClassCache tied to the caller's IPageCache or a fresh NoPluginCache.
 */
package kd.fi.bcm.business.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;

public class TemplatePermCrossUtil {

    /**
     * Field names used to read the catalog and template query rows and, in getSingeleCataLogMap,
     * as keys of the flat tree node maps.
     */
    public static String ID = TemplateConstant.ID;

    public static String NUMBER = TemplateConstant.NUMBER;

    public static String NAME = TemplateConstant.NAME;

    //查询模板目录信息
    public static DynamicObjectCollection getCatalogDyos(long modelId){
        // The key holds only the model id, so within one thread every caller and user gets the
        // same unfiltered catalog rows, ordered by sequence; permission filtering is left to the
        // callers.
        return ThreadCache.get("getCatalogDyos_" + modelId, () -> {
            return QueryServiceHelper.query("bcm_templatecatalog", "id,name,number,parent,isleaf",
                    getTemplateCatalogFilter(modelId).toArray(), "sequence");
        });
    }

    /**
     *  新建模板的目录树
     * @param pageCache
     * @param modelId
     * @param treeNode
     */
    public static void buildTemplateTree(IPageCache pageCache, long modelId, TreeNode treeNode) {
        //获取该多维模型的模板目录
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        // Flat node maps, in catalog sequence order, that commonAction stores in the page cache
        // and builds the tree from.
        List<Map<String, String>> treeList = new ArrayList<>(16);
        // Cleared first so a focus node from an earlier build does not survive when no root
        // catalog is visible this time.
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        //根节点id
        String headid = "";
        //如果该多维模型目录不为空
        if (CollectionUtils.isNotEmpty(objects)) {
            // Filled by getCatalogToTemplateMap with the user's denied catalogs and all their
            // sub-catalogs; it stays empty for users with root permission.
            List<Long> noCatalogPermIds = new ArrayList<>(16);
            // Dropping both cached permission sets makes getCatalogToTemplateMap reload them; it
            // loads template permissions only when none are cached, so a stale set would otherwise
            // be reused.
            PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
            PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
            //查询多维模型下的所有模板(包含系统模板和普通模板)并按照目录分组
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, true, false, noCatalogPermIds);
            //查询权限逻辑
            Set<Long> cataLogIds = getCataLogSet(objects, noCatalogPermIds, map);
            if (!cataLogIds.isEmpty()) {
                //遍历多维模型目录查询权限后的结果
                for (DynamicObject task : objects) {
                    // Iterating the query rows rather than the id set keeps the catalogs in
                    // sequence order.
                    long id = task.getLong(ID);
                    if (cataLogIds.contains(id)) {
                        treeList.add(getSingeleCataLogMap(task));
                        // The visible catalog whose parent is ROOT_ID becomes the head node and
                        // initial focus; if none is visible, headid stays empty.
                        if (TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())) {
                            headid = task.get(ID).toString();
                            treeNode.setId(headid);
                            pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                            pageCache.put(TemplateConstant.HEADNODEID, headid);
                        }
                    }
                }
            }
        }
        // Runs even when the model has no catalogs, so the page cache always receives a tree list,
        // possibly an empty one.
        commonAction(pageCache, treeNode, headid, treeList);
    }

    /**
     *  目录树联动权限

     * @param noCatalogPermIds 当前用户目录无权限id集合
     * @param objects 多维模型下配置的所有模板目录
     */
    public static void appendSonCatalog(List<Long> noCatalogPermIds, DynamicObjectCollection objects){
        //如果无权限目录集合不为空且多维模型下的目录不为空
        if(!noCatalogPermIds.isEmpty() && !objects.isEmpty()){
            //无权限目录去重
            Set<Long> idSet = noCatalogPermIds.stream().collect(Collectors.toSet());
            // Children grouped by parent id. Example: catalogs A > B > C with denied [B] give the
            // groups {A:[B], B:[C]}, so the widened list is B and C while A stays allowed.
            Map<Long, List<Long>> parentCataLogMap = new HashMap<>(objects.size());
            //模板目录按父id分组
            objects.stream().forEach(e -> {
                long id = e.getLong(TemplateConstant.PARENT);
                parentCataLogMap.computeIfAbsent(id, k -> new ArrayList<>(16)).add(e.getLong(ID));
            });
            //查询模板目录的子目录
            appendSonCatalog(idSet, parentCataLogMap);
            // The caller's list is refilled in place so its own reference sees the widened result,
            // now deduplicated and in set order rather than its first order.
            idSet.addAll(noCatalogPermIds);
            noCatalogPermIds.clear();
            noCatalogPermIds.addAll(idSet.stream().collect(Collectors.toList()));
        }
    }

    /**
     *  查询出多维模型目录下所有无权限的子目录
     * @param idSet 无权限目录id集合
     * @param parentCataLogMap 多维模型目录按照父目录id分组
     */
    private static void appendSonCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap){
        // Every parent key already in the set contributes its children and, through
        // appendSonForCatalog, all deeper descendants, so the result does not depend on HashMap
        // iteration order.
        if(!idSet.isEmpty() && !parentCataLogMap.isEmpty()){
            parentCataLogMap.forEach((k,v)->{
                //遍历无权限目录信息
                if(idSet.contains(k)){
                    //如果父目录id在无权限目录子目录id集合中
                    idSet.addAll(v);
                    //在找出该目录的子目录
                    appendSonForCatalog(idSet, parentCataLogMap, v);
                }
            });
        }
    }

    /**
     *  查询无权限目录的子目录
     * @param idSet 无权限目录id集合
     * @param parentCataLogMap 多维模型目录按照父目录id分组
     * @param sons 当前所找的过程中，所有无权限的目录下的子目录id
     */
    private static void appendSonForCatalog(Set<Long> idSet, Map<Long, List<Long>> parentCataLogMap, Collection<Long> sons){
        sons.forEach(id -> {
            if(CollectionUtils.isNotEmpty(parentCataLogMap.get(id))){
                List<Long> list = parentCataLogMap.get(id);
                // A branch whose children are all already collected is not walked again; since ids
                // are added before recursing, this also ends the recursion if parent links ever
                // form a loop.
                if(!idSet.containsAll(list)){
                    idSet.addAll(list);
                    appendSonForCatalog(idSet, parentCataLogMap, list);
                }
            }
        });
    }

    /**
     *  去除无权限目录下的无权限子目录
     * @param objects 多维模型目录
     * @param noCatalogPermIds 无权限目录集合
     * @param map 模板信息目录(key为目录)
     * @return 最终有权限的目录信息
     */
    private static Set<Long> getCataLogSet(DynamicObjectCollection objects, List<Long> noCatalogPermIds, Map<Long, List<DynamicObject>> map){
        // When any catalog is denied, the result holds the allowed catalogs plus the denied ones
        // that still hold visible templates, each with all of its ancestors.
        Set<Long>  cataLogIds = new HashSet<>(16);
        //如果多维模型下目录不为空
        if(!objects.isEmpty()){
            //如果没有配置目录权限，则该多维模型下所有目录都有权限
            if(noCatalogPermIds.isEmpty()){
                // With no denied catalog every catalog of the model is shown.
                objects.forEach(e -> {
                    cataLogIds.add(e.getLong(ID));
                });
            } else {
                // toMap throws IllegalStateException on a duplicate id; entries are removed by
                // addSingleNoPermParentCatalog as ancestors are added.
                Map<Long, DynamicObject> cataLogMap = objects.stream().collect(Collectors.toMap(e->e.getLong(ID), e->e));
                // A denied catalog is kept only when the map still holds templates for it, which
                // filterMap leaves just for templates the user may read or write. When add returns
                // false, the id was already added as an ancestor and its own ancestors are
                // present. Example: A > B > C all denied, with C holding a readable template,
                // yields C, B, A and every catalog above them.
                for(DynamicObject task : objects){
                    //如果该目录无权限(根据查询的模板信息决定)，则剔除
                    if(!noCatalogPermIds.contains(task.getLong(ID)) || map.get(task.getLong(ID)) != null){
                        //目录去重
                        if(cataLogIds.add(task.getLong(ID))) {
                            //补回该目录的各级父目录，保证目录树完整
                            addSingleNoPermParentCatalog(cataLogMap, cataLogIds, task);
                        }
                    }
                }
            }
        }
        return cataLogIds;
    }

    private static void addSingleNoPermParentCatalog(Map<Long, DynamicObject> map, Set<Long> cataLogIds, DynamicObject dyo){
        // The walk stops at parent 0 (no parent), at a parent already shown, or at one missing
        // from the map, either not among the model's catalogs or already taken by an earlier walk.
        long parentId = dyo.getLong(TemplateConstant.PARENT);
        if(parentId != 0L && !cataLogIds.contains(parentId) && map.get(parentId) != null){
            // Removing the parent means each ancestor is climbed from at most once across the
            // whole getCataLogSet loop.
            DynamicObject parent = map.remove(parentId);
            cataLogIds.add(parent.getLong(ID));
            addSingleNoPermParentCatalog(map, cataLogIds, parent);
        }
    }

    /**
     *  树节点的基本信息
     * @param task 目录信息
     * @return
     */
    public static Map<String, String> getSingeleCataLogMap(DynamicObject task){
        // Id and parent id are turned into strings because the tree works with string node ids; a
        // null id or parent would throw on toString.
        Map<String, String> memberMap = new HashMap<>(16);
        memberMap.put(ID, task.get(ID).toString());
        memberMap.put(NUMBER, (String)task.get(NUMBER));
        memberMap.put(NAME, (String)task.get(NAME));
        memberMap.put(TemplateConstant.PARENTID, task.get(TemplateConstant.PARENT).toString());
        return memberMap;
    }

    /**
     * 取有权限的目录下配置的模板信息
     * @param map
     * @param noCatalogPermIds
     * @param hasPermIds
     */
    private static void filterMap(Map<Long, List<DynamicObject>> map, List<Long> noCatalogPermIds, List<Long> hasPermIds){
        // Only denied catalogs are touched. For a denied catalog holding templates 10 and 11 with
        // hasPermIds holding only 11, the entry becomes [11]; with neither granted, the entry is
        // removed.
        if(!noCatalogPermIds.isEmpty()){
            noCatalogPermIds.forEach(id ->{
                if(map.get(id) != null){
                    List<DynamicObject> list = map.get(id).stream().filter(e-> hasPermIds.contains(e.getLong(ID))).collect(Collectors.toList());
                    if(list.isEmpty()){
                        // Without an entry, getCataLogSet no longer keeps this denied catalog in
                        // the tree.
                        map.remove(id);
                    }else {
                        map.put(id, list);
                    }
                }
            });
        }
    }

    /**
     *  模板信息按目录分组
     * @param dynamicObjects 模板信息
     * @param headId 根节点id
     * @return 目录id对应的模板信息
     */
    private static Map<Long, List<DynamicObject>> getTemplateCataLogMap(DynamicObjectCollection dynamicObjects, long headId){
        // LinkedHashMap keeps catalogs in the order their first template appears in the query
        // result.
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>(16);
        if(!dynamicObjects.isEmpty()){
            dynamicObjects.forEach(e-> {
                // A template without a catalog (id 0) is filed under headId, the root catalog,
                // which is itself 0 when the model has no root catalog.
                long catalogId = headId;
                if(e.getLong("templatecatalog.id") != 0L){
                    catalogId = e.getLong("templatecatalog.id");
                }
                map.computeIfAbsent(catalogId, k -> new ArrayList<>(16)).add(e);
            });
        }
        return map;
    }

    public static QFilter getTemplateCatalogFilter(Long modelId){
        // Limits rows to the model and to the catalog types selected by TemplateCatalogTypeEnum.
        return new QFilter("model", "=", modelId).and(TemplateCatalogTypeEnum.getTemplateCalcogFilter());
    }

    /**
     *  查询当前多维模型下系统模板和普通模板的过滤条件（需过滤无效的 和非整合模板）
     * @param isQuery
     * @param modelId
     * @param isFromTemplate 是否为获取有权限的所有模板
     * @return
     */
    public static QFilter getCommonTemplateQfilter(boolean isQuery, Long modelId, boolean isFromTemplate){
        // With isFromTemplate true only model and template type apply, so disabled templates are
        // included; otherwise only enabled ones, and when isQuery is also false only those whose
        // usage is WEAVE.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        if(!isFromTemplate){
            qFilter.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
            if(!isQuery){
                qFilter.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
            }
        }
        return qFilter;
    }

    /**
     *  旧版查询目录树的逻辑
     * @param pageCache
     * @param modelId
     * @param templatecatalog
     * @param algoKey
     * @param entityName
     * @param selectFields
     * @param ftype
     * @param extParam
     */
    public static void buildOldTemplateTree(IPageCache pageCache, long modelId, TreeNode templatecatalog,
                                     String algoKey, String entityName, String selectFields, QFilter ftype, Map<String, Object> extParam) {
        String modelID = Long.toString(modelId);
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter[] filters = {fmodelid, ftype};
        String orderBys = "sequence";
        // An explicit rootNodeId picks the head node by id; without it the catalog whose parent is
        // ROOT_ID is used.
        String headid = (String) extParam.getOrDefault("rootNodeId", "");
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        pageCache.remove(TemplateConstant.FOCUSNODEID);
        List<Map<String, String>> treeList = new ArrayList<>(16);
        List<Long> noPerms;
        if (CollectionUtils.isNotEmpty(dcs)) {
            boolean adminUserBol = MemberPermHelper.isModelManager(modelId);
            noPerms = new ArrayList<>(16);
            // Managers see every row; others lose each row in the NO list for entityName. Denied
            // rows are simply skipped, with no sub-catalog spreading and no ancestor restore as in
            // buildTemplateTree.
            if (!adminUserBol) {
                PermClassCache.cacheNewPermission(pageCache, entityName, modelID);
                noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            }
            for (DynamicObject task : dcs) {
                if (!adminUserBol && noPerms.contains(task.getLong(ID))) {
                    continue;
                }
                treeList.add(getSingeleCataLogMap(task));
                if(StringUtils.isNotEmpty(headid)){
                    // A visible row matching rootNodeId also gives the tree node its name as text;
                    // if no row matches, headid keeps the given id but the tree node's id is not
                    // set.
                    if(headid.equals(task.getString("id"))){
                        headid = task.get(ID).toString();
                        templatecatalog.setId(headid);
                        templatecatalog.setText(task.getString(NAME));
                        pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                        pageCache.put(TemplateConstant.HEADNODEID, headid);
                    }
                } else {
                    if(TemplateConstant.ROOT_ID.equals(task.get(TemplateConstant.PARENT).toString())){
                        headid = task.get(ID).toString();
                        templatecatalog.setId(headid);
                        pageCache.put(TemplateConstant.FOCUSNODEID, headid);
                        pageCache.put(TemplateConstant.HEADNODEID, headid);
                    }
                }
            }

        }
        commonAction(pageCache, templatecatalog, headid, treeList);
    }

    /**
     *  缓存目录节点列表并构建目录树
     * @param pageCache
     * @param templatecatalog
     * @param headid
     * @param treeList
     */
    private static void commonAction(IPageCache pageCache, TreeNode templatecatalog, String headid, List<Map<String, String>> treeList) {
        // Clearing the parent id makes the given node the top of the tree.
        templatecatalog.setParentid("");
        // The flat list is stored as JSON under TREELIST in the page cache, next to the head and
        // focus ids, before BCMTreeUtils fills and spreads the tree from it.
        pageCache.put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid);
        BCMTreeUtils.spreadAllNode(templatecatalog);
    }

    /**
     *  处理模板的权限（模板记录权限和目录权限）
     * @param modelId 当前所在多维模型
     * @param qFilter1
     * @param isMyTemplate 是否为我的模板（为true的时候，使用template.id，否则使用id）
     */
    public static void dealTemplatePermClassFilter(long modelId,QFilter qFilter1, boolean isMyTemplate){
        // Managers get no extra condition on the filter.
        if(MemberPermHelper.isModelManager(modelId)){
            return;
        }
        //获取模板目录的方式
        if(ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())){
            // The filter is narrowed to the id set from getTempPCFilterByUserPermCross, which
            // queries with isFromTemplate true and so ignores template status.
            qFilter1.and(getTempPCFilterByUserPermCross(modelId, isMyTemplate));
        } else {
            // A fresh NoPluginCache loads the permissions anew for this call, apart from any
            // page's cache.
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            //模板记录没有权限的id
            if (CollectionUtils.isNotEmpty(noPermIds)) {
                // isMyTemplate picks template.id for rows that point to a template, and id for
                // template rows themselves.
                qFilter1.and(isMyTemplate ? "template.id" : ID, "not in", noPermIds);
            }
            //判断多维模型目录是否有权限
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId));
            List<Long> noCatalogPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO);
            if(!noCatalogPermIds.isEmpty()){
                DynamicObjectCollection objects = getCatalogDyos(modelId);
                // Denied catalogs are widened to all sub-catalogs before the not-in condition, so
                // templates under any descendant of a denied catalog are excluded too.
                appendSonCatalog(noCatalogPermIds, objects);
                qFilter1.and("templatecatalog", "not in", noCatalogPermIds);
            }
        }
    }

    public static QFilter getTempPCFilterByUserPermCross(long modelId, boolean isMyTemplate){
        NoPluginCache pageCache = new NoPluginCache();
        //去除无权限目录下无权限的模板
        Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true, false, new ArrayList<>(16));
        if(catalogToTemplateMap.isEmpty()){
            // No visible template yields the always-false condition, so the query returns no rows.
            return getFalsefilter();
        }
        Set<Long> idSet = new HashSet<>(16);
        catalogToTemplateMap.values().forEach(list->{
            if(CollectionUtils.isNotEmpty(list)){
                list.stream().forEach(e-> idSet.add(e.getLong(ID)));
            }
        });
        return new QFilter(isMyTemplate ? "template.id" : ID, "in", idSet);
    }

    //人员 +权限主体 + 数据权限类型 = 当前人的所有权限（含管理员，包含所有权限）
    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId, boolean isFromTemplate, boolean isQuery, List<Long> noCatalogPermIds){
        // Takes permissions for the current request user.
        return getCatalogToTemplateMap(pageCache, modelId, isFromTemplate, isQuery, noCatalogPermIds, RequestContext.get().getCurrUserId());
    }

    /**
     *  查询所有有权限的模板信息，没配置目录的模板目录设为根目录
     * @param modelId
     * @param pageCache
     * @param isFromTemplate // 是否模板查询由模板调用 true:由模板调用,false非模板调用
     * @param noCatalogPermIds // 无权限目录id
     * @param isQuery // 是否为查询操作 true:是 false:否
     * @param userId // 获取权限的人员
     * @return key为目录id，value为有权限的模板信息
     */
    public static Map<Long, List<DynamicObject>> getCatalogToTemplateMap(IPageCache pageCache, long modelId, boolean isFromTemplate,
                                                                         boolean isQuery, List<Long> noCatalogPermIds, long userId){
        QFilter qfilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
        // Root permission on the model for the given user skips every permission step and leaves
        // noCatalogPermIds untouched.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, Long.toString(modelId));

        List<Long> noPermIds = new ArrayList<>(16);
        List<Long> hasPermIds = new ArrayList<>(16);
        if (!adminUserBol) {
            //权限缓存不存在时重新缓存
            if(!PermClassCache.isExistsPermClassCache(pageCache, "bcm_templateentity")){
                PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
            }
            noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            // Explicitly denied templates are excluded in the query itself.
            qfilter.and(ID, "not in", noPermIds);
            // READ plus WRITEIN grants, used only by filterMap to decide which templates survive
            // in denied catalogs.
            hasPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.READ);
            hasPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.WRITEIN));
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
            // noCatalogPermIds is an output: the denied catalogs are appended here and widened to
            // sub-catalogs below for the caller to use.
            noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity",
                "id,number,group,versionnumber,name,templatecatalog.id", new QFilter[]{qfilter}, TemplateUtil.getListEntryOrderBy(true));
        DynamicObjectCollection objects = getCatalogDyos(modelId);
        long headId = 0L;
        if(!objects.isEmpty()){
            // The root catalog is found by its number matching the ROOT catalog number, not by its
            // parent; headId stays 0 when there is none.
            Optional<DynamicObject> rootCataLog = objects.stream().filter(getRootPredicate()).findFirst();
            if(rootCataLog.isPresent()){
                headId = rootCataLog.get().getLong(ID);
            }
        }
        Map<Long, List<DynamicObject>> map = getTemplateCataLogMap(dynamicObjects, headId);
        if(!adminUserBol){
            // Denial must reach the sub-catalogs before filterMap runs, or templates in
            // sub-catalogs of a denied catalog would stay visible.
            appendSonCatalog(noCatalogPermIds, objects);
            filterMap(map, noCatalogPermIds, hasPermIds);
        }
        return map;
    }

    private static Predicate<DynamicObject> getRootPredicate() {
        return new Predicate<DynamicObject>() {
            @Override
            public boolean test(DynamicObject dyo) {
                return TemplateCatalogEnum.ROOT.getNumber().equals(dyo.getString(NUMBER));
            }
        };
    }

    /**
     *  根据条件在批量查询模板及相关信息
     * @param templateIds
     * @param modelId
     * @param fyId
     * @param scId
     * @param periodId
     * @return
     */
    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, long modelId, Object fyId, Object scId, Object periodId){
        // Both templateIds and the result are narrowed; afterwards templateIds holds exactly the
        // ids of the returned models.
        if(templateIds.isEmpty()){
            return new ArrayList<>(16);
        }
        // Filled only on the non-cross path of filterNoPermTemplateByUserPermCross; on the cross
        // path catalog rules are already part of the id list and it stays empty.
        List<Long> noCatalogPermIds = new ArrayList<>(16);
        if (!MemberPermHelper.isModelManager(modelId)) {
            // Managers skip this and keep every given id.
            filterNoPermTemplateByUserPermCross(templateIds, modelId, noCatalogPermIds, false);
        }
        List<TemplateModel> templateModels = TemplateUtil.batchGetTemplateModel(templateIds, modelId);
        templateIds.clear();
        Predicate<TemplateModel> predicate = new Predicate<TemplateModel>() {
            @Override
            public boolean test(TemplateModel o) {
                // A template stays only with WEAVE usage and a catalog not denied. Example: usage
                // WEAVE in catalog 5, with 5 in noCatalogPermIds, is dropped.
                if (o.getUsage().equals(TemplateModel.UsageEnum.WEAVE.getStatuValue()) && !noCatalogPermIds.contains(o.getTemplateCatalog().getId()) ) {
                    // Templates saved by dimension must also have the given year, scenario and
                    // period inside their ranges on the three member trees; other templates pass
                    // without this check.
                    if (!o.isSaveByDim() || (TemplateRangeService.isInnerRange("bcm_fymembertree",
                            o, fyId, true) && TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scId, true)
                            && TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true))) {
                        // The predicate refills templateIds as a side effect, which relies on the
                        // sequential stream used below.
                        templateIds.add(o.getId());
                        return true;
                    }
                }
                return false;
            }
        };
        templateModels = templateModels.stream().filter(predicate).collect(Collectors.toList());
        return templateModels;
    }

    /**
     *  处理无权限的模板
     * @param templateIds 普通模板有权限的id集合
     * @param modelId 多维模型id
     * @param noCatalogPermIds 目录id集合
     * @param isQuery 当前操作是否为查询
     */
    private static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, List<Long> noCatalogPermIds, boolean isQuery){
        // Takes permissions for the current request user.
        filterNoPermTemplateByUserPermCross(templateIds, modelId, noCatalogPermIds, isQuery, RequestContext.get().getCurrUserId());
    }

    /**
     *  处理无权限的模板
     * @param templateIds 普通模板有权限的id集合
     * @param modelId 多维模型id
     * @param noCatalogPermIds 目录id集合
     * @param isQuery 当前操作是否为查询
     * @param userId 获取用户权限的用户
     */
    public static void filterNoPermTemplateByUserPermCross(List<Long> templateIds, long modelId, List<Long> noCatalogPermIds, boolean isQuery, long userId){
        NoPluginCache pageCache = new NoPluginCache();
        // Cross path: only allowed ids survive. Example: templateIds [1,2,3] with allowed ids
        // {2,3,7} leave [2,3]; an empty map clears the list. This path leaves noCatalogPermIds
        // empty.
        if(ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber())){
            // isFromTemplate is false, so disabled templates are never allowed, and unless isQuery
            // is true neither are those whose usage is not WEAVE.
            Map<Long, List<DynamicObject>> map = getCatalogToTemplateMap(pageCache, modelId, false, isQuery, new ArrayList<>(16), userId);
            if(map.isEmpty()){
                templateIds.clear();
            } else {
                List<Long> ids =new ArrayList<>(16);
                map.forEach((k,v)->{
                   v.stream().forEach(e ->{ ids.add(e.getLong(ID));});
                });
                templateIds.retainAll(ids);
            }
        } else {
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", String.valueOf(modelId), String.valueOf(userId));
            List<Long> noPermIds = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if (!noPermIds.isEmpty()) {
                templateIds.removeAll(noPermIds);
            }
            // Returning when nothing is left also skips loading catalog permissions, so
            // noCatalogPermIds stays as passed.
            if (templateIds.isEmpty()) {
                return;
            }
            PermClassCache.cacheNewPermission(pageCache, "bcm_templatecatalog", String.valueOf(modelId), String.valueOf(userId));
            // Denied catalogs, widened to sub-catalogs, go back to the caller rather than being
            // removed from templateIds here; hasPermTemplates then drops templates in them.
            noCatalogPermIds.addAll(PermClassCache.getPermissionMap(pageCache, "bcm_templatecatalog", DataTypeEnum.NO));
            if (noCatalogPermIds.isEmpty()) {
                return;
            }
            DynamicObjectCollection objects = getCatalogDyos(modelId);
            appendSonCatalog(noCatalogPermIds, objects);
        }
        // Reached on the cross path and when some catalog is denied; the early returns above skip
        // it.
        PermClassCache.removePermissionCache(pageCache, "bcm_templatecatalog");
        PermClassCache.removePermissionCache(pageCache, "bcm_templateentity");
    }

    public static DynamicObjectCollection hasPermCatalogs(long modelId, String entityName, QFilter qFilter){
       // The cache key includes the current user because the result depends on that user's catalog
       // permissions. It also includes qFilter, so calls in the same thread with different
       // filters are cached separately.
       return  ThreadCache.get("hasPermCatalogs_" + entityName + "_" + modelId + "_" + RequestContext.get().getUserId() + "_" + String.valueOf(qFilter), ()->{

            return hasPermCatalogsByDB(modelId, entityName, qFilter);
        });
    }

    public static DynamicObjectCollection hasPermCatalogsByDB(long modelId, String entityName, QFilter qFilter){
        NoPluginCache pageCache = new NoPluginCache();
        QFilter filter = getTemplateCatalogFilter(modelId);
        // A given qFilter replaces the default model and catalog-type filter entirely, so it must
        // carry its own model condition, and the not-in condition below is added to the caller's
        // filter object itself.
        if(qFilter != null){
            filter.clearNests();
            filter = qFilter;
        }
        // Only the denied ids themselves are excluded; their sub-catalogs are not widened here.
        if (!MemberPermHelper.isModelManager(modelId)) {
            PermClassCache.cacheNewPermission(pageCache, entityName, String.valueOf(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, entityName, DataTypeEnum.NO);
            if (!noPerms.isEmpty()) {
                filter.and(ID, "not in", noPerms);
            }
            PermClassCache.removePermissionCache(pageCache, entityName);
        }
        return QueryServiceHelper.query(entityName, "id,name,number,parent,isleaf", filter.toArray(),  "sequence");
    }

    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean isFromTemplate){
        // Keyed by model and both flags, and not permission-filtered. Sets.newHashSet gives each
        // caller its own copy, so changing the returned set leaves the thread-cached one intact.
        return Sets.newHashSet(ThreadCache.get("getAllTemplateIds_" + modelId + "_" + isQuery + "_" + isFromTemplate, () -> {
            Set<Long> templateIds = new HashSet<>(16);
            QFilter qFilter = getCommonTemplateQfilter(isQuery, modelId, isFromTemplate);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id",
                    new QFilter[]{qFilter}, TemplateUtil.getListEntryOrderBy((true)));
            if(CollectionUtils.isNotEmpty(dynamicObjects)){
                dynamicObjects.stream().forEach(e->{ templateIds.add(e.getLong(ID)); });
            }
            return templateIds;
        }));
    }

    /**
     *  处理模板的权限
     * @param qFilter 主实体过滤器
     * @param rTempIds 此模板关联的模板id(当主实体已有模板过滤时可为空集合)
     * @param modelId
     * @param isCycleTable 循环执行才为true
     * @param isQuery 是否为查询操作 true:是 false:否
     * @param flag rTempIds是否为系统模板和普通模板的id（权限处理是否会用到）
     */
    public static void filterNoPermTemplates(QFilter qFilter, Set<Long> rTempIds, long modelId, boolean isCycleTable, boolean isQuery, boolean flag){
        // Managers skip permission checks; with flag set, the filter is still limited to rTempIds.
        if(MemberPermHelper.isModelManager(modelId)){
            if(flag){
                qFilter.and(ID, "in", rTempIds);
            }
            return;
        }
        boolean isEmpty = rTempIds.isEmpty();
        // With flag set, an empty id set means no template may match.
        if(flag && isEmpty){
            qFilter.and(getFalsefilter());
            return;
        }
        // This branch runs for cycle tables, when the cross parameter is off, or when rTempIds is
        // empty, and applies template permissions only, not catalog permissions. Example: rTempIds
        // {1,2,3} with denied {2} and flag true gives id in {1,3}; with flag false the filter gets
        // id not in {2} instead.
        if(isCycleTable || !ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) || isEmpty){
            NoPluginCache pageCache = new NoPluginCache();
            PermClassCache.cacheNewPermission(pageCache, "bcm_templateentity", Long.toString(modelId));
            List<Long> noPerms = PermClassCache.getPermissionMap(pageCache, "bcm_templateentity", DataTypeEnum.NO);
            if(!noPerms.isEmpty()){
                if(!flag){
                    qFilter.and(ID, "not in", noPerms);
                }
                // rTempIds is trimmed in place so the caller also sees the allowed set.
                rTempIds.removeAll(noPerms);
            }
            if(flag){
                if(rTempIds.isEmpty()){
                    qFilter.and(getFalsefilter());
                } else {
                    qFilter.and(ID, "in", rTempIds);
                }
            }
        } else {
            if(!isEmpty){
                // rTempIds is copied to a list, narrowed by the cross rules, written back and
                // turned into an in condition or the always-false one; flag has no effect on this
                // branch.
                List<Long> list = rTempIds.stream().collect(Collectors.toList());
                filterNoPermTemplateByUserPermCross(list, modelId, new ArrayList<>(16), isQuery);
                rTempIds.clear();
                rTempIds.addAll(list);
                if(list.isEmpty()){
                    qFilter.and(getFalsefilter());
                } else {
                    qFilter.and(ID, "in", list);
                }
            }
        }
    }

    public static List<Long> getTemplatesWithOutNoPerm(IPageCache pageCache, long modelId){
        List<Long> templates = new ArrayList<>(16);
        // With isFromTemplate and isQuery both true, template status and usage are not filtered;
        // template permissions already in the caller's page cache are reused.
        Map<Long, List<DynamicObject>> catalogToTemplateMap = getCatalogToTemplateMap(pageCache, modelId, true, true, new ArrayList<>(16));
        if(!catalogToTemplateMap.isEmpty()){
            catalogToTemplateMap.forEach((k,v)->{
                v.stream().forEach(e-> templates.add(e.getLong(ID)));
            });
        }
        return templates;
    }

    public static QFilter getFalsefilter(){
        // Compares the constant 1 with 0, a condition no row satisfies, so a query given it
        // returns nothing.
        return new QFilter("1", "=", 0);
    }
}
