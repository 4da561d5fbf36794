/*
 * Keeps the paper-template catalogs and templates of a model in the database and answers questions
 * about them. It seeds a root catalog and the preset catalogs, and maps a catalog's long number to
 * a TemplateCatalogEnum to get a template type or prefix. It builds the catalog/template tree:
 * getTemplateTree calls mergeTemplatecatalogList, which calls getTemplatecatalogList and
 * filterTemplatecatalogList, and then traverseTemplateTree recurses over the result. It also
 * records and withdraws template distribution records, switches template status, copies adjustment
 * templates together with their scenario rows, and moves templates with all their versions to
 * another catalog. All methods are static and share only PAPER_CATALOGS; writes of several records
 * run in TX.required() blocks that mark rollback and rethrow on failure.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class PaperTemplateService {

    /**
     * Preset catalogs, filled once in the static block from TemplateCatalogEnum.getPaperCatalog();
     * initPresetCatalog creates one catalog row per entry, and the capacity of 4 is only the
     * initial size.
     */
    private static final Set<TemplateCatalogEnum> PAPER_CATALOGS = new HashSet<>(4);

    static{
        PAPER_CATALOGS.addAll(TemplateCatalogEnum.getPaperCatalog());
    }

    /**
     * Seeds the catalogs of a model in two steps: first it makes sure a top-level catalog of the
     * paper-template catalog type exists, then it adds the preset catalogs under it. The presets
     * are all-or-nothing: if even one preset number is found for the model and type, none are
     * added, so calling this again does not duplicate rows.
     */
    public static void initPresetCatalog(String modelId){
        // A null model id does nothing; LongUtil.toLong is only reached with a value.
        if(modelId == null){
            return;
        }
        QFilter model = new QFilter("model", "=", LongUtil.toLong(modelId));
        // A parent id of 0 marks the top-level (root) row of the model.
        QFilter top = new QFilter("parent.id", "=", 0);
        QFilter type = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());

        DynamicObject rootDyn;
        if (!QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter[]{model, top, type})) {
            // 初始化根分类
            TemplateCatalogEnum rootCatalog = TemplateCatalogEnum.ROOT;
            rootDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");

            rootDyn.set("name", LanguageUtil.getValue(rootCatalog.getName(), rootCatalog.getResourceId(), "fi-bcm-common"));
            rootDyn.set("number", rootCatalog.getNumber());
            rootDyn.set("parent", LongUtil.toLong(rootCatalog.getParent()));
            rootDyn.set("model", LongUtil.toLong(modelId));
            rootDyn.set("longnumber", rootCatalog.getLongnumber());
            rootDyn.set("catalogtype", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
            // The root is saved before the presets are built because each preset takes its parent
            // from rootDyn's id.
            SaveServiceHelper.save(new DynamicObject[]{rootDyn});

        }else{
            // An existing root is loaded with its id so that it can serve as the parent of the
            // presets.
            rootDyn = BusinessDataServiceHelper.loadSingle("bcm_papertemplatecatalog",
                    "id,name,number,longnumber,level", new QFilter[]{model, top, type});
        }

        // One "in" filter over the numbers of all presets; distinct() drops repeated numbers
        // before they go into the filter.
        QFilter number = new QFilter("number", "in", PAPER_CATALOGS.stream().map(TemplateCatalogEnum::getNumber).distinct().toArray());
        if (!QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter[]{model, number, type})) {
            // 初始化预置分类
            List<DynamicObject> dynList = new ArrayList<>(PAPER_CATALOGS.size());
            for(TemplateCatalogEnum catalogEnum: PAPER_CATALOGS){
                DynamicObject catalogDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");
                catalogDyn.set("name", LanguageUtil.getValue(catalogEnum.getName(), catalogEnum.getResourceId(), "fi-bcm-common"));
                catalogDyn.set("number", catalogEnum.getNumber());
                // Every preset hangs directly under the root, while its longnumber, type and
                // sequence come from its enum constant.
                catalogDyn.set("parent", rootDyn.getLong("id"));
                catalogDyn.set("catalogtype", catalogEnum.getType());
                catalogDyn.set("sequence", catalogEnum.getSeq());
                catalogDyn.set("model", LongUtil.toLong(modelId));
                catalogDyn.set("longnumber", catalogEnum.getLongnumber());
                // Presets are created with enable "1" and status "C".
                catalogDyn.set("enable", "1");
                catalogDyn.set("status", "C");
                dynList.add(catalogDyn);
            }
            SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Turns a catalog id given as a string into a template type. The catalog's longnumber is read
     * from the cache and passed to getTemplateTypeByLongnumber. It returns "" when the id is
     * empty, the catalog is not found, or no enum matches.
     */
    public static String getTemplateType(String foucusnodeid) {
        if (StringUtils.isEmpty(foucusnodeid)) {
            return "";
        }
        // The string id is converted with LongUtil.toLong, and only the longnumber field is loaded
        // from the cache.
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            return getTemplateTypeByLongnumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    /**
     * Same lookup path as getTemplateType, but returns the matched enum's own longnumber (the
     * catalog prefix) instead of its template type; "" in the same three cases.
     */
    public static String getTemplateLongnumber(String foucusnodeid) {
        if (StringUtils.isEmpty(foucusnodeid)) {
            return "";
        }
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            return getCatalogPrefixByLongnumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    /**
     * Returns "" instead of null when no enum matches, so callers can compare with equals
     * directly.
     */
    public static String getTemplateTypeByLongnumber(String longnumber){
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongnumber(longnumber);
        return catalogEnum == null ? "" : catalogEnum.getTemplatetype();
    }

    public static String getCatalogPrefixByLongnumber(String longnumber) {
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongnumber(longnumber);
        return catalogEnum == null ? "" : catalogEnum.getLongnumber();
    }

    /**
     * Resolves a long number to a catalog enum. An exact match with ROOT's long number returns
     * ROOT. Otherwise the first non-root constant, in values() order, whose longnumber is a prefix
     * of the argument wins. For example, a catalog deeper under a preset whose long number is
     * "root.a" resolves to that preset. Empty input and no match both give null.
     */
    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longnumber){
        if(StringUtils.isEmpty(longnumber)){
            return null;
        }
        if(Objects.equals(longnumber, TemplateCatalogEnum.ROOT.getLongnumber())){
            return TemplateCatalogEnum.ROOT;
        }
        for (TemplateCatalogEnum catalogEnum : TemplateCatalogEnum.values()) {
            // ROOT is skipped inside the loop: if its long number is a prefix of the deeper ones,
            // it would otherwise capture every catalog before the specific presets are tried.
            if (catalogEnum == TemplateCatalogEnum.ROOT) {
                continue;
            }
            if (longnumber.startsWith(catalogEnum.getLongnumber())) {
                return catalogEnum;
            }
        }
        return null;
    }

    /**
     * True only when the catalog's resolved prefix equals "root." plus templatetype. For
     * templatetype "x" the catalog must lie under the preset whose longnumber is "root.x"; an
     * empty argument or a missing catalog gives false.
     */
    public static boolean isTemplateType(String foucusnodeid, String templatetype) {
        if (StringUtils.isEmpty(templatetype) || StringUtils.isEmpty(foucusnodeid)) {
            return false;
        }
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            String numberPrefix = getCatalogPrefixByLongnumber(catalogDy.getString("longnumber"));
            return Objects.equals("root." + templatetype, numberPrefix);
        }
        return false;
    }


    /**
     * Returns the first validation message, or "" when the name and number pass. The name check
     * runs before the uniqueness query, so a bad name skips the database call. The name must not
     * be null, because String.matches is called on it.
     */
    public static String  beforeSaveCheck(String modelID, BigDecimal version, String number, String name, Long catalogId) {
        String msg = "";

        // Matches a name that contains any of / : * ? ! < > [ ] or a backslash at any position.
        String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";
        if (name.matches(regex)) {
            msg = ResManager.loadKDString("模板名称不能含有/\\\\:*?!<>[]等字符", "PaperTemplatePlugin_1",
                    "fi-bcm-business", new Object[0]);
            return msg;
        }

        // Uniqueness is checked only within model, catalog and version, so the same number may
        // repeat in another catalog or as another version.
        if (!PaperTemplateService.checkNumberVersionUnique(modelID,  version,  number,  catalogId)) {
            msg = ResManager.loadKDString("编码“%s”已存在！", "PaperTemplatePlugin_2",
                    "fi-bcm-business", new Object[]{number});
            return msg;
        }

        return msg;
    }


    /**
     * True when no template row matches all four of model, number, catalog and version number
     * together.
     */
    public static boolean  checkNumberVersionUnique(String modelID, BigDecimal version, String number, Long catalogId) {
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter fcatalog = new QFilter("templatecatalog", "=", catalogId);
        QFilter fversion = new QFilter("versionnumber", "=", version);
        if (!QueryServiceHelper.exists("bcm_papertemplate", new QFilter[] { fmodelid, fnumber, fcatalog, fversion })) {
            return true;
        }
        return false;
    }


    /**
     * Expands template ids to every template of the same groups within the model, using two
     * queries. The first query reads the group of each given template; the second reads all
     * templates in those groups. The result includes the given templates themselves: for input [A]
     * where A's group holds A and B, it returns the ids of A and B. Ids outside the model add no
     * group.
     */
    public static List<Long> getSameGroup(List<String> templateIds, Long model) {

        List<Long> ids = LongUtil.toLongList(templateIds);

        QFilter qf = new QFilter("id", "in", ids.toArray()).and("model", "=", model);
        DynamicObjectCollection tempList = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[] {qf });
        QFilter groupqf = new QFilter("group", "in", tempList.stream().map(s->s.getLong("group"))
                .toArray()).and("model", "=", model);
        DynamicObjectCollection alltempList = QueryServiceHelper.query("bcm_papertemplate",
                "id,number,name,effectivescope", new QFilter[] {groupqf });
        return alltempList.stream().map(s->s.getLong("id")).collect(Collectors.toList());

    }


    /**
     * Entry point of the tree build: it prepares the filtered catalog maps, then recurses from
     * rootId, hanging the nodes onto treeNode.
     */
    public static TreeNode getTemplateTree(DynamicObject catalogObj, long modelId, DynamicObject[] templateColl,
                                              List<TreeNode> templateNodeList, String rootId, TreeNode treeNode, List<Long> noPermCatalogIds) {

        List<Map<String,String>> templatecatalogList = PaperTemplateService.mergeTemplatecatalogList(catalogObj, modelId, noPermCatalogIds);
        return PaperTemplateService.traverseTemplateTree(templatecatalogList, templateColl, templateNodeList, rootId, treeNode);
    }

    /**
     * Recursive builder. Each call handles the catalogs whose parentid equals rootId. For each one
     * it collects that catalog's templates as leaf nodes, creates a catalog node, and recurses
     * with the catalog's id as the new rootId and the leaves as templateNodeList. At the start of
     * that inner call the leaves become the node's children, so sub-catalogs are later added to
     * the same list after the templates.
     */
    public static TreeNode traverseTemplateTree(List<Map<String,String>> templatecatalogList,
                                           DynamicObject[] templateColl, List<TreeNode> templateNodeList, String rootId, TreeNode treeNode) {
        // templateNodeList holds the leaves built by the caller for this node; it is attached
        // before any child catalogs are added.
        if (!templateNodeList.isEmpty()) {
            treeNode.setChildren(templateNodeList);
        }
        if (templatecatalogList.isEmpty()) {
            // An empty catalog list returns a fresh node, not treeNode, although the leaves were
            // already attached to treeNode above.
            return new TreeNode();
        }
        for (Iterator<Map<String, String>> iter = templatecatalogList.iterator(); iter.hasNext();) {
            Map<String, String> map = iter.next();
            String fieldId = map.get("id");// 节点id
            String fieldName = map.get("name");
            String parentid = map.get("parentid");// 父节点
            // Only direct children of rootId are handled at this level; deeper catalogs are
            // reached in the recursion. parentid must not be null.
            if(parentid.equals(rootId)) {
                if (templateColl != null && templateColl.length >0) {
                    // A new leaf list is created for each catalog. When templateColl is null or
                    // empty, the list this call received is passed on unchanged.
                    templateNodeList = new ArrayList(templateColl.length);
                    for (DynamicObject templateobject:templateColl) {
                        // Template and catalog ids are compared as strings, so templatecatalog
                        // must be non-null on every template.
                        if (templateobject.get("templatecatalog").toString().equals(fieldId)) {
                            // 叶子
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateobject.get("id").toString());
                            // number + name
                            templateNode.setText(templateobject.get("number").toString() + "   " + templateobject.get("name").toString());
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
                // The recursion returns the same entry object, now holding its leaves and
                // sub-catalogs.
                entry = PaperTemplateService.traverseTemplateTree(templatecatalogList, templateColl, templateNodeList, fieldId, entry);

                List<TreeNode> children = treeNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    treeNode.setChildren(children);
                }

                // 有孩子，则添加该孩子
                if (entry.getChildren() != null) {
                    children.add(entry);
                }
                entry.setIsOpened(true);
            }
        }
        return treeNode;
    }

    /**
     * Joins the numbers of the given template ids with "、" in query order; ids with no row add
     * nothing.
     */
    public static String  getTemplateNumbers(Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // 加载所有数据
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_papertemplate", "id,name,number,status", qfBuilder.toArray());

        return doc.stream().map(s->s.getString("number")).collect(Collectors.joining("、"));

    }


    /**
     * Stores distribution records for every pair of template and organisation row. mergeResult
     * builds the candidates; those already recorded for the model are then removed; the rest are
     * saved in one transaction. Afterwards an operation log is written with the template numbers,
     * the names and SUCCESS or FAIL. Nothing is saved or logged when no new record remains.
     */
    public static void saveDistributeRecord(List<DynamicObject> orgList,List<Long> tplIds, long modelId, String msg){

        List<DynamicObject> distList = mergeResult(orgList, tplIds, modelId);
        if (CollectionUtils.isEmpty(distList)) {// 没有查询到下发数据
            return;
        }
        // Templates are loaded only to provide the numbers and names for the log text.
        List<Long> templateIds = distList.stream().map(s->s.getLong("template")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", templateIds.toArray());
        // 加载所有数据
        Collection<DynamicObject> tplList = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate", "id,number,name,effectivescope", new QFilter[] {
                qf }).values();
        QFilter filter = new QFilter("model", "=", modelId);
        String selectFields = "id,entity,template,range,propertyvalue,isexcept ";
        // All existing records of the model are read once and compared in memory against each
        // candidate.
        DynamicObjectCollection oldColl = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, new QFilter[] { filter });
        // 过滤掉与已下发记录相同的模板、成员、范围
        for (DynamicObject tem : oldColl) {
            Iterator<DynamicObject> itr=distList.iterator();
            while(itr.hasNext()){
                DynamicObject dd=itr.next();
                Object entityid = dd.get("entity");
                // mergeResult fills either entity or propertyvalue, so the key column is entity
                // when set and propertyvalue otherwise.
                String colName = ObjectUtils.isEmpty(entityid) ? "propertyvalue" : "entity";

                // A candidate counts as a duplicate when template, range, isexcept and the chosen
                // key column all match an existing record. range and isexcept of existing rows
                // must be non-null, since equals is called on them.
                if (tem.getLong("template") == dd.getLong("template")
                        && tem.get("range").equals(dd.get("range"))
                        && tem.get("isexcept").equals(dd.get("isexcept"))
                        && tem.getLong(colName) == dd.getLong(colName)) {
                    itr.remove();
                }
            }
        }
        if (distList.isEmpty()) {// 没有查询到下发数据
            return;
        }
        boolean flag=false;
        try(TXHandle tx =TX.required()){
			try {
				DynamicObject[] newdoc = distList.toArray(new DynamicObject[0]);
				SaveServiceHelper.save(newdoc);
				// flag becomes true only after save returns, so the finally block logs FAIL for
				// any failed save and the exception is still rethrown.
				flag=true;
			}catch (Throwable e) {
				tx.markRollback();
				throw e;
			}finally {
				String result=flag?ResultStatusEnum.SUCCESS.getName():ResultStatusEnum.FAIL.getName();
				// Sets remove repeated numbers and names across templates; HashSet order makes the
				// order in the log text unspecified.
				Set<String> numbers = new HashSet(16);

				Set<String> names = new HashSet(16);
				for (DynamicObject dy : tplList) {
					numbers.add(dy.getString("number"));
					names.add(dy.getString("name"));
				}
				String opDescription = Joiner.on(",").join(numbers) + " " + Joiner.on(",").join(names) + " " + result;
				OperationLogUtil.writeOperationLog(OpItemEnum.SEND.getName(), opDescription, Long.valueOf(modelId),
						"bcm_templateassignrecord");
			}
		}
    }

    /**
     * Builds unsaved distribution records as the cross product of templates and distinct
     * organisation rows. Each org row carries oid, pid, rangevalue and org_isexcept. Rows are
     * deduplicated on the key oid_pid_rangevalue_isexcept, and the first row with a key wins. For
     * example, 2 templates and 3 org rows, two of which share a key, give 2 × 2 = 4 records. An
     * empty orgList returns an empty immutable list.
     */
    private static List<DynamicObject> mergeResult(List<DynamicObject> orgList, List<Long> tplList , Long modelId) {
        if (!orgList.isEmpty()) {
            // 合并一些数据
            Map<String, DynamicObject> mergeMap = new HashMap<String, DynamicObject>(16);
            // 能找到组织成员时，改用成员的id
            for (DynamicObject dyn : orgList) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, dyn.getLong("oid")).getBaseTreeNode();
                if (IDNumberTreeNode.NotFoundTreeNode != node) {
                    // When the id resolves to an entity member, oid is replaced by the member's
                    // id. This changes the caller's row objects and happens before the key is
                    // built, so the key uses the member id.
                    dyn.set("oid", node.getId());
                }
                String formatKey = String.format("%s_%s_%s_%s", dyn.get("oid") , dyn.get("pid") , dyn.get("rangevalue") ,dyn.get("org_isexcept"));
                if (!mergeMap.containsKey(formatKey)) {
                    mergeMap.put(formatKey, dyn);
                }
            }
            //插入数据
            List<DynamicObject> result = new ArrayList<>(10);
            for (Long tem : tplList) {
                for (Map.Entry<String, DynamicObject> kv : mergeMap.entrySet()) {
                    DynamicObject org = kv.getValue();
                    DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
                    // A pid that is non-blank and not "0" makes a property record (pid as
                    // property, oid as propertyvalue); otherwise oid is stored as the entity. pid
                    // must be non-null because trim is called on it.
                    if (!StringUtils.isEmpty(org.getString("pid").trim()) && !Objects.equals("0", org.getString("pid").trim())) {
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    } else {
                        distribute.set("entity", Long.valueOf(org.get("oid").toString()));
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
        }
        return Collections.emptyList();
    }

    /**
     * Withdraws distribution records across whole template groups. For the selected rows it
     * gathers, per template group, the organisation keys built by getOrgInfo. It then deletes
     * every record of the model whose template is in one of those groups and whose key is in that
     * group's set. So withdrawing an assignment from one template also withdraws the same
     * assignment from every template in its group. The success log lists only the numbers of the
     * selected rows.
     */
    public static void deleteDistRecord(Object[] rows, long modelId) {
        String selectFields = "id,template.id,template.number,template.group,entity.id," +
                "property.id,propertyvalue.id,range,isexcept";

        // HashMultimap keeps each key once per group, so repeated selections of the same
        // assignment collapse.
        Multimap<Long,String> groupOrgInfo=HashMultimap.create();

        DynamicObjectCollection docs = QueryServiceHelper.query(
                "bcm_templateassignrecord",
                selectFields,
                new QFilter[] {new QFilter("id", "in", rows)});
        // 按模板分组收集组织标识，同组模板中相同组织的下发记录一并删除
        docs.forEach(e->groupOrgInfo.put(e.getLong("template.group"),getOrgInfo(e)));


        DynamicObjectCollection sameGroupAssignRecords = QueryServiceHelper.query(
                "bcm_templateassignrecord",
                selectFields,
                new QFilter[] {
                        new QFilter("model", "=", modelId)
                        ,new QFilter("template.group", "in", groupOrgInfo.keySet())});

        Set<Long> ids = sameGroupAssignRecords.stream()
                .filter(e->groupOrgInfo.get(e.getLong("template.group")).contains(getOrgInfo(e)))
                .map(e->e.getLong("id"))
                .collect(Collectors.toSet());


        try (TXHandle tx = TX.required()) {
            try {
                // Deletion and the success log run inside the transaction; on any failure a FAIL
                // log is written, rollback is marked and the error is rethrown.
                DeleteServiceHelper.delete("bcm_templateassignrecord", new QFilter[] { new QFilter("id", "in", ids) });
                String numberstr = docs.stream().map(s -> s.getString("template.number")).collect(Collectors.joining(","));

                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), numberstr + " "+ ResultStatusEnum.SUCCESS.getName(),
                        Long.valueOf(modelId), "bcm_templateassignrecord");
            } catch (Throwable ex) {
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(), Long.valueOf(modelId),
                        "bcm_templateassignrecord");
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Builds the comparison key by concatenating entity id, property id, propertyvalue id, range
     * and isexcept with no separator. For example, entity 12, property 0, propertyvalue 0, range
     * "1" and isexcept "0" give "120010".
     */
    private static String getOrgInfo(DynamicObject e) {
        StringBuilder orgInfo=new StringBuilder(16);
        orgInfo.append(e.getLong("entity.id"));
        orgInfo.append(e.getLong("property.id"));
        orgInfo.append(e.getLong("propertyvalue.id"));

        orgInfo.append(e.getString("range"));
        orgInfo.append(e.getString("isexcept"));
        return orgInfo.toString();
    }


    /**
     * Produces the catalog maps for the tree: catalogs the user may see that hold templates or are
     * ancestors of one, narrowed to "root" plus the catalogs under catalogObj's preset prefix.
     * catalogObj must be non-null.
     */
    public static List<Map<String,String>> mergeTemplatecatalogList(DynamicObject catalogObj, long modelId, List<Long> noPermCatalogIds) {

        DynamicObjectCollection doc = getTemplatecatalogList(modelId, noPermCatalogIds);
        // 只保留挂有模板的分类及其上级分类
        doc = filterTemplatecatalogList(doc);
        // If catalogObj's long number matches no enum, the prefix is "" and startsWith("") keeps
        // every catalog.
        String catalogprefix = getCatalogPrefixByLongnumber(catalogObj.getString("longnumber"));

        List<Map<String,String>> clist = new ArrayList<>(10);
        // The order follows filterTemplatecatalogList's map iteration, not the longnumber order of
        // the query; traverseTemplateTree links nodes through parentid, not through list order.
        doc.stream().filter(s->s.getString("longnumber").equals("root") || s.getString("longnumber").startsWith(catalogprefix)).forEach(p -> {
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
     * Reads the model's catalogs of the paper-template catalog type, ordered by longnumber. Ids in
     * noPermCatalogIds are excluded only when that list is non-empty.
     */
    public static DynamicObjectCollection getTemplatecatalogList(long modelId, List<Long> noPermCatalogIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter ftype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
        if (CollectionUtils.isNotEmpty(noPermCatalogIds)) {
            filter.and("id","not in",noPermCatalogIds);
        }
        QFilter[] filters = new QFilter[] { filter, ftype };
        String selectFields = "id,parent,name,longnumber";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_papertemplatecatalog", selectFields, filters, orderBys);
    }


    /**
     * Keeps each catalog whose long number is a prefix of the long number of some catalog that
     * directly holds a template. That is the catalog itself plus its ancestors. For example, if
     * templates exist only under a.b.c, then a, a.b and a.b.c are kept and a.d is dropped. The
     * returned collection is new and follows HashMap iteration order.
     */
    public static DynamicObjectCollection filterTemplatecatalogList(DynamicObjectCollection docs) {
        // Keyed by longnumber; when two rows share one, the later row replaces the earlier.
        Map<String, DynamicObject> allMap = docs.stream().collect(Collectors.toMap(s->s.getString("longnumber"), s->s, (s1, s2)->s2));
        // 能够直接挂载模板的分类
        QFilter filter = new QFilter("templatecatalog.id", "in", docs.stream().map(s->s.getLong("id")).collect(Collectors.toSet()));
        QFilter[] filters = new QFilter[] { filter };
        String selectFields = "templatecatalog.id,templatecatalog.longnumber";
        String orderBys = "templatecatalog.longnumber";
        //1.查询挂有模板的分类
        DynamicObjectCollection directCatalog = QueryServiceHelper.query("bcm_papertemplate", selectFields, filters, orderBys);
        //2.去掉重复的能够直接挂载的目录
        List<DynamicObject> distinctdirectCatalog = directCatalog.stream()
                .collect(Collectors.collectingAndThen(Collectors
                        .toCollection(()->new TreeSet<>(Comparator.comparing(o->o.getLong("templatecatalog.id")+o.getString("templatecatalog.longnumber")))),ArrayList::new));
        // toMap would throw on a repeated catalog id; the TreeSet step above keeps one row per id
        // and longnumber string, so each id appears once here.
        Map<Long, String> directMap = distinctdirectCatalog.stream().collect(Collectors.toMap(s -> s.getLong("templatecatalog.id"), s -> s.getString("templatecatalog.longnumber")));
        //3.保留长编码是挂有模板分类长编码前缀的分类
        return allMap.entrySet().stream().filter(s->directMap.entrySet().stream().anyMatch(t-> t.getValue().startsWith(s.getKey()))).map(v->{
            return v.getValue();
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * Maps each found template id to its id/name/number/status row; ids with no row are absent
     * from the map.
     */
    public static Map<Long, DynamicObject> getTemplateStatus(Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        Map<Long, DynamicObject> result = new HashMap<>(primaryKeyValues.length);
        // 加载所有数据
        DynamicObjectCollection dos = QueryServiceHelper.query("bcm_papertemplate", "id,name,number,status", qfBuilder.toArray());
        for (DynamicObject object : dos) {
            result.put(object.getLong("id"), object);
        }
        return result;
    }

    /**
     * Sets status to isEnable on the given templates whose status differs and returns the ids it
     * refused. The first set holds templates with no effective date (checked only when
     * isCheckEffectiveDate is true). The second holds, when enabling with "1", templates whose
     * group has no bcm_tmplscenario row in their model. A template can appear in both sets.
     * Templates already at the target status are neither changed nor reported.
     */
    public static Pair<Set<Long>, Set<Long>> updateTemplateStatus(String isEnable, Object[] primaryKeyValues, boolean isCheckEffectiveDate) {
        Set<Long> unEffectiveDate = new HashSet<>(10);
        Set<Long> unTmplScene = new HashSet<>(10);

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        qfBuilder.add("status", "!=", isEnable);
        // 加载所有数据
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_papertemplate", getSelectParams(isCheckEffectiveDate), qfBuilder.toArray());
        List<DynamicObject> needUpdate = new ArrayList<>(16);
        Arrays.stream(dos).forEach(p -> {
            boolean isUpdate = true;
            // effectivedate is loaded only when the check is on (see getSelectParams), matching
            // this guard.
            if (isCheckEffectiveDate && p.get("effectivedate") == null) {
                isUpdate = false;
                unEffectiveDate.add(p.getLong("id"));
            }

            // One existence query per template; the scenario is looked up by the template's model
            // and group.
            boolean exists = QueryServiceHelper.exists("bcm_tmplscenario",
                    new QFilter[]{new QFilter("model", "=", p.getLong("model.id")),
                            new QFilter("groupid", "=", p.getLong("group"))});
            if (!exists && "1".equals(isEnable)) {
                isUpdate = false;
                unTmplScene.add(p.getLong("id"));
            }
            if (isUpdate) {
                p.set("status", isEnable);
                p.set("modifier", RequestContext.get().getUserId());
                p.set("modifytime", TimeServiceHelper.now());
                needUpdate.add(p);
            }
        });
        // Saves only when at least one template passed both checks.
        if (needUpdate.size() > 0) {
            SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
        }
        return Pair.onePair(unEffectiveDate, unTmplScene);
    }

    /**
     * Selects the extra fields, including effectivedate, only when the effective-date check needs
     * them.
     */
    private static String getSelectParams(boolean isCheckEffectiveDate) {
        if (isCheckEffectiveDate) {
            return "model.id,number,name,versionnumber,status,effectivedate,modifier,modifytime,group";
        }
        return "model.id,status,modifier,modifytime,group";
    }

    /**
     * Keeps, for each template number, only the row with the highest versionnumber and removes the
     * rest from the given collection in place, so the collection must support removeIf. For
     * example, number N with versions 1.0 and 2.0 keeps only 2.0. Because List.sort is stable, a
     * tie keeps the row that came first.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                tmpList.sort((o1, o2) -> -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber")));
                passes.add(tmpList.get(0).getLong("id"));
            }
        });
        templateColls.removeIf(t -> !passes.contains(t.getLong("id")));
    }

    /**
     * 复制模板
     */
    public static ResultBox copyTemplate(String foucusId, Object[] ids) {
        String templateType = getTemplateType(foucusId);
        // Only templates of the adjustment catalog type are copied; for any other catalog
        // ResultBox.of() is returned without copying.
        if (TemplateCatalogEnum.PRTADJUST.getTemplatetype().equals(templateType)) {
            return copyAdjustPaperTemplate(ids);
        }
        return ResultBox.of();
    }

    /**
     * 检查模板分类操作权限
     */
    private static ResultBox checkTemplateCatalogPerm(DynamicObject[] templates) {
        ResultBox result = ResultBox.of();
        if (templates != null && templates.length > 0) {
            // 模板所属模型
            String modelId = templates[0].getString("model.id");
            // 判断当前用户是否有对应模型“管理范围”根节点权限
            boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                    Long.parseLong(RequestContext.get().getUserId()), modelId);
            if (!adminUserBol) {
                //获取当前用户无权限或只读的模板分类
                ArrayListMultimap<String, Long> tmplCatalogPermMap = PermClassEntityHelper
                        .getPermissionMapBatch("bcm_papertemplatecatalog", modelId,
                                RequestContext.get().getUserId());
                // ArrayListMultimap.get returns an empty list for a missing key, never null, so
                // the contains calls below get a list.
                List<Long> noPerms = tmplCatalogPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
                List<Long> readonlyPerm = tmplCatalogPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue());
                //获取权限分类中无权限权限类
                ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper
                        .getPermissionMapBatch("bcm_papertemplate", modelId,
                                RequestContext.get().getUserId());
                List<Long> notmplPerms = tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());

                // Per-template checks run only when some catalog is no-permission or read-only,
                // or some permission class is no-permission.
                if (!CollectionUtils.isEmpty(noPerms) || !CollectionUtils.isEmpty(readonlyPerm)
                        || !CollectionUtils.isEmpty(notmplPerms)){
                    for (DynamicObject template : templates) {
                        //模板所在分类无权限或只读
                        if (noPerms.contains(template.getLong("templatecatalog.id"))
                                || readonlyPerm.contains(template.getLong("templatecatalog.id"))) {
                            result.addError(String.format(ResManager.loadKDString("当前模板分类【%1$s %2$s】您仅有“只读”权限，不能进行此操作。",
                                    "PaperTemplateService_1", "fi-bcm-business", new Object[0]), template.getString("number"), template.getString("name")));
                        } else {
                            //无权限类
                            if (notmplPerms.contains(template.getLong("permclass.id"))){
                                result.addError(String.format(ResManager.loadKDString("模板为【%1$s %2$s】的权限类无权。",
                                        "PaperTemplateService_1", "fi-bcm-business", new Object[0]), template.getString("number"), template.getString("name")));
                            }
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * 复制调整报表
     */
    private static ResultBox copyAdjustPaperTemplate(Object[] ids) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_papertemplate");
        DynamicObject[] templates = BusinessDataServiceHelper.load(ids, dataEntityType);
        ResultBox resultBox = checkTemplateCatalogPerm(templates);
        if (resultBox.isNotSuccess()) {
            return resultBox;
        }
        // The model id comes from the first template, as in the permission check.
        long modelId = templates[0].getLong("model.id");
        Set<Long> groupIds = Arrays.stream(templates)
                .map(e -> e.getLong("group"))
                .collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> groupTmplSceneMap =
                PaperTemplateHelper
                        .findTmplScene(modelId, PaperTemplateTypeEnum.PRTADJUST, groupIds)
                        .stream()
                        .collect(Collectors.groupingBy(e -> e.getLong("groupid")));
        List<DynamicObject> newTmplSceneList = new ArrayList<>(16);
        if (templates != null && templates.length > 0) {
            CloneUtils cloneUtils = new CloneUtils(true, true);
            Map<Long, DynamicObject> copyMap = new HashMap<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject newDy = (DynamicObject) cloneUtils.clone(dataEntityType, template);
                newDy.set("id", GlobalIdUtil.genGlobalLongId());
                newDy.set("creator", RequestContext.get().getUserId());
                newDy.set("createtime", TimeServiceHelper.now());

                // 生成一个新的分组，并替换
                long newGroupId = GlobalIdUtil.genGlobalLongId();
                newDy.set("group", newGroupId);
                newDy.set("modifytime", null);
                newDy.set("modifier", null);
                //权限类置成空
                newDy.set("permclass", null);

                newDy.set("status", "0");
                String name = newDy.getString("name") + "_copy";
                // Name and number are cut to 50 characters after the suffix is added: a
                // 48-character name becomes 53 long and keeps its first 50, ending in "_co".
                newDy.set("name", name.length() > 50 ? name.substring(0, 50) : name);
                // 重命名，防止名称一致
                String number = newDy.getString("number") + "_copy";
                number = number.length() > 50 ? number.substring(0, 50) : number;
                newDy.set("number", number);
                newDy.set("description",
                        String.format(ResManager.loadKDString("%1$s(来源复制%2$s)", "PaperTemplateService_2",
                                "fi-bcm-business", new Object[0]), newDy.getString("description"), template.getString("number")));

                // The entry rows of the clone get their ids cleared so they are not shared with
                // the source's rows.
                newDy.getDynamicObjectCollection("commembentry")
                        .stream()
                        .forEach(e -> e.set("id", null));
                newDy.getDynamicObjectCollection("spreadmembentry")
                        .stream()
                        .forEach(e -> e.set("id", null));
                // Keyed by the new id: versions of one template share a number, and each copy is
                // kept.
                copyMap.put(newDy.getLong("id"), newDy);

                // Scenario rows are looked up by the source template's group and re-pointed to the
                // copy's new group; a group with no scenario rows copies none.
                List<DynamicObject> oldTmplSceneList = groupTmplSceneMap.get(template.getLong("group"));
                if (CollectionUtils.isNotEmpty(oldTmplSceneList)) {
                    for (DynamicObject oldDyn : oldTmplSceneList) {
                        DynamicObject newTmplSceneDy =
                                BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
                        newTmplSceneDy.set("id", GlobalIdUtil.genGlobalLongId());
                        newTmplSceneDy.set("model", oldDyn.getLong("model.id"));
                        newTmplSceneDy.set("scenario", oldDyn.getLong("scenario.id"));
                        newTmplSceneDy.set("scope", oldDyn.getString("scope"));
                        newTmplSceneDy.set("groupid", newGroupId);
                        newTmplSceneDy.set("isexcept", oldDyn.getString("isexcept"));
                        newTmplSceneDy.set("type", oldDyn.getString("type"));
                        newTmplSceneList.add(newTmplSceneDy);
                    }
                }
            }
            // Colliding numbers must be resolved before saving, since the number query below only
            // sees rows already in the table.
            resetSampleNumber(copyMap);
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(copyMap.values().toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(newTmplSceneList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    // The transaction is rolled back and the error is rethrown as KDBizException
                    // built from ThrowableHelper.toString(e).
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
            resultBox.setData(copyMap);
        }
        return resultBox;
    }

    /**
     * 重置编码
     */
    private static void resetSampleNumber(Map<Long, DynamicObject> copyMaps) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate",
                "number",
                new QFilter[]{new QFilter("number", "in", copyMaps.values().stream().map(c -> c.getString("number")).collect(Collectors.toSet()))});
        if (query.isEmpty()) {
            return;
        }
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyyMMddHHmmss");
        String dateStr = simpleDateFormat.format(new Date());
        query.stream()
                .map(e -> e.getString("number"))
                .forEach(e -> {
                    // Every copy with a colliding number takes the new number, so the next pass
                    // queries the updated numbers; a number already changed is not matched again.
                    copyMaps.values().stream().filter(c -> e.equals(c.getString("number"))).forEach(c -> {
                        c.set("number", e.length() <= 35 ? e + dateStr : e.substring(0, 35) + dateStr);
                    });
                });
        resetSampleNumber(copyMaps);
    }


    /**
     * Moves the selected templates and all versions in their groups to the target catalog. A user
     * without root permission on the model gets a KDBizException if the target catalog is
     * no-permission or read-only for them. The save and the batch operation log run in the
     * callback passed to moveAllVersion2Catalog.
     */
    public static void moveTemplateForCatalog(long modelId, long templateCatalogId, Collection<Object> ids){
        // 校验移动目标分类是否可写
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
                Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> tmplCatalogPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(modelId),
                            RequestContext.get().getUserId());
            if (tmplCatalogPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()).contains(templateCatalogId)
                    || tmplCatalogPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()).contains(templateCatalogId)){
                throw new KDBizException(ResManager.loadKDString("选择的目标模板分类无权或只读。",
                        "PaperTemplateService_3", "fi-bcm-business", new Object[0]));
            }
        }

        // 加载选中的模板
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        final DynamicObject[] selectedData = BusinessDataServiceHelper.load("bcm_papertemplate",
                "number,name,group", qfBuilder.toArray());
        List<String> msg = new ArrayList<>(selectedData.length);
        // The map step also fills msg with one log line per selected template while collecting the
        // distinct group ids.
        Set<Object> groupIds = Arrays.stream(selectedData)
                .map(p -> {
                    msg.add(p.getString("number") + " " + p.getString("name") + "," + OpItemEnum.COPY.getName() + ResultStatusEnum.SUCCESS.getName());
                    return p.get("group");
                })
                .collect(Collectors.toSet());

        moveAllVersion2Catalog(ids, modelId, templateCatalogId, groupIds, dos -> {
            SaveServiceHelper.save(dos);
            OperationLogUtil.batchWriteOperationLog(OpItemEnum.COPY.getName(),
                    msg,
                    modelId,
                    "bcm_papertemplate");
        });
    }

    /**
     * Sets templatecatalog on the templates that share a group with the selection or are in ids,
     * as combined by QFBuilder, then hands them to consumer. The consumer is not called when
     * nothing is loaded. groupIds is modified.
     */
    public static void moveAllVersion2Catalog(Collection<Object> ids,
                                              long modelId,
                                              long templateCatalogId,
                                              Set<Object> groupIds,
                                              Consumer<DynamicObject[]> consumer
                                              ) {
        // Group 0 is removed, because "group in 0" would match every template in the model that
        // has no group.
        groupIds.remove(0L);
        QFBuilder qfBuilderG = new QFBuilder("model", "=", modelId)
                .add("group", "in", groupIds)
                .or("id", "in", ids);
        final DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_papertemplate", "templatecatalog", qfBuilderG.toArray());
        for(DynamicObject dynamicObject: dos){
            dynamicObject.set("templatecatalog", templateCatalogId);
        }
        if(dos.length > 0){
            consumer.accept(dos);
        }
    }

    /**
     * Returns the template's spreadtype, or "1" when no template has that id.
     */
    public static String querySpreadType(long id) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate",
                "spreadtype",
                new QFilter[]{new QFilter("id", "=", id)});
        return Optional.ofNullable(dynamicObject)
                .map(dy -> dy.getString("spreadtype"))
                .orElse("1");
    }


    /**
     * Calls consumer with the template number and the relation type id once for each row the query
     * returns, for templates that reference any of the given relation types.
     */
    public static void checkRelationTypeUsed(Collection<Long> relationTypeIds, BiConsumer<String/*tempNumer*/, Long/*invrelationtypeid*/> consumer){
        String baseData = "invrelationtype.fbasedataid";
        QFBuilder qfBuilder = new QFBuilder(baseData, "in", relationTypeIds);
        String selectFields = String.join(",", baseData, "number");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", selectFields, qfBuilder.toArray());
        for(DynamicObject dynamicObject : query){
            String paperNumber = dynamicObject.getString("number");
            long relationTypeId = dynamicObject.getLong(baseData);
            consumer.accept(paperNumber, relationTypeId);
        }
    }

    /**
     * 查询模板的关系类型，按模板分组
     */
    public static Map<Long, List<DynamicObject>> buildTemp2RelationBy(Set<Long> tempIds){
        String selectFields = String.join(",",
                "invrelationtype.pkid",
                "invrelationtype", "invrelationtype.fbasedataid",
                "invrelationtype.fbasedataid.number",
                "invrelationtype.fbasedataid.name",
                "invrelationtype.fbasedataid.categorized");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate",
                selectFields,
                new QFBuilder("id", "in", tempIds).toArray());
        return query.stream().collect(Collectors.groupingBy(dy->dy.getLong("invrelationtype")));
    }

    public static String getDefaultRelationTypeNumber(Long templateId){
        // Cached in ThreadCache under a key per template id, so repeated calls in one thread reuse
        // the first answer.
        return ThreadCache.get("inv_DefaultRelationType" + templateId, () -> {
            List<DynamicObject> relationTypes = buildTemp2RelationBy(Sets.newHashSet(templateId)).getOrDefault(templateId, Collections.emptyList());
            if (relationTypes.isEmpty()) {
                return "";
            }
            // The first relation type row in query order is taken as the default; "" when the
            // template has none.
            DynamicObject dynamicObject = relationTypes.get(0);
            String defaultRelationType = dynamicObject.getString("invrelationtype.fbasedataid.number");
            return defaultRelationType;
        });
    }

    /**
     * Reports whether any existing template uses the given extended members through
     * bcm_invsheetacclayout. As a side effect it deletes layout rows that point to templates no
     * longer present. For example, if layouts reference templates 1 and 2 and only 1 exists, the
     * layouts of 2 are deleted and true is returned.
     */
    public static boolean existsByExtMem(Collection<Long> extMemIds) {
        QFilter invQf = new QFilter("extdimid", "in", extMemIds);
        DynamicObjectCollection layouts = QueryServiceHelper.query("bcm_invsheetacclayout", "template", new QFilter[]{invQf});
        Set<Long> templateIds = layouts.stream().map(dy->dy.getLong("template")).collect(Collectors.toSet());
        DynamicObjectCollection templateDys = QueryServiceHelper.query("bcm_papertemplate", "id", new QFBuilder("id", "in", templateIds).toArray());
        Set<Long> templatePresentIds = templateDys.stream().map(dy->dy.getLong("id")).collect(Collectors.toSet());

        // 已经不存在的模板，删除掉无效的数据
        templateIds.removeAll(templatePresentIds);
        if(!templateIds.isEmpty()){
            DeleteServiceHelper.delete("bcm_invsheetacclayout", new QFBuilder("template", "in", templateIds).toArray());
        }
        return !templatePresentIds.isEmpty();
    }
}
