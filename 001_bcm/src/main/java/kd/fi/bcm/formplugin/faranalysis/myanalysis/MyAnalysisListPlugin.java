/*
 * Drives a list page of analysis records filed under a catalog tree for the selected model. On
 * creation and on each model change it makes sure the model has a "root" catalog record, rebuilds
 * the tree and refreshes the list. The list query is limited to the current model, to the focused
 * catalog node (optionally with its descendants) and to records the user is not denied. Row clicks
 * enable or disable the toolbar and leave a read-only flag in the page cache. That flag is passed
 * to a modal base-info dialog, while number hyperlinks open or reactivate one view tab per
 * analysis.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Registers itself as a row-click listener in initialize, so listRowClick runs on every row click
 * in the bill list.
 */
public class MyAnalysisListPlugin extends AbstractAnalysisTreePlugin implements ListRowClickListener {
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Page-cache key for the catalog node the list is filtered by; while it is absent, setFilter
     * adds no catalog condition.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";
    private static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String ENTITY_NAME = "far_myanalysis";
    private static final String CATALOG_ENTITY_NAME = "far_myanalysiscatalog";
    private static final String CTL_MODEL = "modelbd";
    /**
     * Page-cache key that holds "2" while a selected analysis is read-only for the user; the same
     * name carries that value to the base-info dialog.
     */
    private static final String ANALYSISPERM = "analysisperm";
    private static final String ANALYSIS_BASEINFO_CLOSED = "analysis_baseinfo_closed";

    @Override
    public void initialize() {
        // The base class is initialised first, and only then are this page's listeners added to
        // the bill list.
        super.initialize();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Each page of rows is passed to setCatalogText before it is packaged, so the root catalog
        // shows a readable name.
        billList.addBeforePackageDataListener(this::setCatalogText);
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addListRowClickListener(this);
    }


    @Override
    protected String getRootName() {
        return ResManager.loadKDString("我的分析","MyAnalysisListPlugin_11","fi-bcm-formplugin");
    }

    @Override
    protected QFilter getCatalogTypeQFilter() {
        // Returns null, so this class supplies no catalog-type condition.
        return null;
    }

    @Override
    protected String getSelectFields() {
        return "id,name,number,parent";
    }

    /**
     * 新增后对tree和树节点做一些处理
     *
     * @param e 新建事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a model the method returns before super.afterCreateNewData, so none of the base
        // setup runs.
        DynamicObject model = getSourceModel();
        if (model == null) {
            getView().showTipNotification(ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        super.afterCreateNewData(e);
        // A missing or zero model id stops after the base setup and leaves the model field, the
        // cache entry and the root catalog untouched.
        Long modelId = getUserSelect();
        if(Objects.isNull(modelId) || modelId == 0){
           return;
        }
        this.getModel().setValue(getModelSign(), modelId);
        this.getPageCache().put("dmmodelid", modelId.toString());

        // The root catalog must exist before the list refresh, so the tree has a node to hang
        // records on.
        addCatalogRoot(modelId);
        this.refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Property changes are ignored entirely unless validator passes.
        if (!validator()) {
            return;
        }
        String key = e.getProperty().getName();
        if (key.equals(TREE_CHECK_BOX)) {
            refreshBillList();
        } else if (key.equals(CTL_MODEL)) {
            // Only the first entry of the change set is read.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if (newValue == null) {
                return;
            }
            //未变和未改变值不执行
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // The root is ensured for the new model first; then the tree is emptied and rebuilt so
            // it no longer shows the old model's nodes, and the list is refreshed last.
            addCatalogRoot(newValue.getLong("id"));

            TreeView tree = (TreeView) getControl("catalog");
            tree.deleteAllNodes();
            initTree();
            refreshBillList();
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Loads the selected analyses with their catalogs and passes the set of catalog ids to
        // isNodeReadOnly; a true result disables the buttons and leaves the permission cache as it
        // was.
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            String myAnalysisSelectField = "id,catalog";
            QFBuilder moduleFilter = new QFBuilder();
            moduleFilter.add("id", "in", selectNodeIds);
            DynamicObject[] modules = BusinessDataServiceHelper.load(ENTITY_NAME, myAnalysisSelectField, moduleFilter.toArray());
            // 查看模型所属节点是否为只读状态
            Set<String> cataLogIds = new HashSet<>(modules.length);
            for (DynamicObject module : modules) {
                String cataLogId = module.getString("catalog.id");
                cataLogIds.add(cataLogId);
            }
            boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
            if (!isCatalogOnlyRead) {
                //查询仅有只读权限的我的分析
                List<Long> readOnlyPerms = new ArrayList<>();
                // Takes the ids stored under key "2" of the permission map, which the comment
                // above treats as analyses the user may only read.
                readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME,Long.valueOf(getModelId()),Long.valueOf(getUserId()),this.getView().getFormShowParameter().getAppId()).get("2"));
                // Buttons are re-enabled and the old flag is removed before the check, so a
                // read-only state from a previous selection does not carry over.
                controlButtonEnable(Boolean.TRUE);
                this.getPageCache().remove(ANALYSISPERM);
                for (DynamicObject module : modules) {
                    Long moduleId = module.getLong("id");
                    // The first selected analysis found in the read-only list sets the flag,
                    // disables the buttons and ends the method.
                    if (readOnlyPerms.contains(moduleId)) {
                        // Read-only is handed on to the base info dialog, which then refuses to save.
                        this.getPageCache().put(ANALYSISPERM, "2");
                        controlButtonEnable(Boolean.FALSE);
                        return;
                    }
                }
            } else {
                controlButtonEnable(Boolean.FALSE);
            }
        } else if (billList.getSelectedRows().size() != 0 && StringUtil.equals("true", this.getPageCache().get("treenodeperm"))) {
            controlButtonEnable(Boolean.FALSE);
        } else if (billList.getSelectedRows().size() == 0) {
            controlButtonEnable(Boolean.TRUE);
        }
    }

    /**
     * 添加树根节点
     */
    private void addCatalogRoot(Long dmModelId) {
        // A root is identified by number "root" within one model; the exists check keeps each
        // model to a single root record.
        QFilter mqFilter = new QFilter("model", "=", dmModelId);
        QFilter nqFilter = new QFilter("number", "=", "root");
        boolean exists = QueryServiceHelper.exists(CATALOG_ENTITY_NAME, new QFilter[]{mqFilter, nqFilter});
        if (!exists) {
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(CATALOG_ENTITY_NAME);
            catalog.set("model", dmModelId);
            catalog.set("number", "root");
            catalog.set("longnumber", "root");
            catalog.set("name", ResManager.loadKDString("我的分析","MyAnalysisListPlugin_11","fi-bcm-formplugin"));
            // The new root starts as a leaf with status "C" and enable "1".
            catalog.set("isleaf", Boolean.TRUE);
            catalog.set("status", "C");
            catalog.set("enable", "1");
            SaveServiceHelper.save(catalog.getDynamicObjectType(), new Object[]{catalog});
            // The tree is reloaded only when a root was actually created.
            refrushTree();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_refresh":
                refreshBillList();
                refrushTree();
                break;
            // Unlike bar_refresh, this also clears the permission flags, and it reloads the tree
            // before the list.
            case "tblrefresh":
                refreshPermCache();
                refrushTree();
                refreshBillList();
                break;
            case "btn_baseinfor":
                openBaseInfo();
                break;
            // These keys take no action here beyond what super.itemClick does.
            case "bar_preview":
            case "btn_addmyanalysis":
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // Success is reported only when the dialog closes with return data; a close without data
        // shows nothing and does not refresh.
        if (ANALYSIS_BASEINFO_CLOSED.equals(actionId) && Objects.nonNull(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MyAnalysisListPlugin_12", "fi-bcm-formplugin"));
            this.refreshBillList();
        }
    }

    public void openBaseInfo() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Exactly one selected row is required: zero and several rows each end with a tip.
        if (billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "MyAnalysisListPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勿多选。", "MyAnalysisListPlugin_13", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, ANALYSIS_BASEINFO_CLOSED));
        fsp.setCaption(ResManager.loadKDString("基本信息", "MyAnalysisListPlugin_14", "fi-bcm-formplugin"));
        fsp.setFormId("far_myanalysis_baseinfo");
        fsp.setCustomParam("modelId", getModelId());
        // Forwards the cached read-only flag; it is null when the last row click found no
        // read-only analysis.
        fsp.setCustomParam(ANALYSISPERM, this.getPageCache().get(ANALYSISPERM));
        // The selected primary key is cast to Long and passed as analysis_id.
        Long rportId = (Long) billList.getSelectedRows().get(0).getPrimaryKeyValue();
        fsp.setCustomParam("analysis_id", rportId);
        getView().showForm(fsp);
    }

    private void hyperLinkClick(HyperLinkClickEvent arg) {
        // Only hyperlinks on the number field are handled; others do nothing here.
        if (arg.getFieldName().equals("number")) {
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
            Long myAnalysisId = (Long) currentRow.getPrimaryKeyValue();
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            String pageId;
            if (mainPageView != null) {
                // Page id joins the analysis id, the view form id and the main page id, e.g. 42 +
                // "far_myanalysisview" + the main page id, so each analysis gets one tab per main
                // page and a second click on the same number reuses that tab.
                pageId = myAnalysisId + "far_myanalysisview" + mainPageView.getPageId();
            } else {
                // Without a main view, the fixed suffix "JustForTest" is used and the existing-tab
                // check below is skipped.
                pageId = myAnalysisId + "far_myanalysisview" + "JustForTest";
            }
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                // An open tab is activated, and sendFormAction pushes that change to the client.
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                Map<String, Object> customParams = new HashMap<>(8);
                // The record is read from cache with only id, name and number, which fill the
                // view's parameters and caption.
                DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(myAnalysisId, ENTITY_NAME, "id, name, number");
                customParams.put("myAnalysisId", templateDy.get("id"));
                customParams.put("number", templateDy.getString("number"));
                customParams.put("fileName", templateDy.getString("name"));
                customParams.put("appId", getBizAppId());
                customParams.put("dmmodelid", getDMModelId());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("far_myanalysisview");
                formShowParameter.setCustomParams(customParams);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(templateDy.getString("name"));
                formShowParameter.setPageId(pageId);
                // Without a parent view no tab is opened.
                if (parentView != null) {
                    parentView.showForm(formShowParameter);
                    getView().sendFormAction(parentView);
                }
            }
        }
    }


    @Override
    public String getBizEntityNumber() {
        return ENTITY_NAME;
    }

    @Override
    protected String getEntryEntity() {
        return ENTITY_NAME;
    }

    /**
     * 刷新列表
     */
    @Override
    protected void refreshBillList() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Selection is cleared before the refresh, so rows chosen earlier do not stay selected
        // after the reload.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 过滤查询
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //单据过滤条件：模型=当前体系
        QFilter filter = new QFilter("model", "=", getDiscModelId());
        getCatalogQFilter(filter);
        //添加无权限过滤
        addPermClassFilter(filter);
        // The combined filter is set as the single custom filter, and rows are sorted by sequence,
        // then number.
        e.setCustomQFilters(Collections.singletonList(filter));
        e.setOrderBy("sequence asc,number asc");
    }

    /**
     * 排除无权限的数据
     */
    private void addPermClassFilter(QFilter filter) {
        Set<Long> noPermId = new HashSet<>(16);
        // Ids under key "1" are the ones denied; e.g. {5, 9} adds the condition id not in (5, 9).
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap(getEntryEntity(), getModelId(), getUserId(), getView().getFormShowParameter().getAppId()).get("1"));
        filter.and(new QFilter("id", "not in", noPermId));
    }

    /**
     * 按当前节点过滤，勾选时包含其所有子节点
     */
    private void getCatalogQFilter(QFilter filter) {
        // With no focused node cached, the catalog condition is skipped and the whole model is
        // listed.
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        if (nodeId != null) {
            QFilter qFilter1 = new QFilter("catalog", "=", LongUtil.toLong(nodeId));
            // The checkbox value is turned into a string and parsed; any value other than "true"
            // (ignoring case) counts as unchecked.
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                // The tree cached as JSON under "treelist" is parsed and passed to
                // queryAllChildNodeList, which fills list with the focused node's child ids.
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);

                queryAllChildNodeList(nodeId, treeList, list);
                if (list.size() > 0) {
                    // E.g. focus node 100 with children 101 and 102 gives catalog = 100 OR catalog
                    // in (101, 102); with no children only catalog = 100 applies.
                    qFilter1.or("catalog", "in", LongUtil.toLongList(list));
                }
            }
            filter.and(qFilter1);
        }
    }

    /**
     * Replaces a catalog name equal to "root" (ignoring case) with the localized root caption in
     * the page data only; rows whose type has no catalog property are skipped.
     */
    private void setCatalogText(BeforePackageDataEvent e) {
        String catalogText = ResManager.loadKDString("我的分析","MyAnalysisListPlugin_11","fi-bcm-formplugin");
        for (DynamicObject object : e.getPageData()) {
            if (object.getDataEntityType().getProperties().contains("catalog")) {
                if ("root".equalsIgnoreCase(object.getString("catalog.name"))) {
                    object.set("catalog.name", catalogText);
                }
            }
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // These five operations are blocked when the tree node is cached as read-only; the
        // exception stops the call before super.checkPerm runs.
        if (opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")) {
            if(StringUtil.equals(this.getPageCache().get("treenodeperm"),"true")){
                throw new KDBizException(ResManager.loadKDString("当前分析分类您仅有“只读”权限，不能进行此操作。","MyAnalysisListPlugin_15","fi-bcm-formplugin"));
            }
        }
        super.checkPerm(opkey);
    }

    /**
     * 子分类实体
     */
    @Override
    protected String getCatalogEntryEntity() {
        return CATALOG_ENTITY_NAME;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling, so the number link is handled only by
        // hyperLinkClick.
        args.setCancel(true);
    }

    /*
     * 重置删除按钮为可用，清空分析与树节点的权限缓存
     */
    private void refreshPermCache(){
        // Re-enables tbldel and drops both the analysis and the tree-node read-only flags, so
        // later checks start from a clean cache.
        getView().setEnable(Boolean.TRUE, new String[]{"tbldel"});
        getPageCache().remove(ANALYSISPERM);
        getPageCache().remove("treenodeperm");
    }
}
