/*
 * Edits a multi-value dataset: a header (number, name, permission class) plus an ordered grid of
 * formula rows, each either tied to a chosen single-value dataset (type "1") or holding a typed
 * formula (type "2"). When the form opens, afterCreateNewData calls init, which in edit or copy
 * mode calls fillModel to load the saved header and rows. The OK button and the preview confirm
 * run checkSavePerm, then preSaveCheck, then doSave, which calls add or edit inside one
 * transaction, and valid checks each row. State lives in page cache keys that carry over between
 * requests: an unsaved-changes flag, an OK-clicked flag, the ids of deleted saved rows, and a
 * guard used while code writes the formula text itself.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Desc  : 多值数据集自定义编辑界面
 */

public class DateSetMultiValueEditPlugin extends AbstractBaseDMFormPlugin {
    private static final String BTNOK = "btn_ok";
    private static final String ctl_preview = "preview";
    private static final String ENTRY_ID = "entryid";
    private static final String ENTRY_KEY = "entryentity";
    /**
     * Page cache key holding a JSON list of saved row ids removed from the grid; edit deletes them
     * and doSave clears the key only after a successful save.
     */
    private static final String DELETE_ROW_CACHE = "deleteRowCache";
    private static final String advcontoolbarap = "advcontoolbarap";
    /**
     * Only the key's presence matters (an empty string is stored); it marks unsaved edits and
     * prepareSave removes it.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Set by prepareSave; beforeClosed checks it so the parent gets a return value only after a
     * save has run.
     */
    private static final String CLICK_BTN_OK = "click_btn_ok";
    private static final String DATASET_PREVIEW_CONFIRM = "dataset_preview_confirm";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    /**
     * Guard key set while setFormulaTextOnBackend writes formulatext, so propertyChanged can tell
     * a code write from a user edit.
     */
    private static final String openSingleValueF7_cache = "openSingleValueF7_cache";



    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, ctl_preview,"formulatext");

        this.addItemClickListeners(advcontoolbarap);

        // Limits the permission class choices using the current model id and the form's app id.
        BasedataEdit permclass = (BasedataEdit) this.getView().getControl(PERMCLASS);
        PermClassEntityHelper.setPermClassFilter(permclass, this.getDMModelId(), FIDMMODEL, this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // init runs for new, edit and copy opens; the read-only tip follows so it shows over the
        // loaded data.
        init();
        showPermTip();
    }

    private void showPermTip() {
        // The custom parameter "dataset" equal to the text "true" marks read-only access; here it
        // only shows a tip, and saving is blocked in checkSavePerm.
        String isReadOnly = (String) getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DateSetMultiValueEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Also rerun after each save between beginInit and endInit, so the form reloads what was just
     * stored.
     */
    public void init() {

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //编辑或复制：加载数据，非复制时编号不可编辑
        if (status.equals(OperationStatus.EDIT)) {
            String dataset_id = (String) getFormCustomParam("dataset_id");
            // dataset_id arrives as text and is converted here; fillModel loads the stored header
            // and rows for it.
            fillModel(LongUtil.toLong(dataset_id));
            Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
            // In copy mode the number stays editable so the user can change the "_copy" number
            // before saving.
            if (!Boolean.TRUE.equals(isCopy)) {
                getView().setEnable(false, "number");
            }

        }
        //新增，隐藏预览按钮
        else {
            // A new dataset has no saved id yet, so preview has nothing to show; the OK handler
            // makes the button visible after the first save.
            getView().setVisible(false, ctl_preview);

        }
    }

    private void fillModel(Long id) {
        // Copy mode adds "_copy" to number and name, e.g. number "DS01" becomes "DS01_copy", so
        // the new record does not reuse the source number.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset");
        Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
        if (Boolean.TRUE.equals(isCopy)) {
            getModel().setValue("number", dataset.getString("number") + "_copy");
            getModel().setValue("name", DatasetServiceHelper.addPostfix(dataset.getLocaleString("name"), "_copy"));
        } else {
            getModel().setValue("number", dataset.getString("number"));
            getModel().setValue("name", dataset.getLocaleString("name"));
        }
        // Clears the grid first because init also runs after a save; without this the reloaded
        // rows would be added to the rows already shown.
        getModel().deleteEntryData(ENTRY_KEY);
        QFilter filterDataset = new QFilter("dataset", "=", id);
        // Rows are loaded sorted by desq, the stored grid sequence, so they come back in the order
        // they were saved.
        DynamicObject[] dataset_detail = BusinessDataServiceHelper.load("fidm_dataset_multivalue", "id,desq,formulatype,formulatext,number,name,single,single.id", filterDataset.toArray(), "desq");
        //反填充entry
        if (null != dataset_detail && 0 != dataset_detail.length) {
            // Creates all rows at once, then fills them by index in load order.
            getModel().batchCreateNewEntryRow(ENTRY_KEY, dataset_detail.length);
            int index = 0;
            for (DynamicObject entry : dataset_detail) {
                getModel().setValue("formulatype", entry.get("formulatype"), index);
                // Writing through setFormulaTextOnBackend keeps propertyChanged from opening the
                // single-value lookup for type "1" rows while data loads.
                setFormulaTextOnBackend(entry.getString("formulatext"), index);
                getModel().setValue("formulanumber", entry.get("number"), index);
                getModel().setValue("formulaname", entry.get("name"), index);
                getModel().setValue("single", entry.get("single.id"), index);
                // entryid keeps the saved row id; edit uses a nonzero id to update that row and
                // zero to insert, while add ignores it, so a copy gets new rows.
                getModel().setValue("entryid", entry.getLong("id"), index);
                ++index;
            }
        }
        fillPermClass(id);

    }

    private void fillPermClass(long dataSetId) {
        // Fills the permission class field only when the dataset has one; otherwise the field
        // keeps its value.
        DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("fidm_dataset", dataSetId, this.getDMModelId(), FIDMMODEL, "");
        if (permClassEntity != null) {
            Long permClassId = permClassEntity.getLong("permclass.id");
            getModel().setValue(PERMCLASS, permClassId);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //用来判断信息是否有过改变
        getPageCache().put(PROPERTY_CHANGED, "");
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read for the row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "formulatype":
                // Changing the type clears the row's formula text and single-value link, since a
                // value made for one type does not fit the other.
                setFormulaTextOnBackend("", rowIndex);
                getModel().setValue("single", 0L, rowIndex);
                break;

            case "formulatext":
                DynamicObject current = getModel().getEntryRowEntity(ENTRY_KEY, rowIndex);
                // For a type "1" row, typed text is undone: the old value is put back and the
                // lookup opens, so the text can only come from a chosen single-value dataset.
                if("1".equals(current.getString("formulatype"))){
                    String opensingle = getPageCache().get(openSingleValueF7_cache);
                    // A null guard means the user made the change; when setFormulaTextOnBackend
                    // made it, the guard is present and nothing happens.
                    if (opensingle == null) {
                        Object oldValue = e.getChangeSet()[0].getOldValue();
                        String value = oldValue == null?"":oldValue.toString();
                        setFormulaTextOnBackend(value, rowIndex);
                        openSingleValueF7("fidm_dataset_single", rowIndex);
                    }

                }

                break;
        }
    }

    private void setFormulaTextOnBackend(String value, int rowIndex) {
        // The guard is set before setValue and removed after it, so the nested propertyChanged
        // call sees it only during this write.
        getPageCache().put(openSingleValueF7_cache, "");
        getModel().setValue("formulatext", value, rowIndex);
        getPageCache().remove(openSingleValueF7_cache);
    }

    /**
     * 单值数据集选择回调
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the lookup opened by openSingleValueF7, whose action id is
        // "fidm_dataset_single_" plus the row index.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId.startsWith("fidm_dataset_single") && Objects.nonNull(returnData) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = ((ListSelectedRowCollection) returnData);
            if (selectedRows.size() > 0) {
                // The lookup allows one choice, so only the first selected row is used.
                long id = (long) (selectedRows.get(0).getPrimaryKeyValue());
                DynamicObject singlevalue = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset_single");
                // The row comes from the text after the last underscore, e.g. action id
                // "fidm_dataset_single_3" gives row 3.
                int rowIndex = Integer.parseInt(actionId.substring(actionId.lastIndexOf("_") + 1));
                getModel().setValue("single", id, rowIndex);
                // The formula text shows the dataset number of the chosen single-value record and
                // the single field stores its id.
                setFormulaTextOnBackend(singlevalue.getString("dataset.number") , rowIndex);
            }
        }
    }

    private void showPreview() {
        // Throws on an empty name or an empty grid before any prompt appears.
        preSaveCheck();
        String propertyChanged = getPageCache().get(PROPERTY_CHANGED);
        //有修改时提示保存
        if (propertyChanged != null) {
            showConfirmOnPreview();
            return;
        } else {
            openPreviewPage();
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case DATASET_PREVIEW_CONFIRM:
                // On a yes answer this runs the same steps as OK (permission, validation, save),
                // reloads the form and opens preview.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    if (!checkSavePerm(false)) {
                        return;
                    }
                    preSaveCheck();
                    // Clears the changed flag and sets the OK-clicked flag, so closing the form
                    // later returns data to the parent.
                    this.prepareSave();
                    this.doSave();
                    // beginInit and endInit wrap the reload of the saved data into the model.
                    this.getModel().beginInit();
                    this.init();
                    this.getModel().endInit();
                    this.openPreviewPage();
                }
                return;
            default:
                return;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getPageCache().get(CLICK_BTN_OK) != null) {
            // The empty return value only tells the parent that a save happened.
            this.getView().returnDataToParent("");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "formulatext":
                // Clicking the formula text opens the single-value lookup only for type "1" rows;
                // type "2" rows take typed text.
                int index = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
                DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_KEY, index);
                String type = currentRow.getString("formulatype");
                if ("1".equals(type)) {
                    openSingleValueF7("fidm_dataset_single", index);
                }
                break;
            case BTNOK:
                FormShowParameter fsp = this.getView().getFormShowParameter();
                Boolean isCopy = (Boolean) getFormCustomParam("isCopy");

                // isNew is true whenever the status is not EDIT, so a new dataset is checked
                // against "btn_new" and an edit against "btn_ok".
                if (!checkSavePerm(!Objects.equals(fsp.getStatus(), OperationStatus.EDIT))) {
                    return;
                }

                // 保存前校验
                preSaveCheck();
                // 保存
                long datasetId = doSave();

                //复制数据集，需要调用成功提示，关闭页面
                if (Objects.equals(Boolean.TRUE, isCopy)) {
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("复制成功。", "DatasetSingleNewPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    getView().returnDataToParent("");
                    getView().close();
                    return;
                }

                // After the first save of a new dataset the form switches to EDIT with the new id,
                // so a later OK updates that record through edit instead of adding another.
                if (null != fsp.getStatus() && fsp.getStatus().equals(OperationStatus.ADDNEW)) {
                    getView().setEnable(false, "number");
                    fsp.setStatus(OperationStatus.EDIT);
                    fsp.setCustomParam("dataset_id", "" + datasetId);
                    this.getView().setVisible(true, ctl_preview);
                    // Stores the updated show parameter as text in the page cache under the key
                    // FormShowParameter.
                    this.getPageCache().put(FormShowParameter.class.getSimpleName(), fsp.toString());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DatasetSingleNewPlugin_2", "fi-bcm-formplugin", new Object[0]));
                // Reloads from storage so new rows get their saved ids in entryid.
                this.getModel().beginInit();
                this.init();
                this.getModel().endInit();
                break;
            case ctl_preview:
                //可编辑状态，判断数据是否被修改，提示保存
                showPreview();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        Object source = eventArgs.getSource();

        // 删除行操作
        if (source instanceof DeleteEntry) {
            EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_KEY);
            int[] selectRows = grid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                // With no selection the current row is the one to delete.
                selectRows = new int[]{this.getModel().getEntryCurrentRowIndex(ENTRY_KEY)};
            }
            for (int index : selectRows) {
                DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_KEY, index);

                // 判断行是否已保存
                long currentRowId = currentRow.getLong(ENTRY_ID);
                // 未保存的行无需记录
                if (currentRowId == 0) {
                    continue;
                }

                // 缓存待删除行
                rowCacheOnDelete(currentRowId);
            }
        }
    }

    private void rowCacheOnDelete(Long rowId) {
        List<Long> deleteRowIds;
        String deleteRowCache = this.getPageCache().get(DELETE_ROW_CACHE);
        // Read, append and write back: each call keeps the earlier ids, so several deletes before
        // one save all reach edit.
        if (StringUtils.isNotEmpty(deleteRowCache)) {
            deleteRowIds = SerializationUtils.fromJsonString(deleteRowCache, List.class);
        } else {
            deleteRowIds = new ArrayList<>(8);
        }

        deleteRowIds.add(rowId);

        this.getPageCache().put(DELETE_ROW_CACHE, SerializationUtils.toJsonString(deleteRowIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();

        //复制行：重置复制行的id，名称加后缀
        if ("copyentryrow".equals(key)) {

            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_KEY);
            DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_KEY, index);
            if (currentRow == null) {
                return;
            }

            // The copied row is taken to be the last row in the grid.
            int start = this.getModel().getEntryRowCount(ENTRY_KEY) - 1;
            DynamicObject copyRow = getModel().getEntryRowEntity(ENTRY_KEY, start);

            if (copyRow == null) {
                return;
            }

            // 判断复制行是否带有已保存的id
            long copyRowId = copyRow.getLong(ENTRY_ID);

            if (copyRowId == 0) {
                return;
            }

            // 复制行的id与当前行相同
            long currentRowId = currentRow.getLong(ENTRY_ID);

            // The reset applies only when the last row carries the current row's saved id, i.e. it
            // really is a copy of it.
            if (copyRowId != currentRowId) {
                return;
            }

            // 复制行的Id需要重置
            copyRow.set(ENTRY_ID, 0L);
            // The copy's name gets "_copy" added to the source row's name.
            copyRow.set("formulaname",DatasetServiceHelper.addPostfix(currentRow.getLocaleString("formulaname"),"_copy"));
        }
    }

    private void openSingleValueF7(String key, int rowIndex) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens a modal, single-select lookup list of single-value dataset records, sized 960 by
        // 580 pixels.
        listShowParameter.setLookUp(true);
        listShowParameter.setBillFormId(key);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        // Shows only records whose dataset is in this model, has status "1" and type "1".
        QFilter qFilter = new QFilter("dataset.discmodel", "=", getModelId());
        qFilter.and("dataset.status", "=", "1");
        String scope = (String) getFormCustomParam("scope");
        // With scope "2", datasets of scope "1" and scope-"2" datasets of the same chapter are
        // listed; otherwise only scope "1".
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            QFilter of = QFilter.of("(dataset.scope = ? OR (dataset.scope = ? AND dataset.chapterid = ?))", "1", "2", getFormCustomParam("chapterid"));
            qFilter.and(of);
        } else {
            qFilter.and("dataset.scope", "=", "1");
        }
        qFilter.and("dataset.type", "=", "1");
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        // Sorts scope "2" datasets before scope "1", newest first within each.
        listShowParameter.getListFilterParameter().setOrderBy("dataset.scope DESC,dataset.createtime DESC");
        // The row index is added to the callback id so closedCallBack knows which row to fill.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, key + "_" + rowIndex));
        getView().showForm(listShowParameter);
    }

    private void prepareSave() {
        getPageCache().remove(PROPERTY_CHANGED);
        getPageCache().put(CLICK_BTN_OK, "");
    }

    /**
     * @return 数据集id
     */
    private long doSave() {
        // prepareSave and the bracket check run before the transaction starts.
        prepareSave();
        checkFormulatext();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        long datasetId;
        // The header, permission class, row inserts, updates and deletes all go in one
        // transaction.
        try(TXHandle tx = TX.required()){
            try {
                // EDIT without copy updates the existing record; copy and new both insert through
                // add and return the new id.
                if (status != null && status.equals(OperationStatus.EDIT)) {
                    Boolean isCopy = (Boolean) getFormCustomParam("isCopy");
                    //复制数据集 添加新记录
                    if (Boolean.TRUE.equals(isCopy)) {
                        datasetId = this.add();
                    } else {
                        this.edit();
                        datasetId = Long.parseLong((String) this.getFormCustomParam("dataset_id"));
                    }

                } else {
                    datasetId = this.add();
                }
                // Pending deletes are cleared only after success, so a failed save keeps them for
                // the next try.
                this.getPageCache().remove(DELETE_ROW_CACHE);
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback and is rethrown as a business
                // error carrying the same message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return datasetId;
    }



    private void checkFormulatext() {
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        for (DynamicObject obj : mzs) {
            // Only typed formulas (type "2") are checked; full-width brackets in them stop the
            // save.
            if (Objects.equals("2", obj.getString("formulatype"))) {
                String formulatext = obj.getString("formulatext");
                if (formulatext.contains("（") || formulatext.contains("）")) {
                    throw new KDBizException(ResManager.loadKDString("计算公式中包含中文括号,请修改后保存。", "DateSetMultiValueNewPlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * Checks the permission for saving (copy, new when isNew, otherwise a plain save) and the
     * read-only flag. On a read-only dataset it shows the tip and returns false.
     */
    private boolean checkSavePerm(boolean isNew) {
        if (Objects.equals(Boolean.TRUE, getFormCustomParam("isCopy"))) {
            super.checkPerm("btn_copy", getView().getParentView().getEntityId());
        } else if (isNew) {
            super.checkPerm("btn_new", getView().getParentView().getEntityId());
        } else {
            super.checkPerm("btn_ok");
        }
        // checkPerm reads the same "dataset" read-only flag as showPermTip.
        if (!checkPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据集您仅有“只读”权限，不能保存。", "DateSetMultiValueEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean checkPerm() {
        // Returns false only when "dataset" equals the text "true"; any other value allows saving.
        String isReadOnly = (String) getFormCustomParam(this.getView().getFormShowParameter(), "dataset");
        if (StringUtil.equals("true", isReadOnly)) {
            return false;
        } else{
            return true;
        }
    }

    public void preSaveCheck() {
        // 数据集名称不能为空
        DynamicObject modelobj = this.getModel().getDataEntity();
        Object name = modelobj.get("name");
        // The name may be a multilingual map or plain text; a map with no entries counts as empty,
        // and text must be non-null and non-empty.
        if (name instanceof Map) {
            if (((Map) name).isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
        } else if (Objects.isNull(name) || StringUtils.isEmpty(name.toString())) {
            throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetSingleNewPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }

        //校验值不能为空
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        // A multi-value dataset needs at least one formula row.
        if (CollectionUtils.isEmpty(mzs)) {
            throw new KDBizException(ResManager.loadKDString("多值数据集公式不能为空", "DatasetExpressionHelper_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private long add() {
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("number");
        Object name = modelobj.get("name");
        long modelId = this.getModelId();
        String type = (String) this.getFormCustomParam("type");
        String scope = (String) this.getFormCustomParam("scope");

        // Number and name are limited to 50 characters, e.g. a 51-character number is rejected; a
        // multilingual name is measured in its current-locale value.
        if (number.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“数据集编码”长度不能超过50。", "DatasetSingleNewPlugin_53", "fi-bcm-formplugin", new Object[0]));
        }
        // preSaveCheck has already rejected a null name before add runs.
        String nameLocale = name.toString();
        if (name instanceof Map && LocaleString.fromMap((Map) name) != null) {
            nameLocale = LocaleString.fromMap((Map) name).getLocaleValue();
        }
        if (nameLocale != null && nameLocale.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("“数据集名称”长度不能超过50。", "DatasetSingleNewPlugin_54", "fi-bcm-formplugin", new Object[0]));
        }
        Long chapterid = (Long) this.getFormCustomParam("chapterid");
        // An id of 0 means a new dataset, so no existing record is left out of the number check.
        DatasetServiceHelper.checkDatasetNumber(number, modelId, 0L, chapterid);

        //dynamicObject赋值
        DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        dataSet.set("discmodel", modelId);
        dataSet.set("type", type);
        dataSet.set("number", number);
        if (name instanceof Map) {
            dataSet.set("name", LocaleString.fromMap((Map) name));
        } else {
            dataSet.set("name", name.toString());
        }
        dataSet.set("status", "1");
        dataSet.set("creator", getUserId());
        dataSet.set("createtime", TimeServiceHelper.now());
        dataSet.set("modifier", getUserId());
        dataSet.set("modifytime", TimeServiceHelper.now());
        if (StringUtils.isNotEmpty(scope) && "2".equals(scope)) {
            dataSet.set("scope", "2");
            dataSet.set("chapterid", this.getFormCustomParam("chapterid"));
        } else {
            dataSet.set("scope", "1");
        }

        // The header is saved first because the rows and the permission class need its generated
        // id.
        SaveServiceHelper.save(new DynamicObject[]{dataSet});

        PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_dataset", dataSet.getLong("id"), modelId, OperationStatus.ADDNEW, FIDMMODEL, "");

        List<DynamicObject> objs = new ArrayList(8);
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        long datasetId = dataSet.getLong("id");
        Set<String> currentNumbers = new HashSet<>(16);
        for (DynamicObject obj : mzs) {

            // Each row is validated as it is built; currentNumbers carries the numbers seen so
            // far, so duplicates within the grid are caught.
            valid(currentNumbers, obj, 0L,modelId);

            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
            dyn.set("dataset", datasetId);
            dyn.set("number", obj.getString("formulanumber"));
            dyn.set("name", obj.get("formulaname"));
            dyn.set("formulatype", obj.getString("formulatype"));
            dyn.set("formulatext", obj.getString("formulatext"));
            dyn.set("single", obj.getLong("single.id"));
            // desq stores the grid sequence, which fillModel later sorts by.
            dyn.set("desq", obj.getString("seq"));
            objs.add(dyn);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        return datasetId;
    }

    private void edit() {
        DynamicObject modelobj = this.getModel().getDataEntity();
        String number = modelobj.getString("number");
        Object name = modelobj.get("name");
        Long datasetId = Long.valueOf((String) this.getFormCustomParam("dataset_id"));
        String scope = (String) this.getFormCustomParam("scope");
        Long chapterid = (Long) this.getFormCustomParam("chapterid");
        // Passes this dataset's own id so its current number does not count as taken.
        DatasetServiceHelper.checkDatasetNumber(number, getModelId(), datasetId, chapterid);

        //dynamicObject赋值
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset", "id,name,number,modifier,modifytime,discmodel.id");
        dataSet.set("number", number);
        if (name instanceof Map) {
            dataSet.set("name", LocaleString.fromMap((Map) name));
        } else {
            dataSet.set("name", name.toString());
        }
        dataSet.set("modifier", getUserId());
        dataSet.set("modifytime", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{dataSet});

        PermClassEntityHelper.saveDiscPermClass(this.getModel(), "fidm_dataset", datasetId, getModelId(), OperationStatus.EDIT, FIDMMODEL, "");

        List<DynamicObject> addObjs = new ArrayList(8);
        List<DynamicObject> updateObjs = new ArrayList<>();
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRY_KEY);
        Set<String> currentNumbers = new HashSet<>(16);
        for (DynamicObject obj : mzs) {

            valid(currentNumbers, obj, datasetId,dataSet.getLong("discmodel.id"));
            long id = obj.getLong(ENTRY_ID);
            DynamicObject dyn;
            // Rows with no saved id are inserted; the rest are loaded and overwritten field by
            // field.
            if (id == 0) {
                dyn = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
                dyn.set("dataset", dataSet.getLong("id"));
                dyn.set("number", obj.getString("formulanumber"));
                dyn.set("name", obj.get("formulaname"));
                dyn.set("formulatype", obj.getString("formulatype"));
                dyn.set("formulatext", obj.getString("formulatext"));
                dyn.set("single", obj.getLong("single.id"));
                dyn.set("desq", obj.getString("seq"));
                addObjs.add(dyn);
            } else {
                dyn = BusinessDataServiceHelper.loadSingle(id, "fidm_dataset_multivalue");
                dyn.set("number", obj.getString("formulanumber"));
                dyn.set("name", obj.get("formulaname"));
                dyn.set("formulatype", obj.getString("formulatype"));
                dyn.set("formulatext", obj.getString("formulatext"));
                dyn.set("single", obj.getLong("single.id"));
                dyn.set("desq", obj.getString("seq"));
                updateObjs.add(dyn);
            }
        }

        // 删除行处理
        String deleteRowCache = this.getPageCache().get(DELETE_ROW_CACHE);
        // Removes the saved rows deleted in the grid, using the ids gathered by rowCacheOnDelete.
        if (StringUtils.isNotEmpty(deleteRowCache)) {
            List<Long> deleteRowIds = SerializationUtils.fromJsonString(deleteRowCache, List.class);

            QFilter[] qFilters = new QFBuilder("id", "in", deleteRowIds).toArray();
            DeleteServiceHelper.delete("fidm_dataset_multivalue", qFilters);
        }

        SaveServiceHelper.save(addObjs.toArray(new DynamicObject[addObjs.size()]));
        SaveServiceHelper.save(updateObjs.toArray(new DynamicObject[updateObjs.size()]));

    }

    private void valid(Set<String> currentNumbers, DynamicObject obj, long datasetId, Long modelId) {
        DataSetCalculateHelper helper = new DataSetCalculateHelper();
        String formulaNumber = obj.getString("formulanumber");
        String formulaText = obj.getString("formulatext");
        String seq = obj.getString("seq");
        if (StringUtils.isEmpty(formulaNumber)) {
            // Errors name the row by its grid sequence number.
            throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“编码”。", "DateSetMultiValueNewPlugin_0", "fi-bcm-formplugin", new Object[0]), seq));
        }
        if ("1".equals(obj.getString("formulatype"))) {
            // A type "1" row needs both the formula text and the linked single-value id.
            if (StringUtils.isEmpty(formulaText) || obj.getLong("single.id") == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“取数公式”。", "DateSetMultiValueNewPlugin_1", "fi-bcm-formplugin", new Object[0]), seq));
            }
        } else if ("2".equals(obj.getString("formulatype"))) {
            if (StringUtils.isEmpty(formulaText)) {
                throw new KDBizException(String.format(ResManager.loadKDString("请填写第 %s 行“取数公式”。", "DateSetMultiValueNewPlugin_1", "fi-bcm-formplugin", new Object[0]), seq));
            }
            // A type "2" formula is also checked against the model by DataSetCalculateHelper.
            helper.checkFormulaTextwhenCal(formulaText, modelId);
        }


        // Catches duplicate numbers within this save only, e.g. rows numbered "A", "B", "A" fail
        // at the third row.
        if (currentNumbers.contains(formulaNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码 %s 存在重复。","DateSetMultiValueEditPlugin_1","fi-bcm-formplugin",new Object[]{}),formulaNumber));
        }
        currentNumbers.add(formulaNumber);
    }


    private void showConfirmOnPreview() {
        // The callback id sends the user's answer to confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("数据已修改，是否保存并跳转至预览页面？", "DatasetSingleNewPlugin_40", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DATASET_PREVIEW_CONFIRM, this));

    }

    private void openPreviewPage() {
        String keyDatasetId = (String) getFormCustomParam("dataset_id");
        // Without a saved dataset id there is nothing to preview, so it returns without a message.
        if (keyDatasetId == null) {
            return;
        }

        FormShowParameter fsp = getView().getFormShowParameter();
        if (null != fsp.getStatus() && fsp.getStatus().equals(OperationStatus.ADDNEW)) {
            return;
        }

        long datasetId = Long.parseLong(keyDatasetId);
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        // Checks storage rather than the grid, so preview reflects only saved rows.
        boolean exists = QueryServiceHelper.exists("fidm_dataset_multivalue", qFilter.toArray());
        if (!exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("无可预览数据。", "DataSetPreviewPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DatasetServiceHelper.openPreviewPage(this, this.getModelId(), datasetId);


    }

}
