/*
 * Drives the list page of disclosure variables (fidm_disc_variable) for one disclosure model,
 * showing only records with scope "1". The page cache holds the selected model id and the search
 * text. setBillListFilter builds the list filter from these, and refreshBill applies it and
 * reloads the list. Add and hyperlink clicks open the modal detail form. Delete and copy first ask
 * for confirmation, and confirmCallBack sends the answer on by callback id. When a child form
 * closes, closedCallBack refreshes the list. packData rewrites the displayed default value: a
 * dimension member id becomes the member name, and a number loses its trailing zeros.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateUtil;

/**
 * 全局变量列表插件
 */
public class VariableListPlugin extends AbstractBaseDMListPlugin implements HyperLinkClickListener {
    public static final String DISC_MODEL = "model";
    public static final String BILLLISTAP = "billlistap";
    /**
     * Page cache key holding the current model id as a string; when it is absent, the list shows
     * no model's data and the detail page refuses to open.
     */
    public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
    /**
     * Callback id that routes the delete confirmation back to confirmCallBack.
     */
    public static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";
    /**
     * Callback id that routes the copy confirmation back to confirmCallBack, leading to
     * openCopyFormPage.
     */
    public static final String CALLBACKID_COPYVAL = "callbackid_copyval";
    /**
     * Action id that closedCallBack matches when the variable detail form closes.
     */
    public static final String DM_DISC_VARIABLE_CLOSE = "dm_disc_variable_close";
    /**
     * Page cache key for the search text; while present, it narrows the list by number or name.
     */
    public static final String SEARCH_LIST_TEMP = "search_list_temp";
    /**
     * Custom parameter key passed to the detail form; this list always sends "1", matching the
     * scope filter.
     */
    public static final String VAR_SCOP = "varscop";

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        // Every packaged cell goes through packData, so the defaultvalue column is formatted
        // before display.
        billList.addPackageDataListener((kd.bos.entity.datamodel.events.PackageDataListener) evt -> packData(evt));
        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Non-empty text is stored for setBillListFilter; an empty search removes it so
                // the list goes back to all variables of the model.
                if (event.getText() != null && !"".equals(event.getText())) {
                    VariableListPlugin.this.getPageCache().put(SEARCH_LIST_TEMP, event.getText());
                } else {
                    VariableListPlugin.this.getPageCache().remove(SEARCH_LIST_TEMP);
                }
                VariableListPlugin.this.refreshBill();
            }
        });
    }

    private void packData(PackageDataEvent e) {
        // Only column cells are formatted; events from other sources are ignored.
        if (!ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            return;
        }
        String key = ((ColumnDesc) e.getSource()).getKey();
        // For a dimension variable, defaultvalue holds a member id, and dimmembertype names the
        // entity to load it from, through an old-number mapping or else the raw type.
        if ("defaultvalue".equals(key) && DmVariableTypeEnum.DIM.getIndex().equals(e.getRowData().getString("valuetype"))) {
            String entityNum = DmDimMemberEntityEnum.getOldEntityNum(e.getRowData().getString("dimmembertype"));
            if (StringUtils.isEmpty(entityNum)) {
                entityNum = e.getRowData().getString("dimmembertype");
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityNum, "id,name", new QFilter("id", "=", e.getRowData().getLong("defaultvalue")).toArray());
            if (dynamicObject != null) {
                // The localized name is preferred; if it is blank, the plain name is used. A
                // member that no longer exists leaves the cell unchanged.
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                if (name == null || StringUtils.isEmpty(name.trim())) {
                    name = dynamicObject.getString("name");
                }
                e.setFormatValue(name);
            }
        }
        // Numeric defaults are shown without trailing zeros and never in exponent form, e.g.
        // 12.5000 shows as "12.5" and 100.00 shows as "100".
        if ("defaultvalue".equals(key) && DmVariableTypeEnum.NUM.getIndex().equals(e.getRowData().getString("valuetype")) && e.getRowData().getBigDecimal("defaultvalue") != null) {
            e.setFormatValue(e.getRowData().getBigDecimal("defaultvalue").stripTrailingZeros().toPlainString());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmmodel = getDMModelId();
        // A missing or zero model id leaves the cache key unset, so the list filters on model -1
        // and shows no real model's rows.
        if (dmmodel != null && dmmodel != 0l) {
            this.getModel().setValue(DISC_MODEL, dmmodel);
            this.getPageCache().put(KEY_DISC_MODEL_ID, dmmodel.toString());
            this.getPageCache().put("KEY_MODEL_ID", dmmodel.toString());
        }
        BillList billList = this.getControl(BILLLISTAP);
        billList.addHyperClickListener(this);
        billList.addPackageDataListener((kd.bos.entity.datamodel.events.PackageDataListener) evt -> packData(evt));
        this.refreshBill();

    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opening a variable from the link needs edit permission; the focused row's key opens the
        // detail form in edit mode.
        checkPerm("btn_edit");
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        this.openVariableDetailPage(pkId.toString());
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_DEL_CONFIRM:
                // Only a Yes answer goes on to delete the selected rows.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    actionDeleteResult();
                }
                break;
            case CALLBACKID_COPYVAL:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    openCopyFormPage();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew":
                openVariableDetailPage(null);
                break;
            case "btn_delete":
                actionDelete();
                break;
            case "btn_refresh":
                refreshBill();
                break;
            case "btn_copy":
                actionCopy();
                break;
            default:
                break;
        }
    }


    private void actionDelete() {
        BillList billList = this.getControl(BILLLISTAP);
        // At least one row must be selected before confirming a delete.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "VariableListPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "VariableListPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
    }


    private void actionDeleteResult() {
        String msg = "";
        BillList billList = this.getControl(BILLLISTAP);
        List<Long> ids = new ArrayList<>(2);
        // Each selected row is reloaded. Rows already deleted or still in use are reported and
        // skipped, and the rest are deleted in one batch. For example, with 3 rows selected and 1
        // in use, 2 are deleted and the message reports 2.
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "fidm_disc_variable");
            if (dynamicObject == null) {
                msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "VariableListPlugin_24", "fi-bcm-formplugin", new Object[0]), row.getName());
                this.getView().showTipNotification(msg);
                continue;
            }
            Pair<Boolean, String> isVariableUsed = VariableService.isVariableUsed(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            if (isVariableUsed.p1) {
                this.getView().showTipNotification(isVariableUsed.p2);
                continue;
            }
            ids.add(dynamicObject.getLong("id"));
        }
        if (ids.size() > 0) {
            QFilter filter = new QFilter("id", "in", ids);
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
            msg = String.format(ResManager.loadKDString("成功删除%s条数据。", "VariableListPlugin_8", "fi-bcm-formplugin", new Object[0]), ids.size());
            this.getView().showSuccessNotification(msg);
        }
        // The list is refreshed even when nothing was deleted, which also clears the selection.
        refreshBill();
    }

    private void refreshBill() {
        BillList billList = this.getControl(BILLLISTAP);
        billList.addPackageDataListener(e -> packData(e));
        FilterParameter fp = new FilterParameter();
        fp.setFilter(setBillListFilter());
        billList.setFilterParameter(fp);
        // The selection is cleared so a later delete or copy cannot act on rows from before the
        // refresh.
        billList.clearSelection();
        billList.refresh();
    }


    private QFilter setBillListFilter() {
        if (this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
            // Without a selected model, the list filters on model id -1 rather than showing every
            // model.
            return new QFilter(DISC_MODEL, "=", -1);
        }
        Long modelId = Long.valueOf(this.getPageCache().get(KEY_DISC_MODEL_ID));
        QFilter filter = new QFilter(DISC_MODEL, "=", modelId);
        filter.and("scope", "=", "1");
        if (this.getPageCache().get(SEARCH_LIST_TEMP) != null) {
            String searchStr = this.getPageCache().get(SEARCH_LIST_TEMP);
            // With search text "tax", the filter becomes model = current AND scope = "1" AND
            // (number like %tax% OR name like %tax%).
            QFilter filter11 = new QFilter("number", "like", "%" + searchStr + "%");
            filter11.or("name", "like", "%" + searchStr + "%");
            filter.and(filter11);
        }
        return filter;
    }


    private void openVariableDetailPage(String id) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "fidm_disc_variable");
        // A null id means a new record, which also sets the ADDNEW status and the add caption
        // below.
        openParameter.put("pkId", id);
        // The model check comes before anything is shown; without a model, only an error appears.
        if (this.getPageCache().get(KEY_DISC_MODEL_ID) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系。", "VariableListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        // The detail form gets the cached model id and scope "1", so variables saved there match
        // this list's filter.
        formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, this.getPageCache().get(KEY_DISC_MODEL_ID));
        formShowParameter.setCustomParam(VAR_SCOP, "1");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (id == null) {
            formShowParameter.setCaption(ResManager.loadKDString("变量新增", "VariableListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("变量编辑", "VariableListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        // Closing the detail form calls closedCallBack with DM_DISC_VARIABLE_CLOSE.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, DM_DISC_VARIABLE_CLOSE));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        switch (evt.getActionId()) {
            case DM_DISC_VARIABLE_CLOSE:
                // Return data is treated as a successful save; the list refreshes either way.
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VariableEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                }
                refreshBill();
                break;
            case "fidm_data_copy":
                // The copy form was opened with its form id as the close action id, so its result
                // arrives here.
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                }
                refreshBill();
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // A new model is stored in the cache and the list is refetched for it.
        if (DISC_MODEL.equals(keyName) && e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.getPageCache().put(KEY_DISC_MODEL_ID, newValue.getString("id"));
            }
            refreshBill();
        }
    }


    private void actionCopy() {
        BillList billList = this.getControl(BILLLISTAP);
        // Copy needs exactly one selected row.
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条要复制的数据。", "VariableListPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请刷新列表数据后再操作。", "VariableListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The copy's number and name get "copy" appended, e.g. number "V01" becomes "V01copy".
        String newNumber = dynamicObject.getString("number").concat("copy");
        String newName = dynamicObject.getString("name").concat("copy");
        QFilter qf = new QFilter(DISC_MODEL, "=", dynamicObject.getLong("model.id"));
        qf.and("number", "=", newNumber);
        // If the new number and name both fit in 50 characters and the number is unused in the
        // model, the variable is copied directly. A duplicate number or an over-long value instead
        // asks whether to open the copy form.
        if (newNumber.length() <= 50 && newName.length() <= 50) {
            if (QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
                this.getView().showConfirm(ResManager.loadKDString("您复制生成的全局变量编码已存在，是否继续？", "VariableListPlugin_21", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
            } else {
                DiscTemplateUtil.copyVariable(dynamicObject.getLong("id"), newNumber, newName);
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "VariableListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                refreshBill();
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("您复制生成的报告模板编码或名称超过制定长度无法保存，是否继续？", "VariableListPlugin_20", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_COPYVAL, this));
        }
    }


    /**
     * The selection is read again after the confirmation; if it no longer holds exactly one
     * existing row, nothing opens.
     */
    private void openCopyFormPage() {
        BillList billList = this.getControl(BILLLISTAP);
        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(billList.getSelectedRows().get(0).getPrimaryKeyValue(), "fidm_disc_variable");
        if (dynamicObject == null) {
            return;
        }
        Long oldValId = dynamicObject.getLong("id");
        String formId = "fidm_data_copy";
        Map<String, Object> params = new HashMap<>(2);
        // The copy form gets the model id, the source variable id and the Variable copy type, and
        // its form id is also used as the close action id.
        params.put("dmmodelid", getDMModelId());
        params.put("copyId", oldValId);
        params.put("copyType", DisclosureCopyEnum.Variable.getType());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParams(params);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("全局变量复制", "VariableListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
}
