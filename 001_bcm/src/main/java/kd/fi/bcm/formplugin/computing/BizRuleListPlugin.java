/*
 * Drives a list page of business rules for one model. A catalog tree, built from the model's
 * process members, sits beside a bill list of rule-process rows. The page cache carries state
 * between events: the chosen model id, the focused node id, the serialized tree and the
 * hide-invalid flag. Choosing a model fills the cache and rebuilds the tree and list, clicking a
 * node stores its id and refreshes, and setFilter turns the cached state into list filters.
 * Toolbar buttons add, copy, delete, commit, enable, disable, sort, import, export or open related
 * pages. Deletes and commits run only from a confirm callback, and child forms report back through
 * closedCallBack.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 业务规则插件
 **/
public class BizRuleListPlugin extends AbstractBaseListPlugin implements IRefreshList {
    /**
     * Callback id for the delete confirmation; confirmCallBack matches it to run the actual
     * deletion.
     */
    private static final String DELETEBIZRULE_COMFIRM = "deletebizrule_comfirm";
    private static final String KEY_BIZRULECATALOG = "bizrulecatalog";
    private static final String KEY_BILLLISTAP = "billlistap";
    /**
     * Key used both in the page cache and in custom params passed between forms to carry the
     * current model id; afterCreateNewData reads it from the show parameter, and initTree,
     * modelChange and several openers read or pass it on.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    private static final String allocate_formid = "bcm_brallocate";
    /**
     * Callback id for the commit confirmation; confirmCallBack matches it to log, update
     * calculation status and commit.
     */
    private static final String commitbizrule_comfirm = "commitbizrule_comfirm";
    /**
     * Page-cache key under which beforeItemClick stores the serialized primary keys of the rows
     * selected at the moment of a toolbar click.
     */
    private static final String billlist_selected_idlist = "BILLLIST_SELECTED_IDLIST";
    /**
     * Page-cache key for the id of the tree node last clicked or set by initTree; "0" is the root
     * and "-1" the public library node, and setFilter, addBizRule and editBizRule all read it.
     */
    public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";
    /**
     * Catalog numbers whose tree nodes initTree records as a number-to-node-id map, serialized to
     * the page cache under can_add_biz_rule_catalog_map.
     */
    public static final Set<String> CAN_ADD_BIZRULE_CATALOG_SET = Sets.newHashSet(BizRuleCatalogEnum.Normal.getNumber(),
            BizRuleCatalogEnum.BFLY.getNumber(), BizRuleCatalogEnum.PC.getNumber(),
            BizRuleCatalogEnum.IRpt.getNumber(), BizRuleCatalogEnum.Tra.getNumber(),
            BizRuleCatalogEnum.CS.getNumber(), BizRuleCatalogEnum.EICA.getNumber(),
            BizRuleCatalogEnum.EIT.getNumber(), BizRuleCatalogEnum.EOE.getNumber(),
            BizRuleCatalogEnum.ECF.getNumber(), BizRuleCatalogEnum.EOther.getNumber(),
            BizRuleCatalogEnum.ADJ.getNumber(), BizRuleCatalogEnum.DADJ.getNumber(),
            BizRuleCatalogEnum.DEJE.getNumber());
    private static final String can_add_biz_rule_catalog_map = "canAddBizRuleCatalogMap";
    private static final String bar_import = "bar_import";
    private static final String bar_export = "bar_export";
    /**
     * Prefix of confirm callback ids built in billListHyperLinkClick in the form
     * "editbizrule|id|name|type" and parsed back in confirmCallBack.
     */
    private static final String EDIT_BIZRULE = "editbizrule";
    private static final String bar_copy = "bar_copy";

    @Override
    public void initialize() {
        // Points the filter container at the process entity so its search fields come from that
        // form, then hooks packageData on the list so every cell passes through the column
        // formatting below.
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.setBillFormId("bcm_bizrulealloprocess");
        fc.setTitle(new LocaleString(ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin")));
        BillList billList = this.getView().getControl("billlistap");
        billList.addPackageDataListener(this::packageData);
    }


    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);

        // The event source is the column being rendered; the switch picks formatting by column
        // key, and any column not listed keeps the value that super.packageData produced.
        String key = ((ColumnDesc) packageDataEvent.getSource()).getKey();
        switch (key){
            // Scenario column: the rule is loaded from cache and the names of its referenced
            // scenario records are joined with ';'. Entries with no referenced record are skipped,
            // so scenarios A, an empty entry and B give "A;B;". An empty collection leaves the
            // cell unchanged.
            case "bizrule.listscatalog": {
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(id,
                        "bcm_bizruleentity",
                        "id, name, number, scatalog");
                DynamicObjectCollection scenarios = rule.getDynamicObjectCollection("scatalog");
                if (!scenarios.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject scenario : scenarios) {
                        if (ObjectUtils.isEmpty(scenario.getDynamicObject("fbasedataid"))) {
                            continue;
                        }
                        stringBuilder.append(scenario.getDynamicObject("fbasedataid")
                                .getString("name")).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
                break;
            }

            // Template column: all allocations of this rule are read, and their nonzero
            // report-template groups and paper-template groups are collected separately. Only one
            // kind is looked up: report templates when any exist, otherwise paper templates.
            case "bizrule.listtemplate": {
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter = new QFilter("bizrule", "=", id);
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("bcm_brallocateentity",
                        "template.id,template.group,papertemplate.id,papertemplate.group", filter.toArray());
                List<Long> templateGroups = ruleCollection.stream().map(tem -> tem.getLong("template.group")).filter(groupId -> groupId != 0).collect(Collectors.toList());
                List<Long> papertemplateGroups = ruleCollection.stream().map(tem -> tem.getLong("papertemplate.group")).filter(groupId -> groupId != 0).collect(Collectors.toList());
                DynamicObjectCollection queryResult = null;
                if (CollectionUtils.isNotEmpty(templateGroups)) {
                    // Templates are limited to the current model and to the collected groups,
                    // ordered so that later rows of a group come after earlier ones.
                    QFBuilder qf = new QFBuilder("model", "=", getModelId());
                    qf.and("group", "in", templateGroups);
                    queryResult = QueryServiceHelper.query("bcm_templateentity", "id,name,group",
                            qf.toArray(), "sequence,number,versionnumber");
                } else if (CollectionUtils.isNotEmpty(papertemplateGroups)) {
                    QFBuilder qf = new QFBuilder("model", "=", getModelId());
                    qf.and("group", "in", papertemplateGroups);
                    queryResult = QueryServiceHelper.query("bcm_papertemplate", "id,name,group",
                            qf.toArray(), "sequence,number,versionnumber");
                }
                // No matching templates means the cell keeps its default value.
                if (queryResult == null || queryResult.isEmpty()) {
                    return;
                }
                // Maps group id to template name; when several templates share a group, each later
                // row overwrites the earlier one, so the last row in sequence, number and version
                // order supplies the group's name.
                Map<Long, String> newNameMap = new HashMap<>(16);
                for (DynamicObject query : queryResult) {
                    newNameMap.put(query.getLong("group"), query.getString("name"));
                }
                if (ruleCollection.isEmpty() || queryResult.isEmpty()) {
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                // Each allocation appends the names of its template group and its paper-template
                // group; groups absent from the map, including 0, add nothing. Two allocations in
                // group 7 named T render as "T;T;", since names are appended once per allocation.
                for (DynamicObject rule : ruleCollection) {
                    long group = rule.getLong("template.group");
                    String newName = newNameMap.get(group);
                    if (!StringUtils.isEmpty(newName)) {
                         stringBuilder.append(newName).append(';');
                    }
                    long group1 = rule.getLong("papertemplate.group");
                    String newName1 = newNameMap.get(group1);
                    if (!StringUtils.isEmpty(newName1)) {
                        stringBuilder.append(newName1).append(';');
                    }
                }
                packageDataEvent.setFormatValue(stringBuilder.toString());
                break;
            }
            // A rule with no stored type is shown with the script type's description; rows that
            // have a type keep their default display.
            case "bizrule.type": {
                String type = packageDataEvent.getRowData().getString("bizrule.type");
                if (StringUtils.isEmpty(type)) {
                    packageDataEvent.setFormatValue(BizRuleTypeEnum.SCRIPT.getDesc());
                }
            }
            default:
                break;
        }


    }

    @Override
    public String getModelSign() {
        // Property key of the model selector on this page; the same key is used with setValue and
        // getValue throughout.
        return "modelbd";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }


    private void addListeners() {
        addClickListeners("btnadd", "btndel", "btnedit");
        TreeView treeView = this.getControl(KEY_BIZRULECATALOG);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        FilterContainer fc = this.getControl("filtercontainerap");
        // Search clicks and pager clicks both just refresh the list, which re-runs setFilter with
        // the current cached state.
        fc.addSearchClickListener(evt -> refreshList());
        billList.addPagerClickListener(pagerClickEvent -> refreshList());
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id must be in the page cache before the refresh, because setFilter
                // builds the list filter from FOCUS_NODE_ID; clearing the selection drops rows
                // chosen under the previous node.
                BizRuleListPlugin.this.getPageCache().put(BizRuleListPlugin.FOCUS_NODE_ID, evt.getNodeId().toString());
                billList.clearSelection();
                BizRuleListPlugin.this.refreshList();
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without an app id on the show parameter, no model is resolved and the page is left as
        // created.
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            return;
        }
        // A model id passed by the caller wins and is saved as the user's selection; when it is
        // absent or "0", the user's last saved selection is used instead.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(modelCacheKey);
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "modelbd");
        } else {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }
        // Still no model: the filter 1 != 1 matches no row, so the list stays empty and a tip
        // tells the user that no model exists.
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            BillList billList = this.getView().getControl(KEY_BILLLISTAP);
            billList.setFilter(new QFilter("1", "!=", 1));
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        } else {
            // Sets the selector first, then modelChange caches the id and loads the tree and list
            // for it.
            this.getModel().setValue("modelbd", modelId);
            modelChange(modelId);
        }
    }


    private void modelChange(String modelId) {
        // The id must be cached before refreshTree, because initTree parses it from the page cache
        // with Long.parseLong; a non-numeric id throws NumberFormatException here and there.
        getPageCache().put(modelCacheKey, modelId);
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        fp.setFilter(filter);
        // The filter parameter limits the list to rows of this model; selection is cleared so no
        // row from the old model stays selected.
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.setFilterParameter(fp);
        billList.clearSelection();
        refreshTree();
        refreshList();
    }


    @Override
    public void refreshList() {
        BillList billList = getControl(KEY_BILLLISTAP);
        // Reloading the list makes the framework call setFilter again, so any change to the cached
        // node, tree or hide flag takes effect here.
        billList.refresh();
    }

    /**
     * Depth-first walk over the flat tree list that appends the ids of all descendants of nodeId,
     * each child before its own children. Tree 1→{2,3}, 2→{4} started at "1" yields [2,4,3]. Every
     * map must have a "parentid" entry or the equals call throws NullPointerException.
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList,  allChildNodeList);
            }
        }
    }

    /**
     * Tests whether a non-leaf node holds anything. For each direct child in list order, a leaf
     * child (isleaf "true", case-insensitive) is added and ends the scan; a non-leaf child
     * contributes all of its descendants. The result is empty only when the node has no leaf child
     * and none of its non-leaf children has descendants.
     */
    private void queryAllChildNodeListByIsleaf(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                if (Boolean.parseBoolean(map.get("isleaf"))) {
                    allChildNodeList.add(map.get("id"));
                    return;
                }
                queryAllChildNodeList(map.get("id"), treeList,  allChildNodeList);
            }
        }
    }

    private void refreshTree() {
        TreeView tree = getControl(KEY_BIZRULECATALOG);
        // Old nodes are deleted first so the rebuild in initTree does not add a second copy of the
        // tree.
        tree.deleteAllNodes();
        initTree();
    }

    private void refreshTree4Click() {
        // The focused id is read before the rebuild because initTree resets FOCUS_NODE_ID to "0"
        // whenever it meets a top-level member.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        refreshTree();
        //集团和报表中展开上一次点击的节点
        if (isCM() || isRPT()) {
            if (StringUtils.isNotEmpty(nodeId)) {
                getPageCache().put(FOCUS_NODE_ID, nodeId);
                TreeView tree = getControl(KEY_BIZRULECATALOG);
                tree.treeNodeClick("", nodeId);
                TreeNode bizrulecatalog = new TreeNode("", nodeId, "");
                tree.focusNode(bizrulecatalog);
            }
        }
    }

    private void initTree() {
        // Root node of the catalog tree; it gets id "0" only when some member has parent "0", then
        // its text and children are filled below.
        TreeNode bizrulecatalog = new TreeNode();
        long modelid = Long.parseLong(getPageCache().get(modelCacheKey));
        String selectFields = "id,name,number,parent,isleaf,isbizrule";
        QFilter modelFilter = new QFilter("model", "=", modelid);
        // Members of the process tree for this model, ordered by dseq so siblings keep their
        // configured order.
        DynamicObjectCollection processObjs = QueryServiceHelper.query("bcm_processmembertree", selectFields,
                modelFilter.toArray(), "dseq");
        //移除非业务规则节点且叶子节点
        processObjs.removeIf(processObj -> !processObj.getBoolean("isbizrule") && processObj.getBoolean("isleaf"));
        Map<String, String> canAddBizRuleCatalogMap = new HashMap<>(16);
        // tmpList is a flat string view of every remaining member, including isleaf, used only for
        // the descendant searches below; the displayed list is built separately and omits isleaf.
        List<Map<String, String>> tmpList = processObjs.stream().map(processObj -> {
            StringBuilder nameBuilder = new StringBuilder();
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", processObj.getString("id"));
            memberMap.put("number", processObj.getString("number"));
            // Display name is "name(number)", so name Sales with number S01 shows as "Sales(S01)".
            memberMap.put("name", nameBuilder.append(processObj.getString("name")).append("(").append(processObj.getString("number")).append(")").toString());
            memberMap.put("parentid", processObj.getString("parent"));
            memberMap.put("isleaf", processObj.getString("isleaf"));
            return memberMap;
        }).collect(Collectors.toList());
        List<String> notContains = new ArrayList<>();
        //特殊处理节点及子节点去除
        for (DynamicObject dynamicObject : processObjs) {
            String number = dynamicObject.getString("number");
            String id = dynamicObject.getString("id");
            boolean isleaf = dynamicObject.getBoolean("isleaf");
            if (Arrays.asList("TCF", "BPNone", "TARPT", "DIF").contains(number)) {
                queryAllChildNodeList(id, tmpList, notContains);
                notContains.add(id);
            //非叶子节点 下没有子节点，也去除
            } else if (!isleaf) {
                List<String> tmpNoChildNodeList = new ArrayList<>(16);
                queryAllChildNodeListByIsleaf(id, tmpList, tmpNoChildNodeList);
                if (tmpNoChildNodeList.isEmpty()) {
                    notContains.add(id);
                }
            }
        }
        List<Map<String, String>> treeList = new ArrayList<>(10);
        // 公共库节点
        Map<String,String> memberByCommonLibMap = new HashMap<>(4);
        memberByCommonLibMap.put("id","-1");
        memberByCommonLibMap.put("number","commonlib");
        memberByCommonLibMap.put("name",ResManager.loadKDString("公共库(None)",
                "BizRuleListPlugin_12","fi-bcm-formplugin"));
        memberByCommonLibMap.put("parentid","0");
        treeList.add(memberByCommonLibMap);
        for (DynamicObject dynamicObject : processObjs) {
            StringBuilder sb = new StringBuilder();
            Map<String, String> memberMap = new HashMap<>(16);
            String nodeId = dynamicObject.getString("id");
            //移除特殊处理节点及其子节点
            if (notContains.contains(nodeId)) {
                continue;
            }
            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", sb.append(dynamicObject.getString("name")).append("(").append(dynamicObject.getString("number")).append(")").toString());
            memberMap.put("parentid", dynamicObject.getString("parent"));
            treeList.add(memberMap);
            // A member hanging directly on "0" makes the root id "0" and resets both the focused
            // node and the root node id in the page cache to "0"; addBizRule compares against that
            // root id.
            if ("0".equals(dynamicObject.get("parent").toString())) {
                bizrulecatalog.setId("0");
                getPageCache().put(FOCUS_NODE_ID, "0");
                getPageCache().put("rootnodeid", "0");
            } else {
                //记录可新增业务规则的分类
                if (CAN_ADD_BIZRULE_CATALOG_SET.contains(dynamicObject.getString("number"))) {
                    canAddBizRuleCatalogMap.put(dynamicObject.getString("number"),dynamicObject.getString("id"));
                }
            }
        }

        bizrulecatalog.setParentid("");
        bizrulecatalog.setText(ResManager.loadKDString("规则分类", "BizRuleListPlugin_13", "fi-bcm-formplugin"));
        // Stored as JSON so the number-to-id map survives between requests in the page cache.
        getPageCache().put(can_add_biz_rule_catalog_map,JSON.toJSONString(canAddBizRuleCatalogMap));

        // treeList always holds at least the public library node, so the serialized tree is always
        // cached here; setFilter returns an empty list while this entry is missing.
        if (!treeList.isEmpty()) {
            getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        }
        // The hierarchy under root "0" is built from treeList, fully expanded, then added to the
        // control and focused.
        BCMTreeUtils.setEntryNode(bizrulecatalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(bizrulecatalog);
        TreeView tree = getControl(KEY_BIZRULECATALOG);
        tree.addNode(bizrulecatalog);
        tree.focusNode(bizrulecatalog);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // When validator() returns false, no property change is handled at all.
        if (!validator()) {
            return;
        }
        String name = e.getProperty().getName();
        switch (name) {
            case "modelbd": {
                // A cleared selector gives null, and the cached model id is put back instead of
                // leaving the page without a model. Re-selecting the same model returns early so
                // the tree and list are not rebuilt.
                String modelId = UserSelectUtil.getF7SelectId(getView(), "modelbd");
                if (modelId == null) {
                    this.getModel().setValue("modelbd", getPageCache().get(modelCacheKey));
                    break;
                }
                if (modelId.equals(getPageCache().get(modelCacheKey))) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                modelChange(modelId);
                break;
            }
            case "treecheckbox":
                refreshList();
                break;
            // The hide flag is kept in the page cache for setFilter, which then shows only enabled
            // rules that have run content. Move up and move down are disabled while the flag is
            // set and re-enabled when it is cleared.
            case "hideinvalidrule":
                boolean flag = (boolean)this.getModel().getValue("hideinvalidrule");
                if (flag) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"moveup", "movedown"});
                    getPageCache().put("hideinvalidtag", "1");
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"moveup", "movedown"});
                    getPageCache().remove("hideinvalidtag");
                }
                refreshList();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before every toolbar click, the primary keys of the selected rows are serialized into
        // the page cache under billlist_selected_idlist; itemClick itself reads the selection
        // straight from the list.
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> idList = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
        getPageCache().put(billlist_selected_idlist, ObjectSerialUtil.toByteSerialized(idList));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validator()) {
            return;
        }
        // Every toolbar action needs a model; without one, a KDBizException stops the click.
        DynamicObject model = (DynamicObject) getModel().getValue("modelbd");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleListPlugin_19", "fi-bcm-formplugin"));
        }
        String key = evt.getItemKey();
        BillList billList = this.getControl(KEY_BILLLISTAP);
        String modelId = getPageCache().get(modelCacheKey);
        switch (key) {
            // Rebuilds the tree while keeping the previous focus where refreshTree4Click allows
            // it, then clears the selection and reloads the list.
            case "bar_refresh":
                refreshTree4Click();
                billList.clearSelection();
                this.refreshList();
                break;
            case "bar_add":
                FormShowParameter formShowParameter = new FormShowParameter();
                //公共信息状态则不出现选择类型的页面
                if (getIsCommon()){
                    addBizRule("bcm_bizruleentity",BizRuleTypeEnum.SCRIPT.getType());
                    break;
                }
                // 开始选择脚本或配置形式的对话框
                formShowParameter.setFormId("bcm_ruleconfigtype");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_ruleconfigtype"));
                this.getView().showForm(formShowParameter);
                break;
            case "bar_copy":
                copyBizrule(billList);
                break;
            case "bar_delete":
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleListPlugin_20", "fi-bcm-formplugin"));
                    return;
                }

                // Only a confirmation with the selected count is shown here; the deletion itself
                // runs in confirmCallBack on a Yes answer.
                this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "BizRuleListPlugin_21", "fi-bcm-formplugin"), billList.getSelectedRows().size()),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETEBIZRULE_COMFIRM, this));
                break;
            case "bar_commit":
                // commitBizRule only shows a confirmation, so this refresh runs before the user
                // answers; the commit itself runs in confirmCallBack.
                commitBizRule();
                this.refreshList();
                break;
            case "bar_enable":
            case "bar_disable":
                // Enable and disable share one branch. With nothing selected, disable shows a tip
                // while enable returns without a message.
                boolean isEnable = key.equals("bar_enable");
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    if (!isEnable) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                                "BizRuleListPlugin_52", "fi-bcm-formplugin"));
                    }
                    return;
                }

                // The change test must run before updateBizRuleStatus, because it compares stored
                // status with the target. Status 1 is enabled and 2 is disabled, so enabling rules
                // with statuses [2,1] finds a change and refreshes calculation status; run
                // afterwards, it would always find none.
                List<Object> idList = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
                // 启用状态发生变化时
                if (isChange(idList, isEnable)) {
                    //刷新计算后状态
                    BizRuleHelper.updateCalculateStatus(modelId);
                }
                // Selected keys are process-row ids; getRuleIdByRuleProcessId maps them to rule
                // ids before the status is written.
                updateBizRuleStatus(getRuleIdByRuleProcessId(idList), isEnable);
                QFilter qcf = new QFilter("id", "in", idList);
                // One log entry is written per selected process row with its rule's number and
                // name, so two rows of the same rule log that rule twice.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.name,bizrule.number", new QFilter[]{qcf});
                //操作日志记录
                if (isEnable) {
                    // 启用操作
                    for (int i = 0; i < data.size(); i++) {
                        writeOperationLog(BizRuleConstant.getOperationEnable(), data.get(i).getString("bizrule.number"),
                                data.get(i).getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                    }
                } else {
                    // 禁用操作
                    for (int i = 0; i < data.size(); i++) {
                        writeOperationLog(BizRuleConstant.getOperationDisable(), data.get(i).getString("bizrule.number"),
                                data.get(i).getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                    }

                }
                this.refreshList();

                // 给出信息提示
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizRuleListPlugin_23", "fi-bcm-formplugin"));
                break;
            case "bar_allocate":
                showAllocateForm();
                break;
            case "bar_sort":
                bizRuleSort();
                break;
            case "bar_executeinfo":
                showExecInfoForm(key);
                break;
            // Import opens a modal whose close callback uses the toolbar key, matched by
            // bar_import in closedCallBack.
            case "bar_import": {
                showImportView(model, key);
                break;
            }
            case bar_export: {
                exportRule(model);
                break;
            }
            case "bar_retrieval": {
                // Retrieval opens in a new main tab whose page id comes from getPageId, tied to
                // this list page, the key and the model.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_bizruleentitretrieva");
                showParameter.setCustomParam(modelCacheKey, modelId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPageId(getPageId(key));
                this.getView().showForm(showParameter);
            }
            break;
            case "bar_help":
                // Help opens the guide in a new main tab with its own page id from getPageId.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_rulehelperguide");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setPageId(getPageId(key));
                this.getView().showForm(showParameter);
            default:
        }
    }

    private void exportRule(DynamicObject model) {
        // The export helper returns an error text on failure and null on success; an export log
        // entry is written either way, with the fail or success status appended to the export
        // detail.
        String errMsg = BizRuleExportHelper.exportBizRule(getClientViewProxy(), model.getLong("id"),
                model.getString("shownumber"), getUserId());
        if (errMsg != null) {
            writeLog(BizRuleConstant.getOperationExport(),
                    BizRuleConstant.getOperationExportDetail() + BizRuleConstant.getOperationStatusFail());
            getView().showErrorNotification(errMsg);
        } else {
            writeLog(BizRuleConstant.getOperationExport(),
                    BizRuleConstant.getOperationExportDetail() + BizRuleConstant.getOperationStatusSuccess());
        }
    }

    private void copyBizrule(BillList billList) {
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的业务规则。", "BizRuleListPlugin_62", "fi-bcm-formplugin"));
            return;
        }

        // Selected keys are process rows; collecting their rule ids into a set means two rows of
        // the same rule copy that rule only once.
        Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
        Set<Long> bizruleIds = QueryServiceHelper.query("bcm_bizrulealloprocess",
                        "bizrule.id", new QFilter[]{new QFilter("id", "in", selectIds)})
                .stream().map(dyn -> dyn.getLong("bizrule.id")).collect(Collectors.toSet());
        // Rules are loaded with the config form's type so fields such as type, debug and content
        // are available on each copy.
        DynamicObject[] bizRules = BusinessDataServiceHelper.load(bizruleIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        if (bizRules == null || bizRules.length <= 0) {
            return;
        }

        // All process rows of each rule are copied, not only the selected ones, and are grouped
        // per rule id below.
        DynamicObject[] bizruleProcess = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule.id,dimension.id,member,execsort,model.id",
                new QFilter[]{new QFilter("bizrule.id", "in", bizruleIds)}, "bizrule.id, member");
        HashMap<Long, ArrayList<DynamicObject>> biz2ProcessMap = new HashMap<>(bizruleIds.size());
        for (Long id : bizruleIds) {
            ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizruleProcess)
                    .filter(p -> p.getLong("bizrule.id") == id)
                    .collect(Collectors.toList());
            biz2ProcessMap.put(id, collect);
        }
        // Allocations of the same rules to templates, loaded with the fields that
        // DynamicObjectUtils.copy carries over to each copy.
        DynamicObject[] bizAllocates = BusinessDataServiceHelper.load("bcm_brallocateentity",
                "template.id,papertemplate.id,bizrule.id,dimension.id,model.id,execseq,execwhenopen,execwhensave,creator,createdate,modifier,modifydate",
                new QFilter[]{new QFilter("bizrule.id", "in", bizruleIds)});
        HashMap<Long, ArrayList<DynamicObject>> biz2AllocateMap = new HashMap<>(bizruleIds.size());
        for (Long id : bizruleIds) {
            ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizAllocates)
                    .filter(p -> p.getLong("bizrule.id") == id)
                    .collect(Collectors.toList());
            biz2AllocateMap.put(id, collect);
        }


        ArrayList<DynamicObject> copyBizrules = new ArrayList<>(bizRules.length);
        ArrayList<DynamicObject> copyBizBps = new ArrayList<>(10);
        ArrayList<DynamicObject> copyBizAllocates = new ArrayList<>(10);
        // Model number is needed to resolve process member names for the copied rows of config
        // rules.
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        for (DynamicObject bizrule : bizRules) {
            DynamicObject copyBizrule = (DynamicObject)OrmUtils.clone(bizrule, false, true);
            // Each copy gets a fresh global id so it is saved as a new row rather than over the
            // original.
            long copyBizruleId = DBServiceHelper.genGlobalLongId();
            copyBizrule.set("id", copyBizruleId);
            // The suffix is computed against rule numbers of the current model and appended to
            // both number and name; if the helper returns S, rule R01 named Cost becomes R01S
            // named CostS.
            String suffix = CreateCopyNameUtil.getCopyNumberOrNameSuffix("number", bizrule.getString("number"),
                    "copy", "bcm_bizruleentity", new QFBuilder("model", "=", getModelId()));
            copyBizrule.set("number", bizrule.getString("number") + suffix);
            copyBizrule.set("name", bizrule.getString("name") + suffix);
            // Run content is cleared and run status set to ADDED, so the copy has no run version
            // until it is committed, when debug is copied into content.
            copyBizrule.set("content", null);
            // The copy's execution sequence is one higher than the original's, e.g. 3 becomes 4.
            copyBizrule.set("executeseq", bizrule.getInt("executeseq") + 1);
            copyBizrule.set("runstatus", BizRuleRunStatusEnum.ADDED.getIndex());
            copyBizrule.set("createtime", TimeServiceHelper.now());
            copyBizrule.set("modifytime", TimeServiceHelper.now());
            copyBizrule.set("creator", RequestContext.get().getUserId());
            copyBizrule.set("modifier", RequestContext.get().getUserId());
            copyBizrules.add(copyBizrule);

            ArrayList<DynamicObject> process = biz2ProcessMap.get(bizrule.getLong("id"));
            StringJoiner stringJoiner = new StringJoiner(",");
            if (CollectionUtils.isNotEmpty(process)) {
                // Each process row is copied into a new object, pointed at the copied rule, and
                // placed one step later in execsort; the member's name is collected for config
                // rules.
                for (DynamicObject bizBp : process) {
                    DynamicObject copyBizBp = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                    DynamicObjectUtils.copy(bizBp, copyBizBp);
                    copyBizBp.set("bizrule", copyBizrule);
                    copyBizBp.set("execsort", copyBizBp.getInt("execsort") + 1);
                    copyBizBps.add(copyBizBp);
                    stringJoiner.add(MemberReader.findProcessMemberById(modelNumber, bizBp.getLong("member")).getName());
                }
            }
            // Config rules get the joined member names, e.g. members A and B give "A,B", and their
            // debug script is rebuilt from the copied rule.
            if (BizRuleTypeEnum.CONFIG.getType().equals(bizrule.getString("type"))) {
                copyBizrule.set("alloprocessname", stringJoiner.toString());
                copyBizrule.set("debug", BizRuleConfigFormulaHelper.buildScript(copyBizrule));
            }
            stringJoiner.setEmptyValue("");
            ArrayList<DynamicObject> allocates = biz2AllocateMap.get(bizrule.getLong("id"));
            if (CollectionUtils.isNotEmpty(allocates)) {
                // Allocations are copied unchanged except that they now point at the copied rule.
                for (DynamicObject allocate : allocates) {
                    DynamicObject copyAllocate = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
                    DynamicObjectUtils.copy(allocate, copyAllocate);
                    copyAllocate.set("bizrule", copyBizrule);
                    copyBizAllocates.add(copyAllocate);
                }
            }

        }

        // Rules, process rows and allocations are saved in one transaction. On any exception a
        // fail log is written for each original rule, the transaction is marked for rollback and a
        // business exception is raised; otherwise a success log is written for each original rule.
        try (TXHandle tx = TX.required()) {

            try {
                SaveServiceHelper.save(copyBizrules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(copyBizBps.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(copyBizAllocates.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                for (DynamicObject biz : bizRules) {
                    writeOperationLog(BizRuleConstant.getOperationCopy(), biz.getString("number"),
                            biz.getString("name"), BizRuleConstant.getOperationStatusFail());
                }
                log.error("Bizrule copy fail: ", e);
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("复制规则失败。", "BizRuleListPlugin_63", "fi-bcm-formplugin"));
            }

            for (DynamicObject biz : bizRules) {
                writeOperationLog(BizRuleConstant.getOperationCopy(), biz.getString("number"),
                        biz.getString("name"), BizRuleConstant.getOperationStatusSuccess());
            }
        }
        // The list is reloaded only after the transaction block has closed, so it shows the saved
        // copies.
        billList.refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BizRuleListPlugin_64", "fi-bcm-formplugin"));
    }

    /**
     * 为区别多页签 生成唯一id
     */
    private String getPageId(String key) {
        // Concatenates list page id, key and model id, so page P, key bar_help and model 5 give
        // "Pbar_help5".
        return this.getView().getPageId() + key + getModelId();
    }

    private void showImportView(DynamicObject model, String key) {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_bizruleimport");
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        // The import form opens in add mode and receives the model id, model number and user id as
        // custom params.
        formparam.setStatus(OperationStatus.ADDNEW);
        formparam.setCustomParam("modelId", model.getLong("id"));
        formparam.setCustomParam("modelNum", model.getString("shownumber"));
        formparam.setCustomParam("userId", getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formparam.setCloseCallBack(closeCallBack);
        this.getView().showForm(formparam);
    }

    /**
     * 选择的数据是否发生变化，禁用变启用，或者启用变禁用
     */
    public boolean isChange(List<Object> idList, boolean isEnable) {
        // Returns true as soon as one loaded rule is enabled (1) while disabling or disabled (2)
        // while enabling; statuses [2,2] give true for enable and false for disable. An empty load
        // gives false.
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            if ((status == 1 && !isEnable) || (status == 2 && isEnable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选中的规则中是否存在启用的规则
     */
    public boolean isChange(List<Object> idList) {
        // Used before a commit to decide whether calculation status must be refreshed; an empty
        // load gives false.
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            Integer status = obj.getInt("status");
            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    public DynamicObject[] getBizRuleEntitys(List<Object> idList) {
        // Two steps: selected process-row ids are mapped to rule ids, then only id, status and
        // runstatus are loaded for those rules.
        QFilter filter = new QFilter("id", "in", getRuleIdByRuleProcessId(idList).toArray());
        return BusinessDataServiceHelper.load("bcm_bizruleentity", "id,status,runstatus", new QFilter[]{filter});
    }

    private void bizRuleSort() {
        // The focused node id and the model are passed to the sort form, whose "OK" return makes
        // closedCallBack refresh the list.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);

        BillList billList = this.getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection ls = billList.getCurrentListAllRowCollection();
        // The check covers all rows on the current list, not the selection; with none, a tip is
        // shown and no sort form opens.
        if (ls == null || ls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有规则需要排序。", "BizRuleListPlugin_54", "fi-bcm-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bizrulesort"));
        formShowParameter.setCustomParam("processid", nodeId);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setFormId("bcm_bizrulesort");
        this.getView().showForm(formShowParameter);

    }

    private void commitBizRule() {
        // 校验勾选
        if (checkSelection(ResManager.loadKDString("请选择需要提交的业务规则。", "BizRuleListPlugin_33", "fi-bcm-formplugin")))
            return;

        this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleListPlugin_34", "fi-bcm-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(commitbizrule_comfirm, this));
    }

    private void commitBizRule(String modelId) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> ids = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        // Selected rows are mapped to rule ids and loaded with the config form's type, which
        // includes the logic entry rows.
        DynamicObject[] array = BusinessDataServiceHelper.load(getRuleIdByRuleProcessId(ids).toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());

        if (array != null && array.length > 0) {
            for (DynamicObject rule : array) {
                // Commit copies the debug version into the run content and stamps the current user
                // and time.
                rule.set("content", rule.get("debug"));
                rule.set("modifier", RequestContext.get().getUserId());
                rule.set("modifytime",TimeServiceHelper.getTimeStamp());
                // Config rules not yet committed also rebuild their logic rows: rows flagged
                // deleted are dropped, the rest are marked valid, and each gets a commit
                // expression computed from its current content.
                if (BizRuleTypeEnum.CONFIG.getType().equals(rule.getString("type")) &&
                        BizRuleRunStatusEnum.COMMITED.getIndex() != rule.getInt("runstatus")) {
                    DynamicObjectCollection ruleLogics = rule.getDynamicObjectCollection("entryentity");
                    ruleLogics.removeIf(BizRuleHelper::isDelete);
                    // 更新逻辑块的临时 提交表达式字段。
                    ruleLogics.forEach(ruleLogic -> {
                        ruleLogic.set("isdelete", BizRuleLogicStatusEnum.VALID.getStatus());
                        String commitExpression = BizRuleExportHelper.getRuleInfoBean(ruleLogic).toString();
                        ruleLogic.set("logic_commitexpr", commitExpression);
                    });
                }
                // Every loaded rule ends as COMMITED, so a repeat commit of a config rule skips
                // the logic rebuild above.
                rule.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            }
            SaveServiceHelper.save(array);
        }
        //提示提交成功
        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleListPlugin_67",
                "fi-bcm-formplugin"));
        // Selection is cleared only after the save and the success tip.
        billList.clearSelection();
    }


    /**
     * Returns true, after showing the given tip, when nothing is selected; callers treat true as a
     * signal to stop.
     */
    private boolean checkSelection(String tips) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Runs on every list refresh and turns the cached node, hide flag and tree into filters on
        // the process rows.
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        String tag = getPageCache().get("hideinvalidtag");
        if ("1".equals(tag)) {
            //隐藏无效规则，即规则启用且，规则没有配置内容过滤
            QFilter tagFilter = new QFilter("bizrule.status", "=", "1");
            tagFilter.and("bizrule.content", "is not null",null);
            e.getQFilters().add(tagFilter);
        }

        // Public library node: rows with member -1 are shown and the edit buttons are visible.
        if ("-1".equals(nodeId)) {
            QFilter filter0 = new QFilter("member", "=", -1);
            e.getQFilters().add(filter0);
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"});
        } else {
            // Before initTree has cached the tree, the filter 1 != 1 leaves the list empty.
            String str = getPageCache().get("treelist");
            if (str == null) {
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            }
            List<String> nodeids = Lists.newArrayList();
            nodeids.add(nodeId);
            List<Long> collect = nodeids.stream().map(Long::parseLong).collect(Collectors.toList());
            // The node id is parsed to a long and matched against the rows' member; a non-numeric
            // id throws NumberFormatException.
            QFilter qFilter1 = new QFilter("member", "in", collect);
            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(str, List.class);
            // 不允许在非业务规则节点及其下的子节点添加
            List<String> list = new ArrayList<>(10);
            // A node with descendants in the cached tree holds no rules itself, so the edit
            // buttons are hidden and the list stays empty. Root "0" always lands here because the
            // public library node hangs on it.
            queryAllChildNodeList(nodeId, treeList, list);
            if (!list.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"});
                e.getQFilters().add(new QFilter("1", "!=", 1));
                return;
            } else {
                // A leaf node is editable everywhere except report pages, where only the four
                // listed process numbers allow editing.
                boolean isEdit = true;
                if (this.isRPT()) {
                    IDNumberTreeNode process = MemberReader.findMemberById(getModelId(), "bcm_processmembertree", Long.parseLong(nodeId));
                    isEdit = "EIRpt".equals(process.getNumber()) || "ERAdj".equals(process.getNumber()) || "IRpt".equals(process.getNumber()) || "RAdj".equals(process.getNumber());
                }
                this.getView().setVisible(isEdit, new String[]{"bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"});
                e.getQFilters().add(qFilter1);
            }
        }

        // Every path that reaches this point also excludes deleted rules, limits rows to the
        // current model and orders them by execsort.
        QFilter filter = new QFilter("bizrule.deletestatus", "=", Boolean.FALSE);
        filter.and("model", "=", getModelId());
        e.getQFilters().add(filter);
        e.setOrderBy("execsort");
    }


    private void showExecInfoForm(String key) {
        // If the main view already holds a page with this id, that tab is activated and the action
        // sent to the client; otherwise the execution-info list opens in a new main tab with the
        // model id, parented to this view's parent when one exists.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = getPageId(key);

        //主页页签已有表单对象(平铺页签时)
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
            //第一次打开表单视图或窗口页签
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            param.setCustomParam("modelid", getPageCache().get(modelCacheKey));
            param.setPageId(pageId);

            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                param.setParentPageId(this.getView().getParentView().getPageId());
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("执行情况", "BizRuleListPlugin_46", "fi-bcm-formplugin"));
            this.getView().showForm(param);
        }
    }

    /***
     * 转到业务规则分配界面
     * 分配业务规则到表单
     *
     */
    private void showAllocateForm() {
        FormShowParameter param = new FormShowParameter();
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String modelId = getPageCache().get(modelCacheKey);
        // The page id joins a fixed prefix, the model id and this page's id, e.g. model 5 on page
        // P gives "ruleAllocate5P", so each model and list page reuses one allocation tab.
        String pageId = "ruleAllocate" + modelId + this.getView().getPageId();

        //主页页签已有表单对象(平铺页签时)
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            param.setFormId(allocate_formid);
            param.setCustomParam("modelid", modelId);
            // 设置页签唯一标识
            param.setPageId(pageId);

            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("业务规则分配", "BizRuleListPlugin_47", "fi-bcm-formplugin"));
            // Without a parent view this view opens the tab; otherwise the parent opens it and the
            // action is sent through the parent.
            if (parentView == null) this.getView().showForm(param);
            else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);

            }
        }
    }

    private void updateBizRule(List<Object> idList) {
        // Despite the name, this deletes the given rule entities; status is read first so the
        // calculation status can be refreshed when any deleted rule was enabled.
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", "status,deletestatus,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", idList.toArray())});
        boolean hasEnableRule = false;
        // Stops at the first rule with status "1", e.g. statuses [2,1,2] set the flag on the
        // second rule.
        for (DynamicObject e : entitys) {
            if ("1".equals(e.getString("status"))) {
                hasEnableRule = true;
                break;
            }
        }
        // The entity type is taken from the first loaded rule, so the delete runs only when at
        // least one rule was loaded.
        if (entitys.length > 0) {
            DeleteServiceHelper.delete(entitys[0].getDynamicObjectType(), entitys);
        }
        // 如果删除的规则有启用，则更新计算状态
        if (hasEnableRule) {
            BizRuleHelper.updateCalculateStatus(String.valueOf(getModelId()));
        }
    }

    /**
     * 更新业务规则 的启用禁用状态
     */
    private void updateBizRuleStatus(List<Object> idList, boolean isEnable) {
        Map<String, Object> saveInfo = new HashMap<>(16);
        // Status 1 means enabled and 2 disabled, the same values isChange tests.
        saveInfo.put("status", isEnable ? 1 : 2);
        saveInfo.put("modifier", RequestContext.get().getUserId());
        saveInfo.put("modifytime", TimeServiceHelper.getTimeStamp());
        QFilter filter = new QFilter("id", "in", idList.toArray());
        // The selected fields are the map's keys joined by stripping the brackets from the key
        // set's text, e.g. "[status, modifier, modifytime]" becomes "status, modifier,
        // modifytime"; the key order follows HashMap iteration.
        String properties = saveInfo.keySet().toString().substring(1, saveInfo.keySet().toString().length() - 1);
        DynamicObject[] entitys = BusinessDataServiceHelper.load(
                "bcm_bizruleentity",
                properties, new QFilter[]{filter});
        // Each loaded rule gets every entry of the map, and all of them are saved in one call
        // using the first rule's type.
        if (entitys.length > 0) {
            for (DynamicObject e : entitys) {
                for (Map.Entry<String, Object> entry : saveInfo.entrySet()) {
                    e.set(entry.getKey(), entry.getValue());
                }
            }
            BusinessDataServiceHelper.save(entitys[0].getDynamicObjectType(), entitys);
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Entity behind the list rows; selected primary keys throughout this page are ids of this
        // entity.
        return "bcm_bizrulealloprocess";
    }

    private void addBizRule(String formId,String type) {
        // Needs a focused node; the root node, whose id initTree caches as rootnodeid, may hold
        // new rules only on report pages.
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        String rootNodeId = getPageCache().get("rootnodeid");
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。",
                    "BizRuleListPlugin_48", "fi-bcm-formplugin"));
            return;
        }
        if (!this.isRPT() && rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不可在此分类上创建业务规则，请选择其他分类后重试。",
                    "BizRuleListPlugin_49", "fi-bcm-formplugin"));
            return;
        }
        // Catalog handed to the editor: report pages use the Normal catalog id, other pages the
        // IRpt catalog id, and scatalog is the focused node id.
        JSONObject catalog = new JSONObject();
        long normalId = this.getNormalProcessCatalogId();
        long iRptId = this.getIrptProcessCatalogId();
        if (this.isRPT()) {
            catalog.put("id", normalId);
            catalog.put("processcatalog", normalId);
        } else {
            catalog.put("id", iRptId);
            catalog.put("processcatalog", iRptId);
        }
        catalog.put("scatalog", focusNodeId);
        BillShowParameter formShowParameter = new BillShowParameter();

        // The editor is told whether the rule is created in the public library, i.e. whether the
        // focused node is "-1".
        if ("-1".equals(focusNodeId)){
            formShowParameter.setCustomParam("iscommon",true);
        } else {
            formShowParameter.setCustomParam("iscommon",false);
        }
        formShowParameter.setCustomParam("nodeId", focusNodeId);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(String.format(
                ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"),
                BizRuleTypeEnum.getEnumByType(type).getDesc()));
        formShowParameter.setCustomParam(modelCacheKey, getPageCache().get(modelCacheKey));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
        formShowParameter.setCustomParam("addFlag", "1");
        // 设置父窗口标识
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The close callback uses the form id as action id: closedCallBack refreshes explicitly
        // for the script form, and its default branch refreshes for the config form.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        // 设置关闭回调
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads the id of the IRpt catalog of the current model, used by addBizRule on pages that are
     * not report pages.
     */
    private long getIrptProcessCatalogId() {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("number", "=", BizRuleCatalogEnum.IRpt.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");
    }

    /**
     * Reads the id of the Normal catalog of the current model, used by addBizRule on report pages.
     */
    private long getNormalProcessCatalogId() {
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("number", "=", BizRuleCatalogEnum.Normal.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog", "id", new QFilter[]{filter}).getLong("id");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Each callback id is handled in its own branch; the edit callback below is checked
        // independently of that chain.
        String callBackId = mbce.getCallBackId();

        if (DELETEBIZRULE_COMFIRM.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));

                // Selected process-row ids are mapped to rule ids, which drive every delete below.
                List<Object> ruleIds = getRuleIdByRuleProcessId(ids);
                QFilter filter = new QFilter("bizrule", "in", ruleIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("bcm_brallocateentity", "id, template, bizrule", new QFilter[]{filter});
                Set<Long> templateIdSet = new TreeSet<>();
                collection.forEach(e -> templateIdSet.add(e.getLong("template")));

                // Rule entities are deleted first, and calculation status is refreshed if any of
                // them was enabled.
                updateBizRule(ruleIds);
                QFilter filter1 = new QFilter("bizrule", "in", ruleIds);
                //删除业务规则后记录操作日志
                QFilter qcf = new QFilter("id", "in", ids);
                // Log data is read from the process rows before those rows are removed below, one
                // entry per selected row.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.name,bizrule.number", new QFilter[]{qcf});
                for (int i = 0; i < data.size(); i++) {
                    writeOperationLog(BizRuleConstant.getOperationDel(), data.get(i).getString("bizrule.number"),
                            data.get(i).getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                }
                // Allocations, execution info and process rows of the deleted rules are removed
                // with filters on bizrule.
                BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[]{filter1});
                BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[]{filter1});
                BusinessDataWriter.delete("bcm_bizrulealloprocess", new QFilter[]{filter1});

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleListPlugin_50", "fi-bcm-formplugin"));
                refreshList();
                billList.clearSelection();
            }
        } else if (commitbizrule_comfirm.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
                //提交业务规则后记录操作日志
                QFilter qcf = new QFilter("id", "in", ids);
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.name,bizrule.number", new QFilter[]{qcf});
                for (int i = 0; i < data.size(); i++) {
                    writeOperationLog(BizRuleConstant.getOperationSubmit(), data.get(i).getString("bizrule.number"),
                            data.get(i).getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                }
                String modelId = getPageCache().get(modelCacheKey);
                // Checked before committing: calculation status is refreshed only when a selected
                // rule is enabled.
                boolean changeFlag = isChange(ids);
                if (changeFlag) BizRuleHelper.updateCalculateStatus(modelId);
                commitBizRule(modelId);
                refreshList();
            }
        } else if (bar_export.equals(callBackId)) {
            // Export from a confirm reads the model from the selector at the time of the answer.
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                exportRule((DynamicObject)getModel().getValue("modelbd"));
            }
        }
        // 1.校验
        if (callBackId.startsWith("editbizrule|") && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // Callback ids look like "editbizrule|101|Cost|2": split with a limit of 4 they give
            // id 101, name Cost and type 2, and the rule opens read-only. Any other part count
            // shows a tip and logs a failed view.
            String[] split = callBackId.split("\\|",4);
            if(split.length!=4){
                this.getView().showTipNotification(ResManager.loadKDString("传递的参数不正确，请查看操作日志。", "BizRuleListPlugin_63",
                        "fi-bcm-formplugin"));
                writeOperationLog(BizRuleConstant.getOperationView(), callBackId, "",
                        BizRuleConstant.getOperationStatusFail());
            }else {
                this.editBizRule(split[1],split[2],split[3], true);
            }
        }


    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-clicking a row opens its rule for editing without a lock check; the event is
        // always cancelled so the default row handling never runs.
        BillList list = (BillList) evt.getSource();
        if (!list.getSelectedRows().isEmpty()) {
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            final String id = dynamicObject.get("bizrule.id").toString();
            final String name = dynamicObject.get("bizrule.name").toString();
            final String type = dynamicObject.get("bizrule.type").toString();
            editBizRule(id, name, type);

        }
        evt.setCancel(true);
    }

    /**
     * 超链接被点击后，执行的事情
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Loads the clicked row's rule id, name, number and type; a missing row raises a
        // data-not-exist error.
        DynamicObject row = BillListHyperLinkClickUtil.getDynamicObjectFromEvt(args, "bizrule.id,bizrule.name,bizrule.number,bizrule.type");

        if (row == null) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.dataNotExist"),
                    ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin"));
        }
        String bizRuleId = row.getString("bizrule.id");
        String bizRuleName = row.getString("bizrule.name");
        String bizRuleNumber = row.getString("bizrule.number");
        String type = row.getString("bizrule.type");

        // 获取锁定对象
        try {
            //加锁
            boolean lock = MutexServiceHelper.request(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
            if (!lock) {
                // 加锁不成功获取加锁信息
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
                if (lockInfo != null && lockInfo.get("userid") != null && !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。是否继续查看？", "BizRuleListPlugin_66", "fi-bcm-formplugin",
                                    new Object[0]), bizRuleNumber,
                            UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(String.format("%s|%s|%s|%s",EDIT_BIZRULE, bizRuleId, bizRuleName,type),
                                    this));
                    // 跳过默认超链接事件,且不往下执行；否则，下面会再次路由
                    args.setCancel(true);
                    return;

                }
            }

        } catch (Exception e) {
            log.error("request lock error!", e);
        }
        // Reached when the lock was granted, or held by the same user or without lock info; opens
        // the rule editable, cancels the default link action and logs the view.
        this.editBizRule(bizRuleId, bizRuleName, type);
        // 跳过默认超链接事件
        args.setCancel(true);
        writeOperationLog(BizRuleConstant.getOperationView(), bizRuleNumber, bizRuleName,
                BizRuleConstant.getOperationStatusSuccess());
    }

    private boolean getIsCommon() {
        // True only when the focused node is the public library node "-1".
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        boolean isCommon = false;
        if ("-1".equals(focusNodeId)){
            isCommon = true;
        }
        return isCommon;
    }

    private void editBizRule(String bizRuleId, String bizRuleName, String type) {
        // Opens the rule editable; the read-only variant is used only from the lock confirmation.
        editBizRule(bizRuleId, bizRuleName, type, false);
    }

    private void editBizRule(String bizRuleId, String bizRuleName, String type, boolean isOnlyRead) {

        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。",
                    "BizRuleListPlugin_48", "fi-bcm-formplugin"));
            return;
        }

        Map<String, Object> openParameter = new HashMap<>(16);
        // Type "2" opens the config form and any other type opens the script form.
        if ("2".equals(type)) {
            openParameter.put("formId", "bcm_bizruleentityconfig");
        } else {
            openParameter.put("formId", "bcm_bizruleentity");
        }
        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", this.getView().getPageId());
        openParameter.put("iscommon", getIsCommon());
        openParameter.put("nodeId", focusNodeId);
        // 用于页签的添加
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();

        // When the page cache maps this rule id to a page id that the main view still holds, that
        // tab is activated and its own show parameter is re-shown in edit mode with the current
        // caption and read-only flag.
        if (this.getPageCache().get(bizRuleId) != null) {
            String pageId = this.getPageCache().get(bizRuleId);
            // 主页页签已有表单对象(平铺页签时)
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                FormShowParameter showParameter = childFormView.getFormShowParameter();
                showParameter.setPageId(pageId);
                showParameter.setStatus(OperationStatus.EDIT);

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(String.format(
                        ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51",
                                "fi-bcm-formplugin"), bizRuleName));
                showParameter.setCustomParam("isOnlyRead", isOnlyRead);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
                showParameter.setCloseCallBack(closeCallBack);
                // 没有父视图时由当前视图打开
                if (ObjectUtils.isEmpty(parentView)) {
                    this.getView().showForm(showParameter);
                    return;
                }
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
                return;
            }
        }
        // 以列表页面标识加规则id作为页签标识
        String pageId = this.getView().getPageId() + bizRuleId;
        // 主页页签已有表单对象(平铺页签时)
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            // Built from the open parameters, so the form id, primary key, list page id,
            // public-library flag and node id reach the editor.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);

            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCaption(String.format(
                    ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"),
                    bizRuleName));
            showParameter.setCustomParam("isOnlyRead", isOnlyRead);

            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            // 第一次打开表单视图或窗口页签
            if (ObjectUtils.isEmpty(parentView)) {
                this.getView().showForm(showParameter);
                return;
            }
            parentView.showForm(showParameter);
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // Script editor closes always refresh. Sort and import refresh only on "OK", and import
        // also shows a success tip. The type dialog returns the chosen type and opens the matching
        // editor, and any other action id refreshes.
        switch (actionId) {
            case "bcm_bizruleentity":
                this.refreshList();
                break;
            case "bizrulesort":
                if ("OK".equals(returnData)) this.refreshList();
                break;
            case bar_import:
                if ("OK".equals(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。",
                            "BizRuleListPlugin_53", "fi-bcm-formplugin"));
                    this.refreshList();
                }
                break;
            case "bcm_ruleconfigtype":
                // Return values other than the config or script type, such as a dialog closed
                // without a choice, open nothing.
                if (BizRuleTypeEnum.CONFIG.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentityconfig", returnData.toString());
                } else if (BizRuleTypeEnum.SCRIPT.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentity", returnData.toString());
                }
                break;
            default:
                this.refreshList();
                break;
        }
    }


    private List<Object> getRuleIdByRuleProcessId(List<Object> idList) {
        // Loads the selected process rows and returns each row's rule primary key in load order;
        // rows that share a rule yield that rule id once per row.
        QFilter filter = new QFilter("id", "in", idList);
        DynamicObject[] ruleIds = BusinessDataServiceHelper.load("bcm_bizrulealloprocess",
                "bizrule", new QFilter[]{filter});
        return Stream.of(ruleIds).map(v -> v.getDynamicObject("bizrule").getPkValue()).collect(Collectors.toList());
    }
}
