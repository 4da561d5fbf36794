/*
 * Decides whether a template's range covers an entity member by passing one RangeStatus through a
 * chain of handlers: view point, page dimension, page property, and finally row/column areas. Each
 * handler returns at once when status.isInner is already true, so the first check that matches
 * decides the result, and calling order matters. The row/column handler also treats the member as
 * in range when the template uses the entity's dimension nowhere in view point, page or page
 * property. Other helpers load template models from cache and then from the database, publishing
 * lookup maps in ThreadCache while models are converted. Further queries return entity members the
 * user has permission on, template ids per model, and a template-to-organization map.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Holds only static helpers; its mutable state is the class-wide isDoCollect flag plus the
 * ThreadCache entries written while templates are loaded.
 */
public class TemplateRangeService {

    /**
     * Class-wide flag written by the isParentAll overload of isInnerRange; being static, it keeps
     * the value from the most recent such call for every caller.
     */
    private static boolean isDoCollect = false;

    /**
     * 判断实体是否在模板范围内
     *
     * @param entityNum 实体编码
     * @param template  模板
     * @param cpId      主体id
     * @param ds        父主体id
     */
    public static boolean isInnerRange(String entityNum, TemplateModel template, Object cpId, Object ds) {
        // The parent id goes in as the second id, so the page dimension and page property checks
        // accept a match on either cpId or ds; the view point check compares cpId alone.
        Object defCpId = ds;
        // 判断实体是否在模板范围内
        RangeStatus status = new RangeStatus();
        // Each handler returns at once if an earlier one already set status.isInner, so later
        // checks only run while nothing has matched.
        handleViewPointRange(status, entityNum, template, cpId, defCpId);
        handlePageDimRange(status, entityNum, template, cpId, defCpId);
        handlePagePropRange(status, entityNum, template, cpId, defCpId);
        // Runs last: it either finds the entity's dimension in a row or column area, or marks the
        // member in range when the template places that dimension in no view point, page or page
        // property entry.
        handleInnerRowOrColRange(status, entityNum, template);
        return status.isInner;
    }

    /**
     * 判断实体是否在模板范围内
     *
     * @param entityNum 实体编码
     * @param template  模板
     * @param cpId      主体id
     * @param ds        父主体id
     */
    public static boolean isInnerRangeNotAnalyCY(String entityNum, TemplateModel template, Object cpId, Object ds) {
        // 判断实体是否在模板范围内
        RangeStatus status = new RangeStatus();
        // 判断页面或者视点维度是否匹配
        handleViewPointRange(status, entityNum, template, ds, null);
        // Here ds takes the place of cpId and the second id is null, so only the parent id is
        // tested against view point, page and page property members; cpId plays no part in the
        // result.
        handlePageDimRange(status, entityNum, template, ds, null);
        handlePagePropRange(status, entityNum, template, ds, null);

        handleInnerRowOrColRange(status, entityNum, template);
        return status.isInner;
    }

    /**
     * 判断实体是否在模板范围内
     *
     * @param entityNum   实体编码
     * @param template    模板
     * @param cpId        主体id
     * @param isParentAll 是否汇总
     */
    public static boolean isInnerRange(String entityNum, TemplateModel template, Object cpId, boolean isParentAll) {
        // Stored before any check runs, whatever the result turns out to be.
        isDoCollect = isParentAll;
        // 判断实体是否在模板范围内
        RangeStatus status = new RangeStatus();
        // 判断页面或者视点维度是否匹配
        handleViewPointRange(status, entityNum, template, cpId, null);
        handlePageDimRange(status, entityNum, template, cpId, null);
        handlePagePropRange(status, entityNum, template, cpId, null);

        handleInnerRowOrColRange(status, entityNum, template);
        return status.isInner;
    }

    /**
     * Same chain as the other overloads, testing cpId alone with no second id and leaving
     * isDoCollect untouched.
     */
    public static boolean isInnerRange(String entityNum, TemplateModel template, Object cpId) {
        // 判断实体是否在模板范围内
        RangeStatus status = new RangeStatus();
        // 判断页面或者视点维度是否匹配
        handleViewPointRange(status, entityNum, template, cpId, null);
        handlePageDimRange(status, entityNum, template, cpId, null);
        handlePagePropRange(status, entityNum, template, cpId, null);

        handleInnerRowOrColRange(status, entityNum, template);
        return status.isInner;
    }

    /**
     * 判断实体是否在模板范围内(只校验页面维度 页面属性)
     *
     * @param entityNum 实体编码
     * @param template  模板
     * @param cpId      主体id
     */
    public static boolean isInnerPageRange(String entityNum, TemplateModel template, Object cpId) {

        // 判断实体是否在模板范围内
        RangeStatus status = new RangeStatus();
        // 页面维度
        handlePageDimRange(status, entityNum, template, cpId, null);
        // 页面属性
        handlePagePropRange(status, entityNum, template, cpId, null);

        // Without the row/column step there is no fallback: a template that has no page or page
        // property entry for the entity yields false here, where isInnerRange would yield true.
        return status.isInner;
    }

    /**
     * 查询特定维度模板中包含的成员范围
     */
    public static Set<String> findMembsBySpecificDim(String dimNum, TemplateModel template) {
        // Gathers member numbers from areas, the view point, page dimensions and page properties
        // into one set, so a number found in several places appears once.
        Set<String> membs = new HashSet<>();
        // Within each area only the first row entry and the first column entry on the dimension
        // contribute, because of the breaks below.
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            for (RowDimensionEntry entry : area.getRowDimEntries()) {
                if (entry.getDimension().getNumber().equals(dimNum)) {
                    entry.getMembers().forEach(m -> membs.add(m.getNumber()));
                    break;
                }
            }
            for (ColDimensionEntry entry : area.getColDimEntries()) {
                if (entry.getDimension().getNumber().equals(dimNum)) {
                    entry.getMembers().forEach(m -> membs.add(m.getNumber()));
                    break;
                }
            }
        }
        // A view point fixes a single member; returning here skips page dimensions and page
        // properties but keeps whatever the areas already added.
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (entry.getDimension().getNumber().equals(dimNum)) {
                membs.add(entry.getMember().getNumber());
                return membs;
            }
        }
        for (PageDimensionEntry entry : template.getPageDimensionEntries()) {
            if (entry.getDimension().getNumber().equals(dimNum)) {
                // Page dimension members carry a scope, so each is expanded through
                // MembRangeItem.matchItems with the property flag false, and every member it
                // yields adds its number.
                entry.getMembers().forEach(m ->
                        new MembRangeItem(entry.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(),
                                RangeEnum.getRangeByVal(m.getScope()), false, template.getModelId()).matchItems(c -> membs.add(c.number))
                );
            }
        }
        for (PageDimPropEntry entry : template.getPagePropEntries()) {
            if (entry.getDimension().getNumber().equals(dimNum)) {
                // Page properties are expanded the same way with the property flag true, so each
                // property value contributes the members it yields.
                entry.getAllMembProperties().forEach(p ->
                        new MembRangeItem(entry.getDimension().getMemberEntityNumber(), p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).matchItems(c -> membs.add(c.number))
                );
            }
        }
        return membs;
    }

    /**
     * 处理横纵方向维度范围
     */
    public static void handleInnerRowOrColRange(RangeStatus status, String entityNum, TemplateModel template) {
        if (status.isInner) {
            return;
        }
        // An area counts when any row entry, or any column entry, is on the entity's dimension;
        // which members those entries hold is not examined here.
        status.isInner = template.getAreaRangeEntries().stream().anyMatch(e -> {
            boolean flag;
            // MSN-type templates read the column side from the extended column entries, where each
            // dimension/member pair holds the dimension in p1; other template types use the plain
            // column entries.
            if (template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType()) {
                flag = e.getColDimEntriesExt().stream().anyMatch(ext ->
                        ext.getDimMembers().toList().stream().anyMatch(dimMemberPair ->
                                dimMemberPair.p1.getMemberEntityNumber().equals(entityNum)));
            } else {
                flag = e.getColDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entityNum));
            }
            return e.getRowDimEntries().stream().anyMatch(p -> p.getDimension().getMemberEntityNumber().equals(entityNum)) || flag;
        });
        if (status.isInner) {
            return;
        }
        // Reached only when no area uses the entity. Example: a template whose entity appears only
        // in a page dimension that failed to match cpId stays false, while a template with no
        // entity dimension in any of the three places becomes true.
        boolean isNotInPageOrViewDim = template.getViewPointDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entityNum)) &&
                template.getPageDimensionEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entityNum)) &&
                template.getPagePropEntries().stream().noneMatch(p -> p.getDimension().getMemberEntityNumber().equals(entityNum));
        // 页面和视点不包含该实体，则不做校验
        if (!status.isInner && isNotInPageOrViewDim) {
            status.isInner = true;
        }
    }

    /**
     * 处理业务视点维度范围
     */
    public static void handleViewPointRange(RangeStatus status, String entityNum, TemplateModel template, Object cpId, Object ds) {
        if (status.isInner) {
            return;
        }
        // Only view point entries on the entity's dimension are compared, and each has exactly one
        // member whose id must equal cpId.
        List<ViewPointDimensionEntry> list = template.getViewPointDimensionEntries();
        for (ViewPointDimensionEntry e : list) {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                // cpId must not be null since equals is called on it, and equals is
                // type-sensitive, so cpId needs the same boxed type as the member id to match.
                if (cpId.equals(e.getMember().getId())) {
                    status.isInner = true;
                    break;
                }
            }
        }
    }

    /**
     * 判断是否是业务视点维度范围
     */
    public static boolean handleViewPointRange(String entityNum, TemplateModel template) {
        // Reports only whether some view point entry is on the entity's dimension, regardless of
        // its member.
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            if (entry.getDimension().getMemberEntityNumber().equals(entityNum)) {
                return true;
            }
        }
        return false;
    }

    // 处理页面维度
    public static void handlePageDimRange(RangeStatus status, String entityNum, TemplateModel template, Object cpId, Object ds) {
        if (status.isInner) {
            return;
        }
        // anyMatch is used for its short-circuit: the lambdas set status.isInner as a side effect
        // and return it, so scanning stops at the first matching member and entry; the stream's
        // own boolean result is not kept.
        template.getPageDimensionEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                // Each page member becomes a MembRangeItem with its own id, number and scope and
                // the property flag false, and isMatched decides whether the given id falls inside
                // it.
                e.getMembers().stream().anyMatch(m -> {
                    boolean isMatched;
                    // With a second id, either id matching is enough; both isMatched calls run
                    // before the test, so both are always evaluated.
                    if (ds != null) {
                        // 获取导入的两个分析维度成员是否有一个是符合的才行
                        boolean isMatchedDe = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(ds);
                        isMatched = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(cpId);
                        if (isMatched || isMatchedDe) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    } else {
                        isMatched = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(cpId);
                        if (isMatched) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                });
            }
            // Returning the shared flag ends the scan of further page entries once any member has
            // matched.
            return status.isInner;
        });
    }

    /**
     * 处理过滤维度范围
     */
    public static void handleFilterDimRange(RangeStatus status, String entityNum, TemplateModel template, Object cpId, Object ds) {
        if (status.isInner) {
            return;
        }
        // Unlike the page handler, a template with no filter entry on the entity's dimension
        // counts as in range at once; only when such an entry exists must one of its members match
        // cpId or ds.
        boolean isHasOrg = template.getFilterDimensionEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                return true;
            }
            return false;
        });
        if (!isHasOrg) {
            status.isInner = true;
            return;
        }
        // Matching follows handlePageDimRange exactly, applied to the filter dimension entries
        // instead of the page ones.
        template.getFilterDimensionEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                e.getMembers().stream().anyMatch(m -> {
                    boolean isMatched;
                    if (ds != null) {
                        // 获取导入的两个分析维度成员是否有一个是符合的才行
                        boolean isMatchedDe = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(ds);
                        isMatched = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(cpId);
                        if (isMatched || isMatchedDe) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    } else {
                        isMatched = new MembRangeItem(entityNum, m.getId(), m.getNumber(), m.getScope()
                                , false, template.getModelId()).isMatched(cpId);
                        if (isMatched) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                });
            }
            return status.isInner;
        });
    }

    // 页面维度属性
    public static void handlePagePropRange(RangeStatus status, String entityNum, TemplateModel template, Object cpId, Object ds) {
        if (status.isInner) {
            return;
        }
        // Same short-circuit pattern as page dimensions, but over every property value of each
        // page property entry, with the property flag true and the stored scope converted through
        // RangeEnum.getRangeByVal.
        template.getPagePropEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                e.getAllMembProperties().stream().anyMatch(p -> {
                    boolean isMatch;
                    // As with page dimensions, a non-null ds lets a match on either id set the
                    // flag.
                    if (ds != null) {
                        // 获取导入的两个分析维度成员是否有一个是符合的才行
                        boolean isMatchedDe = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(ds);
                        isMatch = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if (isMatch || isMatchedDe) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    } else {
                        isMatch = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if (isMatch) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                });
            }
            return status.isInner;
        });
    }

    // 过滤维度存在该实体时校验页面维度属性
    public static void handleFilterPropRange(RangeStatus status, String entityNum, TemplateModel template, Object cpId, Object ds) {
        if (status.isInner) {
            return;
        }
        // Presence is tested on filter dimension entries while matching below scans page property
        // entries. Example: no filter entry for the entity gives true; a filter entry with no page
        // property entry for the entity leaves the flag false.
        boolean isHasOrg = template.getFilterDimensionEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                return true;
            }
            return false;
        });
        if (!isHasOrg) {
            status.isInner = true;
            return;
        }
        template.getPagePropEntries().stream().anyMatch(e -> {
            if (e.getDimension().getMemberEntityNumber().equals(entityNum)) {
                e.getAllMembProperties().stream().anyMatch(p -> {
                    boolean isMatch;
                    if (ds != null) {
                        // 获取导入的两个分析维度成员是否有一个是符合的才行
                        boolean isMatchedDe = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(ds);
                        isMatch = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if (isMatch || isMatchedDe) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    } else {
                        isMatch = new MembRangeItem(entityNum, p.getId(), p.getNumber(),
                                RangeEnum.getRangeByVal(p.getScope()), true, template.getModelId()).isMatched(cpId);
                        if (isMatch) {
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                });
            }
            return status.isInner;
        });

    }

    /**
     * Cached models come first in the result; each id the cache missed (p2) is then loaded singly
     * and appended, giving cached models followed by the misses in p2's order.
     */
    public static List<TemplateModel> getWholeTemplateModels(Collection<?> ids) {
        // 优先从缓存中取值
        Pair<List<TemplateModel>, Collection<Object>> pairs = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        List<TemplateModel> templateModels = pairs.p1;
        pairs.p2.forEach(id -> templateModels.add(TemplateServiceHelper.getTemplateModelById(id)));
        return templateModels;
    }


    /**
     * Builds lightweight models of financial templates: cache hits are filtered in memory by the
     * same rules the query applies to the misses, and the misses are loaded in one query and
     * converted while lookup maps sit in ThreadCache.
     */
    public static List<TemplateModel> getTemplateModels(Collection<?> ids,
                                                        boolean isExcludeNoFormulaTemplate,
                                                        boolean isOnlyWeaveTmpl) {
        // When isExcludeNoFormulaTemplate is set, ids is first narrowed to templates referenced in
        // bcm_intergration_entity, so templates without such a row never reach the cache or the
        // query.
        List<TemplateModel> templates = new ArrayList<>();
        // 去除没有设置取值公式的模板
        if (isExcludeNoFormulaTemplate) {
            // 获取有取值公式的模板信息
            ids = getExistIntergrateFormulaTemplates(ids);
        }

        // 优先从缓存中取值
        Pair<List<TemplateModel>, Collection<Object>> pairs = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        // From here on ids holds only the templates the cache did not return.
        ids = pairs.p2;
        // 类型判断
        pairs.p1.forEach(e -> {
            // The condition reduces to: any financial template when isOnlyWeaveTmpl is false,
            // otherwise only those whose usage equals FORWEAVE's value; the database branch
            // applies usage = "1" for the same flag.
            if (e.isFinTemplate() && (!isOnlyWeaveTmpl || isOnlyWeaveTmpl && TemplateUsageEnum.FORWEAVE.getValue().equals(e.getUsage()))) {
                templates.add(e);
            }
        });
        // 其他从数据库中取值
        if (!ids.isEmpty()) {
            // 查询模板定义中所有的财务体系
            QFBuilder fb = new QFBuilder();
            // isfintemplate is compared with the string "1", and the loaded rows come back ordered
            // by createtime.
            fb.add("isfintemplate", "=", "1")
                    .add("id", "in", ids);
            if (isOnlyWeaveTmpl) {
                fb.add("usage", "=", "1");
            }
            DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_templateentity",
                    TemplateModel.getSimpleModelSeleter(), fb.toArray(), "createtime");
            // An empty load returns only the templates already taken from the cache.
            if (Objects.isNull(dynas) || dynas.length == 0) {
                return templates;
            }
            // 加载数据分发权限类
            DynamicObject[] permclasses = PermClassEntityHelper.getPermClassList("bcm_templateentity",
                    Arrays.stream(dynas).map(e -> e.getLong("id")).collect(Collectors.toSet()), dynas[0].getLong("model.id"));
            // Permission classes are fetched for every loaded id using the model id of the first
            // row, so the ids are expected to share one model; the map keyed by entityid is put in
            // ThreadCache under template_dis_permclass and this method does not remove it.
            if ((permclasses != null) && (permclasses.length > 0)) {
                Map<Long, DynamicObject> permissionClassMap = new HashMap<>(permclasses.length);
                Arrays.stream(permclasses).forEach(dynamicObject -> permissionClassMap.put(dynamicObject.getLong("entityid"), dynamicObject));
                ThreadCache.put("template_dis_permclass", permissionClassMap);
            }

            // 查询所有的基础资料成员
            Map<String, Set<Long>> idMap = new HashMap<>(16);
            Map<String, Set<Long>> idViewPointMap = new HashMap<>(16);
            for (DynamicObject dyna : dynas) {
                // 页面维度
                DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
                for (DynamicObject entry : entries) {
                    DynamicObject dim = entry.getDynamicObject("pagedimension");
                    Long memId = entry.getLong("pagemembid");
                    Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"),
                            key -> new HashSet<>());
                    memIds.add(memId);
                }
                // 视点维度
                DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
                for (DynamicObject entry : viePointEntries) {
                    DynamicObject dim = entry.getDynamicObject("viewdimension");
                    Long memId = entry.getLong("viewmembid");
                    Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"),
                            key -> new HashSet<>());
                    memIds.add(memId);
                }
            }
            // 查询页面维度的成员
            Map<String, DynamicObject> memMap = new HashMap<>(16);
            Map<String, DynamicObject> viewPointMap = new HashMap<>(16);
            String selectFields = "id,name,number";
            for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
                Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(),
                        selectFields, new QFilter[]{new QFilter("id", "in", entry.getValue())});
                // Keys take the form membermodel|id; for example, member id 1001 of entity E is
                // stored as E|1001, and view point members use the same form in their own map.
                memCollMap.forEach((k, v) -> memMap.put(entry.getKey() + "|" + v.getLong("id"), v));
            }

            // 查询视点维度的成员
            for (Map.Entry<String, Set<Long>> entry : idViewPointMap.entrySet()) {
                Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(),
                        selectFields, new QFilter[]{new QFilter("id", "in", entry.getValue())});
                memCollMap.forEach((k, v) -> viewPointMap.put(entry.getKey() + "|" + v.getLong("id"), v));
            }

            // Both maps must be in ThreadCache before the conversion loop runs and are removed
            // right after it.
            ThreadCache.put("dim-mem", memMap);
            ThreadCache.put("dim-mem-viewpoint", viewPointMap);

            for (DynamicObject d : dynas) {
                TemplateModel t = new TemplateModel();
                // 加载动态对象
                t.loadDynaObj2SimpleModel(d);
                // Usage is copied from the row separately, after the simple model has been loaded
                // from it.
                t.setUsage(d.getString("usage"));

                templates.add(t);
            }


            ThreadCache.remove("dim-mem");
            ThreadCache.remove("dim-mem-viewpoint");
        }
        return templates;
    }

    /**
     * Takes the numbers of the leaf entities the user can write to, then fetches every node in the
     * model carrying those numbers; this second query has no storage-type filter, so
     * shared-storage nodes are returned too, with copyfrom selected alongside.
     */
    public static DynamicObjectCollection getHavePermOrgSetWithShare(Object modelId) {
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId);
        List<String> numbers = orgs.stream().map(e -> e.getString("number")).collect(Collectors.toList());
        // 共享部门判断
        DynamicObjectCollection allOrgsWithShare = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,copyfrom,longnumber", new QFBuilder()
                .add("number", "in", numbers)
                .add("model", "=", LongUtil.toLong(modelId))
                .toArray());
        return allOrgsWithShare;
    }

    /**
     * Like getHavePermOrgSetWithShare but for the chosen leaf flag, also selecting business-change
     * and name-change record fields ordered by dseq and each record's seq, so one member can yield
     * several rows.
     */
    public static DynamicObjectCollection getHavePermAllDataOrgSetWithShare(Object modelId, boolean isleaf){
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId, isleaf);
        List<String> numbers = orgs.stream().map(e -> e.getString("number")).collect(Collectors.toList());
        // 共享部门判断
        DynamicObjectCollection allData = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype,"
                + " bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder()
                .add("number", "in", numbers)
                .add("model", "=", LongUtil.toLong(modelId))
                .toArray(), "dseq, bizchangerds.seq, namechangerds.seq");
        return allData;
    }

    /**
     * 获取有权限的部门
     */
    public static DynamicObjectCollection getHavePermOrgSet(Object modelId) {
        // Defaults to leaf members.
        return getHavePermOrgSet(modelId, true);
    }

    public static DynamicObjectCollection getHavePermOrgSet(Object modelId, boolean isleaf) {
        // 写权限
        Long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity");
        // The write-permission filter for the Entity dimension is narrowed to this model, the
        // requested leaf flag, non-shared storage, non-root members (parent not 0) and
        // non-exchange-rate members; rows are sorted by id.
        QFilter qf = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId)).getWritePermFilter(dimId, "bcm_entitymembertree", "id");
        qf.and("model", "=", LongUtil.toLong(modelId));
        qf.and("isleaf", "=", isleaf? "1": "0");
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qf.and("parent", "!=", 0L);
        qf.and("isexchangerate", "=", false);
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber", qf.toArray(), "id asc");
    }


    /**
     * 按成员权限缓存获取有权限的组织，体系管理员返回全部组织
     */
    public static DynamicObjectCollection getHavePermOrgSet_task(Object modelId) {
        // perms.p1 selects how perms.p2 is read: 0 means p2 lists allowed ids, any other value
        // means p2 lists excluded ids.
        MembPermCacheManager membPermCacheManager = new MembPermCacheManager(modelId);
        // 有权限的部门信息
        Pair<Integer, Set<Long>> perms = membPermCacheManager.
                getMembPermInfo(DimTypesEnum.ENTITY.getNumber());
        QFBuilder qfb = new QFBuilder().add("model", "=", modelId);
        qfb.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qfb.add("parent", "!=", 0L);
        qfb.add("isexchangerate", "=", false);
        // Users whose limited model list contains this model receive every organization, before
        // any permission set is consulted.
        boolean isManager = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        DynamicObjectCollection orgs;
        if (isManager) {
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.toArray(), "longnumber asc,level asc");
            return orgs;
        }
        // 如果是白名单，则根据ids过滤，否则需要过滤掉ids
        if (perms.p1 == 0) {
            // An empty allow list yields an empty collection without a query.
            if (perms.p2.isEmpty()) {
                orgs = new DynamicObjectCollection();
            } else {
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.add("id", "in", perms.p2.toArray()).toArray(), "longnumber asc,level asc");
            }
        } else {
            if (perms.p2.isEmpty()) {
                // An empty exclusion list yields every organization that passes the base filters.
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.toArray(), "longnumber asc,level asc");
            } else {
                orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.add("id", "not in", perms.p2.toArray()).toArray(), "longnumber asc,level asc");
            }
        }
        return orgs;
    }

    //获取存在取值公式的已经抽取的模板id集合
    private static List<Object> getExistIntergrateFormulaTemplates(Collection<?> disps) {
        // Each bcm_intergration_entity row referencing one of the templates adds its template
        // value, so an id repeats when a template has several rows; the list is used directly as
        // an id filter.
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("getExistIntergrateFormulaTemplates", "bcm_intergration_entity",
                "template", new QFBuilder().add("template", "in", disps).toArray(), null)) {
            Iterator<Row> iter = ds.iterator();
            Row data = null;
            // The null check guards the iterator before hasNext is called; the DataSet is closed
            // by try-with-resources either way.
            while (iter != null && iter.hasNext()) {
                data = iter.next();
                ids.add(data.get("template"));
            }
        }
        return ids;
    }

    /**
     * Mutable result passed through the handlers; callers outside this class read it through
     * isInner() while the handlers here write the field directly.
     */
    public static class RangeStatus {

        private boolean isInner = false;

        public boolean isInner() {
            return isInner;
        }
    }

    /**
     * LinkedHashSet keeps the query's row order while dropping repeated ids.
     */
    public static Set<Long> getAllTemplateIdByModel(Object modelId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject e : QueryServiceHelper.query("bcm_templateentity",
                "id", new QFilter[]{new QFilter("model", "=", modelId)
                        .and("isfintemplate", "=", "1")})) {
            ids.add(e.getLong("id"));
        }
        return ids;
    }

    /**
     * 获取完整的模板信息
     */
    public static List<TemplateModel> getCompleteTemplateModels(Collection<?> ids) {
        // Loads full template objects by id and converts them with loadDynaObj2Model, building the
        // same membermodel|id maps as getTemplateModels but by direct query instead of cache, and
        // without the financial, usage or formula filters.
        List<TemplateModel> templates = new ArrayList<>(10);
        DynamicObject[] dynas = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        // 查询所有的基础资料成员
        Map<String, Set<Long>> idMap = new HashMap<>(10);
        Map<String, Set<Long>> idViewPointMap = new HashMap<>(10);
        for (DynamicObject dyna : dynas) {
            // 页面维度
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"),
                        key -> new HashSet<>());
                memIds.add(memId);
            }
            // 视点维度
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for (DynamicObject entry : viePointEntries) {
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"),
                        key -> new HashSet<>());
                memIds.add(memId);
            }
        }
        // 查询页面维度的成员
        Map<String, DynamicObject> memMap = new HashMap<>(10);

        Map<String, DynamicObject> viewPointMap = new HashMap<>(10);
        String selectFields = "id,name,number";
        for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(), selectFields,
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject obj : memColl) {
                memMap.put(entry.getKey() + "|" + obj.getLong("id"), obj);
            }
        }
        // 查询视点维度的成员
        for (Map.Entry<String, Set<Long>> entry : idViewPointMap.entrySet()) {
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(), selectFields,
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject obj : memColl) {
                viewPointMap.put(entry.getKey() + "|" + obj.getLong("id"), obj);
            }
        }

        // The maps are placed in ThreadCache before conversion and removed once every template has
        // been converted.
        ThreadCache.put("dim-mem", memMap);
        ThreadCache.put("dim-mem-viewpoint", viewPointMap);

        for (DynamicObject d : dynas) {
            TemplateModel t = new TemplateModel();
            // 加载动态对象
            t.loadDynaObj2Model(d);
            t.setUsage(d.getString("usage"));
            templates.add(t);
        }


        ThreadCache.remove("dim-mem");
        ThreadCache.remove("dim-mem-viewpoint");
        return templates;
    }

    /**
     * Loads the model's templates with status 1, hands the collection to
     * TemplateUtil.filterVersionTemplateTree, and reads the template ids from the collection after
     * that call; modelId must be a Long because of the cast.
     */
    public static Map<Long, Set<Long>> queryDistributeCollectionByModelIdForExcel(Object modelId, Set<Long> orgIds) {
        Collection<DynamicObject> templateCollections = BusinessDataServiceHelper
                .loadFromCache(
                        "bcm_templateentity",
                        "id, number, versionnumber",
                        new QFilter[] {
                                new QFilter("model", "=", modelId),
                                new QFilter("status", "=", "1")
                        }
                ).values();
        TemplateUtil.filterVersionTemplateTree(templateCollections);
        Set<Long> templateCollectionsIds = templateCollections.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // 有成员有共享部门需要转成基础部门
        Map<Long, Long> baseOrgIdMap = TreeStructureServiceHelper.getEntityBaseMemberIds(orgIds);
        orgIds = new HashSet<>(baseOrgIdMap.values());
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense((Long) modelId, templateCollectionsIds, orgIds);
    }

}
