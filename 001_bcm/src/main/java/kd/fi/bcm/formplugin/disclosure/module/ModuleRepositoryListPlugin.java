/*
 * Runs a list page of disclosure components (fidm_modulerepository), filtered by a catalog tree, a
 * search box and the user's permission classes. The focused tree node, the "include children"
 * checkbox and a JSON search map are kept in the page cache or model. setFilter reads them each
 * time the list queries, so handlers update that state first and then call refreshBillList.
 * Toolbar items handle delete (confirm first, then per-row checks), enable/disable, preview,
 * publish and refresh. Row clicks and number hyperlinks work out read-only state from catalog and
 * permission data, to toggle buttons or to open the edit form, whose results come back through
 * closedCallBack by action id.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 组件库列表插件
 */
public class ModuleRepositoryListPlugin extends AbstractModuleTreePlugin {
    private static final String BILL_LIST_AP = "billlistap";
    private static final String SEARCHAP = "searchap";
    private static final String SEARCHMAPJSON = "searchMap";
    /**
     * Keys of the search map cached under SEARCHMAPJSON: "all" when one search entry spans several
     * fields, otherwise the single field searched.
     */
    private static final String SEARCH_ALL = "all";
    private static final String SEARCH_NUMBER = "number";
    private static final String SEARCH_NAME = "name";
    private static final String FIELDNAME = "fieldName";
    private static final String VAL = "value";
    /**
     * Page-cache key for the focused catalog tree node id, read by getCatalogQFilter and
     * refreshPermCache.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";
    private static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String CATALOG_TYPE = "catalogtype";
    private static final String ENTITY_NAME = "fidm_modulerepository";
    private static final String CATALOG_ENTITY_NAME = "fidm_modulecatalog";
    private static final String MODULEID = "moduleid";
    /**
     * Custom parameter passed to the edit form, holding "true" or "false" from
     * getHyperLinkSelectModulePerm.
     */
    private static final String ISMODULEONLYREAD = "isModelOnlyRead";
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    /**
     * Threshold for the fidm preview branch: a component whose type value is above 16 is refused
     * in-app preview there.
     */
    private static final int AnalysisApplyType = 16;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Rewrites catalog, apply type and type values of each page row before the list packages
        // them for display.
        billList.addBeforePackageDataListener(this::setCatalogText);
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addListRowClickListener(this);
        Search se = (Search) this.getControl(SEARCHAP);
        // Turns the search box entry into a small map cached as JSON; the actual filtering happens
        // later in setSearchFields during setFilter.
        se.addEnterListener(event -> {
            List<Map<String, Object>> searchFields = event.getSearchFields();
            Map<String, String> searMap = new HashMap<>(12);
            if (searchFields != null) {
                for (Map<String, Object> searchField : searchFields) {
                    @SuppressWarnings("unchecked")
                    List<String> fieldName = (List<String>) searchField.get(FIELDNAME);
                    String key = null;
                    // An entry covering two or more fields maps to "all", a single number or name
                    // field maps to its own key, and any other field is ignored. Example:
                    // fieldName ["number","name"] with value ["ab"] gives {"all":"ab"}.
                    if (fieldName.size() >= 2)
                        key = SEARCH_ALL;
                    else if (SEARCH_NUMBER.equals(fieldName.get(0)))
                        key = SEARCH_NUMBER;
                    else if (SEARCH_NAME.equals(fieldName.get(0)))
                        key = SEARCH_NAME;
                    if (!Objects.isNull(key)) {
                        @SuppressWarnings("unchecked")
                        List<String> value = (List<String>) searchField.get(VAL);
                        // Only the first value is kept, and a later entry with the same key
                        // overwrites an earlier one.
                        searMap.put(key, value.get(0));
                    }
                }
            }
            // The map must be cached before refresh, because the refresh triggers setFilter, which
            // reads it back; clearing the selection keeps stale row selections from outliving the
            // new result set.
            getPageCache().put(SEARCHMAPJSON, SerializationUtils.toJsonString(searMap));
            billList.clearSelection();
            billList.refresh();
        });
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            // Forces the list to open records with the fidm_modulerepository form whenever it is
            // shown as a list.
            parameter.setBillFormId("fidm_modulerepository");
        }
    }

    @Override
    protected String getRootName() {
        return ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0",
                "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 树节点分类类型过滤条件
     *
     * @return
     */
    @Override
    protected QFilter getCatalogTypeQFilter() {
        // Limits the catalog tree to the catalog types listed in
        // ModuleServiceHelper.CATALOG_TYPE_VALUE.
        return new QFilter(CATALOG_TYPE, "in", Arrays.asList(ModuleServiceHelper.CATALOG_TYPE_VALUE));
    }

    /**
     * 数据查询select字段
     *
     * @return
     */
    @Override
    protected String getSelectFields() {
        return "id,name,number,parent,catalogtype";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject model = getSourceModel();
        // With no source model the method returns before super.afterCreateNewData, so no tree or
        // list setup happens on this page.
        if (model == null) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        super.afterCreateNewData(e);
        Long dmModelId = getDMModelId();
        this.getModel().setValue("model", dmModelId);
        // Caches the model id as text under KEY_MODEL_ID, then makes sure a catalog root exists
        // for it before the first list load.
        this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
        addCatalogRoot(dmModelId);
        refreshBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!validator()) return;
        String key = e.getProperty().getName();
        if (key.equals(TREE_CHECK_BOX)) {
            refreshBillList();
        } else if (key.equals("model")) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Re-selecting the same model (equal primary keys) changes nothing; the rest runs when
            // either value is null or the keys differ.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            // Order matters: cache the new model id, ensure its root catalog, clear and rebuild
            // the tree, then refresh the list so setFilter sees the new model.
            this.getPageCache().put("KEY_MODEL_ID", getDMModelId().toString());
            addCatalogRoot(getDMModelId());
            TreeView tree = this.getControl("catalog");
            tree.deleteAllNodes();
            initTree();
            refreshBillList();
        }
    }

    private void addCatalogRoot(Long dmModelId) {
        // The tree is redrawn only when the helper returns a non-null result for this model with
        // catalog type "1".
        if (ModuleServiceHelper.addCatalogRoot(dmModelId, "1") != null) {
            refrushTree();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!validator()) return;
        String key = evt.getItemKey();
        switch (key) {
            case "bar_delete":
                actionDelete();
                break;
            case "bar_enable":
                this.setStatus(true);
                break;
            case "bar_disable":
                this.setStatus(false);
                break;
            case "bar_preview":
                // The preview works on exactly one selected row; a null array means no row was
                // available and nothing happens.
                DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
                        "ModuleRepositoryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                if (tempObjs != null) {
                    if (tempObjs.length > 1) {
                        getView().showTipNotification(ResManager.loadKDString("只能选择一个“组件”。",
                                "ModuleRepositoryListPlugin_14",
                                "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // In the fidm app, preview goes through ModuleServiceHelper. Elsewhere,
                    // AnalysisServiceHelper first builds event args, and the preview view opens
                    // only when these are non-empty, passing the row's scope.
                    if (this.getBizAppId().equals("fidm")) {
                        // Example: a component of type 17 is rejected with a tip, while type 16
                        // still previews.
                        if (tempObjs[0].getLong("type") > AnalysisApplyType) {
                            getView().showTipNotification(ResManager.loadKDString("暂不支持披露应用内预览绩效应用的组件！",
                                    "ModuleRepositoryListPlugin_16",
                                    "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                        ModuleServiceHelper.previewModule(this, getView(), this.getDMModelId(), tempObjs[0].getLong("id"));
                    } else {
                        String eventArgs = AnalysisServiceHelper.previewModule(this, this.getDMModelId(), this.getSourceModel().getLong("id"),
                                getView().getPageId(), tempObjs[0].getLong("id"));
                        if (StringUtils.isNotEmpty(eventArgs))
                            AnalysisServiceHelper.openPreviewModuleView(this, this.getDMModelId(), eventArgs, tempObjs[0].getString("scope"));
                    }
                }
                break;
            case "bar_refresh":
                // Tree first, then the permission cache for the focused node, then the list, so
                // button states and rows match the reloaded tree.
                super.refrushTree();
                this.refreshPermCache();
                this.refreshBillList();
                break;
            case "publishapphome":
                upgradeModuleRepository();
                break;
        }
    }


    /**
     * 发布到首页
     */
    private void upgradeModuleRepository() {
        // getSelectedIds already shows a tip and returns null when nothing is selected, so only
        // the multi-select case is checked here.
        Object[] selectedIds = getSelectedIds();
        if (selectedIds != null) {
            if (selectedIds.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择单个组件发布到首页",
                        "ModuleRepositoryListPlugin_16",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> ids = new ArrayList<>(selectedIds.length);
            for (Object selectedId : selectedIds) {
                // The cast assumes list primary keys are Long values.
                ids.add((Long) selectedId);
            }
            // Publishing loads the full record, sets publishapphome to 1 and updates it directly,
            // with no confirmation and no success message.
            DynamicObject module = BusinessDataServiceHelper.loadSingle(ids.get(0), ENTITY_NAME);
            module.set("publishapphome", 1);
            SaveServiceHelper.update(module);
        }
    }

    private void refreshPermCache() {
        // Drops the cached read-only list so it is rebuilt for the focused node, then re-enables
        // buttons until a row click narrows them again.
        this.getPageCache().remove("readOnlyList");
        cacheTreeNodePerm(getPageCache().get(FOCUS_NODE_ID));
        this.controlButtonEnable(Boolean.TRUE);
    }

    private void actionDelete() {
        // Deleting is two-step: this only asks for confirmation, and the real work runs in
        // actionDeleteResult once confirmCallBack sees Yes.
        Object[] selectedIds = this.getSelectedIds();
        if (selectedIds == null || selectedIds.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。",
                    "ModuleRepositoryListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showConfirm(ResManager.loadKDString("确认是否删除？",
                    "ModuleRepositoryListPlugin_4", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
        }
    }

    private void actionDeleteResult() {
        String msg = "";
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        List<Long> ids = new ArrayList<>(2);
        // Selected rows are re-read at confirm time. Each row is reloaded, and a row that no
        // longer exists or fails checkActionDelete gets its own tip and is skipped rather than
        // stopping the batch.
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle(row.getPrimaryKeyValue(), ENTITY_NAME);
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。",
                        "ModuleRepositoryListPlugin_19", "fi-bcm-formplugin", new Object[0]),
                        row.getName());
                getView().showTipNotification(msg);
                continue;
            }
            msg = checkActionDelete(dynamicObject.getLong("id"));
            if (!StringUtils.isEmpty(msg)) {
                getView().showTipNotification(msg);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
        }
        // Example: three rows selected with one enabled gives two ids; both records and their
        // permission-class rows for this model are deleted, and the message reports 2.
        if (ids.size() > 0) {
            QFilter filter = new QFilter("id", "in", ids);
            DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
            QFilter permFilter = new QFilter("entityid", "in", ids);
            permFilter.and(new QFilter("fidmmodel", "=", getModelId()));
            DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。",
                    "ModuleRepositoryListPlugin_20", "fi-bcm-formplugin", new Object[0]), ids.size());
            getView().showSuccessNotification(msg);
        }
        // The list refreshes even when nothing was deleted, which also clears the selection.
        this.refreshBillList();
    }

    /**
     * 前端校验组件是否可删除
     */
    private String checkActionDelete(Long copyFromId) {
        // Returns an empty string when the component is missing or has status "0", the value
        // setStatus writes for disabled. Any other status yields an "already enabled" message
        // naming the component.
        String msg = "";
        DynamicObject copyFrom = QueryServiceHelper.queryOne(ENTITY_NAME,
                "id,number,status,name,catalog.id", new QFilter("id", "=", copyFromId).toArray());
        if (copyFrom == null) {
            return msg;
        } else {
            String copyFromName = copyFrom.getString("name"); // 被复制组件名称
            if (!"0".equals(copyFrom.getString("status"))) {
                msg = String.format(ResManager.loadKDString("组件【%s】已启用，不可删除。",
                        "ModuleRepositoryListPlugin_26", "fi-bcm-formplugin", new Object[0]), copyFromName);
                return msg;
            } else {
                return msg;
            }
        }
    }

    /**
     * Writes "1" (enable) or "0" (disable) into every selected object and saves them all in one
     * batch call, then shows a single success tip.
     */
    private void setStatus(boolean status) {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。",
                "ModuleRepositoryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        boolean repeat = false;
        if (tempObjs != null) {
            for (DynamicObject tempObj : tempObjs) {
                tempObj.set("status", status ? "1" : "0");
            }
            if (repeat) {
                return;
            }
            SaveServiceHelper.save(tempObjs);
            if (status) {
                getView().showSuccessNotification(ResManager.loadKDString("启用成功。",
                        "ModuleRepositoryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
                        "ModuleRepositoryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
            this.refreshBillList();
        }
    }

    /**
     * Returns null, after a tip, when no row is selected; callers must check for null.
     */
    private Object[] getSelectedIds() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        if (billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。",
                    "ModuleRepositoryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return billList.getSelectedRows().getPrimaryKeyValues();
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // After the edit form closes the list always refreshes, but the save message only shows
        // when the form returned data.
        if ("moduleEdit".equals(actionId)) {
            refreshBillList();
            if (Objects.nonNull(returnData)) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15",
                                "fi-bcm-formplugin", new Object[0]));
            }
        }
        if (ENTITY_NAME.equals(actionId)) {
            if (Objects.nonNull(returnData)) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15",
                                "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The preview configuration form returns serialized bytes as text, which are decoded into
        // a map whose previewresult opens the analysis preview.
        if ("far_preview_config".equals(actionId) && Objects.nonNull(returnData)) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnInfo = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(String.valueOf(returnData));
            AnalysisServiceHelper.openPreviewModuleView(this, this.getDMModelId(), returnInfo.get("previewresult"), "2 ");
        }
        if ("fidm_report_preview".equals(actionId) && returnData != null) {
            // The preview page title uses the first selected row's name, falling back to
            // "component" when nothing is selected; the returned data decodes to the document URL.
            String moduleName = "component";
            BillList billList = this.getView().getControl(BILL_LIST_AP);
            if (billList.getSelectedRows().size() > 0) {
                moduleName = billList.getSelectedRows().get(0).getName();
            }
            String docUrl = (String) deSerializedBytes(returnData.toString());
            DisclosurePageJumpHelper.previewByUrl(getView(), getDMModelId(), moduleName, docUrl);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                // Only a Yes answer to the delete confirmation runs the deletion; any other answer
                // leaves the data untouched.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    actionDeleteResult();
                }
                break;
        }
    }

    @Override
    public String getBizEntityNumber() {

        // Both the business entity and the entry entity used by the base class are the component
        // entity.
        return ENTITY_NAME;
    }

    @Override
    protected String getEntryEntity() {
        return ENTITY_NAME;
    }

    /**
     * Clearing the selection before refresh keeps rows that may have been deleted or filtered out
     * from staying selected.
     */
    @Override
    protected void refreshBillList() {
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The query is built on one filter in a fixed order: current disclosure model, catalog
        // scope, permission exclusion, then search text, sorted by sequence then number.
        QFilter filter = new QFilter("model", "=", getDiscModelId());
        getCatalogQFilter(filter);
        addPermClassFilter(filter);
        setSearchFields(filter);

        e.setCustomQFilters(Collections.singletonList(filter));
        e.setOrderBy("sequence asc,number asc");
    }

    /**
     * 过滤无权限的组件
     *
     * @param filter
     */
    private void addPermClassFilter(QFilter filter) {
        Set<Long> noPermId = new HashSet<>(16);
        // Component ids listed under key "1" of the user's permission map for this model and app
        // are excluded from the list.
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME,
                this.getModelId(), getUserId(), this.getView().getFormShowParameter().getAppId()).get("1"));
        filter.and(new QFilter("id", "not in", noPermId));
    }

    private void getCatalogQFilter(QFilter filter) {
        String nodeId = this.getPageCache().get(FOCUS_NODE_ID);
        // With no focused node the filter "1 != 1" matches nothing, so the list stays empty until
        // a tree node is chosen.
        if (nodeId != null) {
            QFilter catalogFilter = new QFilter("catalog", "=", LongUtil.toLong(nodeId));
            // When the checkbox is ticked, descendant catalog ids come from the cached tree list.
            // Example: node 10 with children 11 and 12 gives catalog = 10 or catalog in (11, 12).
            boolean isallchild = Boolean.parseBoolean(this.getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);
                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeId, treeList, list);
                if (list.size() > 0) {
                    catalogFilter.or("catalog", "in", LongUtil.toLongList(list));
                }
            }
            filter.and(catalogFilter);
        } else {
            filter.and(new QFilter("1", "!=", 1));
        }
    }

    private void setCatalogText(BeforePackageDataEvent e) {
        String catalogText = ResManager.loadKDString("组件分类", "ModuleRepositoryListPlugin_0",
                "fi-bcm-formplugin", new Object[0]);
        for (DynamicObject object : e.getPageData()) {
            if (object.getDataEntityType().getProperties().contains("catalog")) {
                // The tree root catalog, stored with the name "root" (case-insensitive), shows the
                // localized root label instead.
                if ("root".equalsIgnoreCase(object.getString("catalog.name"))) {
                    object.set("catalog.name", catalogText);
                }
            }
            // An empty apply type defaults to "1" before being swapped for its display value.
            String applytype = String.valueOf(1);
            if (!StringUtil.isEmptyString(object.getString("applytype"))) {
                applytype = object.getString("applytype");
            }

            object.set("applytype", ModuleServiceHelper.getDisplayApplyType(applytype));

            // 将分析应用的组件类型转换为对应的披露组件类型显示
            if (!StringUtil.isEmptyString(object.getString("type"))
                    && ModuleServiceHelper.FARCOMBOITEM.contains(object.getString("type"))) {
                // The two combo lists are matched by index, so a type at position i in
                // FARCOMBOITEM shows as the item at position i in FIDMCOMBOITEM; both lists must
                // stay aligned.
                object.set("type", ModuleServiceHelper.FIDMCOMBOITEM.get(ModuleServiceHelper.FARCOMBOITEM.indexOf(object.getString("type"))));
            }
        }
    }

    @Override
    public void listRowClick(final ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // When rows are selected and the cache does not mark the tree node read-only, each
        // selected module's catalog is loaded so catalog and module permissions can both be
        // checked.
        if (billList.getSelectedRows().size() > 0 && !StringUtil.equals("true", getPageCache().get("treenodeperm"))) {
            // 获取当前列表选中的组件id
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            String moduleSelectField = "id,catalog";
            QFBuilder moduleFilter = new QFBuilder();
            moduleFilter.add("id", "in", selectNodeIds);
            DynamicObject[] modules = BusinessDataServiceHelper.load(ENTITY_NAME, moduleSelectField, moduleFilter.toArray());
            Set<String> cataLogIds = new HashSet<>(modules.length);
            for (DynamicObject module : modules) {
                // 父节点id
                String cataLogId = module.getString("catalog.id");
                cataLogIds.add(cataLogId);
            }
            // 查看父节点是否是只读节点
            boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
            if (!isCatalogOnlyRead) { // 组件分类非只读
                List<Long> readOnlyPerms = new ArrayList<>();
                readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME,
                        this.getModelId(), this.getUserId(), this.getView().getFormShowParameter().getAppId()).get("2"));
                // Buttons are enabled first and then disabled on the first selected module found
                // among the ids under key "2" of the permission map.
                controlButtonEnable(Boolean.TRUE);
                for (DynamicObject module : modules) {
                    Long moduleId = module.getLong("id");
                    // 只读权限不可编辑
                    if (readOnlyPerms.contains(moduleId)) {
                        controlButtonEnable(Boolean.FALSE);
                        return;
                    }
                }
            } else {
                controlButtonEnable(Boolean.FALSE);
            }
        } else if (billList.getSelectedRows().size() != 0 && StringUtil.equals("true", getPageCache().get("treenodeperm"))) {
            controlButtonEnable(Boolean.FALSE);
        } else if (billList.getSelectedRows().size() == 0) {
            controlButtonEnable(Boolean.TRUE);
        }
    }

    @Override
    public void checkPerm(String opkey) {
        // Add, modify, delete and the move-up and move-down operations are blocked whenever the
        // categoryReadOnly cache entry exists; every other operation goes to the base check.
        if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete") || opkey.equals("btn_up") || opkey.equals("btn_down")) && (getPageCache().get("categoryReadOnly") != null)) {
            throw new KDBizException(ResManager.loadKDString("当前组件分类您仅有“只读”权限，不能进行此操作。",
                    "ModuleRepositoryListPlugin_9", "fi-bcm-formplugin", new Object[0]));
        } else {
            super.checkPerm(opkey);
        }

    }

    @Override
    protected String getCatalogEntryEntity() {
        return CATALOG_ENTITY_NAME;
    }

    @SuppressWarnings("unchecked")
    private void setSearchFields(QFilter qFilter) {
        String searchMap = this.getPageCache().get(SEARCHMAPJSON);
        Map<String, String> searchFileds = null;
        if (searchMap != null) {
            searchFileds = SerializationUtils.fromJsonString(searchMap, Map.class);
        }
        if (Objects.isNull(searchFileds) || searchFileds.isEmpty()) {
            return;
        }
        String all = searchFileds.get(SEARCH_ALL);
        String number = searchFileds.get(SEARCH_NUMBER);
        String name = searchFileds.get(SEARCH_NAME);
        // Only one search applies: "all" wins over number, which wins over name. Example:
        // {"all":"ab"} adds (number like %ab% or name like %ab%).
        if (all != null) {
            QFilter numberFilter = new QFilter("number", "like", getSearchTextField(all));
            QFilter nameFilter = new QFilter("name", "like", getSearchTextField(all));
            QFilter or = numberFilter.or(nameFilter);
            qFilter.and(or);
        } else if (number != null) {
            QFilter numberFilter = new QFilter("number", "like", getSearchTextField(number));
            qFilter.and(numberFilter);
        } else if (name != null) {
            QFilter nameFilter = new QFilter("name", "like", getSearchTextField(name));
            qFilter.and(nameFilter);
        }
    }

    /**
     * 搜索框模糊查询
     *
     * @param tx
     * @return
     */
    private String getSearchTextField(String tx) {
        // Wraps the text in wildcards on both sides, so it matches anywhere in the field.
        return '%' + tx + '%';
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 组件名称不超链
        args.setCancel(true);
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the number column opens the edit form; other hyperlink fields do nothing here.
        if (event.getFieldName().equals("number")) {
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) event).getCurrentRow();
            showModuleEdit((Long) currentRow.getPrimaryKeyValue());
        }
    }

    /**
     * Opens the component form modally in edit status with its id and read-only flag. The
     * "moduleEdit" callback makes closedCallBack refresh the list once the form closes.
     */
    private void showModuleEdit(Long moduleId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(ENTITY_NAME);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODULEID, moduleId);
        //判断组件权限
        showParameter.setCustomParam(ISMODULEONLYREAD, getHyperLinkSelectModulePerm(moduleId));
        showParameter.setPkId(moduleId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "moduleEdit"));
        getView().showForm(showParameter);
    }

    /**
     * Returns "false" only when the module's permission is not "2" and its catalog is not
     * read-only; in every other case the form opens read-only with "true".
     */
    private String getHyperLinkSelectModulePerm(Long moduleId) {
        DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache(moduleId, ENTITY_NAME);
        Boolean isCataLogOnlyRead = isNodeReadOnly(module.getString("catalog.id"));
        String perm = PermClassEntityHelper.getSingleDiscPermission(ENTITY_NAME, moduleId, this.getModelId(),
                this.getUserId(), "fidmmodel", this.getView().getFormShowParameter().getAppId());
        if (!StringUtil.equals("2", perm) && !isCataLogOnlyRead) {
            return "false";
        }

        return "true";
    }

}
