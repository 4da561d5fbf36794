/*
 * Works out which intercompany paper templates apply to which entities, picks the template version
 * in force for a year and period, and loads template rows, permission-filtered lists and
 * per-dimension member scopes. Entity-to-template pairs come from assignment records, minus
 * exclusions, in queryDispensedTmpls. queryEffectTmpIds merges those pairs with existing report
 * entries, and queryVersionTmplByOrgIds maps the merged template ids through
 * getRightTplIdByVersioned before loading them. getVerionTemplateId and its two wrappers insist
 * that a template group resolves to exactly one version. The only shared state is the static
 * logger, used by getExtTemplate.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedHashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class IntrTemplateHelper {

    /**
     * Written to only by getExtTemplate, when an extension model resolves to more than one
     * template.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTemplateHelper.class);

    /**
     * Column list that getTemplateInfo selects and that getAllTemplateInfo extends with the spread
     * columns.
     */
    public static final String BASE_INFO = "id,number,name,areapoint,seller.id,purchaser.id,mergenode.id," +
            "seller.number,purchaser.number,mergenode.number,seller.name,purchaser.name,mergenode.name,usage";

    /**
     * 查询实体对应的版本化的模板
     * @param modeId    模型ID
     * @param senceId   场景ID
     * @param yearId    年度ID
     * @param periodId  期间ID
     * @param orgIds    主体ID
     * @return          有效版本的模板（id,number,name,usage）
     */
    public static DynamicObjectCollection queryVersionTmplByOrgIds(Long modeId, Long senceId, Long yearId, Long periodId, Set<Long> orgIds) {
        // Entity id to template ids, from assignments and from report entries of this period; the
        // null last argument leaves both sources unrestricted by template.
        LinkedHashMultimap<Long, Long> listMultimap = queryEffectTmpIds(modeId, senceId, yearId, periodId, orgIds, null);
        // Flattening drops which entity each template came from and removes duplicates shared by
        // several entities.
        Set<Long> tmpls = listMultimap.entries().stream().map(Map.Entry::getValue).collect(Collectors.toSet());
        Map<Long, Long> versionTmpls = IntrTemplateHelper.getRightTplIdByVersioned(modeId, yearId, periodId, tmpls);
        // An empty version map returns null rather than an empty collection, so callers must check
        // for null.
        if (versionTmpls != null && !versionTmpls.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modeId);
            filter.and(new QFilter("id", "in", versionTmpls.values()));
            filter.and(new QFilter("status", "=", "1"));
            // The rows are not keyed by entity and hold only enabled (status "1") versions of this
            // model.
            return QueryServiceHelper.query("bcm_papertemplate", "id,number,name,usage", new QFilter[]{filter});
        }
        return null;
    }

    /**
     * Returns entity id to template ids for assignment records of the scene's intercompany
     * templates, keeping only entities in orgids and not excluded for that template; orgids must
     * not be null.
     */
    public static LinkedHashMultimap<Long, Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> orgids, Set<Long> tempIds) {
        Set<Long> tmplIds = PaperTemplateHelper.findTmplIdsByScene(modelId, PaperTemplateTypeEnum.INNERTRADE, sceneId, tempIds);
        // 实体->模板ID
        LinkedHashMultimap<Long, Long> listMultimap = LinkedHashMultimap.create();
        // 获取下发记录
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.and(new QFilter("template", "in", tmplIds));
        String selectFields = "entity.id, entity.number, template.id, template.number, " +
                "property.id, property.number, propertyvalue.id, propertyvalue.number, range,isexcept";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, qf.toArray());
        List<DynamicObject> fitList = new ArrayList<>(16);
        List<DynamicObject> exceptList = new ArrayList<>(16);
        for (DynamicObject dyn : doc) {
            String isexcept = dyn.getString("isexcept");
            // A blank or "0" isexcept marks an inclusion record; any other value marks an
            // exclusion.
            if (StringUtils.isBlank(isexcept) || "0".equals(isexcept)) {
                fitList.add(dyn);
            } else {
                exceptList.add(dyn);
            }
        }
        // 获取排除下发范围
        Map<Long, List<MembRangeItem>> exceptItems = getMemMembRangeItem(modelId, exceptList);
        // Template id to excluded entity ids. For a shared member, its base entity is excluded
        // too, so the base entity cannot come back in through another shared copy.
        LinkedHashMultimap<Long, Long> exceptMap = LinkedHashMultimap.create();
        for (Map.Entry<Long, List<MembRangeItem>> kv : exceptItems.entrySet()) {
            for (MembRangeItem exceptItem : kv.getValue()) {
                exceptItem.matchItems(e -> {
                    exceptMap.put(kv.getKey(), e.getId());
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    if (node.isShare()) {
                        exceptMap.put(kv.getKey(), node.getBaseTreeNode().getId());
                    }
                });
            }
        }
        // 匹配实体
        Map<Long, List<MembRangeItem>> fitItems = getMemMembRangeItem(modelId, fitList);
        for (Map.Entry<Long, List<MembRangeItem>> kv : fitItems.entrySet()) {

            Set<Long> exceptOrgIds = exceptMap.get(kv.getKey());
            if (exceptOrgIds == null) {
                exceptOrgIds = new HashSet<>(16);
            }
            for (MembRangeItem exceptItem : kv.getValue()) {
                // Effectively final copy so the lambda can read the exclusion set.
                Set<Long> finalExceptOrgIds = exceptOrgIds;
                exceptItem.matchItems(e -> {
                    // A matched entity is kept only when the caller asked for it and the same
                    // template does not exclude it.
                    if (orgids.contains(e.getId())) {
                        if (!finalExceptOrgIds.contains(e.getId())) {
                            listMultimap.put(LongUtil.toLong(e.getId()), kv.getKey());
                        }
                    }
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, e.getId());
                    // A shared member also counts for its base entity. For example, if template
                    // T's range matches shared member S with base B, and B is requested and not
                    // excluded, then B maps to T.
                    if (node.isShare()) {
                        Long baseId = node.getBaseTreeNode().getId();
                        if (orgids.contains(baseId)) {
                            if (!finalExceptOrgIds.contains(baseId)) {
                                listMultimap.put(LongUtil.toLong(baseId), kv.getKey());
                            }
                        }
                    }
                });
            }
        }
        return listMultimap;
    }

    public static LinkedHashMultimap<Long, Long> queryEffectTmpIds(Long modelId, Long sceneId, Long yearId, Long periodId, Set<Long> orgids, Set<Long> tempIds) {
        // The LinkedHashMultimap ignores a pair already added by assignment, so an entity that is
        // both assigned and already reported lists the template once.
        LinkedHashMultimap<Long, Long> result = queryDispensedTmpls(modelId, sceneId, orgids, tempIds);
        QFBuilder qf;
        // 获取录入记录
        qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("entity", "in", orgids);
        // The template restriction applies here to report entries and is also passed to
        // queryDispensedTmpls.
        if (tempIds != null && !tempIds.isEmpty()) {
            qf.and(new QFilter("papertemplate", "in", tempIds));
        }
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_intrreportentity", "id, entity, papertemplate", qf.toArray());
        for (DynamicObject dyn : reports) {
            // Report entries are added even if the template is no longer assigned to the entity.
            result.put(dyn.getLong("entity"), dyn.getLong("papertemplate"));
        }
        return result;
    }

    /**
     * Groups record rows by template id into MembRangeItems over the entity tree. A non-zero
     * property value makes the range custom and centred on that value; otherwise it is centred on
     * the entity member. The stored range int is converted through RangeEnum.getRangeByVal.
     */
    private static Map<Long, List<MembRangeItem>> getMemMembRangeItem(Long modelId, List<DynamicObject> fitList) {
        Map<Long, List<MembRangeItem>> result = new HashMap<>(16);
        for (DynamicObject d : fitList) {
            boolean isCustom;
            long mId;
            String mnumber;
            if (d.getLong("propertyvalue.id") != 0L) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            MembRangeItem rangeItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber, RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId);
            result.computeIfAbsent(d.getLong("template.id"), k -> new ArrayList<>(16)).add(rangeItem);
        }
        return result;
    }

    /**
     * Loads the spread columns of one template; the model filter keeps an id from another model
     * from matching.
     */
    public static DynamicObject getTemplateSpread(Long modelId, Long templateId) {
        String selectFileds = "id,areapoint,spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }

    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", BASE_INFO, qf.toArray());
    }

    public static DynamicObject getAllTemplateInfo(Long modelId, Long templateId) {
        // Base columns plus spread json and data for one template of the model.
        String selectFileds = BASE_INFO + ",spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return QueryServiceHelper.queryOne("bcm_papertemplate", selectFileds, qf.toArray());
    }

    /**
     * 获取有效生效的模板id
     * @param templateIds 源模板id集合
     * @return key: 源模版ID, value: 目标模版ID
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId,
                                                            Long yearId,
                                                            Long periodId,
                                                            Set<Long> templateIds) {
        // Source ids are matched to the versions of their group that are in force between the
        // period's first and last day. Keys are source ids, except for versions with no effective
        // date, which are keyed by their own id.
        Map<Long, Long> source2Right = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds)) {
            return source2Right;
        }
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId),yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // Without a resolvable period window nothing can be in force, so the result is empty.
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }
        // Group id to source id; if two given templates share a group, the one read last wins.
        Map<Long, Long> group2SourceId = new HashMap<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("id", "in", templateIds);
        QueryServiceHelper.query("bcm_papertemplate", "id,group",
                qfBuilder.toArray())
                .forEach(e-> group2SourceId.put(e.getLong("group"), e.getLong("id")));
        // Enabled versions sorted by group then version number; groupingBy keeps that order inside
        // each list, so versions are visited in ascending version number.
        Map<Long, List<DynamicObject>> templateGroups =  QueryServiceHelper.query("bcm_papertemplate", "id, group, effectivedate, " +
                                "expiringdate,versionnumber",
                        new QFBuilder("model", "=", modelId)
                                .add("status", "=", "1")
                                .and("group", "in", group2SourceId.keySet()).toArray(), "group, versionnumber")
                .stream().collect(Collectors.groupingBy(e -> e.getLong("group")));

        templateGroups.forEach((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Long id = t.getLong("id");
                Date effectivedate = t.getDate("effectivedate");
                // An undated version is always in force and is mapped to itself.
                if (effectivedate == null) {
                    source2Right.put(id, id);
                    continue;
                }
                Date expiringdate = t.getDate("expiringdate");
                // First case: the version started on or before the period start and has not
                // expired before it. Second case: it starts inside the window. Expiry is compared
                // only with the period start.
                if (effectivedate.getTime() <= firstDate.getTime() &&
                        (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
                    // Later versions overwrite earlier ones for the same source, so the highest
                    // matching version number wins. Example: v1 effective Jan 1 with no expiry and
                    // v2 effective Mar 15, for a Mar 1 to Mar 31 period; v1 matches the first
                    // case, v2 the second, and the source maps to v2.
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                } else if (effectivedate.getTime() >= firstDate.getTime() &&
                        effectivedate.getTime() <= lastDate.getTime()) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                }
            }
        });
        return source2Right;
    }

    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long templateId) {
        // Resolves the version in force for the period, then loads its spread columns.
        return getTemplateSpread(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }

    public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long templateId) {
        // Resolves the version in force for the period, then loads its base columns.
        return getTemplateInfo(modelId, getVerionTemplateId(modelId, yearId, periodId, templateId));
    }

    /**
     * Expands one template to every template of its group in the model and requires the version
     * lookup to give exactly one entry, or throws a business exception. All ids of the group share
     * one group key, so extra keys come only from undated versions, each of which adds its own
     * key.
     */
    public static Long getVerionTemplateId(Long modelId, Long yearId, Long periodId, Long templateId) {
        DynamicObject tem = QueryServiceHelper.queryOne(
                "bcm_papertemplate","id, group",
                new QFilter[]{new QFilter("id", "=", templateId)});
        QFBuilder qf = new QFBuilder();
        qf.add("group", "=", tem.getLong("group"));
        qf.add("model", "=", modelId);
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id", qf.toArray());
        Set<Long> tmplIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> tplIdByVersioned = getRightTplIdByVersioned(modelId, yearId, periodId, tmplIds);
        if (tplIdByVersioned == null || tplIdByVersioned.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("找不到有效版本的模板，请检查模板的版本的生效日期。",  "IntrReportHelper_0", "fi-bcm-business"));
        } else if (tplIdByVersioned.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("找到多个有效版本的模板，请检查模板的版本的生效日期。","IntrReportHelper_1", "fi-bcm-business"));
        } else {
            // Exactly one entry; its value is the version id in force.
            return tplIdByVersioned.entrySet().stream().findFirst().get().getValue();
        }
    }

    /**
     * 获取拓展维模板
     *
     * @param modelId   模型ID
     * @param extModelId    拓展维Id
     * @param yearId    年度ID
     * @param periodId  期间ID
     */
    public static DynamicObject getExtTemplate(Long modelId, Long extModelId, Long yearId, Long periodId) {
        // Collects the templates that reference this extension model, then resolves their versions
        // through TemplateUtil.
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        tempQFilter.and("extmodel", "=", extModelId);
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,template.id",
                tempQFilter.toArray()).stream().map(e -> e.getLong("template.id")).collect(Collectors.toSet());
        Map<Long,Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, refTemplates, true);
        if (id2Right == null || id2Right.isEmpty()) {
            return null;
        }
        if (id2Right.size() > 1) {
            // The result map is a HashMap lookup result, so "first" follows map iteration order
            // and not version order.
            log.warn(String.format("拓展维ID：%s，财年：%s，期间：%s，找到多个拓展维模板，随机取第一个。", extModelId, yearId, periodId));
        }
        Long tmplId = id2Right.entrySet().stream().findFirst().get().getValue();

        // The chosen id is read from bcm_templateentity, not from bcm_papertemplate.
        return QueryServiceHelper.queryOne("bcm_templateentity",
                "id,name,number", new QFilter[]{new QFilter("id", "=", tmplId)});
    }

    /**
     * 修复行
     * @param sm SpreadManager
     */
    public static void repairTableRow(SpreadManager sm) {
        // Pads the first sheet up to TMP_INIT_ROW_COUNT rows and never removes rows. For example,
        // a sheet five rows short of that count gains five rows.
        Sheet sheet = sm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        if (maxRowCount < IntrConstant.TMP_INIT_ROW_COUNT) {
            sheet.addRows(IntrConstant.TMP_INIT_ROW_COUNT - maxRowCount);
        }
    }


    /**
     * Returns the highest-version enabled intercompany template for each template number that the
     * user may see, within catalogs under root.InnerTrade.
     */
    public static Map<String, DynamicObject> getTemplateByUserId(Long modelId, Long userId,Long scenId,Set<Long> filterTmplIds) {
        Map<String, DynamicObject> numberMap = new HashMap<>(16);
        // 模板目录权限
        Set<Long> catalogNoPermSet = new HashSet<>(16);
        // 模板权限
        Set<Long> tmpNoPermSet = new HashSet<>(16);
        // 如果是超管，拥有全部权限
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        // Root users skip both permission lookups, so their no-permission sets stay empty and add
        // no filters.
        if (!adminUserBol) {
            ArrayListMultimap perm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(modelId), String.valueOf(userId));
            // The batch permission map is raw; NOPERM entries are cast to Long ids.
            catalogNoPermSet.addAll((List<Long>) perm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            ArrayListMultimap tmplPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_papertemplate", String.valueOf(modelId), String.valueOf(userId));
            tmpNoPermSet.addAll((List<Long>) tmplPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        }
        QFBuilder qFilters = new QFBuilder();
        qFilters.add(new QFilter("model","=",modelId));
        qFilters.add(new QFilter("longnumber", "like","root.InnerTrade%"));
        if (!CollectionUtils.isEmpty(catalogNoPermSet)){
            qFilters.add(new QFilter("id", "not in", catalogNoPermSet));
        }
        DynamicObjectCollection rootNodecollection = QueryServiceHelper.query("bcm_papertemplatecatalog","id",qFilters.toArray());
        if(rootNodecollection==null||rootNodecollection.size()==0){
            // Without a visible intercompany catalog there are no templates to return.
            return numberMap;
        }
        Set<Long> tmplIds = PaperTemplateHelper.findTmplIdsByScene(modelId, PaperTemplateTypeEnum.INNERTRADE,scenId,filterTmplIds);
        QFBuilder filters = new QFBuilder();
        filters.add(new QFilter("model","=",modelId));
        filters.add(new QFilter("status","=","1"));
        filters.add(new QFilter("templatecatalog","in",rootNodecollection.stream().map(e->e.getLong("id")).collect(Collectors.toSet())));
        // An empty scene template set adds no id restriction, so all templates in the catalogs are
        // considered.
        if(!CollectionUtils.isEmpty(tmplIds)){
            filters.add(new QFilter("id", "in", tmplIds));
        }
        if (!CollectionUtils.isEmpty(tmpNoPermSet)){
            filters.add(new QFilter("id", "not in", tmpNoPermSet));
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate","id,number,versionnumber",filters.toArray(), "versionnumber desc");
        // 只取最新的
        numberMap = templates.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item,(e1,e2) -> e1));
        return numberMap;
    }


    /**
     *  <p>
     *      返回数据示例
     *      {
     *          account:{
     *              "account": {
     *                      displayMode:ALL,
     *                      isFix:false,
     *                      memberIds:[1, 2, 3],
     *                      allMemberIds:[1, 2, 4, 5, 6],
     *                  },
     *          },
     *          custom:{
     *               ...
     *          },
     *      }
     *  </p>
     */
    public static Map<String, IntrTplDimScope> getDimScope(Long templateId) {
        // Keyed by dimension number. The query yields one row per dimension scope entry, so
        // several entries for one dimension are merged into one IntrTplDimScope.
        Map<String, IntrTplDimScope> result = new HashMap<>(16);
        String selectFields = "id,model,dimscope.dimension.membermodel,dimscope.dimension.number,dimscope.memberid,"
                + "dimscope.propertyid,dimscope.scope,dimscope.isfix,dimscope.fixvalueid,dimscope.displaymode";
        DynamicObjectCollection dimScopeDoc = QueryServiceHelper.query("bcm_papertemplate", selectFields,
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (dimScopeDoc == null || dimScopeDoc.size() <= 0) {
            return result;
        }
        for (DynamicObject dimScope : dimScopeDoc) {
            Long modelId = dimScope.getLong("model");
            String dimModelNum = dimScope.getString("dimscope.dimension.membermodel");
            String dimNum = dimScope.getString("dimscope.dimension.number");

            // Rows with no dimension number carry no scope entry and are skipped.
            if (StringUtils.isBlank(dimNum)) {
                continue;
            }

            if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                dimNum = dimNum.toLowerCase(Locale.ENGLISH);
            }

            IntrTplDimScope intrTplDimScope = result.get(dimNum);
            if (intrTplDimScope == null) {
                intrTplDimScope = new IntrTplDimScope();
                result.put(dimNum, intrTplDimScope);
            }
            // Each entry overwrites the display mode, so the last entry of a dimension decides it.
            intrTplDimScope.setDisplayMode(IntrDimDisplayModeEnum.getEnumByValue(dimScope.getString("dimscope.displaymode")));

            // Entity and internal company keys record only a display mode; no member sets are
            // built for them.
            if ("entity".equals(dimNum) || "internalcompany".equals(dimNum)) {
                continue;
            }

            // An entry with neither a fixed value nor a range adds no members, and the member sets
            // of that dimension may stay null.
            if (dimScope.getLong("dimscope.fixvalueid") == 0 && dimScope.getInt("dimscope.scope") == 0) {
                continue;
            }

            //匹配范围
            intrTplDimScope.setFix(dimScope.getBoolean("dimscope.isfix"));
            Set<Long> dimMemberIds = new HashSet<>(16);
            // A fixed entry contributes its one value. A range entry expands a property value or a
            // member through MembRangeItem.
            if (dimScope.getBoolean("dimscope.isfix")) {
                // 定值
                dimMemberIds.add(dimScope.getLong("dimscope.fixvalueid"));
            } else if (dimScope.getInt("dimscope.scope") != 0) {
                // 范围
                boolean isCustom;
                long mId;
                String mnumber;
                if (dimScope.getLong("dimscope.propertyid") != 0L) {
                    isCustom = true;
                    mId = dimScope.getLong("dimscope.propertyid");
                    DynamicObject propertyDyn = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number",
                            new QFilter[]{new QFilter("id", "=", mId)});
                    mnumber = propertyDyn.getString("number");
                } else {
                    isCustom = false;
                    mId = dimScope.getLong("dimscope.memberid");

                    // The member's number is needed to build the range item over this dimension's
                    // member model.
                    IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, mId);
                    mnumber = node.getNumber();
                }

                Set<Long> finalMemberIds = new HashSet<>();
                MembRangeItem rangeItem = new MembRangeItem(dimModelNum, mId, mnumber, RangeEnum.getRangeByVal(dimScope.getInt("dimscope.scope")), isCustom, modelId);
                rangeItem.matchItems((e) -> finalMemberIds.add(e.getId()));
                dimMemberIds.addAll(finalMemberIds);
            }

            // memberIds gathers the members named by every entry of the dimension.
            Set<Long> memberIds = intrTplDimScope.getMemberIds();
            if (memberIds == null) {
                memberIds = new HashSet<>(16);
                intrTplDimScope.setMemberIds(memberIds);
            }
            memberIds.addAll(dimMemberIds);

            Set<Long> allMemberIds = intrTplDimScope.getAllMemberIds();
            if (allMemberIds == null) {
                allMemberIds = new HashSet<>(16);
                intrTplDimScope.setAllMemberIds(allMemberIds);
            }
            // allMemberIds also adds the source of each shared member. Example: fixed 1 plus a
            // range giving {2,3}, where 3 is copied from 6, gives memberIds {1,2,3} and
            // allMemberIds {1,2,3,6}.
            for (Long memId : dimMemberIds) {
                allMemberIds.add(memId);
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimModelNum, memId);
                if (node.isShare()) {
                    allMemberIds.add(node.getCopyfromId());
                }
            }
        }
        return result;
    }

    /**
     * 获取模型下所有内部交易表ID、编码、名称、分组
     * @param model 模型id
     */
    public static DynamicObjectCollection getAllIntrTemplates(Long model, Set<Long> filterCatalogIds, Set<Long> filterIds) {
        // 先获取有权限的模板
        Set<Long> tmplIds = PaperTemplateHelper.findAuthTmplIds(model, PaperTemplateTypeEnum.INNERTRADE,null);
        // Limits to templates that are authorized, not in filterIds and in paper-template catalogs
        // under root.InnerTrade that filterCatalogIds does not remove.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", model);
        // 排除不需要获取的模板
        if (!CollectionUtils.isEmpty(filterIds)) {
            qf.add("id", "not in", filterIds);
        }
        // 有权限的模板不为空时才按模板ID过滤
        if (!CollectionUtils.isEmpty(tmplIds)) {
            qf.add("id", "in", tmplIds);
        }
        QFBuilder ftype = new QFBuilder("model","=",model).and("catalogtype", "=",TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
        QFBuilder flongnumber = new QFBuilder("longnumber", "like", "root.InnerTrade%").and(ftype);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id", flongnumber.toArray());
        Set<Long> catalogIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(filterCatalogIds)){
            catalogIds.removeIf(filterCatalogIds::contains);
        }
        qf.and(new QFilter("templatecatalog", "in", catalogIds));
        // Every version of each template is returned, ordered by sequence, number, then version
        // number.
        return QueryServiceHelper.query("bcm_papertemplate", "id,number,name,group",
                qf.toArray(), "sequence asc,number asc,versionnumber asc");
    }

}
