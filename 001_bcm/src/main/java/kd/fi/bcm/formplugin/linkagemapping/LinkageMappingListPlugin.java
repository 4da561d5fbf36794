/*
 * Runs the linkage-mapping list page: the user picks a model and a scenario, a tree of template
 * catalogs and templates is built on the left, and the bill list on the right shows only the
 * mappings that match the focused tree node. The page cache holds the shared state. KEY_MODEL_ID
 * and KEY_SCENARIO_ID hold the current choices, selectFocusTemplateId holds the clicked node,
 * tree_cache holds the tree for search and catalog lookups, and CATALOG_ID_LIST holds the catalog
 * ids. refreshTemplateTree writes the cache entries that buildListQfilter, getFocusTemplateId and
 * isTemplateCatalog later read, so the tree must be built before the list filter runs. Toolbar
 * items either act at once or go through a Yes/No confirm that confirmCallBack dispatches, and
 * close callbacks from child forms refresh the list.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 联动映射列表
 */
public class LinkageMappingListPlugin extends AbstractBaseListPlugin {

    /**
     * Control key of the template tree; the tree listener, search, arrow navigation and focus
     * lookups all use it.
     */
    private static final String TEMPLATE_TREE = "treeviewap";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Stands for "nothing chosen": a cached model or scenario that was reset, a missing default
     * scenario, and the tree's root parent id.
     */
    private static final String ZERO_STR = "0";
    /**
     * Page-cache key for the JSON of the first child of the built tree's root; search, arrow
     * navigation, catalog filtering and clearTreeAndList read it.
     */
    private static final String TREE_CACHE = "tree_cache";
    /**
     * Sentinel node id for the "no template distinction" node; buildListQfilter turns it into a
     * template = 0 condition, and getFocusTemplateId returns 0 for it without a tip.
     */
    private static final String NOTEMPLATEID = "NOTEMPLATEID123456";
    /**
     * Page-cache key for the JSON list of catalog ids kept in the tree; isTemplateCatalog reads it
     * to tell catalog nodes from template nodes.
     */
    private static final String CATALOG_ID_LIST = "CATALOG_ID_LIST";
    /**
     * 显示不区分模板
     */
    private static final String INCLUDENOMAPPING = "includenomapping";

    private static final String NUMBER = "number";

    /**
     * Localized operation name written to the operation log by check().
     */
    private String getOperationDoubleCheck() {
        return ResManager.loadKDString("重复校验", "LinkageMappingListPlugin_6",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Localized operation name written to the operation log by updateLinkTag(), for both success
     * and failure.
     */
    private String getOperationUpdate() {
        return ResManager.loadKDString("更新全部标识", "LinkageMappingListPlugin_7",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Makes the scenario field a single-member F7 that allows only leaf members, and binds the
     * bill list to the bcm_linkagemapping entity so list actions load that bill.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.setBillFormId("bcm_linkagemapping");
    }

    /**
     * Wires three inputs: the up/down arrow buttons, clicks on template tree nodes, and the Enter
     * key in the search box.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("vectorap_up", "vectorap_down");

        TreeView tree = this.getControl(TEMPLATE_TREE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // A node click does nothing until a model and a scenario are chosen; each check
                // shows its own tip before returning.
                if (isNoModel()) {
                    return;
                }
                if (isNoScenario()) {
                    return;
                }
                // The cached id takes precedence over the tree's own focus state in
                // getSelectFocusTreeId, so the list filter follows the last clicked node.
                LinkageMappingListPlugin.this.getPageCache().put("selectFocusTemplateId", (String) evt.getNodeId());
                refreshList();
            }
        });
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        Search search = getControl("searchap");
        // A non-empty search looks up members in the cached tree. An empty search clears the
        // cached result list, so the arrow buttons have nothing to step through.
        search.addEnterListener(event -> {
            if (StringUtils.isNotEmpty(event.getText())) {
                SearchUtil.searchMember(event.getText(), false, view, pageCache, tree, TREE_CACHE);
            } else {
                pageCache.put("resultlist", null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
    }

    /**
     * Cancels the platform's default hyperlink handling and opens the mapping editor in a tab for
     * the clicked row instead, then logs a lookup with that row's number and name.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        showLinkageMappingEditForm(list.getFocusRowPkId().toString(), null);
        // The log uses queryOne over the clicked row's id.
        DynamicObject data = QueryServiceHelper.queryOne("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "=", list.getFocusRowPkId()).toArray());
        writeOperationLog(OpItemEnum.LOOKUP.getName(), data.getString(NUMBER), data.getString("name"), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Opens the editor for the first selected row and cancels the default double-click open.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        BillList billList = this.getView().getControl(BILLLISTAP);
        showLinkageMappingEditForm(billList.getSelectedRows().get(0).getPrimaryKeyValue().toString(), null);
        evt.setCancel(true);
    }

    /**
     * When the page is opened with a non-zero model parameter and not from the guide, the user's
     * choice is saved for that model. A leaf scenario of the model is used when no scenario was
     * remembered, then the fields are filled from the saved choice. Their ids are cached as
     * strings so later property changes can be compared with them, and the tree is built.
     * refreshList(false) only clears the selection, because the list loads on its own.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (!GuidePageUtils.isFromGuide(this.getView()) && !StringUtils.isEmpty(modelId) && !ZERO_STR.equals(modelId)) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            UserSelectModel userSelectModel = UserSelectUtil.getUserSelectAfterCreateNewData(this.getView(), modelId, false);
            String scenarioId = userSelectModel.getScene();
            if (StringUtil.isEmptyString(scenarioId) || ZERO_STR.equals(scenarioId)) {
                scenarioId = getDefaultScenarioId(modelId);
                userSelectModel.setScene(scenarioId);
            }
            savetUserSelectWhenOtherChange("scenario", new UserSelectModel());
        }
        refreshBillByUserSelect(Collections.singletonList("scenario"), false);
        this.getPageCache().put("KEY_MODEL_ID", this.getModel().getValue("model_id").toString());
        this.getPageCache().put("KEY_SCENARIO_ID", this.getModel().getValue("scenario_id").toString());

        refreshTemplateTree();
        refreshList(false);
    }

    /**
     * 获取体系下的一个明细情景成员
     */
    private String getDefaultScenarioId(String modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("isleaf", "=", true);
        DynamicObject object = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", qf.toArray());
        return object == null ? ZERO_STR : object.getString("id");
    }

    /**
     * Every F7 except the model field is cancelled with an error while no model is chosen (model
     * id 0), so members cannot be picked without a model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (!this.getModelSign().equals(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey()) && this.getModelId() == 0) {
            beforeF7SelectEvent.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "LinkageMappingListPlugin_41", "fi-bcm-formplugin", new Object[0]));
        }
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * Rebuilds the template tree for the cached model and the current scenario. Templates are
     * optionally limited to those that have mappings, then templates whose scope excludes the
     * scenario are dropped. Only the catalogs on the path to a remaining template are kept. The
     * result is cached for later lookups, and the first branch gets the focus.
     */
    private void refreshTemplateTree() {
        if (isNoScenario()) {
            return;
        }
        long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        treeView.deleteAllNodes();
        boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);
        DynamicObjectCollection templateCollection = getTemplateCollection(modelId);
        // With "include no mapping" unchecked, only templates that already have a mapping entry in
        // this model and scenario stay in the tree.
        if (!flag) {
            removeTemNoLinkagemapping(templateCollection, modelId, getScenarioId());
        }
        ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : templateCollection) {
            ids.add(dynamicObject.getLong("id"));
        }
        Long cpId = this.getModel().getDataEntity().getDynamicObject("scenario").getLong("id");
        // 过滤模板权限
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            ids.removeAll(map.get("1"));
        }

        List<TemplateModel> templist = TemplateRangeService.getTemplateModels(ids, false, true);

        Set<Long> notInSet = new HashSet<>();
        for (TemplateModel templateModel : templist) {
            // Templates whose scope does not cover the current scenario member are collected here
            // and removed from the collection in the loop below.
            if (!TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, cpId)) {
                notInSet.add(templateModel.getId());
            }
        }
        TemplateUtil.filterVersionTemplateTree(templateCollection);
        Set<Long> parents = new HashSet<>();
        Iterator<DynamicObject> it = templateCollection.iterator();
        while (it.hasNext()) {
            DynamicObject object = it.next();
            long templateId = object.getLong("id");
            if (notInSet.contains(templateId)) {
                it.remove();
                continue;
            }
            // The catalogs that directly hold a remaining template seed the set of catalogs to
            // keep.
            parents.add(object.getLong("templatecatalog"));
        }
        DynamicObjectCollection templateCatalogCollection = getTemplateCatalogCollection(modelId);
        int previousSize = parents.size();
        // Adds ancestor catalogs until a full pass adds nothing. Example: the seed is {C3}, and
        // the parent chain is C3→C2→C1→0. Pass 1 adds C2 (size 2, unlike the old size of 1, so it
        // goes on). Pass 2 adds C1, pass 3 adds 0, and pass 4 adds nothing, so the size equals the
        // previous size and the loop stops.
        for (int currentSize = -1; previousSize != currentSize; currentSize = parents.size()) {
            previousSize = parents.size();
            for (DynamicObject object : templateCatalogCollection) {
                long id = object.getLong("id");
                if (parents.contains(id)) {
                    parents.add(object.getLong("parent"));
                }
            }
        }
        Iterator<DynamicObject> iterator = templateCatalogCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long catalogId = object.getLong("id");
            // Drops every catalog that is not on a path to a visible template, so empty catalogs
            // never appear in the tree.
            if (!parents.contains(catalogId)) {
                iterator.remove();
            }
        }

        List<Long> catalogIdList = new ArrayList<>();
        templateCatalogCollection.forEach(e -> catalogIdList.add(e.getLong("id")));
        // isTemplateCatalog reads this list to tell catalog nodes from template nodes when the
        // list filter is built.
        this.getPageCache().put(CATALOG_ID_LIST, SerializationUtils.toJsonString(catalogIdList));
        TreeNode rootNode = ReportListUtil.getTemplateTree(templateCatalogCollection, templateCollection, new ArrayList<>(), ZERO_STR, new TreeNode());
        BCMTreeUtils.spreadAllNode(rootNode);
        treeView.addNode(rootNode);
        List<TreeNode> chil = rootNode.getChildren();
        // With no visible catalogs the method stops here, so the tree stays empty and TREE_CACHE
        // keeps its earlier value.
        if (chil == null || chil.isEmpty()) {
            return;
        }
        // Only the first top-level branch is cached and focused; search, arrow navigation and
        // catalog filtering all work inside this branch.
        this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(chil.get(0)));
        treeView.focusNode(chil.get(0));

        // In "include no mapping" mode, the sentinel node is put first under the top branch,
        // creating the child list when the branch has none.
        if (flag) {
            List<TreeNode> list = chil.get(0).getChildren();
            if (list == null) {
                chil.get(0).addChild(new TreeNode(rootNode.getId(), NOTEMPLATEID,
                        ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12",
                                "fi-bcm-formplugin", new Object[0])));
            } else {
                list.add(0, new TreeNode(rootNode.getId(), NOTEMPLATEID,
                        ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12",
                                "fi-bcm-formplugin", new Object[0])));
            }
        }

    }

    /**
     * 移除不存在联动映射的模板
     * @param templateCollection
     * @param modelId
     * @param scenarioId
     */
    private void removeTemNoLinkagemapping(DynamicObjectCollection templateCollection, long modelId, Object scenarioId) {
        Iterator<DynamicObject> iterator = templateCollection.iterator();
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Long> dbids = new ArrayList<>();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long templateId = object.getLong("id");
            ids.add(templateId);
        }

        QFilter q = new QFilter("entryentity.template", "in", ids);
        q.and(new QFilter("model", "=", Long.valueOf(modelId)));
        q.and(new QFilter("scenario", "=", scenarioId));
        // Reads the template column of every matching mapping entry; grouping by that column below
        // leaves each referenced template id once.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_linkagemapping", "entryentity.template", q.toArray(), null);
        try {
            if (ds != null) {
                GroupbyDataSet dss = ds.groupBy(new String[] { "entryentity.template" });
                try (
                     DataSet dsg = dss.finish()) {
                    for (Row row : dsg) {
                        dbids.add(row.getLong("entryentity.template"));
                    }
                }
            }
        } finally {
            // The source data set is closed in all cases; the grouped result is closed by
            // try-with-resources.
            if (ds != null) {
                ds.close();
            }
        }
        // A second pass removes the templates whose id was not found among the referenced ids.
        iterator = templateCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long templateId = object.getLong("id");
            if (!dbids.contains(templateId)) {
                iterator.remove();
            }
        }
    }

    /**
     * The up/down arrows step through the search results in the cached tree; SearchUtil is given
     * both button keys.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Vector) evt.getSource()).getKey();
        //向上向下箭头
        if ("vectorap_up".equals(key) || "vectorap_down".equals(key)) {
            String[] btns = { "vectorap_up", "vectorap_down" };
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView) this.getControl(TEMPLATE_TREE), btns, TREE_CACHE);
        }

    }

    /**
     * Adjusts list columns for the current model. Custom-dimension columns that the model does not
     * have are removed, and the rest are captioned with the model's own dimension names. The
     * my-company column is shown only when the model has that dimension.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Map<String, Boolean> param = new HashMap<>(16);
        // 获取该体系下自定义维度编码和名称映射
        Map<String, String> userDefinedDimSet = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), true);
        Map<String, String> temp = new HashMap<>(userDefinedDimSet.size());
        // Turns each dimension number into the list field key used by the columns; a key such as
        // "dim3" becomes "userdefined3.name".
        userDefinedDimSet.forEach((dimNum, dimName) -> temp.put(dimNum.replaceFirst("dim", "userdefined") + ".name", dimName));
        boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(getModelId());

        // 移除体系下不存在的自定义维度列，并按体系设置本方公司列的可见性
        if (args.getListColumns() != null) {
            List<IListColumn> listColumns = args.getListColumns();
            listColumns.removeIf(e -> {
                // Any column whose key contains "userdefined" but is not in the mapped set is
                // removed by returning true from removeIf.
                if (e.getListFieldKey().contains("userdefined")) {
                    if (!temp.containsKey(e.getListFieldKey())) {
                        return true;
                    }
                    // 改变自定义维度字段名称为当前体系下自定义维度名称
                    e.setCaption(new LocaleString(temp.get(e.getListFieldKey())));
                } else if (e.getListFieldKey().equals("mycompany.name")) {
                    if (isSpptMyCompany) {
                        e.setVisible(1);
                    } else {
                        e.setVisible(0);
                    }
                }

                param.put(e.getListFieldKey(), e.getVisible() != 0);

                return false;
            });
        }
    }

    /**
     * Adds the model, scenario and tree-node filter to the list query and sorts by number, modify
     * time, entry group number and entry sequence.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(this.buildListQfilter());
        e.setOrderBy("number,modifytime,entryentity.groupnum,entryentity.seq");
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        refreshList(true);
    }

    /**
     * The selection is always cleared so that stale row ids do not feed later actions; the data is
     * reloaded only when needRefresh is true.
     */
    private void refreshList(boolean needRefresh) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.clearSelection();
        if (needRefresh) {
            billList.refresh();
        }
    }

    /**
     * Builds the list filter in two steps. Mapping ids are first found by model, scenario and an
     * entry-level template condition for the focused node, then an id-in filter on those header
     * ids is returned together with the model and scenario conditions.
     */
    private QFilter buildListQfilter() {
        long modelID = (long) this.getModel().getValue("model_id");
        long scenarioID = (long) this.getModel().getValue("scenario_id");
        String focusNodeId = getSelectFocusTreeId();
        QFilter qm = new QFilter("model", "=", modelID);
        QFilter qs = new QFilter("scenario", "=", scenarioID);
        QFilter qt = null;
        // With no focused node, qt stays null and only the model and scenario conditions select
        // the mappings.
        if (StringUtils.isNotEmpty(focusNodeId)) {
            if (NOTEMPLATEID.equals(focusNodeId)) {
                qt = new QFilter("entryentity.template", "=", 0L);
            } else if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
                String treeCache = this.getPageCache().get(TREE_CACHE);
                if (StringUtils.isNotEmpty(treeCache)) {
                    TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
                    TreeNode selectedNode = findFocusNode(focusNodeId, treenode);
                    if (selectedNode != null) {
                        List<Long> list = TemplateUtil.getTemplateIds(getModelId(), Long.valueOf(selectedNode.getId()));
                        if (focusNodeId.equals(treenode.getId())) {
                            list.add(0L);
                        }
                        qt = new QFilter("entryentity.template", "in", list);
                    }
                }
            } else {
                // For a template node, the filter matches the template's group, not its id, so
                // mappings on any template of that group are listed.
                DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[] { new QFilter("id", "=", Long.valueOf(focusNodeId)) });
                if (template != null) {
                    Long groupId = template.getLong("group");
                    qt = new QFilter("entryentity.template.group", "=", groupId);
                }
            }
        }
        ArrayList<Long> list = new ArrayList<>();
        DataSet dataset = QueryServiceHelper.queryDataSet("bcm_linkagemapping", "bcm_linkagemapping", "id", new QFilter[] { qm, qs, qt }, null);
        DataSet distinct;
        try {
            // One mapping can match through several entries, so duplicate ids are removed before
            // the id list is collected.
            distinct = dataset.distinct();
            distinct.forEachRemaining(row -> {
                list.add(row.getLong("id"));
            });
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }

        QFilter listQfilter = new QFilter("id", "in", list);
        listQfilter.and(qm);
        listQfilter.and(qs);

        return listQfilter;
    }

    /**
     * Depth-first, parent-before-children search of the cached tree; returns the first node whose
     * id equals focusNodeId, or null when none does.
     */
    private TreeNode findFocusNode(String focusNodeId, TreeNode treenode) {
        String id = treenode.getId();
        if (focusNodeId.equals(id)) {
            return treenode;
        }
        List<TreeNode> subList = treenode.getChildren();
        if (subList == null || subList.isEmpty()) {
            return null;
        }
        for (TreeNode n : subList) {
            TreeNode found = findFocusNode(focusNodeId, n);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reacts to changes of three fields: the "include no mapping" flag, the model and the
     * scenario. For model and scenario, the new F7 id is compared with the cached one to ignore
     * no-op changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (INCLUDENOMAPPING.equals(propName)) {
            // Without a scenario the tree cannot be built, so the tree and the list are only
            // cleared.
            if (isNoScenario()) {
                clearTreeAndList();
            } else {
                refreshTemplateTree();
                refreshList();
            }
        } else if ("model".equals(propName)) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            // A null F7 id means the field was cleared, so the cached model is put back and
            // nothing else changes.
            if (modelId == null) {
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
                return;
            }

            if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }

            // A new model invalidates the scenario: the cached scenario becomes "0" and the field
            // is emptied before the tree and the list are cleared.
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            this.getPageCache().put("KEY_SCENARIO_ID", ZERO_STR);
            this.getModel().setValue("scenario", null);

            clearTreeAndList();
            // 切换默认的体系需要进行保存操作
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        } else if ("scenario".equals(propName)) {
            String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
            // A cleared scenario is restored from the cache in the same way as the model.
            if (scenarioId == null) {
                this.getModel().setValue("scenario", this.getPageCache().get("KEY_SCENARIO_ID"));
                return;
            }
            if (scenarioId.equals(this.getPageCache().get("KEY_SCENARIO_ID"))) {
                return;
            }
            // The new scenario is cached before the tree is rebuilt and the list refreshed, then
            // saved as the user's choice.
            this.getPageCache().put("KEY_SCENARIO_ID", scenarioId);
            refreshTemplateTree();
            refreshList();
            savetUserSelectWhenOtherChange("scenario", new UserSelectModel());
        }
    }

    /**
     * Empties the tree, leaving only the cached top node, plus the sentinel node when "include no
     * mapping" is checked. The node is wrapped in a new empty root, and TREE_CACHE is updated to
     * match. The list data and the selection are then cleared.
     */
    private void clearTreeAndList() {
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        treeView.deleteAllNodes();
        String treeCache = this.getPageCache().get(TREE_CACHE);
        if (StringUtils.isNotEmpty(treeCache)) {
            TreeNode treenode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
            if (treenode != null) {
                List<TreeNode> l = treenode.getChildren();
                if (l != null) {
                    l.clear();
                }
                boolean flag = (boolean) this.getModel().getValue(INCLUDENOMAPPING);
                if (flag) {
                    treenode.addChild(new TreeNode(treenode.getId(), NOTEMPLATEID,
                            ResManager.loadKDString("不区分模板", "LinkageMappingListPlugin_12",
                                    "fi-bcm-formplugin", new Object[0])));
                }
                TreeNode t = new TreeNode();
                t.addChild(treenode);
                treeView.addNode(t);
                BCMTreeUtils.spreadAllNode(t);
                this.getPageCache().put(TREE_CACHE, SerializationUtils.toJsonString(treenode));
            }
        }

        BillList billList = this.getView().getControl(BILLLISTAP);
        billList.clearData();
        billList.clearSelection();
    }

    /**
     * Returns the focused template id, or 0 when nothing, the sentinel or a catalog is focused. A
     * tip is shown only when isShowTip is true, and only for the no-focus and catalog cases.
     * Callers compare with NOTEMPLATEID to tell the sentinel case from the other zero cases.
     */
    private long getFocusTemplateId(boolean isShowTip) {
        String focusNodeId = getSelectFocusTreeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            if (isShowTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", "fi-bcm-formplugin", new Object[0]), 3000);
            }
            return 0;
        }
        if (NOTEMPLATEID.equals(focusNodeId)) {
            return 0;
        }

        if (isTemplateCatalog(Long.parseLong(focusNodeId))) {
            if (isShowTip) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表模板。", "LinkageMappingListPlugin_13", "fi-bcm-formplugin", new Object[0]), 3000);
            }
            return 0;
        }
        return Long.parseLong(focusNodeId);
    }

    /**
     * Parses the node id as a long, so callers check NOTEMPLATEID first. The answer depends on the
     * list that the last refreshTemplateTree cached.
     */
    private boolean isTemplateCatalog(long focusNodeId) {
        List<Long> catalogIdList = SerializationUtils.fromJsonString(this.getPageCache().get(CATALOG_ID_LIST), List.class);
        return catalogIdList.contains(focusNodeId);
    }

    /**
     * All template catalogs of the model, ordered by sequence, with the parent links the ancestor
     * loop in refreshTemplateTree walks.
     */
    private DynamicObjectCollection getTemplateCatalogCollection(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        return QueryServiceHelper.query("bcm_templatecatalog", "id,number,name,parent,isleaf", filter.toArray(), "sequence");
    }

    /**
     * Templates of the model with status "1" whose catalog type is not in the excluded set, or
     * whose catalog number is "root"; sorted by number, with the group column used by the list
     * filter.
     */
    private DynamicObjectCollection getTemplateCollection(long modelId) {
        QFBuilder filter = new QFBuilder("model", "=", modelId);
        filter.add("templatecatalog.catalogtype", "not in", TemplateCatalogTypeEnum.getNoTemplateCalcog()).or("templatecatalog.number", "=", "root");
        filter.add("status", "=", "1");
        return QueryServiceHelper.query("bcm_templateentity", "id,name,templatecatalog,number,versionnumber,group", filter.toArray(), "number");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_add":
                addLinkageMapping();
                break;
            case "bar_delete":
                // Deletion needs a selection. The confirm text shows the selected row count and
                // the number of distinct primary keys, which differ when several rows of the same
                // mapping are selected.
                BillList entryGrid = this.getView().getControl("billlistap");
                ListSelectedRowCollection idxs = entryGrid.getSelectedRows();
                if (idxs == null || idxs.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                int length = idxs.getPrimaryKeyValues().length;
                this.getView().showConfirm(String.format(
                        ResManager.loadKDString("已选择%1$d条（%2$d）张，是否删除选择的数据？", "LinkageMappingListPlugin_15",
                                "fi-bcm-formplugin", new Object[0]),
                        idxs.size(), length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_delete", this));
                break;
            case "bar_refresh":
                refreshTreeAndList();
                break;
            case "bar_import":
                writeOperationLog(OpItemEnum.IMPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                // The import result comes back through closedCallBack with the
                // "LinkageMappingImport" action id, which refreshes the list.
                invokeOperation("bcm_linkagemapping", "kd.fi.bcm.formplugin.linkagemapping.LinkageMappingImport",
                        ResManager.loadKDString("联动映射", "LinkageMappingListPlugin_16", "fi-bcm-formplugin", new Object[0]), "LinkageMappingImport");
                break;
            case "bar_export":
                try {
                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection ls = billList.getSelectedRows();
                    // Only the selected mappings are exported. Any failure is logged as a failed
                    // export and rethrown as a business exception with the same message.
                    if (!ls.isEmpty()) {
                        Set<Object> set = new HashSet<>();
                        for (ListSelectedRow row : ls) {
                            set.add(row.getPrimaryKeyValue());
                        }
                        exportData("bcm_linkagemapping", new QFilter("id", "in", set).toArray(), null);
                        writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请选择记录。", "LinkageMappingListPlugin_17", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                } catch (Exception e) {
                    writeOperationLog(OpItemEnum.EXPORT.getName(), ResultStatusEnum.FAIL.getName());
                    throw new KDBizException(e.getMessage());
                }
                break;
            case "bar_enable":
                // Enable and disable need a selection; the change itself runs in setEnable or
                // setDisable after the user confirms.
                if (isNoSelectedRow()) {
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否启用选择的数据？", "LinkageMappingListPlugin_18",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_enable", this));
                break;
            case "bar_disable":
                if (isNoSelectedRow()) {
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否禁用选择的数据？", "LinkageMappingListPlugin_19",
                        "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("comfirm_disable", this));
                break;
            case "bar_check":
                check();
                break;
            case "bar_upgrade":
                upgrade();
                break;
            case "bar_updatelinktag":
                updateLinkTag();
                break;
            case "bar_copy":
                // The tree and the list are rebuilt after copying so that the new copies appear.
                copy();
                refreshTreeAndList();
                break;
            default:
                break;
        }

    }

    /**
     * Copies the selected mappings in a new transaction. Each copy gets a fresh number and a name
     * ending in "copy", and starts with status "0", so a copy is never enabled on creation. Any
     * failure marks the transaction for rollback, logs each record as failed and rethrows.
     */
    private void copy() {
        try (TXHandle txHandle = TX.requiresNew()) {
            DynamicObject[] records = getSelectedRecords(ResManager.loadKDString("请选择要复制的记录。",
                    "LinkageMappingListPlugin_20", "fi-bcm-formplugin", new Object[0]));
            try {
                if (records != null) {
                    DynamicObject[] copyDy = new DynamicObject[records.length];
                    for (int i = 0; i < records.length; i++) {
                        // The loaded records are cloned and the clones are saved, so the selected
                        // originals stay unchanged.
                        copyDy[i] = (DynamicObject) OrmUtils.clone(records[i], false, true);
                    }
                    records = copyDy;
                    for (DynamicObject obj : records) {
                        String codeRuleNumber = CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime");
                        // With no code rule the number gets "copy" appended; values over 56
                        // characters are cut to 55 first. A 60-character number becomes 55+4 = 59
                        // characters, and a 50-character one becomes 54.
                        if (codeRuleNumber == null) {
                            obj.set(NUMBER,
                                    obj.getString(NUMBER).length() > 56
                                            ? obj.getString(NUMBER).substring(0, 55) + "copy"
                                            : obj.getString(NUMBER) + "copy");
                        } else {
                            obj.set(NUMBER, codeRuleNumber);
                        }

                        obj.set("name", new LocaleString(obj.getString("name").length() > 56
                                ? obj.getString("name").substring(0, 55) + "copy" : obj.getString("name") + "copy"));
                        obj.set("status", "0");
                    }
                    SaveServiceHelper.save(records);
                    for (DynamicObject obj : records) {
                        writeOperationLog(OpItemEnum.COPY.getName(), obj.getString(NUMBER), obj.getString("name"), ResultStatusEnum.SUCCESS.getName());
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "LinkageMappingListPlugin_42",
                            "fi-bcm-formplugin", new Object[0]));
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                for (DynamicObject obj : records) {
                    writeOperationLog(OpItemEnum.COPY.getName(), obj.getString(NUMBER), obj.getString("name"), ResultStatusEnum.FAIL.getName());
                }
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    /**
     * Shows the given tip and returns null when nothing is selected; otherwise it loads full bill
     * objects for the selected primary keys using the list's entity type.
     */
    private DynamicObject[] getSelectedRecords(String noSelectedMsg) {
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().isEmpty()) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    /**
     * For the chosen model, mapping entries without a my-company member get the model's "MCNone"
     * member with range 10. Nothing changes when no model is chosen or no such member exists, but
     * the success notice is shown in every case.
     */
    private void upgrade() {
        long modelId = getModelId();
        if (modelId != 0) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add(NUMBER, "=", "MCNone");
            DynamicObject mcNone = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id", qf.toArray());
            if (mcNone != null) {
                QFBuilder qfu = new QFBuilder("model", "=", modelId);
                qfu.add("entryentity.mycompany", "=", 0);
                DynamicObject[] toUpgrade = BusinessDataServiceHelper.load("bcm_linkagemapping",
                        "entryentity.mycompany, entryentity.mycompanyrange", qfu.toArray());
                for (DynamicObject dy : toUpgrade) {
                    DynamicObjectCollection entrys = dy.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        // Only entries with an empty my-company are overwritten; entries already
                        // set are left as they are.
                        if (entry.getDynamicObject("mycompany") != null) {
                            continue;
                        }
                        entry.set("mycompany", mcNone);
                        entry.set("mycompanyrange", 10);
                    }
                }
                SaveServiceHelper.save(toUpgrade);
            }

        }
        getView().showSuccessNotification(ResManager.loadKDString("升级完成。", "LinkageMappingListPlugin_21", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Runs the duplicate validation on the selected ids for the model and the cached scenario. A
     * non-empty result appears as a detail message and an empty one as a success notice, and a
     * duplicate-check log entry is written for each selected mapping.
     */
    private void check() {
        List<Long> ids = new ArrayList<>();
        getSelectedRowIds().forEach(id -> ids.add(Long.valueOf(id.toString())));
        String validateResult = LinkageMappingServiceHelper.validateAll(getModelId(), Long.parseLong(getPageCache().get("KEY_SCENARIO_ID")), ids);
        if (validateResult.length() > 0) {
            getView().showMessage(ResManager.loadKDString("检查结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_22", "fi-bcm-formplugin", new Object[0]), validateResult, MessageTypes.Default);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("无重复数据。", "LinkageMappingListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "in", getSelectedRowIds()).toArray());
        for (DynamicObject datum : data) {
            writeOperationLog(getOperationDoubleCheck(), datum.getString(NUMBER), datum.getString("name"), ResultStatusEnum.SUCCESS.getName());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        // 6 表示用户点击了“是”
        switch (callBackId) {
            case "comfirm_delete":
                if (result == 6) {
                    deleteLinkageMapping();
                }
                break;
            case "comfirm_enable":
                if (result == 6) {
                    setEnable();
                }
                break;
            case "comfirm_disable":
                if (result == 6) {
                    setDisable();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the scenario from the data entity. Callers reach it only after checking that a
     * scenario is chosen, because an empty scenario field has no object to read.
     */
    private Object getScenarioId() {
        long scenarioId = this.getModel().getDataEntity().getDynamicObject("scenario").getLong("id");
        return scenarioId;
    }

    /**
     * Enables the selected mappings that are not yet enabled. The numbers of those already enabled
     * are listed as failures. Example: with 5 selected and 2 already enabled, 3 are set to "1" and
     * the tip reads "enabled 3, failed 2" with the 2 numbers. The save runs after the message,
     * then the list is refreshed.
     */
    private void setEnable() {

        DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "in", getSelectedRowIds()).toArray(), "number");

        StringBuilder failMessage = new StringBuilder(ResManager.loadKDString("下列数据存在内部重复，启用失败\n", "LinkageMappingListPlugin_24",
                "fi-bcm-formplugin", new Object[0]));
        boolean hasFail = false;

        List<String> status = Stream.of(mappingCollection).filter(r -> r.getBoolean("status")).map(r -> r.getString(NUMBER)).collect(Collectors.toList());
        int count = mappingCollection.length;
        int successCount = 0;
        for (DynamicObject dy : mappingCollection) {
            if (!dy.getBoolean("status")) {
                dy.set("status", "1");
                successCount++;
                writeOperationLog(OpItemEnum.ENABLE.getName(), dy.getString(NUMBER), dy.getString("name"), ResultStatusEnum.SUCCESS.getName());

            }
        }
        if (hasFail) {
            getView().showMessage(ResManager.loadKDString("启用结果如下，请点击“展示详情”。", "LinkageMappingListPlugin_25", "fi-bcm-formplugin", new Object[0]),
                    failMessage.toString(), MessageTypes.Default);
        } else {

            if (CollectionUtils.isEmpty(status)) {
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "LinkageMappingListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = String.format(ResManager.loadKDString("\n存在已启用的数据不能再次启用。%s", "LinkageMappingListPlugin_27", "fi-bcm-formplugin", new Object[0]), status);
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("成功启用%1$d条，失败%2$d条。%3$s", "LinkageMappingListPlugin_28", "fi-bcm-formplugin", new Object[0]),
                        successCount, count - successCount, msg));
            }
        }

        SaveServiceHelper.save(mappingCollection);
        refreshList();
    }

    /**
     * Mirrors setEnable. Enabled mappings are set to "0" and logged, and those already disabled
     * are counted as failures with their numbers listed. Here the save runs before the message.
     */
    private void setDisable() {
        DynamicObject[] mappingCollection = BusinessDataServiceHelper.load("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "in", getSelectedRowIds()).toArray(), "number");
        int count = mappingCollection.length;
        int sucessCount = 0;
        List<String> status = new ArrayList<>();
        for (DynamicObject dyn : mappingCollection) {
            if (dyn.getBoolean("status")) {
                dyn.set("status", "0");
                sucessCount++;
                writeOperationLog(OpItemEnum.DISABLE.getName(), dyn.getString(NUMBER), dyn.getString("name"), ResultStatusEnum.SUCCESS.getName());
            } else {
                status.add(dyn.getString(NUMBER));
            }

        }
        SaveServiceHelper.save(mappingCollection);

        if (CollectionUtils.isEmpty(status)) {
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "LinkageMappingListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        } else {
            String msg = String.format(ResManager.loadKDString("\n存在已禁用的数据不能再次禁用。%s", "LinkageMappingListPlugin_30", "fi-bcm-formplugin", new Object[0]), status);
            getView().showTipNotification(String.format(ResManager.loadKDString("成功禁用%1$d条，失败%2$d条。", "LinkageMappingListPlugin_31", "fi-bcm-formplugin",
                    new Object[0]), sucessCount, count - sucessCount).concat(msg));
        }
        refreshList();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    /**
     * Wraps the list data provider so that names of non-leaf members shown in the list get a
     * suffix meaning "all subordinate detail members". This is done for the intercompany,
     * my-company and custom dimension 1–6 columns. The contains check keeps the suffix from being
     * added twice to an object that was already changed.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection doc = super.getData(start, limit);
                if (doc.isEmpty()) {
                    return doc;
                }
                DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
                String suffix = ResManager.loadKDString("的所有下级明细成员", "LinkageMappingListPlugin_32",
                        "fi-bcm-formplugin", new Object[0]);
                for (DynamicObject d : doc) {
                    DynamicObject ic = (DynamicObject) d.get("entryentity.intercompany");
                    if (ic != null && !ic.getBoolean("isleaf") && !ic.getString("name").contains(suffix)) {
                        ic.set("name", ic.getString("name") + suffix);
                    }

                    // My-company and custom-dimension fields are read only when the first row's
                    // type declares them; the intercompany field is read without this check.
                    if (properties.containsKey("entryentity.mycompany")) {
                        DynamicObject mc = (DynamicObject) d.get("entryentity.mycompany");
                        if (mc != null && !mc.getBoolean("isleaf") && !mc.getString("name").contains(suffix)) {
                            mc.set("name", mc.getString("name") + suffix);
                        }
                    }

                    for (int i = 1; i <= 6; i++) {
                        if (properties.containsKey("entryentity.userdefined" + i)) {
                            DynamicObject udf = (DynamicObject) d.get("entryentity.userdefined" + i);
                            if (udf != null && !udf.getBoolean("isleaf") && !udf.getString("name").contains(suffix)) {
                                udf.set("name", udf.getString("name") + suffix);
                            }
                        }
                    }
                }
                return doc;
            }
        });

    }

    /**
     * The id cached on node click wins; the tree's own focus state is used only when nothing has
     * been cached.
     */
    private String getSelectFocusTreeId() {
        String focusId = this.getPageCache().get("selectFocusTemplateId");
        if (StringUtils.isEmpty(focusId)) {
            focusId = ((TreeView) this.getControl(TEMPLATE_TREE)).getTreeState().getFocusNodeId();
        }
        return focusId;
    }

    /**
     * Rebuilding the tree moves the focus to its first branch, so the previous focus id is read
     * first and set again afterwards. A bare node with only that id is enough for focusNode.
     */
    private void refreshTreeAndList() {
        if (isNoScenario()) {
            return;
        }
        TreeView treeView = this.getControl(TEMPLATE_TREE);
        String focusNodeId = getSelectFocusTreeId();
        refreshTemplateTree();
        TreeNode node = new TreeNode("", focusNodeId, "");
        treeView.focusNode(node);
        refreshList();
    }

    /**
     * Deletes only the selected mappings whose status is "0". The selected ids are then queried
     * again, so only enabled mappings remain to be reported. Example: with 4 selected and 1
     * enabled, 3 are deleted, and the message shows total 4, success 3, failed 3 less than 4 = 1,
     * plus that mapping's number. One success log entry is written before the delete, whatever its
     * result.
     */
    private void deleteLinkageMapping() {
        writeOperationLog(OpItemEnum.DELETE.getName(), ResultStatusEnum.SUCCESS.getName());
        int delete = DeleteServiceHelper.delete("bcm_linkagemapping",
                new QFBuilder("id", "in", getSelectedRowIds().toArray()).and("status", "=", "0").toArray());

        DynamicObjectCollection mappingCollection = QueryServiceHelper.query("bcm_linkagemapping", "id, status,name,number", new QFBuilder("id", "in", getSelectedRowIds()).toArray());
        List<String> failMsg = mappingCollection.stream().filter(r -> r.getBoolean("status"))
                .map(r -> String.format(ResManager.loadKDString("%s：只能删除未启用的数据。", "LinkageMappingListPlugin_33", "fi-bcm-formplugin", new Object[0]), r.getString(NUMBER)))
                .collect(Collectors.toList());

        String msg = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "LinkageMappingListPlugin_34", "fi-bcm-formplugin", new Object[0]),
                getSelectedRowIds().size(), delete, getSelectedRowIds().size() - delete);
        ShowOperationMsgUtil.showOperationResultMulti(failMsg, "", getView(), msg);

        refreshList();
    }

    /**
     * Shows the "select data" tip and returns true when no list row is selected.
     */
    private boolean isNoSelectedRow() {
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        if (billList.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据。", "LinkageMappingListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Collects the primary keys of the selected rows into a set, so a mapping selected through
     * several entry rows appears once.
     */
    private Set<Object> getSelectedRowIds() {
        Set<Object> set = new HashSet<>();
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            set.add(row.getPrimaryKeyValue());
        }
        return set;
    }

    /**
     * Opens the modal base-info form for a new mapping. A model, a scenario and a focused template
     * or sentinel node are required; a catalog focus or no focus stops here with a tip from
     * getFocusTemplateId. The proposed number is the template number, or "DEFAULT" for the
     * sentinel, followed by "-" and a code-rule number. The form's return data goes to
     * closedCallBack under "addLinkageMapping".
     */
    private void addLinkageMapping() {

        // 打开联动映射基础信息设置窗口
        if (this.getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "LinkageMappingListPlugin_35", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (this.getModel().getValue("scenario") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("情景不能为空。", "LinkageMappingListPlugin_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String focusNodeId = getSelectFocusTreeId();
        long focusTemplateId = getFocusTemplateId(true);

        if (focusTemplateId == 0 && !NOTEMPLATEID.equals(focusNodeId)) {
            return;
        }
        if (isNoScenario()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_linkagebaseinfoset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCustomParam("KEY_SCENARIO_ID", this.getScenarioId());
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id, number", new QFBuilder("id", "=", focusTemplateId).toArray());
        showParameter.setCustomParam(NUMBER, (template == null ? "DEFAULT" : template.getString(NUMBER)) + "-" + CodeRuleUtil.getCodeRuleNumber("bcm_linkagemapping", "modifytime"));
        CloseCallBack callBack = new CloseCallBack(this, "addLinkageMapping");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Shows the "select scenario" tip and returns true when the scenario field is empty.
     */
    private boolean isNoScenario() {
        if (this.getModel().getValue("scenario") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择情景。", "LinkageMappingListPlugin_37",
                    "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Shows the "select model" tip and returns true when the model field is empty.
     */
    private boolean isNoModel() {
        if (this.getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "LinkageMappingListPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Opens the mapping editor in a main-window tab, or activates it if a tab with the same page
     * id is already open. The page id is this page's id plus viewId; for a new mapping viewId is
     * null, and string concatenation appends "null", so every new-mapping editor from this page
     * shares one id. Closing the editor fires the "refresh" callback. When this page sits in a
     * parent view, the parent shows the form and its actions are sent.
     */
    private void showLinkageMappingEditForm(String viewId, Map<String, Object> addMap) {
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String pageId = this.getView().getPageId() + viewId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            //弹出联动映射编辑窗口
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_linkagemappingconfig");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("modelId", this.getModelId());
            showParameter.setCustomParam("scenarioId", this.getPageCache().get("KEY_SCENARIO_ID"));
            // No tip is shown here; a catalog or sentinel focus passes "0" as the template id.
            showParameter.setCustomParam("templateId", String.valueOf(getFocusTemplateId(false)));
            if (viewId != null) {
                showParameter.setCustomParam("viewId", viewId);
            }

            if (addMap != null) {
                showParameter.setCustomParam("baseInfo", addMap);
            }
            showParameter.setPageId(pageId);
            CloseCallBack callBack = new CloseCallBack(this, "refresh");
            showParameter.setCloseCallBack(callBack);
            if (parentView == null) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Handles the close callbacks. "refresh" and "import" reload the list, and "import" also shows
     * a success notice when data was returned. "addLinkageMapping" opens the editor with the base
     * info returned by the modal form, unless that form was closed without data.
     * "LinkageMappingImport" reloads the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("refresh".equals(actionId) || "import".equals(actionId)) {
            refreshList();
            if ("import".equals(actionId) && evt.getReturnData() != null) {
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "LinkageMappingListPlugin_39", "fi-bcm-formplugin", new Object[0]));
            }

        } else if ("addLinkageMapping".equals(actionId)) {
            Map<String, Object> addMap = (Map<String, Object>) evt.getReturnData();
            if (addMap != null) {
                showLinkageMappingEditForm(null, addMap);
            }
        } else if ("LinkageMappingImport".equals(actionId)) {
            refreshList();
        }
    }

    /**
     * Clears all linkage tags of the model and then sets them again with a null second argument,
     * logging success. Without a model a failure is logged and an error is thrown.
     */
    private void updateLinkTag() {
        if (getModelId() != 0) {
            long modelId = getModelId();
            LinkageMappingUtil.clearAllLinkTag(modelId);
            LinkageMappingUtil.setLinkTag(modelId, null);
            getView().showMessage(
                    ResManager.loadKDString("更新全部模板联动标识成功。", "LinkageMappingListPlugin_40", "fi-bcm-formplugin", new Object[0]));
            writeOperationLog(getOperationUpdate(), ResultStatusEnum.SUCCESS.getName());
            return;
        }
        writeOperationLog(getOperationUpdate(), ResultStatusEnum.FAIL.getName());
        throw new KDBizException(ResManager.loadKDString("请先选择体系。", "LinkageMappingListPlugin_41", "fi-bcm-formplugin", new Object[0]));
    }
}
