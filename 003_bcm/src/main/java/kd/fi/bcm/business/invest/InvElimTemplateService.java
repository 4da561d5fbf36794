/*
 * Builds and maintains investment-elimination template data for a model. It resolves catalog long
 * numbers to catalog enum prefixes, builds a tree of catalogs and their templates, saves and
 * deletes template distribution records, and fills two combo boxes on a form. Tree building runs
 * mergeTemplatecatalogList, which queries the model's catalogs and keeps those whose long number
 * prefixes that of a catalog holding templates, then traverseTemplateTree, which recurses from a
 * root id. Distribution runs saveDistributeRecord, which crosses organisations with templates
 * through mergeResult, drops pairs already stored and saves the rest in one transaction, then
 * writes an operation log.
 */
package kd.fi.bcm.business.invest;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant.LinkCreateTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class InvElimTemplateService {


    /**
     * Returns the enum prefix of the catalog with this id, or an empty string when the id is empty
     * or the cache holds no catalog row for it.
     */
    public static String getTemplateLongNumber(String foucusNodeId) {
        if(StringUtils.isEmpty(foucusNodeId)) return "";
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusNodeId), "bcm_invtemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            return getCatalogPrefixByLongNumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    public static String getCatalogPrefixByLongNumber(String longNumber) {
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongNumber(longNumber);
        return catalogEnum == null ? "" : catalogEnum.getLongnumber();
    }

    /**
     * ROOT is returned only on an exact match; otherwise the first non-ROOT constant, in
     * declaration order, whose long number is a prefix wins, so an earlier, shorter constant beats
     * a later, longer one; null when the input is empty or nothing matches.
     */
    public static TemplateCatalogEnum getCatalogEnumByLongNumber(String longNumber) {
        if (StringUtils.isEmpty(longNumber)) return null;
        if (Objects.equals(longNumber, TemplateCatalogEnum.ROOT.getLongnumber())) return TemplateCatalogEnum.ROOT;
        for (TemplateCatalogEnum catalogEnum : TemplateCatalogEnum.values()) {
            if (catalogEnum == TemplateCatalogEnum.ROOT) continue;
            if (longNumber.startsWith(catalogEnum.getLongnumber())) return catalogEnum;
        }
        return null;
    }

    /**
     * 递归循环TemplateCatalog列表
     *
     * @param modelId            主模型id
     * @param rootId             父节点主键
     * @param treeNode           树节点
     * @return TreeNode
     */
    public static TreeNode getTemplateTree(long modelId, DynamicObject[] templateColl, List<TreeNode> templateNodeList,
                                           String rootId, TreeNode treeNode) {
        // The catalog list is already filtered here, so catalogs that lead to no template never
        // reach the recursion.
        List<Map<String, String>> clist = mergeTemplatecatalogList(modelId);
        return traverseTemplateTree(clist, templateColl, templateNodeList, rootId, treeNode);
    }

    /**
     * 递归循环TemplateCatalog列表
     *
     * @param templatecatalogList 模板列表
     * @param rootId              父节点主键
     * @param treeNode            树节点
     * @return TreeNode
     */
    public static TreeNode traverseTemplateTree(List<Map<String, String>> templatecatalogList,
                                                DynamicObject[] templateColl, List<TreeNode> templateNodeList,
                                                String rootId, TreeNode treeNode) {
        // Template nodes the caller found for this catalog become its children first; sub-catalog
        // entries found below are appended to this same list, so templates come before
        // sub-catalogs.
        if (!templateNodeList.isEmpty()) {
            treeNode.setChildren(templateNodeList);
        }
        // With no catalogs at all, a new empty node is returned instead of treeNode.
        if (templatecatalogList.isEmpty()) {
            return new TreeNode();
        }

        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            String fieldId = map.get("id");
            String fieldName = map.get("name");
            // Each call scans the whole list for rows whose parent equals rootId, so building the
            // tree costs one full scan per catalog node visited.
            String parentid = map.get("parentid");
            // 对于每个父节点，查找属于该父节点的所有子节点
            if (parentid.equals(rootId)) {
                if (templateColl != null && templateColl.length > 0) {
                    // A fresh list per matching catalog collects the templates whose catalog id
                    // equals that catalog's id, shown as number, three spaces, then name; if
                    // templateColl is null or empty, the list received from the caller is passed
                    // down unchanged.
                    templateNodeList = new ArrayList<>(templateColl.length);
                    for (DynamicObject templateObject : templateColl) {
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                // 得到父节点
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                // Recursing with the child's id as rootId attaches its templates and sub-catalogs
                // before the entry is judged for this parent.
                entry = traverseTemplateTree(templatecatalogList, templateColl, templateNodeList, fieldId, entry);

                // The parent's child list is created on the first matching child even if that
                // child is then skipped, so a catalog whose sub-catalogs are all empty still ends
                // with a non-null list and is kept by its own parent.
                List<TreeNode> children = treeNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    treeNode.setChildren(children);
                }
                // Only entries that received templates or had any matching sub-catalog are added;
                // a catalog with neither is left out of the tree.
                if (entry.getChildren() != null) {
                    children.add(entry);
                }
                entry.setIsOpened(true);
            }
        }
        return treeNode;
    }


    /**
     * Each template id is paired with each distinct organisation row; pairs already stored for the
     * model are removed, and the rest are saved.
     */
    public static void saveDistributeRecord(List<DynamicObject> orgList, List<Long> tplIds, long modelId) {
        List<DynamicObject> distList = mergeResult(orgList, tplIds, modelId);
        if (CollectionUtils.isEmpty(distList)) {
            return;
        }
        // Templates are loaded before duplicates are removed, so the log and the template update
        // cover every requested template, including those whose pairs all existed already.
        List<Long> templateIds = distList.stream().map(s -> s.getLong("template")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", templateIds.toArray());
        Collection<DynamicObject> tplList = BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplatebase", "id,number,name",
                new QFilter[]{qf}).values();
        QFilter filter = new QFilter("model", "=", modelId);
        String selectFields = "id,entity,template,range,propertyvalue,isexcept ";
        DynamicObjectCollection oldColl = QueryServiceHelper.query("bcm_invelimtplassign", selectFields,
                new QFilter[]{filter});

        for (DynamicObject tem : oldColl) {
            Iterator<DynamicObject> itr = distList.iterator();
            while (itr.hasNext()) {
                DynamicObject dd = itr.next();
                Object entityid = dd.get("entity");
                // Entity rows are compared on entity and property rows on propertyvalue. Example:
                // a stored row with template 5, range 1, the same isexcept and entity 10 removes a
                // candidate with those four values.
                String colName = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("template") == dd.getLong("template")
                        && tem.get("range").equals(dd.get("range"))
                        && tem.get("isexcept").equals(dd.get("isexcept"))
                        && tem.getLong(colName) == dd.getLong(colName)) {
                    itr.remove();
                }
            }
        }

        // When every candidate already exists, nothing is saved and no log is written.
        if (distList.isEmpty()) {
            return;
        }
        boolean flag = false;
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = distList.toArray(new DynamicObject[0]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                // Templates are written back only when the save returned at least one result.
                if (oo.length > 0) {
                    SaveServiceHelper.update(tplList.toArray(new DynamicObject[0]));
                }
                flag = true;
            } catch (Exception e) {
                // The rollback mark and rethrow still let the finally block log the failure.
                tx.markRollback();
                throw e;
            } finally {
                // 处理分录 写操作日志
                String result = flag ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
                // Runs in finally so both outcomes are logged; the description joins the distinct
                // template numbers, then the names, then the result text.
                Set<String> numbers = new HashSet<>(16);
                Set<String> names = new HashSet<>(16);
                for (DynamicObject dy : tplList) {
                    numbers.add(dy.getString("number"));
                    names.add(dy.getString("name"));
                }
                String opDescription = Joiner.on(",").join(numbers) + " " + Joiner.on(",").join(names) + " " + result;
                OperationLogUtil.writeOperationLog(OpItemEnum.SEND.getName(), opDescription, modelId,
                        "bcm_invelimtplassign");
            }
        }
    }

    /**
     * Organisation rows are deduplicated by oid, pid, range value and exception flag, then crossed
     * with the template ids. Example: two template ids and three distinct keys give six unsaved
     * rows. An empty orgList yields an immutable empty list.
     */
    private static List<DynamicObject> mergeResult(List<DynamicObject> orgList, List<Long> tplList, Long modelId) {
        if (!orgList.isEmpty()) {
            // key -> oid_pid_rangevalue_isexcept
            Map<String, DynamicObject> mergeMap = new HashMap<>(16);
            for (DynamicObject dyn : orgList) {
                // 将oid替换为基础成员的id
                IDNumberTreeNode node =
                        MemberReader.findEntityMemberById(modelId, Long.valueOf(dyn.getLong("oid"))).getBaseTreeNode();
                // The oid in the input row itself is replaced by the base member id when a base
                // node exists, so rows naming members with the same base member share one key.
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    dyn.set("oid", node.getId());
                }
                String formatKey = String.format("%s_%s_%s_%s", dyn.get("oid"), dyn.get("pid"), dyn.get("rangevalue"),
                        dyn.get("org_isexcept"));
                // The first row for a key wins; later rows with the same key are ignored.
                if (!mergeMap.containsKey(formatKey)) {
                    mergeMap.put(formatKey, dyn);
                }
            }

            List<DynamicObject> result = new ArrayList<>(10);
            for (Long tem : tplList) {
                for (Map.Entry<String, DynamicObject> kv : mergeMap.entrySet()) {
                    DynamicObject org = kv.getValue();
                    DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtplassign");
                    // A blank or "0" pid marks an entity assignment; any other pid makes a
                    // property assignment, with pid as the property and oid as its value.
                    if (StringUtils.isEmpty(org.getString("pid").trim()) || Objects.equals("0", org.getString("pid").trim())) {
                        distribute.set("entity", Long.valueOf(org.get("oid").toString()));
                    } else {
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    distribute.set("range", org.get("rangevalue"));
                    distribute.set("template", tem);
                    distribute.set("model", modelId);
                    distribute.set("isexcept", org.getString("org_isexcept"));
                    distribute.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
                    distribute.set("createtime", TimeServiceHelper.now());

                    result.add(distribute);
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Deletes assignment rows by id inside a transaction; success logs the ids, while failure logs
     * only the failure status, marks rollback and rethrows.
     */
    public static void deleteDistRecord(Object[] rows, long modelId) {
        QFilter idFilter = new QFilter("id", "in", rows);
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("bcm_invelimtplassign", new QFilter[]{idFilter});
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(),
                        Arrays.toString(rows) + " " + ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_invelimtplassign");
            } catch (Exception ex) {
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(),
                        modelId, "bcm_invelimtplassign");
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * merge 模型下TemplateCatalog列表
     *
     * @param modelId   模型
     */
    public static List<Map<String, String>> mergeTemplatecatalogList(long modelId) {
        // 查询所有数据
        DynamicObjectCollection doc = getTemplatecatalogList(modelId);
        // Only the filtered catalogs become maps of id, name, parent id and long number, the shape
        // traverseTemplateTree reads.
        doc = filterTemplatecatalogList(doc);
        List<Map<String, String>> clist = new ArrayList<>(10);
        doc.stream().forEach(p -> {
            Map<String, String> map = new HashMap<>(16);
            map.put("id", p.getString("id"));
            map.put("name", p.getString("name"));
            map.put("parentid", p.getString("parent"));
            map.put("longnumber", p.getString("longnumber"));
            clist.add(map);
        });
        return clist;
    }

    /**
     * Catalog rows of the model, ordered by long number.
     */
    public static DynamicObjectCollection getTemplatecatalogList(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter[] filters = {filter};
        String selectFields = "id,parent,name,longnumber";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_invtemplatecatalog", selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection filterTemplatecatalogList(DynamicObjectCollection docs) {
        // Keyed by long number; Collectors.toMap throws IllegalStateException if two catalogs
        // share one, and the resulting HashMap does not keep the query's order.
        Map<String, DynamicObject> allMap = docs.stream().collect(Collectors.toMap(s -> s.getString("longnumber"), s -> s));
        QFilter filter = new QFilter("templatecatalog.id", "in",
                docs.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
        QFilter[] filters = {filter};
        String selectFields = "templatecatalog.id,templatecatalog.longnumber";
        String orderBys = "templatecatalog.longnumber";
        DynamicObjectCollection directCatalog = QueryServiceHelper.query("bcm_invelimtemplatebase", selectFields, filters, orderBys);
        // Template rows repeat a catalog once per template, so a TreeSet keyed on the id joined
        // with the long number keeps one row per catalog before the id map is built.
        List<DynamicObject> distinctdirectCatalog = directCatalog.stream().collect(
                Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(
                        Comparator.comparing((DynamicObject o) -> o.getLong("templatecatalog.id") + o.getString("templatecatalog.longnumber")))), ArrayList::new)
        );
        Map<Long, String> directMap = distinctdirectCatalog.stream().collect(Collectors.toMap(s -> s.getLong("templatecatalog.id"), s -> s.getString("templatecatalog.longnumber")));
        // A catalog is kept when its long number is a string prefix of any catalog holding
        // templates. Example: with root, root.A and root.A.01, and templates only in root.A.01,
        // all three are kept and a sibling root.B is dropped.
        return allMap.entrySet().stream().filter(s -> directMap.entrySet().stream().anyMatch(t -> t.getValue().startsWith(s.getKey()))).map(Map.Entry::getValue).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }


    /**
     * 初始化平衡类型下拉框
     *
     */
    public static void initBalanceTypeCombo(IFormView view) {
        String balanceType = "balancetype";
        ComboEdit ce = (ComboEdit) view.getControl(balanceType);
        BalanceTypeEnum[] balanceTypeEnums = InvSheetEntryConstant.getBalanceTypeEnums();
        List<ComboItem> items = new ArrayList<>(balanceTypeEnums.length);
        for (BalanceTypeEnum linkCreateTypeEnum : balanceTypeEnums) {
            items.add(new ComboItem(new LocaleString(linkCreateTypeEnum.getName()), String.valueOf(linkCreateTypeEnum.getIndex())));
        }
        ce.setComboItems(items);
        // Items use the enum name as caption and its index as value; BALANCE is set only when the
        // field has no value, so an existing choice is kept.
        if (view.getModel().getValue(balanceType) == null) {
            view.getModel().setValue(balanceType, BalanceTypeEnum.BALANCE.getIndex());
        }
    }

    /**
     * 初始化关联创建类型下拉框
     *
     */
    public static void initLinkCreateTypeCombo(IFormView view) {
        String linkCreateType = "linkcreatetype";
        ComboEdit ce = (ComboEdit) view.getControl(linkCreateType);
        LinkCreateTypeEnum[] linkCreateTypeEnums = LinkCreateTypeEnum.values();
        List<ComboItem> items = new ArrayList<>(linkCreateTypeEnums.length);
        for (LinkCreateTypeEnum linkCreateTypeEnum : linkCreateTypeEnums) {
            items.add(new ComboItem(new LocaleString(linkCreateTypeEnum.getCaption()), linkCreateTypeEnum.getValue()));
        }
        ce.setComboItems(items);
        // AUTOCREATEADJUST is set only when the field is still empty, so an existing choice is
        // kept.
        if (view.getModel().getValue(linkCreateType) == null) {
            view.getModel().setValue(linkCreateType, LinkCreateTypeEnum.AUTOCREATEADJUST.getValue());
        }
    }

    /**
     * 获取所有底稿模板数据
     *
     */
    public static DynamicObjectCollection getTemplateColls(Long modelid) {

        QFilter filter = new QFilter("model", "=", modelid);
        filter.and("templatecatalog.longnumber", "like", "root.InvElim%").and("status", "in", new String[]{"0", "1"});
        QFilter[] filters = {filter};
        String selectFields = "id,number,name,templatecatalog,group";
        // 以模板分组即编码去重，默认取版本号最小的模板
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_papertemplate", selectFields, filters, "sequence,number asc,versionnumber asc");

        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> groupIds = new java.util.HashSet<>();

        // Rows arrive ordered by sequence, number and version, and HashSet.add returns false for a
        // group already seen, so only the first row of each group is kept.
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            if (groupIds.add(groupId)) result.add(c);
        });
        return result;
    }
}
