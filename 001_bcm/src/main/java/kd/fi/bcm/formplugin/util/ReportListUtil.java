/*
 * Builds tree structures and query filters for report lists, and counts, for each organization,
 * how many applicable templates exist and how many of them have a committed report. getTreeList
 * turns query rows into string maps keyed by id, name, number and parentid, and getTree links
 * those maps into TreeNode objects under the first row whose parent is "0". The two
 * getTemplateTree overloads walk a catalog list recursively and hang template leaves under their
 * catalogs. getAllTemplsByOrgs maps each organization to its member in the model, then gathers
 * versioned templates, distribution, reports and currencies. It filters every distributed template
 * through the view-dimension, filter-dimension and currency checks below before counting. It also
 * stores the organization currencies in ThreadCache under ORGCUR so later code on the same thread
 * can read them.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.ReportListPlugin;

/**
 * Stateless holder of static helpers; the only shared state is the ThreadCache entries written
 * under ORGCUR and under the "id:" keys of getIdByNumber.
 */
public class ReportListUtil {

    /**
     * Keys of the basemap built in getAllTemplsByOrgs and read by getFilter and
     * handleTemplateViewPageDim; they pair with the member entities in getDimensionPairList.
     */
    private static final String modelf7id = "modelf7id";
    private static final String scenariof7id = "scenariof7id";
    private static final String yearf7id = "yearf7id";
    private static final String periodf7id = "periodf7id";
    private static final String currencyf7id = "currencyf7id";
    /**
     * ThreadCache key for the organization-id to currency map, so it is visible only to code on
     * the thread that put it.
     */
    private static final String ORGCUR = "ORGCUR";

    /**
     * Returns an empty TreeNode when the list is empty or no row has parentid "0". Parent links
     * must form a tree, because createNode follows them with no visited check.
     */
    public static TreeNode getTree(List<Map<String, String>> rootNodeList, String showType, boolean isAllOpen) {
        if (rootNodeList.isEmpty()) {
            return new TreeNode();
        }
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        // Groups rows by parent id so each node's children can be found in one lookup during
        // recursion; a null parentid is grouped under the null key.
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> list = nodeMap.get(parentId);
            if (list == null) {
                list = new ArrayList<>();
                nodeMap.put(parentId, list);
            }
            list.add(node);
        }
        Map<String, String> rootNode = null;
        // Only the first row whose parent is "0" becomes the root; any other rows with parent "0"
        // and their subtrees are left out of the result.
        if (nodeMap.get("0") != null) {
            rootNode = nodeMap.get("0").get(0);
        }
        if (rootNode == null) {
            return new TreeNode();
        }
        TreeNode node = createNode(rootNode, null, nodeMap, showType, isAllOpen);
        return node;
    }

    /**
     * 递归处理 组织树数据
     *
     * @param map
     * @param parentNode
     * @param nodeMap
     * @param showType
     * @return
     */
    private static TreeNode createNode(Map<String, String> map, TreeNode parentNode,
                                Map<String, List<Map<String, String>>> nodeMap, String showType, boolean isOpen) {
        // Builds the node for this row, attaches it to parentNode when one is given, then recurses
        // into the rows grouped under this id. The root is the node with no parentNode and gets no
        // parent id.
        String id = map.get("id");
        String name = map.get("name");
        String currencyName = map.get("currencyName");
        String number = map.get("number");
        String parentId = map.get("parentid");
        String formatName = formatDisplayName(showType, name, number, currencyName);
        TreeNode curNode = new TreeNode();
        curNode.setId(id);
        // The node data carries the member number, while the id carries the row id.
        curNode.setData(map.get("number"));
        curNode.setText(formatName);
        List<Map<String, String>> list = nodeMap.get(id);
        curNode.setIsOpened(isOpen);
        if (parentNode != null) {
            curNode.setParentid(parentId);
            parentNode.addChild(curNode);
        }
        if (list != null) {
            for (Map<String, String> dnm : list) {
                createNode(dnm, curNode, nodeMap, showType, isOpen);
            }
            // Runs only after all children are built, so the suffix counts direct children only,
            // e.g. "Head Office" with three child rows becomes "Head Office(3)"; leaf nodes get no
            // suffix.
            curNode.setText(curNode.getText() + "(" + curNode.getChildren().size() + ")");
        }
        return curNode;
    }

    /**
     * 根据展示类型生成节点显示名称
     *
     * @param showType
     * @param name
     * @param number
     * @return
     */
    private static String formatDisplayName(String showType, String name, String number, String currencyName) {
        // An empty showType falls back to "2". "2" gives "name currency" or just the name. "3"
        // gives "number name". "4" gives "number name currency", but only the name when there is
        // no currency. Any other value leaves the name unchanged.
        String formatName = name;
        showType = StringUtils.isEmpty(showType) ? "2" : showType;
        switch (showType) {
            case "2":
                formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
                break;
            case "3":
                formatName = number + " " + name;
                break;
            case "4":
                formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName : name;
                break;
            default:
                break;
        }
        return formatName;
    }

    public static List<Map<String, String>> getTreeList(DynamicObjectCollection colls) {
        List<Map<String, String>> list = new ArrayList<>();
        // An empty collection gives an empty list, which getTree in turn maps to an empty
        // TreeNode.
        if (colls.size() == 0) {
            return list;
        }
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject row = colls.get(i);
            Map<String, String> map = new HashMap<>();
            map.put("id", row.getString("id"));
            map.put("name", row.getString("name"));
            map.put("number", row.getString("number"));
            // currency.name is read only when the row type declares that property; otherwise the
            // map holds null, which formatDisplayName treats as no currency.
            map.put("currencyName", row.getDynamicObjectType().getProperty("currency.name") == null ? null : row.getString("currency.name"));
            Object parent = row.get("parent");
            // A null parent marks a root and is stored as "0", the key getTree looks up. A
            // referenced parent object gives its id, and any other value is stored as its string
            // form.
            if (parent == null) {
                map.put("parentid", "0");
            } else if (parent instanceof DynamicObject) {
                map.put("parentid", row.getString("parent.id"));
            } else {
                map.put("parentid", row.getString("parent"));
            }
            map.put("isleaf", row.getString("isleaf"));
            // Like currency, orgcode is optional and stays null when the queried type has no such
            // field.
            map.put("orgcode", row.getDynamicObjectType().getProperty("orgcode") == null ? null : row.getString("orgcode"));
            list.add(map);
        }
        return list;
    }


    public static DynamicObjectCollection getCollection(String entityName,
                                                        QFilter[] filters, String orderBys) {
        // Selects only the fields that getTreeList reads, apart from the optional currency and
        // orgcode.
        DynamicObjectCollection colls = QueryServiceHelper.query(ReportListUtil.class.getName(), entityName,
                "id,name,number,parent,isleaf", filters, orderBys);
        return colls;
    }

    public static DynamicObjectCollection getOrgCollectionForShare(String entityName, String otherSelectFields,
                                                                   QFilter[] filters, String orderBys) {
        // Extra fields are appended after a comma, so otherSelectFields must use the same
        // comma-separated field syntax; an empty value keeps the base list.
        String selectFields = "id,name,number,parent,isleaf,storagetype,member.id,share,level,dseq,copyfrom,longnumber";
        if (StringUtils.isNotEmpty(otherSelectFields)) {
            selectFields = selectFields + "," + otherSelectFields;
        }
        DynamicObjectCollection colls = QueryServiceHelper.query(ReportListUtil.class.getName(), entityName, selectFields,
                filters, orderBys);
        return colls;
    }


    public static TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList,
                                           DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root) {
        // Template leaves built by the caller for this catalog become its children before any
        // subcatalogs are appended to the same list.
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        // An empty catalog list yields a new empty TreeNode rather than root; for a non-empty
        // list, each recursive call returns the root it was given.
        if (templatecatalogList.size() == 0) {
            return new TreeNode();
        }
        // Each call scans the whole catalog list for rows whose parentid equals rootid, so the
        // tree is built level by level with one full scan per catalog.
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        String fieldId = "";
        String fieldName = "";
        String parentid = "";
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            fieldId = map.get("id");
            fieldName = map.get("name");
            parentid = map.get("parentid");
            if (parentid.equals(rootid)) {
                // For each matching catalog, the templates whose templatecatalog equals its id are
                // collected as leaves and passed down to become that catalog's first children.
                if (templateColls != null && templateColls.size() > 0) {
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());

                            // The version is shown with one decimal, e.g. 2 becomes "V2.0"; when
                            // the template type has no versionnumber property, the suffix is
                            // empty.
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            // Text is number, name and version separated by three spaces each,
                            // e.g. "T01   Balance   V2.0".
                            templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " + versionnumber);
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                // A catalog is added only when its children list was set, that is when it received
                // template leaves or had at least one direct subcatalog.
                if (entry.getChildren() != null) {
                    children.add(entry);
                }
                // Opening the entry after adding it still takes effect, since the children list
                // holds the same node object.
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * Same recursion as the list-based overload, but it reads catalogs straight from
     * DynamicObjects, labels templates by name only, and adds every matching catalog whether or
     * not it has children.
     */
    public static TreeNode getTemplateTree(DynamicObjectCollection templatecatalogColls,
                                           DynamicObjectCollection templateColls, List<TreeNode> templateNodeList, String rootid, TreeNode root) {
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        if (templatecatalogColls.size() == 0) {
            return new TreeNode();
        }
        Iterator<DynamicObject> templatecatalogIter = templatecatalogColls.iterator();
        while (templatecatalogIter.hasNext()) {
            DynamicObject templatecatalog = templatecatalogIter.next();
            String fieldId = templatecatalog.getString("id");
            String fieldName = (String) templatecatalog.get("name");
            // The parent is read as a string, so top-level catalogs match only when rootid equals
            // that string form.
            String parentid = templatecatalog.getString("parent");
            if (parentid.equals(rootid)) {
                if (templateColls != null && templateColls.size() > 0) {
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            templateNode.setText(templateObject.get("name").toString());
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(templatecatalog.getString("number"));
                entry = getTemplateTree(templatecatalogColls, templateColls, templateNodeList, fieldId, entry);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return root;
    }

    /**
     * Each array element must be a JSONObject with property, cp and value entries; a null array or
     * an empty array returns null. Any other element type fails at the cast.
     */
    public static QFilter fromJsonArrayToQFilter(JSONArray jsonArray) {


        QFilter filter = null;


        if (jsonArray == null) {
            return null;
        }
        for (Object o : jsonArray) {
            // The first element creates the filter, and each later element is combined with it by
            // and, e.g. [{property:model,cp:"=",value:1},{property:status,cp:"=",value:"1"}] gives
            // model = 1 and status = "1".
            if (filter == null) {
                filter = new QFilter(((JSONObject) o).getString("property"), ((JSONObject) o).getString("cp"),
                        ((JSONObject) o).get("value"));

            } else {
                filter.and(new QFilter(((JSONObject) o).getString("property"), ((JSONObject) o).getString("cp"),
                        ((JSONObject) o).get("value")));
            }
        }
        return filter;
    }

    public static Set<Long> getTempls(Long modelId) {
        // Selects templates of the model with usage "1", status "1" and a fixed or dynamic
        // template type; the types are compared as strings.
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter usageFilter = new QFilter("usage", "=", "1");
        qFilter.and(usageFilter);
        qFilter.and("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
        qFilter.and("status", "=", "1");
        Collection<DynamicObject> tempColls = QueryServiceHelper.query("bcm_templateentity",
                "id,number,versionnumber", qFilter.toArray(), "");
        // The ids are read from tempColls after filterVersionTemplateTree has processed it.
        kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(tempColls);
        return tempColls.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * @param originorgIds 主体id
     * @param fixedItem
     * @return
     * @Title: getAllTemplsByOrgs
     * @Description: 根据组织范围获取可用模板，并获取各组织下状态为提交和总模板数
     */
    public static HashMap<Long, Pair<Integer, Integer>> getAllTemplsByOrgs(Set<Long> originorgIds, FixedItem fixedItem) {

        Long modelId = fixedItem.getModelId();
        Long scenarioId = fixedItem.getScenarioId();
        Long yearId = fixedItem.getFyId();
        Long periodId = fixedItem.getPeriodId();
        // Holds model, scenario, year and period ids under the f7 keys; the same map drives the
        // report filter and the per-template dimension range checks.
        Map<String, Long> basemap = new HashMap<String, Long>(8);
        basemap.put(modelf7id, modelId);
        basemap.put(scenariof7id, scenarioId);
        basemap.put(yearf7id, yearId);
        basemap.put(periodf7id, periodId);

        Map<Long, Long> current2base = new HashMap<>(originorgIds.size());
        String shownumber = MemberReader.findModelNumberById(modelId);
        // Maps each incoming organization to the entity member with the same number in the model's
        // tree. Several incoming ids can share one member, and orgIds keeps each member only once.
        originorgIds.forEach(s -> {
            IDNumberTreeNode entitynode = MemberReader.findEntityMemberById(modelId, s);

            String orgNumber = entitynode.getNumber();
            IDNumberTreeNode basenode = MemberReader.findEntityMemberByNum(shownumber, orgNumber);
            current2base.put(s, basenode.getId());
        });

        Set<Long> orgIds = new HashSet<>(current2base.values());


        // Picks, per template group, the template id that fits the year and period, starting from
        // the active templates of getTempls.
        Map<Long, Long> groupId2tplId = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(basemap.get(modelf7id), basemap.get(yearf7id),
                basemap.get(periodf7id), getTempls(modelId));

        Set<Long> validTmpls = new HashSet<>(groupId2tplId.size());
        validTmpls.addAll(groupId2tplId.values());

        Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(validTmpls);

        QFilter orgFilter = new QFilter("entity", "in", orgIds);
        // Reports are matched on template number rather than id, so reports filed on another
        // version with the same number are fetched as well.
        QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());

        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,template,template.number,template.group,entity,reportstatus,currency"
                , new QFilter[]{templateFilter, orgFilter, ReportListUtil.getFilter(basemap), ReportListUtil.getReportTypeFilter()}, "");

        // The lists grouped here are later shortened by doByCurrency and by the matching loop, so
        // the removals persist for any later incoming id that maps to the same organization.
        Map<Long, List<DynamicObject>> orgReports = reportColls.stream()
                .collect(Collectors.groupingBy(s -> s.getLong("entity")));

        Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, number, versionnumber, group", new QFBuilder("id", "in", validTmpls).toArray()).values();
        // The templates are loaded again and passed through the version filter once more, and
        // validTmpls is rebuilt from what remains after it.
        kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(templates);

        validTmpls.clear();
        validTmpls = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> group2Id = templates.stream()
                .collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

        Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId,
                Sets.newHashSet(validTmpls), orgIds);
        // Drops templates with no distributed organizations and trims the rest to orgIds. An empty
        // map returns an empty result, so no organization gets even a zero pair.
        distributeMap = delNoOrgMember(distributeMap, orgIds);

        if (distributeMap == null || distributeMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // 组织与模板的映射
        HashMultimap<Long, Long> org2tpl = HashMultimap.create();
        // Inverts template to organizations into organization to templates; the multimap keeps
        // each pair only once.
        distributeMap.forEach((k, v) -> v.stream().forEach(s -> org2tpl.put(s, k)));

        Map<Long, Collection<Long>> org2tplmap = org2tpl.asMap();

        List<Pair<String, String>> dimensionPairList = getDimensionPairList();
        // 各组织对应的币别
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(modelId, orgIds, basemap.get(yearf7id), basemap.get(periodf7id));

        // Published here so handleTemplateViewPageDim can read the same map through ThreadCache on
        // this thread.
        ThreadCache.put(ORGCUR, org_curr);

        // True when the model's year tree has a member numbered CurrentYear; this turns on the
        // relative year and period matching in handleTemplateViewPageDim.
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear", "bcm_fymembertree", String.valueOf(modelId));

        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong("id")));

        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(validTmpls, true);
        HashMap<Long, Pair<Integer, Integer>> result = new HashMap<>(originorgIds.size());


        for (Long originId : originorgIds) {
            Long orgId = current2base.get(originId);

            // An organization with no reports gets a fresh empty list, so its templates can still
            // be counted with no commits.
            List<DynamicObject> reports = orgReports.getOrDefault(orgId, new ArrayList<>());
            Integer countCommit = 0;
            Integer countAll = 0;

            for (Long temId : org2tplmap.getOrDefault(orgId, Collections.emptyList())) {

                // A linear search through all cached template models; a template id without a
                // model is skipped and not counted.
                Optional<TemplateModel> tmodel = templateModelList.stream().filter(t -> t.getId() == temId.longValue()).findFirst();

                if (tmodel.isPresent()) {
                    TemplateModel templateModel = tmodel.get();
                    long group = templateModel.getGroup();

                    // 获取具体维度信息
                    boolean flag = handleTemplateViewPageDim(orgId, dimensionPairList, templateModel, isNewModel, basemap);
                    // A true result means a scenario, year or period fell outside the template
                    // range, so the template is skipped.
                    if (flag) {
                        //如果模板视图里的维度信息不在维度信息里，则继续循环，下一轮范围过滤，不统计在内
                        continue;
                    }
                    // Created for each template, so the currency range result is cached only for
                    // the single doByCurrency call that follows.
                    Map<String, Boolean> iscurrencyinner = new HashMap<>(16);
                    // 处理筛选和属性范围
                    if (!handleTemplateFilterDim(orgId, templateModel)) {
                        continue;
                    }

                    //这里是获取的模型维度下币别视图的币别，
                    DynamicObject orgCurrency = org_curr.get(orgId);
                    // An organization with no currency for this year and period is skipped, so
                    // none of its templates count.
                    if (orgCurrency == null) {
                        continue;
                    }
                    long defCpId = orgCurrency.getLong("id");
                    // Besides the range check, this drops the organization's reports whose
                    // currency differs from its own currency, so only reports in that currency can
                    // match below.
                    Boolean istrue = doByCurrency(reports, orgId, templateModel, iscurrencyinner, org_curr, defCpId);
                    if (istrue) {

                        countAll++;
                        // The first report of this organization on the same template, or on any
                        // template of the same group, is taken as this template's report.
                        Optional<DynamicObject> reportOptional = reports.stream()
                                .filter(reportObject ->
                                        (temId.longValue() == reportObject.getLong("template") ||
                                                group == reportObject.getLong("template.group")) &&
                                                orgId.equals(reportObject.getLong("entity")))
                                .findFirst();

                        if (reportOptional.isPresent()) {
                            DynamicObject report = reportOptional.get();
                            if (Objects.equals(ReportStatusEnum.COMMIT.status(), report.getString("reportstatus"))) {
                                countCommit++;
                            }
                            // The matched report is removed so another template of the same group
                            // cannot claim it again.
                            reports.remove(report);
                        }
                    }
                }
            }
            // The pair holds all applicable templates, then committed ones; e.g. three templates
            // with two committed reports give (3, 2).
            result.put(originId, new Pair<Integer, Integer>(countAll, countCommit));
        }
        return result;
    }

    /**
     * @param reportColls        报表集合
     * @param entityId           组织id
     * @param templatemodel      模板模型
     * @param iscurrencyinner    判断币别是否在模板范围的缓存
     * @param org_curr           组织对应的币别
     * @param defCpId            组织的本位币
     * @return
     */
    private static Boolean doByCurrency(List<DynamicObject> reportColls, Long entityId, TemplateModel templatemodel,
                                        Map<String, Boolean> iscurrencyinner, Map<Long, DynamicObject> org_curr, Long defCpId) {

        // False means the template is not counted for this organization.
        if(!org_curr.containsKey(entityId)){
            //如果该组织没有币别，直接不处理。
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong("id");

        // Mutates the caller's list: this organization's reports in any other currency are
        // removed, while reports of other organizations are left as they are.
        Iterator<DynamicObject> iterator = reportColls.iterator();
        while (iterator.hasNext()) {
            DynamicObject reportDynaObj = iterator.next();
            if (reportDynaObj.getLong("entity") == entityId) {
                long reportCurrencyId = reportDynaObj.getLong("currency");
                if (definiteCurrencyId != reportCurrencyId) {
                    iterator.remove();
                }
            }
        }

        String currencyNum = org_curr.get(entityId).getString("number");
        // Cached by currency number within the given map. Range is checked first without analysis
        // currency against defCpId, then as an ordinary range; either match counts. The only
        // caller passes defCpId equal to definiteCurrencyId.
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            // 先按原币范围判断，不在范围内再按普通范围判断
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }

        return isCurrencyInTemplateInnerRange;
    }


    /**
     * 这个方法是为了当你在某个视图上选择了具体的维度，去匹配模板能获取到哪些模板和报表
     *
     * @param orgId
     * @param dimensionPairList
     * @param templateModel
     * @param isNewModel
     * @return
     */
    private static boolean handleTemplateViewPageDim(Long orgId, List<Pair<String, String>> dimensionPairList,
                                                     TemplateModel templateModel, boolean isNewModel, Map<String, Long> basemap) {
        // Loaded once before the loop; only the currency branch uses it, to find the selected
        // organization's currency.
        DynamicObject sel_org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");
        for (int i = 0; i < dimensionPairList.size(); i++) {
            //如果独立情景模板，则不获取情景信息，跳过
            if (!templateModel.isSaveByDim() && DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {
                continue;
            }
            String key = dimensionPairList.get(i).p1;
            // The member id comes from basemap under the pair's f7 key. When no member is found,
            // that dimension is not checked and counts as in range.
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(basemap.get(key), dimensionPairList.get(i).p2);

            if (null != dy) {
                boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
                //找到所选主体的币别，通过币别，以及模板维度-币别范围，判断模板是否在所选维度的币别之内
                if (key.equals(currencyf7id) && ThreadCache.get(ORGCUR) != null) {
                    Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get(ORGCUR);
                    if (sel_org != null) {
                        DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                        if (cyDy != null) {
                            isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"), cyDy.getLong("id"));
                        }
                    }
                }
                // In a model with relative years, a year outside the range still matches when the
                // template range includes CurrentYear or LastYear; the period branch works the
                // same way with CurrentPeriod and LastPeriod.
                if (isNewModel && key.equals(yearf7id)) {
                    if (!isInnerRange) {
                        boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                                || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
                        isInnerRange = isCurrentOrLastYear;
                    }
                } else if (isNewModel && key.equals(periodf7id)) {
                    if (!isInnerRange) {
                        boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId()))
                                || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                        isInnerRange = isCurrentOrLastPeriod;
                    }
                }

                // The first dimension out of range ends the check with true; only passing every
                // pair returns false.
                if (!isInnerRange) {
                    return true;
                }
            }
        }
        return false;
    }


    private static boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        // True when the template has no filter-dimension entries or none of them is the entity
        // dimension; only otherwise are the filter member range and the property range evaluated.
        if (!(!templateModel.getFilterDimensionEntries().isEmpty() &&
                templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber())))) {
            //如果模板筛选中如果没有主体的话，默认为是范围内
            return true;
        }

        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        // Both handlers write into the same status, and its final inner flag is the result.
        TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", templateModel, orgId, null);
        TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", templateModel, orgId, null);
        return status.isInner();
    }

    /**
     * 获取维度信息对，key-f7标识，value-维度成员实体
     *
     * @return
     */
    private static List<Pair<String, String>> getDimensionPairList() {
        // The order sets the check order in handleTemplateViewPageDim: scenario, year, then
        // period.
        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(
                Pair.onePair(scenariof7id, "bcm_scenemembertree"),
                Pair.onePair(yearf7id, "bcm_fymembertree"),
                Pair.onePair(periodf7id, "bcm_periodmembertree")
        );
        return dimensionPairList;
    }

    private static Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<Long, Set<Long>>();
        // Null or empty organization sets are dropped. The other sets are trimmed in place with
        // retainAll, so the caller's sets change too, and a set left empty after trimming is still
        // kept.
        distributeMap.forEach((p, v) -> {
            if (v == null || v.size() == 0) {
                return;
            } else {
                // 将模板作用于集团维下的组织取出
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private static Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet,
                                                                     Set<Long> orgRangeBsaeMembers) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()),
                selectTemplateIdSet, orgRangeBsaeMembers);
    }

    /**
     * 报表类型过滤条件
     *
     * @return 过滤条件
     */
    public static QFilter getReportTypeFilter() {
        // Normal reports are those whose reporttype is the NORMAL index or an empty string.
        return new QFilter("reporttype", "=", ReportType.NORMAL.index).or(new QFilter("reporttype", "=", ""));
    }


    private static Object getIdByNumber(String entity, String number, Long modelId) {

        // Memoized per thread under a key built from the entity and the number, e.g.
        // "id:bcm_fymembertree|CurrentYear"; the query itself is also restricted to modelId.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
            return at.getLong("id");
        });

    }

    public static QFilter getFilter(Map<String, Long> basemap) {
        // A null or empty map gives the "1" = 1 filter so callers can still pass a filter.
        // Otherwise the four equalities are ANDed, e.g. model 10, scene 20, fyear 30 and period
        // 40.
        if (basemap == null || basemap.size() == 0) {
            return new QFilter("1", "=", 1);
        }
        QFilter qFiltermodelid = new QFilter("model", "=", basemap.get(modelf7id));
        QFilter qFilterscenarioid = new QFilter("scene", "=", basemap.get(scenariof7id));
        QFilter qFilterfyearid = new QFilter("fyear", "=", basemap.get(yearf7id));
        QFilter qFilterperiodid = new QFilter("period", "=", basemap.get(periodf7id));

        return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
    }


}
