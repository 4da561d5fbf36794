/*
 * Builds display trees from flat query rows or cached member nodes: organization trees,
 * business-rule catalog trees, template catalog trees, cycle-table trees and dimension member
 * trees. Most builders group rows by parent id, pick the row whose parent is "0" (or 0L) as root,
 * and recurse to attach children with setParent/addChild, composing display names from number,
 * name, currency or a storage-type label. Template and cycle-table trees load templates through
 * ITemplateQuery and an optional ITemplateCollectionFilter, hang them under catalog nodes, then
 * run checkInvalidNode and invalidTempTreeNode in that order, so empty catalogs are first marked
 * and then left out of a copied tree. getCommitTemplate computes per-cycle-table committed/total
 * counts that are appended to cycle-table node names.
 */
package kd.fi.bcm.business.tree;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.tree.bizrule.BizRuleCatalogTreeNode;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class TreeBuilder {

  private static final String NUMBER   = "number";
  private static final String SEQ      = "sequence";
  private static final String PARENT   = "parent";
  private static final String STORAGE_TYPE   = "storagetype";
  private static final String IS_LEAF   = "isleaf";
  private static final String FI_BCM_BUSINESS = "fi-bcm-business";
  /**
   * Account member fields copied onto nodes as properties, read only by buildDimensionTreeNode
   * when building a sync tree whose first row has number "Account".
   */
  private static List<String> properties = Arrays.asList("accounttype", "exchange", "drcrdirect",
      "aggoprt");

  /**
   * 生成组织树
   *
   * @param rootNodeList
   * @return
   */
  public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, OrgTreeNode root, String showType) {
    // Delegates with isCsl false, so every child row is kept; the result is a new root built from
    // the rows, or null when no row has parent_id "0".
    return getOrgTreeRoot(rootNodeList, showType, false);
  }


  /**
   * 生成业务规则目录树
   *
   * @param ruleLCollection 规则集合
   * @param root 根

   */
  public static BizRuleCatalogTreeNode getBizRuleCatalogTree(
      DynamicObjectCollection ruleLCollection,
      BizRuleCatalogTreeNode root, String showType) {

    // Groups rows by parent id so each node finds its children with one lookup instead of
    // rescanning the collection; rows keep their input order inside a group.
    Map<Long, List<DynamicObject>> nodeMap = new HashMap<>(16);
    for (DynamicObject ruleObj : ruleLCollection) {
      long parentId = ruleObj.getLong("parent");
      List<DynamicObject> list = nodeMap.getOrDefault(parentId, new ArrayList<>(10));
      list.add(ruleObj);
      nodeMap.put(parentId, list);
    }
    DynamicObject rootNode = null;
    // Only the first row with parent 0 becomes the root; any further top-level rows are never
    // reached. With no such row the method returns null.
    if (nodeMap.get(0L) != null) {
      rootNode = nodeMap.get(0L).get(0);
    }
    if (rootNode == null) {
      return null;
    }
    return createBizRuleCatalogNode(rootNode, null, nodeMap, showType);
  }

  /**
   * Depth-first recursion: creates the node, links it to its parent, then builds each child from
   * the parent-id map. Recursion depth equals tree depth and relies on the parent links forming a
   * tree.
   */
  private static BizRuleCatalogTreeNode createBizRuleCatalogNode(DynamicObject nodeDynaObj,
      BizRuleCatalogTreeNode parentNode,
      Map<Long, List<DynamicObject>> nodeMap, String showType) {
    long id = nodeDynaObj.getLong("id");
    String name = nodeDynaObj.getString("name");
    String number = nodeDynaObj.getString("number");
    BizRuleCatalogTreeNode currentNode = new BizRuleCatalogTreeNode(String.valueOf(id), name);

    // The catalog number is kept as node data, while the id string is the node id and the name is
    // the label.
    currentNode.setData(number);
    currentNode.SetIsOpened(true);
    if (parentNode != null) {
      currentNode.setParent(parentNode);
      parentNode.addChild(currentNode);
    }
    // A missing map entry means the node has no children and stays a leaf.
    List<DynamicObject> childrenList = nodeMap.get(id);
    if (childrenList != null && !childrenList.isEmpty()) {
      for (DynamicObject childObj : childrenList) {
        createBizRuleCatalogNode(childObj, currentNode, nodeMap, showType);
      }
    }
    return currentNode;
  }



  /**
   * 生成模型组织合并方案未设置互抵方案组织树
   *
   * @param rootNodeList
   * @param showType 显示类型
   * @return
   */
  public static OrgTreeNode getOrgCslTree(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
    // With isCsl true, leaf children are filtered in createNode through isShareAndNotLeafEntity;
    // with false the call behaves like getOrgTree.
    return getOrgTreeRoot(rootNodeList, showType, isCsl);
  }

  private static OrgTreeNode getOrgTreeRoot(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
    // Keys are parent_id strings, so the root lookup below uses the string "0", not a number.
    Map<String, List<DynamicObject>> nodeMap = new HashMap<>(16);
    for (DynamicObject node : rootNodeList) {
      String parentId = node.getString("parent_id");
      List<DynamicObject> list = nodeMap.get(parentId);
      if (list == null) {
        list = new ArrayList<>(10);
        nodeMap.put(parentId, list);
      }
      list.add(node);
    }
    DynamicObject rootNode = null;
    // The first row under "0" is taken as the root; null is returned when there is none.
    if (nodeMap.get("0") != null) {
      rootNode = nodeMap.get("0").get(0);
    }
    if (rootNode == null) {
      return null;
    }
    return createNode(rootNode, null, nodeMap, showType, isCsl);
  }

  /**
   * Builds one organization node and its subtree recursively; the parent link is set before
   * children are added, and the node name is rewritten after its children are known.
   */
  private static OrgTreeNode createNode(DynamicObject map, OrgTreeNode parentNode,
      Map<String, List<DynamicObject>> nodeMap, String showType, boolean isCsl) {
    String id = map.getString("id");
    String name = map.getString("name");
    String number = map.getString("number");
    String storageType = map.getString("storagetype");
    String currencyName = map.getString("currency.name");
    //判断显示名称
    String formatName = formatDisplayName(showType, name, number, currencyName);
    OrgTreeNode curNode = new OrgTreeNode(id, formatName, number, storageType, formatName);
    List<DynamicObject> list = nodeMap.get(id);
    curNode.SetIsOpened(true);
    if (parentNode != null) {
      curNode.setParent(parentNode);
      parentNode.addChild(curNode);
    }
  // 如果是互抵方案设置处数据，判断是否是共享且非叶子节点。
    if (list != null) {
      // Children are visited in row order; each kept child recurses with the same showType and
      // isCsl.
      for (DynamicObject dnm : list) {
        // 如果是共享这些绑定的是因子节点
        if (isCsl && dnm.getBoolean("isleaf") && !isShareAndNotLeafEntity(dnm, isCsl)) {
          // 如果不需要显示即不添加子；
          continue;
        }
        createNode(dnm, curNode, nodeMap, showType, isCsl);
      }
      // Only nodes that have a child group get a count, and it counts children actually added,
      // e.g. "1001 HQ CNY(3)"; if every leaf was skipped the suffix is "(0)".
      curNode.setName(curNode.getFinalname() + "(" + curNode.getChildSize() + ")");
    }
    return curNode;

  }

  /**
   * Returns false at once unless storage type equals "3"; otherwise runs one database query per
   * call, so a large level of such leaves issues one query each.
   */
  private static boolean isShareAndNotLeafEntity(DynamicObject dyn, boolean isCsl) {
    String share = "3";
    boolean flag = false;
    if (!share.equals(dyn.getString(STORAGE_TYPE))) {
      return flag;
    }
    // The row must carry a loaded "model" reference, since its primary key is read directly.
    QFilter modelFilter = new QFilter("model", "=", dyn.getDynamicObject("model").getPkValue());
    QFilter numberFilter = new QFilter(NUMBER, "=", dyn.getString(NUMBER));
    // Matches members of the same model and number whose isleaf flag is "0", i.e. non-leaf entries
    // in the entity member tree.
    QFilter leafFilter = new QFilter(IS_LEAF, "=", "0");
    DynamicObjectCollection cols = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf",
            new QFilter[]{modelFilter, numberFilter, leafFilter});
    // 这里获取查询数据根据是否共享获取是否找到非子节点
    if (cols!= null && cols.size() > 0 && isCsl) {
      flag = true;
    }
    return flag;
  }

  /**
   * 组装节点名称(3:编号 名称  2:名称 币别  4:编号 名称 币别)
   *
   * @param showType 展现类型
   * @param name 名称
   * @param number 编号
   * @param currencyName 币别名称
   * @return
   */
  public static String formatDisplayName(String showType, String name, String number,
                                         String currencyName) {
    String formatName = name;
    // Empty or null showType falls back to "4". Example: showType "4", number "1001", name "HQ",
    // currency "CNY" gives "1001 HQ CNY", or "1001 HQ" with no currency; "3" never shows currency;
    // any other code, such as "1", leaves the bare name.
    showType = StringUtils.isEmpty(showType) ? "4" : showType;
    switch (showType) {
      case "2":
        formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName :
            name;
        break;
      case "3":
        formatName = number + " " + name;
        break;
      case "4":
        formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " "
            + currencyName : number + " " + name;
        break;
      default:
        // 没有找到，什么都不做，默认entityname
        break;
    }

    return formatName;
  }

  /**
   * 获取模板树，树节点是模板目录
   *
   * @param templatecatalogList
   * @param root
   * @param templateColls 框架实体节点集合
   * @return
   */
  @Deprecated
  public static TemplateTreeNode getTemplateTree(DynamicObjectCollection templatecatalogList,
      TemplateTreeNode root, DynamicObjectCollection templateColls, String showType) {
    // Uses the template rows exactly as given, without the version filtering and invalid-node
    // pruning done by getTemplateTreeNew.
    return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
  }

  /**
   * 获取模板树，子节点是循环表
   *
   * @param templatecatalogList 模板目录
   * @param root 根
   * @param query 框架实体查询条件
   * @param showType 展示模式
   * @param tmplFilter 模板过滤器
   * @param modelId
   * @param orgIds
   * @param qFilter
   * @param rTempIds
   * @param isEcCurrency
   * @param org_curr
   * @param currencyfilter
   * @param isFromReportQuery
   * @return 模板树
   */
  public static TemplateTreeNode getCycleTablesTree(DynamicObjectCollection templatecatalogList,
                                                    TemplateTreeNode root, ITemplateQuery query, String showType, ITemplateCollectionFilter tmplFilter, Long modelId,
                                                    Set<Long> orgIds, QFilter qFilter, Set<Long> rTempIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> org_curr,
                                                    QFilter currencyfilter, boolean isFromReportQuery) {
    // Templates are indexed by id so cycle-table nodes can resolve their template ids in constant
    // time.
    DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);
    Map<Long, DynamicObject> templateMaps = new HashMap<>(templateColls.size());
    templateColls.forEach(tp -> {
      templateMaps.put(tp.getLong("id"), tp);
    });

    // Maps each cycle table id to the template ids configured under it for this model.
    Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, null);

    Map<Long, Set<Long>> orgCtTemplateMap = new HashMap<>(16);
    // Null showType defaults to "2", which prefixes numbers to catalog and template names.
    showType = showType == null ? "2" : showType;
    // Besides returning committed/total pairs, this call fills orgCtTemplateMap, which
    // getCycleTablesTreeRoot reads next, so it must run first.
    Map<Long, Pair<Integer, Integer>> commitTemplate = getCommitTemplate(orgIds, qFilter, cycleTablesDetail, orgCtTemplateMap, rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery);
    root = getCycleTablesTreeRoot(false, templatecatalogList, root, templateMaps, showType, cycleTablesDetail, commitTemplate, orgCtTemplateMap, orgIds);

    // Marking must finish before the copy, since invalidTempTreeNode keeps only nodes still
    // flagged valid.
    checkInvalidNode(root);
    TemplateTreeNode newRoot = invalidTempTreeNode(root);
    return newRoot;
  }

  /**
   *获取模板的提交的组织情况
   *
   * @param orgIds
   * @param qFilter
   * @param cycleTablesDetail
   * @param orgCtTemplateMap
   * @param rTempIds
   * @param isEcCurrency
   * @param org_curr
   * @param currencyfilter
   * @param isFromReportQuery
   * @return Map<Long, Pair<Integer, Integer>>
   */
  public static Map<Long, Pair<Integer, Integer>> getCommitTemplate(Set<Long> orgIds, QFilter qFilter,
                                                                    Map<Long, Set<Long>> cycleTablesDetail, Map<Long, Set<Long>> orgCtTemplateMap, Set<Long> rTempIds,
                                                                    boolean isEcCurrency, Map<Long, Pair<Long, String>> org_curr, QFilter currencyfilter, boolean isFromReportQuery) {
    Map<Long, Pair<Integer, Integer>> map = new HashMap<>(16);
    Set<Long> templateSet = new HashSet<>(16);
    // Returns an empty map when there is no cycle-table detail, no org currency entries or no
    // currency filter; org_curr must be non-null because isEmpty is called on it.
    if (cycleTablesDetail == null || cycleTablesDetail.isEmpty() || org_curr.isEmpty() || currencyfilter == null) {
      return map;
    }
    // ctSet collects every cycle table id and templateSet every configured template id, both used
    // as query filters below.
    Set<Long> ctSet = new HashSet<>(cycleTablesDetail.size());
    for (Map.Entry<Long, Set<Long>> entry : cycleTablesDetail.entrySet()) {
      ctSet.add(entry.getKey());
      templateSet.addAll(entry.getValue());
    }
    // Outside report query the caller's rTempIds set is narrowed in place to templates whose usage
    // is FORWEAVE, and that narrowed set is used for all later filtering.
    if (!isFromReportQuery) {
      DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", "id",
          new QFilter[]{new QFilter("id", "in", rTempIds),
              new QFilter("usage", "=", TemplateUsageEnum.FORWEAVE.getValue())}); // 取得合并模板id集合
      rTempIds.clear();
      dynamicObjects.forEach(dyo -> rTempIds.add(dyo.getLong("id")));
    }
    templateSet = templateSet.stream().filter(templateId -> rTempIds.contains(templateId)).collect(Collectors.toSet());
    QFilter orgFilter = new QFilter("entity", "in", orgIds);
    QFilter ctFilter = new QFilter("cycletable", "in", ctSet);
    // Only cycle-table reports in COMPLETE or COMMIT status contribute org-specific template
    // lists.
    QFilter statusFilter = new QFilter("cycletabstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
    // 获取当前组织下的循环表报表集合
    DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport",
            "id,currency.id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template",
            new QFilter[]{qFilter, orgFilter, ctFilter, statusFilter, currencyfilter});
    // 这些组织和循环表的下一集模板的集合
    Map<Pair<Object, Object>, Set<Long>> orgCtMap = new HashMap<>(cycleTablesDetail.size());
    if (objects != null) {
      for (DynamicObject object : objects) {
        long orgId = object.getLong("entity.id");
        // When isEcCurrency is set, a report counts only if its currency id equals the p1 currency
        // recorded for its organization; without the flag every report counts.
        boolean isTrueCurr = !isEcCurrency || (isEcCurrency && org_curr.get(orgId) != null && org_curr.get(orgId).p1 == object.getLong("currency.id"));
        if (isTrueCurr) {
          DynamicObjectCollection objectCollection = object.getDynamicObjectCollection("report_entry");
          if (CollectionUtils.isNotEmpty(objectCollection)) {
            Set<Long> templateList = new HashSet<>(objectCollection.size());
            objectCollection.forEach(dynamicObject -> templateList.add(dynamicObject.getLong("template.id")));
            long ctId = object.getLong("cycletable.id");
            // orgCtTemplateMap accumulates, per cycle table, the union of report templates across
            // all organizations, which getTemplateTreeForCT later uses in place of the configured
            // list.
            if (!orgCtTemplateMap.containsKey(ctId)) {
              orgCtTemplateMap.put(ctId, new HashSet<>(16));
            }
            orgCtTemplateMap.get(ctId).addAll(templateList);
            // orgCtMap records each (organization, cycle table) pair's own template list, used
            // below to decide which committed reports count.
            orgCtMap.put(Pair.onePair(orgId, ctId), templateList);
            // 循环表的分子0和分母是模板的总数
            map.put(ctId, Pair.onePair(0, templateList.size()));
          }
        }
      }
    }
    // Cycle tables with no qualifying report get a denominator equal to their configured templates
    // still present in rTempIds, e.g. configured {1,2,3} with rTempIds {1,2} gives (0,2).
    cycleTablesDetail.entrySet().forEach(entry -> {
      Set<Long> templates = entry.getValue().stream().filter(id -> rTempIds.contains(id)).collect(Collectors.toSet());
      if (!map.containsKey(entry.getKey())) {
        // 如果这个循环表下没有模板在map中set为0，0
        map.put(entry.getKey(), Pair.onePair(0, templates.size()));
      }
    });
    // 获取所有汇总的组织的模板集合
    QFilter tempFilter = new QFilter("template", "in", templateSet);
    QFilter tempStatusFilter = new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status());
    // Loads reports in COMMIT status for the selected organizations and the retained templates;
    // each matching row can raise a numerator by one.
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity", "id,entity,template,reportstatus,currency",
            new QFilter[]{qFilter, orgFilter, tempFilter, currencyfilter, tempStatusFilter});
    //判断是否提交对应的组织
    cycleTablesDetail.entrySet().forEach(entry -> {
      if (dynamicObjects == null || dynamicObjects.isEmpty()) {
        return;
      }
      dynamicObjects.forEach(dynamicObject -> {
        long orgId = dynamicObject.getLong("entity");
        boolean isTrueCu = !isEcCurrency || (isEcCurrency && org_curr.get(orgId) != null && dynamicObject.getLong("currency") == org_curr.get(orgId).p1);
        if (isTrueCu) {
          Pair<Long, Long> pair = Pair.onePair(orgId, entry.getKey());
          Pair<Integer, Integer> twoPair = map.get(entry.getKey());
          // Without an org-specific report list, a committed row counts when its template is
          // configured under the cycle table; with one, the template must be in both that list and
          // the configured set.
          if (orgCtMap == null || orgCtMap.isEmpty() || !orgCtMap.containsKey(pair) || orgCtMap.get(pair) == null) {
            if (entry.getValue().contains(dynamicObject.getLong("template"))) {
              // Example: pair (0,2) and committed rows for templates 1 and 2 of the same
              // organization end as (2,2).
              map.put(entry.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
            }
          } else {
            if (orgCtMap.get(pair).contains(dynamicObject.getLong("template")) && entry.getValue().contains(dynamicObject.getLong("template"))) {
              map.put(entry.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
            }
          }
        }
      });
    });


    return map;
  }

  /**
   * Two modes share one loop: with ishaveroot false it looks for catalog rows with parent "0" and
   * builds a root from each; with true it attaches rows whose parent equals the current node id
   * and recurses into them.
   */
  private static TemplateTreeNode getCycleTablesTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList,
                                                         TemplateTreeNode parent, Map<Long, DynamicObject> templateMaps, String showType, Map<Long, Set<Long>> cycleTablesDetail,
                                                         Map<Long, Pair<Integer, Integer>> ctMap, Map<Long, Set<Long>> orgCtTemplateMap, Set<Long> orgIds) {
    for (Iterator<DynamicObject> iter = templatecatalogList.iterator(); iter.hasNext(); ) {
      DynamicObject map = iter.next();
      // In root mode each parent-"0" row replaces the local parent, so with several such rows the
      // last one built is returned.
      if (!ishaveroot) {
        if (map.getString(PARENT).equals("0")) {
          parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
          parent.SetIsOpened(true);
          // Templates are attached before sub-catalogs, so a node's template children come first
          // in its child list.
          getTemplateTreeForCT(parent, templateMaps, showType, cycleTablesDetail, orgCtTemplateMap);
          getCycleTablesTreeRoot(true, templatecatalogList, parent, templateMaps, showType, cycleTablesDetail, ctMap, orgCtTemplateMap, orgIds);
        }
      } else if (map.getString(PARENT).equals(parent.getId())) {
        TemplateTreeNode child = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString(NUMBER), false);
        getTemplateTreeForCT(child, templateMaps, showType, cycleTablesDetail, orgCtTemplateMap);
        getCycleTablesTreeRoot(true, templatecatalogList, child, templateMaps, showType, cycleTablesDetail, ctMap, orgCtTemplateMap, orgIds);
        child.setParent(parent);
        // The committed/total suffix is shown only when exactly one organization is selected and
        // the node has children.
        if (child.getChildren() != null && !child.getChildren().isEmpty() && orgIds.size() == 1) {
          String name = child.getFinalname();
          if ("2".equals(showType)) {
            name = child.getNumber() + " " + name;
          }
          // The catalog node id is read as a cycle table id; only nodes present in ctMap get a
          // suffix, e.g. "CT01 Sales(2/3)" with showType "2".
          Pair<Integer, Integer> pair = ctMap.get(LongUtil.toLong(child.getId()));
          if (pair != null) {
            child.setName(name + "(" + pair.p1 + "/" + pair.p2 + ")");
          }
        }
        parent.addChild(child);
        // A parent is opened whenever one of its children is not a leaf.
        if (!child.isLeaf()) {
          parent.SetIsOpened(true);
        }
      }
    }
    return parent;
  }






  /**
   * 获取模板树
   *
   * @param templatecatalogList
   * @param root
   * @param query 框架实体查询条件
   * @return
   */
  public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList,
      TemplateTreeNode root, ITemplateQuery query, String showType, ITemplateCollectionFilter tmplFilter) {

    DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);

    // Root mode is used, so the passed-in root is replaced by the catalog row with parent "0".
    root = getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
    //经典模板 应用模板可能会变化，拖拽后标记无效的节点
    checkInvalidNode(root);
    //无效节点剔除
    TemplateTreeNode newRoot = invalidTempTreeNode(root);
    return newRoot;
  }

  /**
   * 无效节点剔除
   * @param invalidRoot
   * @return
   */
  public static TemplateTreeNode invalidTempTreeNode(TemplateTreeNode  invalidRoot){
    // Builds a pruned copy rather than editing the marked tree; the new root starts as a catalog
    // node and takes its fields from the old root.
    TemplateTreeNode  newRoot = new TemplateTreeNode(invalidRoot.getId(), invalidRoot.getName(), invalidRoot.getNumber(), false);
    invaildTreeNode(true,newRoot,invalidRoot);
    return newRoot;
  }

  /**
   * 无效节点剔除
   *
   * @param isRoot
   * @param parentNode
   * @param currNode
   */
  public static void invaildTreeNode(boolean isRoot,TemplateTreeNode parentNode,TemplateTreeNode currNode ){
    TemplateTreeNode child = null;
    TemplateTreeNode pNode = parentNode;
    //根节点
    if(isRoot){
       // The root is always copied, even when it was marked invalid.
       cloneTemplateNode(parentNode,currNode);
    }else{
      // An invalid node is skipped, but its children are still visited with the current parent, so
      // any valid descendants attach to the nearest copied ancestor.
      if(currNode.isIsvalid()){
        child = new TemplateTreeNode(currNode.getId(), currNode.getName(), currNode.getNumber(), currNode.isIstemplate());
        cloneTemplateNode(child,currNode);
        parentNode.addChild(child);
        pNode = child;
      }
    }

    // Children are visited in their original order, so sibling order is kept in the copy.
    for (ITreeNode<?> c : currNode.getChildren()) {
      invaildTreeNode(false,pNode,(TemplateTreeNode)c);
    }
  }

  /**
   * 将节点的属性复制到目标节点（不含子节点）
   * @param node
   */
  private static void cloneTemplateNode(TemplateTreeNode parentNode, TemplateTreeNode node) {
    // Copies fields only; child lists are not copied, and the parent reference is taken from the
    // source node as is.
    parentNode.setId(node.getId());
    parentNode.setName(node.getName());
    parentNode.setNumber(node.getNumber());
    parentNode.setIstemplate(node.isIstemplate());
    parentNode.setIsvalid(node.isIsvalid());
    parentNode.setUsage(node.getUsage());
    parentNode.setParent(node.getParent());
    parentNode.setData(node.getData());
    parentNode.setDetailData(node.getDetailData());
    parentNode.setRootid(node.getRootid());
    parentNode.SetIsOpened(node.isOpened());
  }
  /**
   * 标记无效节点：没有子节点的目录及子节点全部无效的目录
   * @param root
   */
  public static void checkInvalidNode(TemplateTreeNode root){
    // A catalog with no children is marked invalid; anything else is visited recursively first, so
    // child flags are settled before the parent is checked below.
    for (Iterator<ITreeNode<Object>> it = root.getChildren().iterator(); it.hasNext(); ) {
      TemplateTreeNode child = (TemplateTreeNode) it.next();
      // 非模板且没有子节点的目录节点
      if (!child.isIstemplate() && child.getChildren().isEmpty()) {
        child.setIsvalid(false);
      } else{
        //是目录  再调
        checkInvalidNode(child);
      }
    }
    // Template nodes are never marked invalid here; a catalog stays valid only while at least one
    // child is still valid, and a childless catalog is marked invalid too.
    if(!root.isIstemplate()){
      boolean isNotAllValid =root.getChildren().stream().anyMatch(c-> ((TemplateTreeNode)c).isIsvalid());
      if (!isNotAllValid){
        root.setIsvalid(false);
      }
    }
  }

  public static DynamicObjectCollection getTempTreeDynamicObjects (ITemplateQuery query,
      ITemplateCollectionFilter tmplFilter){
    // Selector, filter and order all come from the query object, so callers control which template
    // fields are present.
    DynamicObjectCollection templateColls = QueryServiceHelper.query(
        "bcm_templateentity",
        query.getSelector(),
        query.getFilter(),
        query.getOrder()
    );
    if (CollectionUtils.isNotEmpty(templateColls)) {
      // Version filtering runs first and only on a non-empty result; the caller's filter then sees
      // the reduced collection.
      TemplateUtil.filterVersionTemplateTree(templateColls);
    }

     // 过滤模板
    if(tmplFilter != null){
      // The filter edits the collection in place; its return value is not used.
      tmplFilter.filter(templateColls);
    }

    return templateColls;
  }

  /**
   * 获取模板树
   *
   * @param templatecatalogList
   * @param root
   * @return
   */
  public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList,
      TemplateTreeNode root, String showType) {
    // With an empty template collection only catalog nodes are built, and no invalid-node pruning
    // runs, so empty catalogs stay in the tree.
    DynamicObjectCollection templateColls = new DynamicObjectCollection();

    root = getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
    return root;
  }

  private static TemplateTreeNode getTemplateTreeRoot(boolean ishaveroot,
      DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
      DynamicObjectCollection templateColls, String showType) {
    for (Iterator<DynamicObject> iter = templatecatalogList.iterator(); iter.hasNext();) {
      DynamicObject map = iter.next();

      // In root mode every row is skipped by the continue below unless its parent is "0"; that row
      // becomes the returned root.
      if (!ishaveroot) { // 当根节点的子节点集合是空或者没有根节点
        if (map.getString(PARENT).equals("0")) {
          parent = new TemplateTreeNode(map.getString("id"), map.getString("name"),
              map.getString(NUMBER), false);
          parent.SetIsOpened(true);
          getTemplateTree(parent, templateColls, showType);
          // Recursion goes through getTemplateCatalogTreeRoot, which forwards to this method
          // unchanged.
          getTemplateCatalogTreeRoot(true, templatecatalogList, parent, templateColls, showType);
        }
        continue;
      }
      // 获取所有子节点
      if (map.getString(PARENT).equals(parent.getId())) {
        TemplateTreeNode child;
        // Only showType "2" prefixes the number; "1" and any other value use the plain name.
        if ("1".equals(showType)) {
          child = new TemplateTreeNode(map.getString("id"), map.getString("name"),
              map.getString(NUMBER), false);
        } else if ("2".equals(showType)) {
          child = new TemplateTreeNode(map.getString("id"),
              map.getString(NUMBER) + " " + map.getString("name"), map.getString(NUMBER), false);
        } else {
          child = new TemplateTreeNode(map.getString("id"), map.getString("name"),
              map.getString(NUMBER), false);
        }
        // Templates of this catalog are attached before its sub-catalogs are built.
        getTemplateTree(child, templateColls, showType);
        getTemplateCatalogTreeRoot(true, templatecatalogList, child, templateColls, showType);
        child.setParent(parent);
        parent.addChild(child);
        if (!child.isLeaf()) {
          parent.SetIsOpened(true);
        }
      }
    }
    return parent;
  }

  private static TemplateTreeNode getTemplateCatalogTreeRoot(boolean ishaveroot,
      DynamicObjectCollection templatecatalogList, TemplateTreeNode parent,
      DynamicObjectCollection templateColls, String showType) {
    return getTemplateTreeRoot(ishaveroot, templatecatalogList, parent, templateColls, showType);
  }
  private static void getTemplateTreeForCT(TemplateTreeNode cycleTableNode, Map<Long, DynamicObject> templateMaps, String showType, Map<Long, Set<Long>> cycleTablesDetail, Map<Long, Set<Long>> orgCtTemplateMap) {
    // Nothing is attached when there is no cycle-table detail.
    if (cycleTablesDetail == null || cycleTablesDetail.isEmpty()) {
      return;
    }

    cycleTablesDetail.entrySet().forEach(entry -> {
      // Only the entry whose key equals this node's id is used; the loop acts as a lookup by id.
      if (!cycleTableNode.getId().equals(Long.toString(entry.getKey()))) {
        return;
      }
      Set<Long> templateIds = entry.getValue();
      if (templateIds == null || templateIds.isEmpty()) {
        return;
      }
      // When report data gave this cycle table its own template set, that set replaces the
      // configured ids.
      if (!orgCtTemplateMap.isEmpty() && orgCtTemplateMap.get(entry.getKey()) != null) {
        templateIds = orgCtTemplateMap.get(entry.getKey());
      }

      for (Long templateId : templateIds) {
        // Template ids filtered out earlier (absent from templateMaps) produce no node.
        if (!templateMaps.containsKey(templateId) || templateMaps.get(templateId) == null) {
          continue;
        }
        DynamicObject dot = templateMaps.get(templateId);
        TemplateTreeNode template = null;
        String id = dot.getString("id");
        String name = dot.getString("name");
        String number = dot.getString(NUMBER);
        if ("1".equals(showType)) {
          template = new TemplateTreeNode(id, name, number, true);
        } else if ("2".equals(showType)) {
          template = new TemplateTreeNode(id, number + " " + name, number, true);
        } else {
          template = new TemplateTreeNode(id, name, number, true);
        }
        template.setParent(cycleTableNode);
        template.setUsage(dot.getString("usage"));
        cycleTableNode.addChild(template);
        cycleTableNode.SetIsOpened(true);
      }
    });
  }
  private static void getTemplateTree(TemplateTreeNode templatecatalog,
      DynamicObjectCollection templateColls, String showType) {
    for (Iterator<DynamicObject> iter = templateColls.iterator(); iter.hasNext();) {
      DynamicObject dot = iter.next();
      // The templatecatalog field may be a reference object or a plain id depending on the
      // selector, so the id is read from the matching path.
      boolean isDyna =(dot.get("templatecatalog")) instanceof DynamicObject;
      // Every template row is compared with this catalog, so each catalog scans the whole template
      // collection.
      if (templatecatalog.getId().equals(isDyna?dot.getString("templatecatalog.id"):dot.getString("templatecatalog"))) {
        TemplateTreeNode template = null;
        String id = dot.getString("id");
        String name = dot.getString("name");
        String number = dot.getString(NUMBER);
        if ("1".equals(showType)) {
          template = new TemplateTreeNode(id, name, number, true);
        } else if ("2".equals(showType)) {

          template = new TemplateTreeNode(id, number + " " + name, number, true);
        } else {
          template = new TemplateTreeNode(id, name, number, true);
        }
        template.setParent(templatecatalog);
        template.setUsage(dot.getString("usage"));
        templatecatalog.addChild(template);
        templatecatalog.SetIsOpened(true);
      }
    }

  }

  /**
   * Builds a dimension tree in two passes: first creates every node with its parent id held
   * temporarily in data, then sorts by dseq and links each node to its parent.
   */
  public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList) {
    Map<String, DimensionTreeNode> allTreeNodeMap = new HashMap<>(16);
    DimensionTreeNode childNode = null;
    DimensionTreeNode firstNode = null;
    for (DynamicObject node : rootNodeList) {

      childNode = new DimensionTreeNode(node.getString("id"), node.getString("name"),
          node.getString(NUMBER), node.getString(STORAGE_TYPE), node.getString("copyfrom"),
          node.getString("member.id"), node.getInt("share"), node.getInt("level"),
          node.getInt("dseq"), node.getBoolean(IS_LEAF), false, false, node.getString("longnumber"));
      // The parent id rides in data only until linking; it is cleared below.
      childNode.setData(node.getString(PARENT));
      // Display name is number, name and storage label, e.g. "1001 Cash（存储）" for storage type "2".
      childNode.setName(childNode.getNumber() + " " + childNode.getName()
          + getStorage(childNode.getStoragetype()));
      // Only the first row with parent "0" becomes the root; later parent-"0" rows are kept as
      // ordinary nodes and later fall back to the root.
      if (firstNode == null && node.getString(PARENT).equals("0")) {
        firstNode = childNode;
      } else {
        allTreeNodeMap.put(node.getString("id"), childNode);
      }
    }
    DimensionTreeNode pNode = null;
    if (firstNode != null) {
      firstNode.SetIsOpened(true);
      firstNode.setParent(null);
    }
    List<DimensionTreeNode> allTreeNode = new ArrayList<DimensionTreeNode>(allTreeNodeMap.values());
    // Sorting by dseq before linking makes each node's children appear in ascending dseq.
    Collections.sort(allTreeNode, getNodeDseqComparator());

    for (DimensionTreeNode node : allTreeNode) {

      String pId = (String) node.getData();
      // Nodes whose parent is not in the map attach to the root; this covers the root's own
      // children, since the root is never put in the map.
      if (!allTreeNodeMap.containsKey(pId)) {
        pNode = firstNode;
      } else {
        pNode = allTreeNodeMap.get(pId);
      }
      // With no root row, nothing is linked and null is returned.
      if (pNode != null) {
        pNode.addChild(node);
      }
      node.setData(null);
    }
    return firstNode;
  }

  /**
   * DimensionTreeNode排序(根据dseq升序)
   * @return
   */
  public static Comparator getNodeDseqComparator() {
    // Orders by dseq ascending using the difference of the two values.
    Comparator comparator = new Comparator<DimensionTreeNode>() {
      @Override
      public int compare(DimensionTreeNode o1, DimensionTreeNode o2) {
        int dseq = o1.getDseq() - o2.getDseq();
        return dseq;
      }
    };
    return comparator;
  }

  public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList,
      DimensionTreeNode root) {
    // "0" marks rows whose parent is the top of the dimension.
    return getDimensionTree(rootNodeList, root, "0");
  }

  /**
   * 生成维度树
   *
   * @param rootNodeList
   * @param root
   * @param rootParentId
   * @return
   */
  public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList,
      DimensionTreeNode root, String rootParentId) {
    return getDimensionTreeRoot(rootNodeList, root, rootParentId, false);
  }

  /**
   * 同步成员树生成
   *
   * @param rootNodeList
   * @param root
   * @param rootParentId
   * @return
   */
  public static DimensionTreeNode getDimensionTree4Sync(DynamicObjectCollection rootNodeList,
      DimensionTreeNode root, String rootParentId) {

    return getDimensionTreeRoot(rootNodeList, root, rootParentId, true);
  }

  private static DimensionTreeNode getDimensionTreeRoot(DynamicObjectCollection rootNodeList,
      DimensionTreeNode parent, String rootParentId, boolean fromSync) {
    // The first row's number is read as the dimension number, so the collection must not be empty.
    Iterator<DynamicObject> iter = rootNodeList.iterator();
    Map<String, DimensionTreeNode> IdNodeMap = new HashMap<>(rootNodeList.size());
    Multimap<String, String> parent2ChildMap = ArrayListMultimap.create();
    String rootId = rootParentId;
    String dimensionNumber = rootNodeList.get(0).getString(NUMBER);
    while (iter.hasNext()) {
      DynamicObject map = iter.next();
      String childId = map.getString("id");
      DimensionTreeNode child = buildDimensionTreeNode(map, dimensionNumber, fromSync);
      IdNodeMap.put(childId, child);
      Long parentId;
      // 父成员字段可能是id，也可能是关联对象，故此处兼容
      if (map.get(PARENT) instanceof DynamicObject) {
        parentId = map.getLong("parent.id");
      } else {
        parentId = map.getLong(PARENT);
      }
      // A null, 0 or rootParentId parent makes the row the root; with several such rows the last
      // one wins.
      if (parentId == null || parentId == 0 || String.valueOf(parentId).equals(rootParentId)) {

        rootId = childId;

      } else {
        // 此处可能存在根节点不唯一情况
        parent2ChildMap.put(String.valueOf(parentId), childId);

      }
    }

    // With no parent-child links there is a single node, which is returned as the opened root.
    if (parent2ChildMap.size() == 0) {//单根/已有唯一根时直接返回，不去循环数据
      parent = IdNodeMap.get(rootId);
      parent.SetIsOpened(true);
      parent.setParent(null);
      return parent;
    }
    // asMap groups children by parent id; children are added in row order for each parent.
    for (Map.Entry<String, Collection<String>> entry : parent2ChildMap.asMap().entrySet()) {
      DimensionTreeNode parentNode = IdNodeMap.get(entry.getKey());
      // A parent id with no loaded row is skipped, so its children stay detached from the tree.
      if (parentNode == null) {
        // 此时树生成不正常
        continue;
      }

      for (String childId : entry.getValue()) {
        parentNode.addChild(IdNodeMap.get(childId));
      }
      // 若父节点与记录的rootId相同，则替换
      if (entry.getKey().equals(rootId)) {
        parent = parentNode;
        parent.SetIsOpened(true);
        parent.setParent(null);
      }
    }

    return parent;
  }

  public static DimensionTreeNode buildDimensionTreeNode(DynamicObject memberDy, String rootNumber,
      boolean fromSync) {
    DimensionTreeNode treeNode = new DimensionTreeNode(memberDy.getString("id"),
        memberDy.getString("name"), memberDy.getString(NUMBER),
        memberDy.getString(STORAGE_TYPE), memberDy.getString("copyfrom"),
        memberDy.getString("member.id"), memberDy.getInt("share"), memberDy.getInt("level"),
        memberDy.getInt("dseq"), memberDy.getBoolean(IS_LEAF), false, false,
        memberDy.getString("longnumber"));

    // For an Account sync tree the name stays raw and the listed account fields are copied when
    // non-null; all other cases decorate the name with number and storage label instead.
    if ("Account".equals(rootNumber) && fromSync) {
      for (String field : properties) {
        if (memberDy.get(field) != null) {
          treeNode.setProperty(field, memberDy.get(field));
        }
      }
    } else {
      treeNode.setName(
          treeNode.getNumber() + " " + treeNode.getName() + getStorage(treeNode.getStoragetype()));
    }
    return treeNode;
  }

  /**
   * 成员树关闭所有节点
   *
   * @param root
   * @return
   */
  public static ITreeNode<Object> setOpen(ITreeNode<Object> root) {
    // Breadth-first walk that closes every descendant; the root's own opened flag is not changed.
    Queue<ITreeNode<Object>> queue = new LinkedList<>();
    queue.addAll(root.getChildren());
    while (!queue.isEmpty()) {
      @SuppressWarnings("unchecked")
      AbstractTreeNode<Object> node = (AbstractTreeNode<Object>) queue.poll();
      node.SetIsOpened(false);
      List<ITreeNode<Object>> children = node.getChildren();
      if (children != null) {
        queue.addAll(children);
      }
    }
    return root;
  }

  private static String getStorage(String storagetype){
    // Maps storage codes "1" to "5" to localized labels; any other code returns null.
    switch (storagetype){
      case "1": return ResManager.loadKDString("（标签）","TreeBuilder_1",FI_BCM_BUSINESS, new Object[0]);
      case "2": return ResManager.loadKDString("（存储）","TreeBuilder_2",FI_BCM_BUSINESS, new Object[0]);
      case "3": return ResManager.loadKDString("（共享）","TreeBuilder_3",FI_BCM_BUSINESS, new Object[0]);
      case "4": return ResManager.loadKDString("（不共享）","TreeBuilder_0",FI_BCM_BUSINESS, new Object[0]);
      case "5": return ResManager.loadKDString("（动态计算）","TreeBuilder_4",FI_BCM_BUSINESS, new Object[0]);
      default: return null;
    }
  }

  /**
   * Hook that removes templates from the collection in place; it runs after version filtering.
   */
  public interface ITemplateCollectionFilter{
     void filter(DynamicObjectCollection templateColls);
  }

  /**
   * Query settings for template loading; the default selector returns templatecatalog both as a
   * reference and as an id, and rows sort by sequence then number.
   */
  public interface ITemplateQuery{
    default String getSelector(){
      return "id,number,name,templatecatalog,templatecatalog.id,usage,versionnumber,group";
    }
    QFilter[] getFilter();
    default String getOrder(){
      return "sequence,number";
    }

  }

  public static OrgTreeNode createOrgTreeNode(long modelId, boolean showNoMergeOrg, Map<String, List<Long>> noMergeOrgNodes, IDNumberTreeNode root, String showType, Long cslShemeId, boolean isCsl, boolean isOpened) {
    String modelNum = MemberReader.findModelNumberById(modelId);
    // Names from this map, keyed by org id, take precedence over cached node names.
    Map<Long, String> orgNameMap = EntityVersioningUtil.getRealOrgNameOnThread();
    String formatName = getFormatName(orgNameMap, showType, root, modelNum);
    OrgTreeNode rootTreeNode = new OrgTreeNode(root, formatName);
    // Only the root's direct children are filtered by consolidation scheme id; deeper levels are
    // not filtered by scheme.
    List<IDNumberTreeNode> validChildren = root.getChildren().stream().filter(
            node -> node.getProperty("cslscheme.id").equals(cslShemeId)).collect(Collectors.toList());
    createTreeNode(modelNum, orgNameMap, rootTreeNode, validChildren, noMergeOrgNodes, showNoMergeOrg,
            showType, isCsl, isOpened);
    return rootTreeNode;
  }

  private static String getFormatName(Map<Long, String> orgNameMap, String showType, IDNumberTreeNode root, String modelNum) {
    String currencyName = "";
    // Currency name comes from the cached currency member with that number; empty currency leaves
    // the name without it.
    if (org.apache.commons.lang.StringUtils.isNotEmpty(root.getCurrency())) {
      currencyName = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.CURRENCY.getNumber(),
              root.getCurrency()).getName();
    }
    String name = Optional.ofNullable(orgNameMap.get(root.getId())).orElseGet(root::getName);
    return formatDisplayName(showType, name, root.getNumber(), currencyName);
  }

  private static void createTreeNode(String modelNum, Map<Long, String> orgNameMap, OrgTreeNode treeNode,
                               List<IDNumberTreeNode> children, Map<String, List<Long>> need2RemoveNodes, boolean showNoMergeOrg, String showType,
                               boolean isCsl, boolean isOpened) {
    // This list is read without a default, unlike in removeNode, and is used when showNoMergeOrg
    // is set.
    List<Long> noMergeOrgNodes = need2RemoveNodes.get("noMergeNodeIds");
    long parentId = Long.parseLong(treeNode.getId());
    // 无权限的组织不显示
    if (removeNode(showNoMergeOrg, need2RemoveNodes, parentId)) {
      return;
    }
    treeNode.SetIsOpened(isOpened);

    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    // Sorts the given list in place by dSeq, so the order of that list itself changes.
    children.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
    // childSize starts at all children and drops by one per hidden child, giving the count shown
    // in the name.
    int childSize = children.size();
    for (IDNumberTreeNode node : children) {
      if (removeNode(showNoMergeOrg, need2RemoveNodes, node.getId())) {
        childSize--;
        continue;
      }
      OrgTreeNode childTreeNode = new OrgTreeNode(node, getFormatName(orgNameMap, showType, node, modelNum));
      childTreeNode.setParent(treeNode);
      treeNode.addChild(childTreeNode);
      // Leaves get their final name, with the no-consolidation label appended when they are in the
      // no-merge list and that list is shown.
      if (node.isLeaf()) {
        if (showNoMergeOrg && noMergeOrgNodes.contains(node.getId())) {
          childTreeNode.setName(String.format("%s(%s)", childTreeNode.getFinalname(),
                  ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
        } else {
          childTreeNode.setName(String.format("%s", childTreeNode.getFinalname()));
        }
      } else {
        // 模型组织合并方案未设置互抵方案组织列表展示本层引用本层共享叶子节点
        if (node.isLeaf() && isCsl) {
          if (isShareAndCopyFromNotLeaf(node)) {
            createTreeNode(modelNum, orgNameMap, childTreeNode, node.getChildren(), need2RemoveNodes, showNoMergeOrg, showType, isCsl, isOpened);
          }
        } else {
          // Non-leaf children recurse with the same options, so hiding rules apply at every depth.
          createTreeNode(modelNum, orgNameMap, childTreeNode, node.getChildren(), need2RemoveNodes, showNoMergeOrg, showType, isCsl, isOpened);
        }
      }
    }

    // Examples: "1001 HQ(2)" for two visible children, "1001 HQ(2)(不参与合并)" for a no-merge parent,
    // and no count when none are visible.
    if (showNoMergeOrg && noMergeOrgNodes.contains(parentId)) {
      if (childSize <= 0) {
        treeNode.setName(String.format("%s(%s)", treeNode.getFinalname(),
                ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
      } else {
        treeNode.setName(String.format("%s(%d)(%s)", treeNode.getFinalname(), childSize,
                ResManager.loadKDString("不参与合并", "TreeBuilder_5", FI_BCM_BUSINESS, new Object[0])));
      }
    } else {
      if (childSize <= 0) {
        treeNode.setName(String.format("%s", treeNode.getFinalname()));
      } else {
        treeNode.setName(String.format("%s(%d)", treeNode.getFinalname(), childSize));
      }
    }
  }
  /**
   * True only for a shared member whose base member was found and is not a leaf.
   */
  private static boolean isShareAndCopyFromNotLeaf(IDNumberTreeNode node) {
    if (!node.isShare()) {
      return false;
    }
    IDNumberTreeNode member = node.getBaseTreeNode();

    return member != IDNumberTreeNode.NotFoundTreeNode && !member.isLeaf();
  }

  /**
   * Missing keys count as empty lists; no-permission and version-filtered nodes are always hidden,
   * no-merge nodes only when showNoMergeOrg is false.
   */
  private static boolean removeNode(boolean showNoMergeOrg, Map<String, List<Long>> need2RemoveNodes, long parentId) {
    List<Long> noMergeOrgNodes = need2RemoveNodes.getOrDefault("noMergeNodeIds", new ArrayList<>());
    List<Long> noPermOrgNodes = need2RemoveNodes.getOrDefault("noPermNodeIds", new ArrayList<>());
    List<Long> filterVersionNodes = need2RemoveNodes.getOrDefault("filterVersionNodeIds", new ArrayList<>());
    return noPermOrgNodes.contains(parentId)
            || (!showNoMergeOrg && noMergeOrgNodes.contains(parentId))
            || filterVersionNodes.contains(parentId);
  }
}
