/*
 * Backs the dataset list page of a disclosure model. A fixed group tree holds a root and three
 * type nodes. The chosen node, the current model and the user's permission lists filter the bill
 * list, and toolbar buttons create, edit, copy, delete, enable, disable and preview datasets.
 * Shared state lives in the page cache: focused node, root node id, model id, the read-only flag
 * of the current selection and the cached read-only id list. initTree must store the root id
 * before any refresh, because the filter and the new action compare against it. New, edit and copy
 * open modal forms that report back through DATASET_NEW_CLOSE, and deletion runs confirm, then
 * actionDeleteResult, then checkActionDelete for each row.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

public class DatasetListPlugin extends AbstractBaseDMListPlugin {

    private static final String BILLLISTAP = "billlistap";
    private static final String TREE_KEY = "treeview_group";
    /**
     * Key of the model field on this page; getModelSign also returns it, and propertyChanged
     * watches it to switch models.
     */
    private static final String ctl_discmodel = "dmmodel";
    /**
     * Shared close-callback id for the new, edit and copy forms, so closedCallBack refreshes the
     * list after any of them.
     */
    private static final String DATASET_NEW_CLOSE = "dataset_new_close";
    private static final String DATASET_DELETE_CONFIRM = "delete_dataset_confirm";

    /**
     * Page-cache key for the "true"/"false" read-only flag of the current selection; openEditPage
     * forwards it to the edit form as custom parameter "dataset".
     */
    private static final String ISDATASETREADONLY = "dataset";
    /**
     * Page-cache key for the JSON list of read-only dataset ids; the refresh button removes it so
     * getReadOnlyIds reloads it.
     */
    private static final String READONLYDATASET = "readonlydataset";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取相应的基础数据
        initTree();
        Long modelId = getDMModelId();
        this.getModel().setValue(ctl_discmodel, modelId);
        // getModelId reads this cache entry first and only falls back to getDMModelId when it is
        // empty.
        this.getPageCache().put("dmmodelid", String.valueOf(modelId));
        refreshBillList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The edit button stays hidden; editing is reached through the list hyperlink, which
        // checks the btn_edit permission itself.
        getView().setVisible(false, new String[]{"btn_edit"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_KEY);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id is cached before the refresh because refreshBillList takes the type
                // filter from "focusnodeid", not from the event.
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                refreshBillList();// 刷新界面
            }
        });
        BillList billList = (BillList) (this.getView().getControl(BILLLISTAP));
        billList.addHyperClickListener(this::billListHyperLinkClick);
        // This plugin handles row clicks in listRowClick, which updates button state and the
        // read-only flag.
        billList.addListRowClickListener(this);
    }

    /**
     * 更新权限过滤，如果有无访问和不可访问则不显示
     */
    private void addPermClassFilter(QFilter qFilter) {
        // Collects the ids that the permission helper lists under key "1" and excludes them with
        // "not in". For example, if that list holds 5 and 9, the list filter gains id not in {5,
        // 9}. An absent key yields an empty Guava list, so the set may be empty.
        Set<Long> noPermId = new HashSet<>(16);
        noPermId.addAll(PermClassEntityHelper.getDiscPermissionMap("fidm_dataset", //
                getDMModelId(), getUserId(), this.getView().getFormShowParameter().getAppId())//
                .get("1"));
        qFilter.and(new QFilter("id", "not in", noPermId));
    }

    /**
     * 刷新billList
     **/
    private void refreshBillList() {
        // A 1=1 condition gives a base filter onto which each later condition is and-ed.
        QFilter qFilter = new QFilter("1", "=", 1);
        long modelId = getModelId();
        qFilter.and("discmodel", "=", modelId);
        // Only scope "1" datasets are listed; openEditPage passes the same scope value to the edit
        // form.
        qFilter.and("scope", "=", "1");
        // 根据treeview加载字段
        String focusNodeId = getPageCache().get("focusnodeid");
        // The root node shows every type; any other node id is used directly as the dataset type
        // ("1", "3" or "2" from buildTreeList).
        if (!isRootNode(focusNodeId)) {
            qFilter.and("type", "=", focusNodeId);
        }
        this.addPermClassFilter(qFilter);
        BillList billList = this.getControl(BILLLISTAP);
        // Clears the selection so that rows hidden by the new filter cannot stay selected for
        // copy, delete or enable.
        billList.clearSelection();
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(qFilter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // 模型
        if (ctl_discmodel.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Re-selecting the same model does nothing, which avoids a needless reload of the
            // list.
            if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
                return;
            }
            if (newValue == null) {
                // With no model the cache entry is dropped, so getModelId falls back to
                // getDMModelId.
                this.getPageCache().remove("dmmodelid");
            } else {
                this.getPageCache().put("dmmodelid", newValue.getString("id"));
            }
            refreshBillList();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                this.actionNew();
                break;
            case "btn_refresh":
                // Dropping the cached read-only ids makes the next row click reload them, and the
                // buttons are enabled again until a read-only row is picked.
                getPageCache().remove(READONLYDATASET);
                this.setButtonEnable(true);
                refreshBillList();
                break;
            case "btn_edit":
                this.actionEdit();
                break;
            case "btn_del":
                this.actionDelete();
                break;
            case "btn_copy":
                this.actionCopy();
                break;
            case "btn_enable":
                this.actionEnable(true);
                break;
            case "btn_disable":
                this.actionEnable(false);
                break;
            case "btn_preview":
                this.openPreviewPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case (DATASET_NEW_CLOSE): {
                // Null return data means the form closed without confirming, so the list is left
                // as it is.
                if (evt.getReturnData() != null) {
                    // 如果是独立页面的确定，则刷新界面
                    refreshBillList();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case (DATASET_DELETE_CONFIRM): {
                // Only a Yes answer runs the deletion; No or closing the box leaves the data
                // untouched.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.actionDeleteResult();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 新增
     */
    private void actionNew() {
        // 判断当前节点的层次，如果符合规则则可以新增
        String focusNodeId = getPageCache().get("focusnodeid");
        // An empty focus is treated as "0", which is refused in the same way as the root, because
        // a dataset needs a concrete type node.
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = "0";
        }
        if (isRootNode(focusNodeId) || "0".equals(focusNodeId)) {
            // 如果是root节点，则提示并返回
            this.getView().showTipNotification(
                    ResManager.loadKDString("根节点下不能新增。", "DatasetListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 如果模型为空也不允许新增
        long modelId = getModelId();
        // A model id of 0 means no model is chosen, either in the page cache or from getDMModelId.
        if (modelId == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“体系”不能为空。", "DatasetListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject originModel = getDMModel();
        // Models whose modeltype equals the EB enum type are refused here, before any form opens.
        if(Objects.nonNull(originModel) && Objects.equals(originModel.get("modeltype"), DisModelTypeEnum.EB.getType())){
            this.getView().showTipNotification(
                    ResManager.loadKDString("预算体系暂不支持创建数据集。", "DatasetListPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(
                ResManager.loadKDString("新增数据集", "DatasetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        // The node id chooses the form: "1" or "2" open the single edit form and "3" opens the
        // multi-value form. For example, creating under the "3" node opens
        // fidm_dataset_multivalue_n with type "3". The root and "0" were refused above, so these
        // are the only tree ids that reach here.
        if ("1".equals(focusNodeId) || "2".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else if ("3".equals(focusNodeId)) {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        // The new form gets the model id and the type as strings, so it can create the record
        // under that model and node.
        fsp.setCustomParam("dmmodelid", "" + modelId);
        fsp.setCustomParam("type", focusNodeId);
        this.getView().showForm(fsp);
    }

    /**
     * 编辑
     */
    private void actionEdit() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Edit needs exactly one selected row; zero or several rows only show a tip.
        if ((selectedRows == null) || (selectedRows.size() != 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The selected row's string form is parsed as the dataset id and opened in edit mode, not
        // copy mode.
        this.openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", false);
    }

    /**
     * 删除
     */
    private void actionDelete() {
        BillList billList = this.getControl(BILLLISTAP);
        // The selection check happens before the confirm box; the deletion itself runs in
        // actionDeleteResult after a Yes.
        if ((billList.getSelectedRows() == null) || (billList.getSelectedRows().size() == 0)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要删除的数据。", "DatasetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("确认是否删除？", "DatasetListPlugin_5", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DATASET_DELETE_CONFIRM, this));
    }

    /**
     * Checks each selected row on its own. Rows already removed, or blocked by checkActionDelete,
     * show a tip and are skipped. The remaining ids are deleted in one batch call, followed by a
     * count message.
     */
    private void actionDeleteResult() {
        String msg = "";
        BillList billList = this.getControl(BILLLISTAP);
        Set<Long> ids = new HashSet<>(2);
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = DatasetServiceHelper
                    .getDataSetById(LongUtil.toLong(row.getPrimaryKeyValue()));
            // A null lookup means another session deleted the row, so the user is asked to refresh
            // instead of deleting.
            if (dynamicObject == null) {
                msg = String.format(
                        ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "DatasetListPlugin_28", "fi-bcm-formplugin",
                                new Object[0]),
                        row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }
            // 如果被引用则不能删除
            msg = checkActionDelete(dynamicObject.getLong("id"));
            // A non-empty message from checkActionDelete means the dataset is referenced or
            // enabled, so its id is not collected.
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showTipNotification(msg);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
        }
        // The success message counts only the ids actually collected. For example, with three rows
        // selected and one blocked, it reports 2.
        if (ids.size() > 0) {
            DatasetServiceHelper.deleteDataSet(ids);
            msg = String.format(
                    ResManager.loadKDString("成功删除%s条数据。", "DatasetListPlugin_29", "fi-bcm-formplugin",
                            new Object[0]),
                    ids.size());
            this.getView().showSuccessNotification(msg);
        }
        // Refreshes even when nothing was deleted, so rows already removed elsewhere disappear
        // from the list.
        refreshBillList();
    }

    /**
     * 删除前判断该数据集是否被使用，如被使用，则说明
     */
    private String checkActionDelete(Long datasetId) {
        String msg = "";
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        // A missing dataset yields an empty message, so this method treats it as deletable.
        if (dataset == null) {
            return msg;
        }
        String datasetName = dataset.getString("name");
        if (dataset.getBoolean("status")) {
            msg = ResManager.loadKDString("已启用的数据集不可删除。", "DatasetListPlugin_33", "fi-bcm-formplugin", new Object[0]);
            return msg;
        }
        // 是否多值数据集引用了该数据集
        DynamicObject multiDS = QueryServiceHelper.queryOne("fidm_dataset_multivalue",
                "id,dataset.name", new QFilter("single.dataset", "=", datasetId).toArray());
        if (multiDS != null) {
            msg = String.format(
                    ResManager.loadKDString("数据集【%1$s】被多值数据集【%2$s】引用，无法删除。", "DatasetListPlugin_24",
                            "fi-bcm-formplugin", new Object[0]),
                    datasetName, multiDS.getString("dataset.name"));
            return msg;
        }
        // 是否组件库引用了该数据集
        DynamicObject module = QueryServiceHelper.queryOne("fidm_modulerepository",
                "id,number,name,catalog.id",
                new QFilter[]{new QFilter("datasetid", "=", datasetId)});
        // With no module repository entry, nothing further can reference the dataset, so the empty
        // message is returned.
        if (module == null) {
            return msg;
        }
        // From here on the returned message is never empty: once a module uses the dataset,
        // deletion is blocked even if no more specific reason is found below.
        msg = ResManager.loadKDString("选中的数据集，已被引用，暂无法删除。",
                "DatasetListPlugin_25", "fi-bcm-formplugin", new Object[0]);
        Long moduleId = module.getLong("id");
        // A positive catalog id whose catalog row exists gives the component-library message and
        // returns at once.
        if (module.getLong("catalog.id") > 0) {
            DynamicObject cate = QueryServiceHelper.queryOne("fidm_modulecatalog", "id,name,catalogtype",
                    new QFilter[]{new QFilter("id", "=", module.getLong("catalog.id"))});
            if (cate != null) {
                msg = String.format(
                        ResManager.loadKDString("数据集【%1$s】被组件库引用，无法删除。", "DatasetListPlugin_34",
                                "fi-bcm-formplugin", new Object[0]),
                        datasetName);
                return msg;
            }
        }
        // 是否章节引用了该数据集
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter",
                "id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id",
                new QFilter[]{
                        new QFilter("entryentity.module", "=", moduleId)});
        if (chapter == null) {
            return msg;
        }
        Long chapterId = chapter.getLong("id");
        if (chapterId != null && chapterId > 0) {
            // 是否报告模板引用了该数据集
            if (chapter.getLong("template.id") > 0) {
                String catalogtype = chapter.getString("template.templatecatalog.catalogtype");
                if ("2".equals(catalogtype)) {
                    msg = String.format(
                            ResManager.loadKDString("数据集【%1$s】被分析设计【%2$s】引用，无法删除。", "DatasetListPlugin_31",
                                    "fi-bcm-formplugin", new Object[0]),
                            datasetName, chapter.getString("template.name"));
                } else {
                    msg = String.format(
                            ResManager.loadKDString("数据集【%1$s】被报告模板【%2$s】引用，无法删除。",
                                    "DatasetListPlugin_26", "fi-bcm-formplugin", new Object[0]),
                            datasetName, chapter.getString("template.name"));
                }
                return msg;
            } else if (chapter.getLong("group.id") > 0) {
                msg = String.format(
                        ResManager.loadKDString("数据集【%1$s】被章节库【%2$s】引用，无法删除。", "DatasetListPlugin_30",
                                "fi-bcm-formplugin", new Object[0]),
                        datasetName, chapter.getString("name"));
            }
            // 是否我的报告引用了该数据集
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report",
                    "id,name,entryentity,entryentity.chapter",
                    new QFilter[]{new QFilter("entryentity.chapter", "=", chapterId)});
            if (report != null) {
                msg = String.format(
                        ResManager.loadKDString("数据集【%1$s】被我的报告【%2$s】引用，无法删除。", "DatasetListPlugin_35",
                                "fi-bcm-formplugin", new Object[0]),
                        datasetName, report.getString("name"));
                return msg;
            }
        }
        return msg;
    }

    /**
     * 复制
     */
    private void actionCopy() {
        // Copy follows the same one-row rule as edit; openEditPage receives isCopy true, which
        // changes the caption and the custom parameter.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if ((selectedRows == null) || (selectedRows.size() != 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.openEditPage(Long.valueOf(selectedRows.get(0).toString()), "fidm_dataset", true);
    }

    /**
     * 数据预览
     */
    private void openPreviewPage() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if ((selectedRows == null) || (selectedRows.size() != 1)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "DatasetListPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Preview uses the model id from getModelId, so it follows a model the user changed on
        // this page.
        DatasetServiceHelper.openPreviewPage(this, getModelId(), Long.parseLong(selectedRows.get(0).toString()));
    }

    /**
     * 启用/禁用
     *
     * @param enable enable：是否执行启用操作，true是执行启用，false是执行禁用
     */
    private void actionEnable(boolean enable) {
        // loadSelectedRows returns null after its own tip or error, so nothing is saved when no
        // rows load.
        DynamicObject[] dyns = loadSelectedRows();
        if ((dyns != null) && (dyns.length > 0)) {
            for (DynamicObject dyn : dyns) {
                // 状态
                dyn.set("status", enable ? "1" : "0");
                // The modifier comes from the request context's user id string, and the modify
                // time from the server time service.
                dyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                dyn.set("modifytime", TimeServiceHelper.now());
            }
            // All loaded rows are saved in one call before the success message and the refresh.
            SaveServiceHelper.save(dyns);
            if (enable) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("启用成功。", "DatasetListPlugin_16", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("禁用成功。", "DatasetListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
            // 修改成功，重新刷新界面
            this.refreshBillList();
        }
    }

    /**
     * Loads only id, number, status, type, modifier and modifytime, which are the fields
     * actionEnable reads or sets. It shows an error and returns null when the ids match no record.
     */
    private DynamicObject[] loadSelectedRows() {
        Set<Long> selectedRowIds = getSelectedRowIds();
        if ((selectedRowIds != null) && (selectedRowIds.size() > 0)) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", selectedRowIds);
            DynamicObject[] dyns = BusinessDataServiceHelper.load("fidm_dataset",
                    "id,number,status,type,modifier,modifytime", qfBuilder.toArray());
            if ((dyns != null) && (dyns.length > 0)) {
                return dyns;
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("数据错误。", "DatasetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return null;
    }

    /**
     * Parses each selected row's string form as an id into a set, so duplicate rows count once. It
     * shows a tip and returns null when nothing is selected.
     */
    private Set<Long> getSelectedRowIds() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if ((selectedRows != null) && (selectedRows.size() > 0)) {
            Set<Long> idList = new HashSet<>(selectedRows.size());
            for (ListSelectedRow selectedRow : selectedRows) {
                idList.add(Long.valueOf(selectedRow.toString()));
            }
            return idList;
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择具体行。", "DatasetListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        return null;
    }


    /**
     * 设置相应的按钮是否可用
     */
    protected void setButtonEnable(Boolean status) {
        this.getView().setEnable(status, "btn_copy");
        this.getView().setEnable(status, "btn_del");
        this.getView().setEnable(status, "btn_enable");
        this.getView().setEnable(status, "btn_disable");
    }



    /**
     * 初始化数据集分组树
     */
    private void initTree() {
        // Builds the tree with "root" as the root id and makes it the focused node, so the first
        // refresh lists every type. The flat list is also kept as JSON under "treelist".
        TreeNode root = new TreeNode();
        String rootId = "root";
        List<Map<String, String>> treeList = buildTreeList();
        root.setId(rootId);
        this.getPageCache().put("focusnodeid", rootId);
        this.getPageCache().put("rootNodeId", rootId);
        root.setParentid("");
        root.setText(
                ResManager.loadKDString("数据集分组", "DatasetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(root, treeList, rootId);
        BCMTreeUtils.spreadAllNode(root);// 展开
        TreeView tree = getControl(TREE_KEY);
        tree.addNode(root);
        tree.focusNode(root);
    }

    /**
     * 构建TreeNode数据结构
     */
    private List<Map<String, String>> buildTreeList() {
        // Returns four flat rows linked by parentid: root, then "1", "3" and "2". These ids double
        // as the dataset type values that refreshBillList filters on and that actionNew uses to
        // pick the form.
        List<Map<String, String>> treeList = new ArrayList<>(8);
        Map<String, String> root = new HashMap<>(8);
        root.put("id", "root");
        root.put("name",
                ResManager.loadKDString("数据集分组", "DatasetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        root.put("number", "root");
        root.put("parentid", "0");
        treeList.add(root);
        Map<String, String> dz = new HashMap<>(8);
        dz.put("id", "1");
        dz.put("name",
                ResManager.loadKDString("单个数值", "DatasetListPlugin_20", "fi-bcm-formplugin", new Object[0]));
        dz.put("number", "DZ");
        dz.put("parentid", "root");
        treeList.add(dz);
        Map<String, String> mz = new HashMap<>(8);
        mz.put("id", "3");
        mz.put("name",
                ResManager.loadKDString("多个数值", "DatasetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        mz.put("number", "MZ");
        mz.put("parentid", "root");
        treeList.add(mz);
        Map<String, String> dh = new HashMap<>(8);
        dh.put("id", "2");
        dh.put("name",
                ResManager.loadKDString("多行数据", "DatasetListPlugin_22", "fi-bcm-formplugin", new Object[0]));
        dh.put("number", "DH");
        dh.put("parentid", "root");
        treeList.add(dh);
        return treeList;
    }

    /**
     * 判断节点是否是根节点
     */
    private boolean isRootNode(String nodeId) {
        // Compares against the cached "rootNodeId", so initTree must have run before any caller.
        return nodeId.equals(this.getPageCache().get("rootNodeId"));
    }

    private void billListHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Runs the btn_edit permission check before opening; the focused row's primary key and the
        // list's entity name select the record.
        checkPerm("btn_edit");
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Long selectId = (Long) list.getFocusRowPkId();
        this.openEditPage(selectId, list.getEntityType().getName(), false);
    }

    /**
     * The form is chosen from the record's stored type: "1" or "2" open the single edit form, and
     * every other value opens the multi-value form. The model id is taken from the record, not
     * from the page. Copy also opens with EDIT status and relies on the isCopy parameter.
     */
    private void openEditPage(Long datasetId, String entityName, boolean isCopy) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasetId, entityName,
                "discmodel.id,type");
        FormShowParameter fsp = new FormShowParameter();
        String type = obj.getString("type");
        if ("1".equals(type) || "2".equals(type)) {
            fsp.setFormId("fidm_dataset_single_edit");
        } else {
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        if (isCopy) {
            fsp.setCaption(ResManager.loadKDString("复制数据集", "DatasetListPlugin_15", "fi-bcm-formplugin",
                    new Object[0]));
        } else {
            fsp.setCaption(ResManager.loadKDString("编辑数据集", "DatasetListPlugin_8", "fi-bcm-formplugin",
                    new Object[0]));
        }
        fsp.setCloseCallBack(new CloseCallBack(this, DATASET_NEW_CLOSE));
        fsp.setStatus(OperationStatus.EDIT);
        // 设置单据主键
        fsp.setCustomParam("dataset_id", "" + datasetId);
        fsp.setCustomParam("dmmodelid", "" + obj.getString("discmodel.id"));
        fsp.setCustomParam("scope", "1");
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("isCopy", isCopy);
        // 设置可编辑属性
        fsp.setCustomParam("dataset", getPageCache().get(ISDATASETREADONLY));
        this.getView().showForm(fsp);
    }

    @Override
    public long getModelId() {
        // The page cache wins over getDMModelId, so a model picked in the field or in
        // afterCreateNewData is used by filters, new and preview.
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            return this.getDMModelId();
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = this.getView().getControl(BILLLISTAP);
        // If any selected id is in the read-only list, the edit buttons are disabled and the flag
        // is set to "true". With no selection the buttons are enabled and the flag keeps its
        // previous value.
        if (billList.getSelectedRows().size() > 0) {
            Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
            List<Long> readOnlyIds = this.getReadOnlyIds();
            boolean hasOnlyReadNode = false;
            for (Object selectNode : selectNodeIds) {
                if (readOnlyIds.contains(LongUtil.toLong(selectNode))) {
                    hasOnlyReadNode = true;
                    break;
                }
            }
            if (hasOnlyReadNode) {
                this.setButtonEnable(false);
                this.getPageCache().put(ISDATASETREADONLY, "true");
            } else {
                this.setButtonEnable(true);
                this.getPageCache().put(ISDATASETREADONLY, "false");
            }
        } else {
            this.setButtonEnable(true);
        }
    }

    /**
     * Reads the ids listed under permission key "2" once and caches them as JSON. Later calls
     * deserialize that cache until btn_refresh removes it.
     */
    private List<Long> getReadOnlyIds() {
        if (getPageCache().get(READONLYDATASET) == null) {
            ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getDiscPermissionMap(//
                    "fidm_dataset",//
                    getDMModelId(), getUserId(), getBizAppId());
            List<Long> onlyReadIds = permMap.get("2");
            getPageCache().put(READONLYDATASET, SerializationUtils.toJsonString(onlyReadIds));
            return onlyReadIds;
        } else {
            String readOnlyListSeriallize = getPageCache().get(READONLYDATASET);
            List<Long> onlyReadIds = SerializationUtils.fromJsonString(readOnlyListSeriallize, List.class);
            return onlyReadIds;
        }
    }

    @Override
    public String getModelSign() {
        // Returns the model field key, so base-class code that calls getModelSign works with the
        // "dmmodel" field.
        return ctl_discmodel;
    }
}
