/*
 * Builds the report-template lists that a spreadsheet client shows for one model, and reports a
 * check status for each template. The templates are filtered by template and catalog permissions,
 * resolved to the version valid for the requested year and period, limited to templates
 * distributed to the chosen organisations, and checked against the scenario, year, period and
 * currency in the page view. execute follows one path: getTemplateList checks the org node's
 * permission, then refreshBillList does the filtering and returns a flat list.
 * getTemplateWithCatalog does similar filtering and hangs the results on a tree of catalogs. Every
 * method reads its inputs from the shared param map given to the constructor, and
 * handleTemplateViewPageDim also reads the org keys from it.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;

public class ExcelTemplateAction extends AbstractExcelAction {

    /**
     * Used only by refreshBillList to log its input, the resolved version map and the loaded
     * models.
     */
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    /**
     * Param key for an optional list of template ids that narrows the query in queryTmpl; a null
     * or empty list means no narrowing.
     */
    private static final String SELECT_TEMPLATE = "selecttemplate";
    /**
     * The map is kept by the base class as param, and every public method reads its inputs from
     * it.
     */
    public ExcelTemplateAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        // Returns the flat template list for a single org node, not the catalog tree.
        return getTemplateList(this.param);
    }

    /**
     * 1.获取分层
     * 2.获取模板
     * 3.获取分配
     *
     */
    public List<TemplateCatalog> getTemplateWithCatalog() {
        // Catalog rows are limited to the model and to those with catalogtype '0' or with no
        // parent (parent.id 0).
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add( new QFilter("model", "=", getModelId()));
        //分配目录或者根目录
        qfBuilder.add( new QFilter("catalogtype", "=",'0').or("parent.id", "=",0));
        // A user with root permission on the model skips both the catalog permission filter and
        // the template no-permission filter further down.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(getModelId()));
        //根据权限过滤文件夹
        DynamicObjectCollection catalogori = QueryServiceHelper.query("bcm_templatecatalog",
                "id,name,number,parent.id parent_id,longnumber,sequence", qfBuilder.toArray(), "sequence ASC");
        // Keeps the query's sequence order, so children and roots are built in ascending sequence.
        DynamicObjectCollection catalogs = new DynamicObjectCollection();
        if(!adminUserBol) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                    String.valueOf(getModelId()),
                    RequestContext.get().getUserId());
            // Only catalogs with an explicit NO entry are hidden. Because the tree is built
            // downward from the roots, the child catalogs and templates under a hidden catalog are
            // never reached either.
            List<Long> noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            for (DynamicObject obj : catalogori) {
                if (!noPerms.contains(obj.getLong("id"))) {
                    catalogs.add(obj);
                }
            }
        }else {
            catalogs.addAll(catalogori);
        }
        //获取模板
        boolean isloadReport=false;
        if (param.containsKey("isLoadReport")){
            // The value must be a Boolean; a missing key leaves the mode off.
            isloadReport =(Boolean) param.get("isLoadReport");
        }
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model_id", "=", getModelId()));
        // A usageType of 0, or no key, means templates of every usage are queried.
        int usageType = 0;
        if (param.containsKey("usageType")) {
            usageType = (int) param.get("usageType");
        }
        if (usageType != 0) {
            QFilter usageFilter = new QFilter("usage", "=", Integer.toString(usageType));
            qFilters.add(usageFilter);
        }
        // Kept after the query so the read-only flag, version number and usage can be copied onto
        // each result.
        DynamicObjectCollection tempData = QueryServiceHelper.query("bcm_templateentity",
                "id,name,number,isonlyread,"
                        + "versionnumber,templatecatalog,status,"
                        + "usage,modifytime,effectivedate,expiringdate",
                qFilters.toArray(new QFilter[0]),
                "id asc");
        Set<Long> tempIds = tempData.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // The values of this map are used from here on as the template ids that apply to the given
        // yearid and periodid.
        Map<Long, Long> templateIds2 = TemplateUtil.getRightTplIdByVersioned(getModelId(),
                (Long) param.get("yearid"),
                (Long) param.get("periodid"),
                tempIds);
        List<Long> tempIdsByVersion = templateIds2.values().stream().collect(Collectors.toList());
        Set<Long> noPermTempIds = getNoPerm(getModelId());
        // Admins keep every resolved id; other users lose the ids in noPermTempIds (which is empty
        // for model managers).
        List<Long> rightTempIds = tempIdsByVersion.stream().filter(x -> adminUserBol || !noPermTempIds.contains(x)).collect(Collectors.toList());
        //获取分配
        Map<Long, Set<Long>> distributeMap = new HashMap<>(16);
        if (param.containsKey("orgNodeIds")) {
            Set<Long> orgBaseIds = ((List<Long>) param.get("orgNodeIds")).stream().collect(Collectors.toSet());
            distributeMap = getDistributeMapFromCacheNew(getModelId(), new HashSet<>(templateIds2.values()), orgBaseIds);
            // After this call every entry lists only the requested orgs, and entries that were
            // empty are removed.
            distributeMap = delNoOrgMember(distributeMap, orgBaseIds);
        }
        List<TemplateModel> models = ReportRedisCache.queryTemplateModelFromCache(rightTempIds.stream().collect(Collectors.toSet()), false);
        List<ReportTemplate> templates = new ArrayList<>(models.size());
        // True when the fiscal-year tree has a CurrentYear member; this turns on the relative year
        // and period fallback in handleTemplateViewPageDim.
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear", "bcm_fymembertree", String.valueOf(getModelId()));
        for (TemplateModel model : models) {
            Set<Long> entityIdSet = distributeMap.get(model.getId());
            // In load-report mode a template must fit filterView and also be distributed to one of
            // the requested orgs. Without orgNodeIds the map is empty, so every template is
            // skipped.
            if (isloadReport) {
                boolean flag = handleTemplateViewPageDim(model, (Map<String, Long>) param.get("filterView"), isNewModel);
                if (flag || entityIdSet == null || entityIdSet.isEmpty()) {
                    continue;
                }
            } else {
                // Outside load-report mode, distribution is enforced only when a non-empty
                // orgNodeIds list is given; with no orgs, every permitted template is listed.
                if ((null == entityIdSet || entityIdSet.isEmpty()) && param.containsKey("orgNodeIds") && ((List<Long>) param.get("orgNodeIds")).size() > 0) {
                    continue;
                }
            }
            ReportTemplate tempViewModel = getReportTemplate(model);
            // The model id is looked up among the queried rows; if the resolved version is not
            // among them, the template keeps its default read-only, version and usage values.
            Optional<DynamicObject> op = tempData.stream().filter(x -> x.getLong("id") == model.getId()).findFirst();
            if (op.isPresent()) {
                tempViewModel.setReadonly(op.get().getBoolean("isonlyread"));
                tempViewModel.setVersionNumber(op.get().getLong("versionnumber"));
                tempViewModel.setUsage(op.get().getInt("usage"));
            }
            templates.add(tempViewModel);
        }
        // Root catalogs have parent_id 0. Each root is filled here, and its subtree is filled by
        // BuildCatalogTree.
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(x -> x.getLong("parent_id") == 0).collect(Collectors.toList());
        List<TemplateCatalog> result = new ArrayList<>(catalogRootNodes.size());
        for (DynamicObject catalog : catalogRootNodes) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent_id"));
            // Templates are attached by catalog id, so a template whose catalog is not in the
            // visible tree is not returned.
            currentCatalog.setTemplates(templates.stream().filter(k -> k.getTemplateCatalogId() == catalog.getLong("id")).collect(Collectors.toList()));
            BuildCatalogTree(currentCatalog, catalogs, templates);
            result.add(currentCatalog);
        }
        return result;
    }

    public Map<Long, Integer> getReportGjStatus() {

        // Each key is converted with LongUtil.toLong. templateIds must be a List of Long values.
        Long orgId = LongUtil.toLong(param.get("entityId"));
        Long yearId = LongUtil.toLong(param.get("yearId"));
        Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        Long periodId = LongUtil.toLong(param.get("periodId"));
        Long currencyId = LongUtil.toLong(param.get("currencyId"));
        Long cslschemeId = LongUtil.toLong(param.get("cslschemeId"));
        List<Long> templateIds = (List<Long>) param.get("templateIds");

        // True when the requested currency member's number is EC or DC, i.e. a currency taken from
        // the organisation.
        Boolean isEcCurrency = false;
        Set<Long> orgs = new HashSet<>(16);
        orgs.add(orgId);

        IDNumberTreeNode memberCur = MemberReader.findMemberById(getModelId(), "bcm_currencymembertree", currencyId);

        if (null != memberCur) {
            isEcCurrency = CurrencyEnum.EC.number.equals(memberCur.getNumber()) ||
                    CurrencyEnum.DC.number.equals(memberCur.getNumber()) ? true : false;
        }

        // The org's currency record for the year and period, keyed by org id; the org may be
        // missing when it has no record.
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgs, yearId, periodId);
        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong("id")));

        // Check-status data for this one org, which is looked up per template in the loop.
        Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(getModelId(), orgs, yearId, scenarioId, periodId, orgId2CurId, cslschemeId);

        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber, group", new QFBuilder("id", "in", templateIds).toArray());
        // Maps template group to requested template id. Collectors.toMap throws if two requested
        // ids share a group, so the ids must come from different groups.
        Map<Long, Long> group2Id = templates.stream().collect(
                Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

        // Loads the first version (versionnumber 1) of each group.
        DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
                new QFilter[]{
                        new QFilter("group", "in", group2Id.keySet()),
                        new QFilter("versionnumber", "=", BigDecimal.ONE)
                });
        HashMap<Long, Long> tmpId2FirVerTmpIdMap = new HashMap<>(firstVersionTmps.size());
        // Maps each requested id to its group's first-version id. Example: requested 501 in group
        // 9, first version 300 gives 501→300, and the status is read under 300.
        firstVersionTmps.forEach(t -> tmpId2FirVerTmpIdMap.put(group2Id.get(t.getLong("group")), t.getLong("id")));

        Map<Long, Integer> result = new HashMap<>(16);
        for (long temId : templateIds) {
            // Ids with no first version found are looked up under their own id.
            long searchId = temId;
            if (tmpId2FirVerTmpIdMap.containsKey(temId)){
                searchId = tmpId2FirVerTmpIdMap.get(temId);
            }
            // For the EC or DC currency member, the org's own currency replaces the requested one;
            // the requested one is kept if the org has no currency record.
            if (isEcCurrency && org_curr.get(orgId) != null) { // 本位币/默认币时取组织的币种
                currencyId = org_curr.get(orgId).getLong("id");
            }
            // The currency counts as the org's own when it was EC/DC, or when it equals the org's
            // currency id. Example: org currency 10, requested 10, gives true.
            boolean isEC = isEcCurrency;
            if (org_curr.get(orgId) != null) {
                isEC = isEcCurrency || (currencyId != org_curr.get(orgId).getLong("id") ? false : true);
            }
            // Only p1 of the returned pair goes into the result; p2 is dropped.
            Pair<Integer, Integer> checkresult = ChkCheckStatusHelper.getStatus(cslschemeId.toString(), orgId.toString(),
                    searchId,
                    currencyId.toString(), statusMap, isEC);
            result.put(temId, checkresult.p1);
        }
        return result;
    }

    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ReportTemplate> templates) {
        // Each call scans the whole catalog list for direct children, then recurses depth-first
        // into each child, so every level of nesting is filled.
        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent_id") == currentCatalog.getId()).map(x -> {
            TemplateCatalog catalog1 = new TemplateCatalog();
            catalog1.setId(x.getLong("id"));
            catalog1.setName(x.getString("name"));
            catalog1.setNumber(x.getString("number"));
            catalog1.setLongNumber(x.getString("longnumber"));
            catalog1.setDesq(x.getInt("sequence"));
            catalog1.setParentId(x.getLong("parent_id"));
            catalog1.setTemplates(templates.stream().filter(k -> k.getTemplateCatalogId() == x.getLong("id")).collect(Collectors.toList()));
            return catalog1;
        }).collect(Collectors.toList());
        currentCatalog.setChilderns(childCatalog);
        for (TemplateCatalog catalog : childCatalog) {
            BuildCatalogTree(catalog, catalogs, templates);
        }
    }


    /**
     * 获取模板列表-App
     * 入参map中不可不含orgNodeId
     *
     * @param param
     * @return
     */
    private List<ReportTemplate> getTemplateList(Map<String, Object> param) {
        // orgNodeId must be present as a String (a null value throws here); an empty string gives
        // an empty list.
        String selectedNodeId = (String) param.get("orgNodeId");
        if (selectedNodeId.isEmpty())
            return new ArrayList<>(16);
        long modelid = Long.parseLong(param.get("modelid").toString());
        // 如果本节点权限和组织节点权限同时为无权限时，该组织节点所在模型模板不显示。
        if (!isOrgMemberHavePerm(selectedNodeId, modelid)) {
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            if (modelIds == null || (!modelIds.contains(modelid))) {
                return new ArrayList<>(16);
            }
        }
        return refreshBillList(param);
    }


    /**
     * 当前组织节点权限控制
     *
     * @param memId
     * @param modelid
     * @return
     */
    private boolean isOrgMemberHavePerm(String memId, Long modelid) {
        // Any permission other than NOPERM on the entity member counts as access. The dimension id
        // comes from the model's entity member tree.
        PermEnum permByMemberId = MemberPermHelper.getPermByMemberId("bcm_entitymembertree", modelid, Long.parseLong(memId), queryDimensionId(modelid));
        return PermEnum.NOPERM.getValue() != permByMemberId.getValue();
    }

    private List<ReportTemplate> refreshBillList(Map<String, Object> param) {
        // A null map goes straight to the empty list at the end.
        if (param != null) {
            log.info(String.format("epm 客户端获取模板树：refreshBillList - param: %s", param.toString()));
            Long selectedNodeId = Long.valueOf((String) param.get("orgNodeId"));
            // modelid must be a Long here for the cast. The node must exist, or isShare throws.
            IDNumberTreeNode node = MemberReader.findMemberById((long) param.get("modelid"), "bcm_entitymembertree", selectedNodeId);
            Long orgBaseId;
            if (node.isShare()) {
                // A shared member is replaced by the member it was copied from, because
                // distribution is checked against that base member.
                orgBaseId = node.getCopyfromId();
            } else {
                orgBaseId = selectedNodeId;
            }
            long modelId = Long.parseLong(String.valueOf(param.get("modelid")));
            int usageType = 0;
            if (param.containsKey("usageType")) {
                usageType = (int) param.get("usageType");
            }
            // 支持查询范围
            List<Long> selectTemplate = null;
            if (param.get(SELECT_TEMPLATE) != null) {
                selectTemplate = (List<Long>) param.get(SELECT_TEMPLATE);
            }
            // Returns the model's non-MSN template ids, optionally narrowed by usage and
            // selecttemplate.
            Set<Long> templateIdObjects = queryTmpl(usageType, selectTemplate);
            Set<Long> noPermTempIds = getNoPerm(modelId);//无权限的模板id
            // Permission removal happens before version resolution; the resolved versions are
            // checked again before the models are loaded.
            if (!noPermTempIds.isEmpty()) {
                templateIdObjects.removeAll(noPermTempIds);
            }

            Map<Long, Long> templateIds2 = TemplateUtil.getRightTplIdByVersioned(modelId,
                    (Long) param.get("yearid"),
                    (Long) param.get("periodid"),
                    templateIdObjects);
            log.info(String.format("epm 客户端获取模板树：refreshBillList - templateIds2: %s", templateIds2.toString()));
            // Only permitted resolved versions are loaded from the report cache.
            List<TemplateModel> models = ReportRedisCache.queryTemplateModelFromCache(templateIds2.values().stream().filter(x -> !noPermTempIds.contains(x)).collect(Collectors.toSet()), false);
            log.info(String.format("epm 客户端获取模板树：refreshBillList - models: %s", models.toString()));
            // 新模型
            boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear", "bcm_fymembertree", String.valueOf(modelId));
            Set<Long> orgBaseIds = new HashSet<>();
            orgBaseIds.add(orgBaseId);
            // Distribution is read for all resolved versions, but only for the single base org.
            Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<>(templateIds2.values()), orgBaseIds);
            distributeMap = delNoOrgMember(distributeMap, orgBaseIds);

            // 判断模板是否在在模板分类配置中
            ArrayList<String> numbers = new ArrayList<>();
            QFilter qFilter = new QFilter("model", "=", modelId);
            // 算管和报表的权限
            TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));
            // addFilterForUserAuth may add nested filters to qFilter. The value of the first one
            // is used as a list of template numbers, and each number is hidden below; with no
            // nest, nothing is hidden.
            if (qFilter.getNests(false).size() > 0) {
                numbers = (ArrayList<String>) qFilter.getNests(false).get(0).getFilter().getValue();
            }
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()),
                    String.valueOf(getModelId()));
            // Stays empty for admins, so no template is skipped for its catalog.
            List<Long> noPerms = new ArrayList<>(2);
            if (!adminUserBol) {
                ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",
                        String.valueOf(getModelId()),
                        RequestContext.get().getUserId());
                noPerms = permissionMap.get(DataTypeEnum.NO.getIndex());
            }
            List<ReportTemplate> col = new ArrayList<>(16);
            for (TemplateModel model : models) {
                // A non-admin does not see templates whose catalog has an explicit NO permission.
                if (noPerms.contains(model.getTemplateCatalog().getId())) {
                    continue;
                }
                boolean flag = handleTemplateViewPageDim(model, (Map<String, Long>) param.get("filterView"), isNewModel);
                if (flag) {
                    continue;
                }
                Set<Long> entityIdSet = distributeMap.get(model.getId());
                // A template is dropped when it is not distributed to the org, or when its number
                // is in the list from the user-auth filter.
                if (entityIdSet == null || entityIdSet.isEmpty() || (numbers.size() > 0 && numbers.contains(model.getNumber()))) {
                    continue;
                }
                col.add(getReportTemplate(model));
            }
            return col;
        }
        return new ArrayList<>(16);
    }

    private Set<Long> queryTmpl(int usageType, List<Long> selectTemplate) {
        // Each added condition is joined with AND to the model filter.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (usageType != 0) {
            QFilter usageFilter = new QFilter("usage", "=", Integer.toString(usageType));
            qFilter.and(usageFilter);
        }
        // 排除 MSN 类型模板，并支持按所选模板筛选
        QFilter typeFilter = new QFilter("templatetype", "!=", String.valueOf(TemplateTypeEnum.MSN.getType()));
        qFilter.and(typeFilter);
        if (selectTemplate != null && !selectTemplate.isEmpty()) {
            qFilter.and("id", "in", selectTemplate);
        }
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_templateentity",
                "id",
                qFilter.toArray());
        Set<Long> tmpls = new HashSet<>();
        col.forEach(e -> tmpls.add(e.getLong("id")));
        return tmpls;
    }

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        // Input entries that are null or empty are dropped. The others are kept even when the
        // intersection with the orgs is empty, so callers still test isEmpty.
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v == null || v.size() == 0) {
                return;
            }
            // retainAll changes the input's sets in place. Example: {7→{1,2,3}} with orgs {2,5}
            // gives {7→{2}}, and {8→{4}} gives {8→{}}.
            v.retainAll(orgRangeBaseMember);
            distributeMapTemp.put(p, v);
        });
        return distributeMapTemp;
    }


    /**
     * 从缓存中获取模板下发的组织成员信息
     *
     * @param modelId
     * @param selectTemplateIdSet
     * @return
     */
    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // The id is converted through toString, so any object whose text is a number works; the
        // result is returned as it is.
        Map<Long, Set<Long>> dispenseMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
        return dispenseMap;
    }


    // 判断维度值是否属于模板范围，不属于时返回 true
    private boolean handleTemplateViewPageDim(TemplateModel templateModel, Map<String, Long> filterView, boolean isNewModel) {
        // No view means no range restriction, so the template is kept.
        if (filterView == null || filterView.isEmpty()) {
            return false;
        }

        // Only scenario, fiscal year, period and currency are checked. A missing key in filterView
        // skips that dimension, and the first dimension out of range ends the check with true.
        List<String> dims = Lists.newArrayList(
                PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.CURRENCY_DIM);
        for (String dim : dims) {
            boolean isInnerRange = true;
            Long memberid = filterView.get(dim);
            if (null != memberid) {
                // Maps the dimension number to the member entity used for the range test.
                String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
                isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, memberid);
                // On a new model, a year outside the range is still accepted when the template's
                // range contains the CurrentYear or LastYear member.
                if (!isInnerRange && isNewModel && PresetConstant.FY_DIM.equals(dim)) {
                    isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentYear", Long.valueOf(templateModel.getModelId())))
                            || TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastYear", Long.valueOf(templateModel.getModelId())));
                } else if (!isInnerRange && isNewModel && PresetConstant.PERIOD_DIM.equals(dim)) {
                    // The same fallback for periods, using the CurrentPeriod and LastPeriod
                    // members.
                    isInnerRange = TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "CurrentPeriod", Long.valueOf(templateModel.getModelId())))
                            || TemplateRangeService.isInnerRange(entity, templateModel, getIdByNumber(entity, "LastPeriod", Long.valueOf(templateModel.getModelId())));
                } else if (!isInnerRange && PresetConstant.CURRENCY_DIM.equals(dim)) {
                    IDNumberTreeNode currencyMem = MemberReader.findMemberById(getModelId(), entity, memberid);
                    if (null != currencyMem && ("DC".equals(currencyMem.getNumber()) || "EC".equals(currencyMem.getNumber()))) {
                        Set<Long> orgIds = new HashSet<>();
                        // orgNodeIds wins over orgNodeId. With several orgs the first element of
                        // the HashSet is used, which is not tied to the list order.
                        if (param.get("orgNodeIds") != null) {
                            orgIds.addAll((List<Long>) param.get("orgNodeIds"));
                        } else if (param.get("orgNodeId") != null) {
                            orgIds.add(Long.valueOf(param.get("orgNodeId").toString()));
                        }
                        if (orgIds.size() > 0) {
                            Long orgId = orgIds.iterator().next();
                            // The org currency is read for the year and period taken from
                            // filterView, which may be null when the view lacks them.
                            Map<Long, DynamicObject> cur_orgdys = DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgIds, filterView.get(PresetConstant.FY_DIM), filterView.get(PresetConstant.PERIOD_DIM));

                            DynamicObject cyDy = cur_orgdys.get(orgId);
                            // With no currency record for the org, the earlier out-of-range result
                            // stands.
                            if (null != cyDy) {
                                isInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY(entity, templateModel, memberid, cur_orgdys.get(orgId).getLong("id"));
                            }
                        }
                    }
                }
                if (!isInnerRange) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object getIdByNumber(String entity, String number, Long modelId) {
        // Cached for the current thread under the entity and number, so repeated range checks
        // query the member only once.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[]{
                    new QFilter("number", "=", number),
                    new QFilter("model", "=", modelId)
            });
            return at.getLong("id");
        });
    }

    @Deprecated
    private Map<String, Integer> getCachePermMap(Object modelid) {
        // The JSON round-trip turns the Long member-id keys into String keys.
        Map<Long, Integer> map = MemberPermHelper.getMemberPermission("bcm_entitymembertree", queryDimensionId(modelid), modelid);
        Map<String, Integer> permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), Map.class);
        return permMap;
    }

    private long queryDimensionId(Object modelid) {
        QFilter filter = new QFilter("model", "=", modelid);
        // Reads the dimension field of one entity member tree row of the model.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "dimension", new QFilter[]{filter}).getLong("dimension");
    }

    /***
     *
     * @param modelId
     * @return 模板无权限的Set
     */
    private Set<Long> getNoPerm(Long modelId) {
        // Model managers get an empty set, so no template is hidden for them.
        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.get().getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            // Only entries under the NO permission index are collected; other permission types are
            // ignored.
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        // 返回无权限的 id
        return set;
    }
}
