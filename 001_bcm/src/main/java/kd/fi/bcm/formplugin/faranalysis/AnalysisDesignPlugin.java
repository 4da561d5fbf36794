/*
 * Backs the analysis-board design page: it relays toolbar clicks, F7 picks, closed dialogs and
 * confirmations between the platform form and a Vue front end, sending each result back through
 * SendToVue. customEvent stores each event's arguments under its CallBackType, and later callbacks
 * read them back to recover the dataset id, filter item or primary key. The page cache holds the
 * template id, the default chapter id and a flag showing that this page holds the edit lock.
 * afterCreateNewData must cache the template id before the chapter is resolved. The lock is taken
 * when the toolbar is set up and released on pageRelease.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.CallBackType;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.PropsDataType;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisHelper;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisVariableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 分析模板设计
 *
 */
public class AnalysisDesignPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Name of the custom form parameter that carries the template id; its string form is also the
     * mutex lock id.
     */
    private static final String PARAM_TEMPLATEID = "templateID";
    /**
     * Page-cache key for the resolved default chapter id; the value "0" counts as unresolved.
     */
    private static final String KEY_DESIGN_CHAPTER_ID = "defaultChapterId";
    /**
     * Page-cache key for the template id; initTemplate writes "0" when the form was opened without
     * one.
     */
    private static final String KEY_DESIGN_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID";

    private static final String CTL_TOOLBAR_AP = "toolbarap";
    /**
     * Hidden basedata fields used only to open F7 lists: one picks a dataset, the other picks a
     * filter-condition dictionary entry of a dataset.
     */
    private static final String DATASET_BASEDATA = "dataset_basedata";
    private static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";

    private static final String FLEXPANELAPQUERY = "flexpanelapquery";

    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_CLEAR = "btn_clear";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_RETURN = "btn_return";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_FORWARD = "btn_forward";
    private static final String BTN_BACKWARD = "btn_backward";

    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    private static final String BTN_CAT_PUBLISHLOG = "btn_cat_publishlog";
    private static final String BTN_MYANALYSIS = "btn_myanalysis";
    private static final String BTN_THEMEANALYSIS = "btn_themeanalysis";

    private static final String ANALYSIS_TEMPLATE_ID = "analysistemplateid";

    /**
     * Action ids for closed-dialog and confirm callbacks; each must match the id given when the
     * dialog was opened, or closedCallBack and confirmCallBack will not route it.
     */
    private static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";
    private static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";
    private static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";
    private static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";

    /**
     * Operation key for the mutex lock on entity far_analysisdesign; ISLOCKED is both the
     * page-cache key and its stored value.
     */
    protected static final String ANALYSIS_DESIGN = "ANALYSIS_DESIGN";
    protected static final String ISLOCKED = "ISLOCKED";
    protected static final String ISTEMPLATEONLYREAD = "template";
    /**
     * Permission-class key passed to the single-object dataset permission lookup in
     * checkDataSetPerm.
     */
    private static final String FIMDMODEL = "fidmmodel";

    /**
     * 初始化事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Both basedata fields get this plugin as their before and after F7 listener, so the
        // selection flow reaches beforeF7Select and afterF7Select. The null checks let forms
        // without these fields still load.
        super.registerListener(e);
        this.addItemClickListeners(CTL_TOOLBAR_AP);
        this.addClickListeners(BTN_SAVE, BTN_PREVIEW, BTN_CLEAR);

        if(this.getControl(DATASET_BASEDATA) != null) {
            final BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }

        //数据集过滤中的 筛选条件字典
        if(this.getControl(DATASET_BASEDATA_FORMULA) != null) {
            final BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }

    /**
     * 新增，复制
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The steps run in order: initTemplate caches the template id, which getTemplateId reads
        // when initDefaultChapter resolves the chapter. The chapter id is then needed by dataInit
        // and every later service call. lockToolBar tries to take the edit lock and greys out
        // editing buttons if another session holds it.
        super.afterCreateNewData(e);
        // 模型为空则不进行后面的初始化操作
        if (Objects.isNull(getDmModelId()) || getDmModelId() <= 0) return;

        initTemplate();
        initDefaultChapter();
        changeView(true);
        dataInit();
        lockToolBar();
        String msg = checkAnalysisTemplatePerm();
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try {
            AnalysisDesignConstants.CallBackType callBackType = CallBackType.valueOf(eventName);
            // Stores the raw arguments under the event type so later callbacks, such as the F7
            // selection or a delete confirmation, can fetch the id or primaryKey with
            // getCallBackType.
            putCallBackType(callBackType, eventArgs);
        } catch (Exception ex){
            log.error(ex);
            return;
        }
        if (eventName.equals(CallBackType.EVENT_DOSEARCH.toString())) {
            doSearch(eventArgs);
        }

    }

    protected void lockToolBar() {
        // The five editing buttons, publish included, are enabled only when this page holds the
        // edit lock; otherwise the board is view-only.
        if (isLockedAnalysisView()) {
            getView().setEnable(false, BTN_SAVE, BTN_CLEAR, BTN_BASEINFO, "bar_publish", BTN_PREVIEW);
        } else {
            getView().setEnable(true, BTN_SAVE, BTN_CLEAR, BTN_BASEINFO, "bar_publish", BTN_PREVIEW);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Gives up the edit lock when the page closes, so the next editor can take it; releaseLock
        // does nothing unless this page acquired the lock.
        releaseLock();
    }

    /**
     * 是否已被锁定
     */
    protected boolean isLockedAnalysisView() {
        // Lock id is the template id as a string, or null when the form has no templateID
        // parameter.
        String lockId = getCurrTmpId();
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
        // Any existing lock entry is treated as another editor: the holder's name from the user
        // service is shown and the view is reported locked. A second session opened by the same
        // user is also refused.
        if (null != lockInfo && !lockInfo.isEmpty()) {
            String lockedUserId = lockInfo.get("userid");
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
            String currentUserName = (String)userInfo.get("name");
            getView()
                    .showTipNotification(
                            String.format(ResManager.loadKDString("%s 正在编辑该分析看板，当前仅为查看。",
                                            "AnalysisDesignPlugin_7", "fi-bcm-formplugin", new Object[0]),
                                    currentUserName));
            return true;
        }
        // No holder exists, so a lock is requested. On success the cache flag records ownership
        // for releaseLock and the refresh button, and false means the page is editable. A refused
        // request also yields true, view-only.
        Boolean isLocked = MutexServiceHelper.request(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
        if (isLocked) {
            getView().getPageCache().put("ISLOCKED", ISLOCKED);
            return false;
        }
        return true;
    }

    /**
     * 释放锁
     */
    protected void releaseLock() {
        // Releases only what this page took: the cache flag must be set, a bos_datalock row for
        // the template must still exist and the mutex must report lock info. The flag is cleared
        // only if release succeeds, so a failed release is tried again on the next call.
        if (StringUtils.isNotEmpty(getView().getPageCache().get("ISLOCKED"))) {
            String lockId = getCurrTmpId();
            QFilter lockedFilter = new QFilter("objectid", "=", lockId);
            boolean lockedExist = QueryServiceHelper.exists("bos_datalock", new QFilter[]{lockedFilter});
            if (lockedExist) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
                if (lockInfo != null && lockInfo.size() > 0) {
                    boolean isRelease = MutexServiceHelper.release(lockId, "far_analysisdesign", ANALYSIS_DESIGN);
                    if (isRelease) {
                        getView().getPageCache().remove("ISLOCKED");
                    }
                }
            }
        }
    }

    /**
     * 获取当前模版Id
     */
    private String getCurrTmpId() {
        String lockId = null;
        // Appending "" turns the Long parameter into its decimal string, e.g. 1234 becomes "1234";
        // without the parameter the lock id stays null.
        if (Objects.nonNull(getFormCustomParam(PARAM_TEMPLATEID))) {
            lockId = getFormCustomParam(PARAM_TEMPLATEID) + "";
        }
        return lockId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes by the action id given when the child form was opened. Filter entries are rebuilt
        // and sent to Vue, and variable and dataset adds refresh their lists. The remaining cases
        // only show a success tip when the child returned data, which a cancelled dialog does not.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        switch (actionId) {
            case "fidm_dsfilter_entry":
                datasetFilterEntryCallback(returnData);
                break;

            //新增变量后刷新
            case CLOSEDCALLBACK_ADD_VARIABLE:
                varRefresh(CallBackType.EVENT_VAR_ADD);
                break;

            //新增数据集后刷新
            case CLOSEDCALLBACK_ADD_DATASET:
                dsRefresh(CallBackType.EVENT_DS_ADD);
                break;

            case "far_myanalysis":
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
                break;

            case "far_themeanalysisboard":
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisDesignPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
                break;

            case "far_module_reportity_bak":
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                break;

            case "far_analysis_baseinfo":
                if (Objects.nonNull(returnData)) {
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisTemplateInfoPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void previewWithNoDeSerialized(String eventArgs,boolean isDesignMode) {
        // Switches the toolbar to preview mode and asks the helper for preview data. The payload
        // either lists components under itemList or has a single item. The single item is wrapped
        // into a one-element array, so the helper always gets an array.
        if (Objects.isNull(eventArgs)){
            return;
        }
        if (Objects.nonNull(this.getView())) {
            changeView(false);
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        if(Objects.isNull(itemList)){
            JSONObject item = jsonObject.getJSONObject("item");
            itemList = new JSONArray();
            itemList.add(item);
        }
        Object result = AnalysisDesignHelper.dataPreviewResult(isDesignMode, itemList,
                jsonObject.getJSONObject("pageConfig"),
                jsonObject.getJSONObject("queryConfig"),
                jsonObject.getJSONObject("i18n"),
                jsonObject.getLong("chapterId"));
        this.SendToVue(result);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Both branches act only when the user chose Yes. The id comes from the arguments stored
        // when the delete event arrived, not from the message box.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        switch (key) {
            case CALLBACKID_DEL_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    JSONObject jsonObject = getCallBackType(CallBackType.EVENT_VAR_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        // Deletes the variable row by id, shows a tip only when a row was removed,
                        // and always refreshes the Vue variable list.
                        String id = jsonObject.getString("id");
                        if (!StringUtil.isEmptyString(id)) {
                            Set<Long> ids = new HashSet<>(10);
                            ids.add(Long.parseLong(id));
                            QFilter filter = new QFilter("id", "in", ids);
                            int delete = BusinessDataWriter.delete("fidm_disc_variable",
                                    new QFilter[]{filter});
                            if (delete != 0) {
                                getView().showSuccessNotification(
                                        ResManager.loadKDString("删除成功。", "AnalysisDesignPlugin_0", "fi-bcm-formplugin",
                                                new Object[0]));
                            }
                            // 刷新变量列表
                            varRefresh(CallBackType.EVENT_VAR_DELETE);
                        }
                    }
                }
                break;

            case CALLBACKID_DELDATASET_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Set<Long> ids = new HashSet<>(10);
                    JSONObject jsonObject = getCallBackType(CallBackType.EVENT_DS_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (!StringUtil.isEmptyString(id)) {
                            // Checked again at confirmation time: a read-only dataset stops here,
                            // and checkDataSetPerm has already shown its tip.
                            if (!StringUtil.isEmptyString(checkDataSetPerm(id))) {
                                return;
                            }
                            ids.add(Long.parseLong(id));
                            //引用不允许删除
                            if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("datasetid", "=", LongUtil.toLong(id))})){
                                getView().showTipNotification(ResManager.loadKDString("选中的数据集，已被引用，暂无法删除。",
                                        "DatasetListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                            // The dataset list is refreshed whether the delete succeeded or
                            // failed, so Vue matches the stored state.
                            boolean res = DatasetServiceHelper.deleteDataSet(ids);
                            if (res) {
                                getView().showSuccessNotification(
                                        ResManager.loadKDString("删除成功。", "AnalysisDesignPlugin_0", "fi-bcm-formplugin",
                                                new Object[0]));
                            } else {
                                getView().showSuccessNotification(
                                        ResManager.loadKDString("删除失败。", "AnalysisDesignPlugin_1", "fi-bcm-formplugin",
                                                new Object[0]));
                            }
                            // 刷新数据集列表
                            dsRefresh(CallBackType.EVENT_DS_DELETE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        //模型为空则不进行后续操作
        if (Objects.isNull(getDmModelId())) {
            return;
        }
        String key = evt.getProperty().getName();
        switch (key) {
            case DATASET_BASEDATA:
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // The list is limited to datasets of the current model plus those of the default
                // chapter. When the last F7 request carried a module type, the list is narrowed
                // further to the dataset types ModuleEnum gives for that module number.
                QFilter filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(getDmModelId(),
                        getDefaultChapterId());

                JSONObject jsonObject = getCallBackType(CallBackType.EVENT_DS_F7);
                if (Objects.nonNull(jsonObject)) {
                    String typeStr = jsonObject.getString("type");
                    if (!StringUtil.isEmptyString(typeStr)) {
                        filter.and("type", "in", Arrays.asList(ModuleEnum.getModuleByNumber(typeStr).getDatasetTypes()));
                    }
                }
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
            case DATASET_BASEDATA_FORMULA:
                ListShowParameter formParameter = (ListShowParameter) evt.getFormShowParameter();

                // The formula list shows only entries whose dataset equals the id sent with the
                // last formula request; without stored arguments the list is left unfiltered.
                JSONObject json = getCallBackType(CallBackType.EVENT_DATASET_FORMULA);
                if (Objects.nonNull(json)) {
                    QFilter formulaFilter = new QFilter("dataset", "=", json.getLong("id"));
                    formParameter.getListFilterParameter().setFilter(formulaFilter);
                }
                break;
        }
    }

    /**
     * 数据集回调监听
     */

    @Override
    public void afterF7Select(AfterF7SelectEvent afevt) {
        // The picked value is read back from the model and combined with the primaryKey stored for
        // the request, so Vue can match the answer to the component that asked. A cleared
        // selection sends nothing.
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (StringUtil.equals(key, DATASET_BASEDATA)) {
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA);
            if (Objects.nonNull(newVaule)) {
            	String primaryKey;
                primaryKey = getCallBackPrimaryKey(CallBackType.EVENT_DS_F7);
            	Object data = AnalysisServiceHelper.dsF7Result(getDmModelId(), getSourceModelId(), getDefaultChapterId(), (DynamicObject)newVaule, primaryKey);
                SendToVue(data);
            }
        }else if(StringUtil.equals(key, DATASET_BASEDATA_FORMULA)){
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA_FORMULA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = getCallBackPrimaryKey(CallBackType.EVENT_DATASET_FORMULA);
                // The formula result also uses whatever the page cache holds under
                // KEY_EVENT_DATASET_FORMULA, which may be null.
                String cache = this.getPageCache().get("KEY_EVENT_DATASET_FORMULA");
                Object data = AnalysisServiceHelper.datasetFormulaResult((DynamicObject)newVaule, primaryKey, cache);
                SendToVue(data);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                // Saving starts only if the template permission check returns no message. Vue is
                // then asked for its data, which comes back as a save event and is handled by
                // evSave.
                String msg = checkAnalysisTemplatePerm();
                if (!StringUtil.isEmptyString(msg)) {
                    getView().showTipNotification(msg);
                    return;
                }
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_SAVE));
                break;
            case BTN_PREVIEW:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_PREVIEW));
                break;
            case BTN_ALLSCREEN:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_FULLSCREEN));
                break;
            case BTN_REFRESH:
                // Refresh retries the lock only when this page does not already hold it, so a
                // view-only user becomes an editor once the other session ends. The design data is
                // reloaded either way.
                if (StringUtils.isEmpty(getView().getPageCache().get("ISLOCKED"))) {
                    lockToolBar();
                }
                dataInit();
                break;
            case BTN_CLEAR:
                // Clear reloads the design with the reset flag set, unlike refresh, which keeps
                // the current layout.
                dataReset();
                break;
            case BTN_RETURN:
                previewReturn();
                break;
            case BTN_BASEINFO:
                modifyBaseInfo();
                break;
            case "test":
                evSelectImage("");
                break;
            case BTN_CAT_PUBLISHLOG:
                catPublishLogView();
                break;
            case BTN_MYANALYSIS:
                // Publishing to my-analysis or a theme board opens the helper's form for the
                // current model and template; its closedCallBack case shows the publish tip.
                MyAnalysisHelper.openAdd(this, getDMModelId(), getTemplateId());
                break;
            case BTN_THEMEANALYSIS:
                ThemeAnalysisHelper.openAdd(this, getDMModelId(), getTemplateId());
                break;
            case BTN_FORWARD:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_REDO));
                break;
            case BTN_BACKWARD:
                this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_UNDO));
                break;
            default:
                break;
        }
    }

    private void dataInit() {
        try {
            // Initial load with reset false; any failure goes to dataError instead of escaping the
            // event, while dataReset lets its exceptions propagate.
            Object result = AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), false);
            this.SendToVue(result);
        } catch (Exception ex) {
            this.dataError(ex);
        }
    }

    private void dataReset() {
        Object result = AnalysisServiceHelper.dataInit(getDmModelId(), getSourceModelId(), getDefaultChapterId(), true);
        this.SendToVue(result);
    }

    private void previewReturn() {
        // Leaving preview restores the design toolbar first, then tells Vue to close the preview.
        changeView(true);
        this.SendToVue(AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_PREVIEW_CLOSE));
    }

    private void modifyBaseInfo() {
        // Opens the base-info form as a modal with the template id, model, read-only flag and app
        // id. Its close callback id matches the far_analysis_baseinfo case that shows the save
        // tip.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("far_analysis_baseinfo");
        param.setCloseCallBack(new CloseCallBack(this, "far_analysis_baseinfo"));
        param.setCaption(ResManager.loadKDString("基本信息", "AnalysisDesignPlugin_2", "fi-bcm-formplugin", new Object[0]));
        // The cast assumes templateID was passed as a Long; any other type would throw
        // ClassCastException here.
        Long analysis_id = (Long) getFormCustomParam(PARAM_TEMPLATEID);
        param.setCustomParam("analysis_id", analysis_id);
        param.setCustomParam("model", getDMModelId());
        param.setCustomParam("template", getView().getFormShowParameter().getCustomParam("template"));
        param.setAppId((String) getFormCustomParam("appId"));
        this.getView().showForm(param);
    }

    @Override
    protected void evDSF7(String eventArgs) {
        // Clicking the hidden field opens its F7 list from code, so the pick runs through
        // beforeF7Select and afterF7Select with the arguments just stored for this event.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA);
        datasetBasedata.addBeforeF7SelectListener(this);
        datasetBasedata.click();
    }

    @Override
    protected void evDatasetFormula(String eventArgs){
        // Same flow for the formula dictionary, skipped when the form has no such field.
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
        if (Objects.nonNull(datasetBasedata)) {
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.click();
        }
    }
    @Override
    protected void evSave(String eventArgs) {
        // Each component name is checked before saving. A name over 50 characters or an empty
        // string stops the whole save with an error, while a missing name passes. For example, a
        // 51-character name blocks saving.
        JSONArray jsonArray = JSONObject.parseObject(eventArgs).getJSONArray("itemList");

        for (Object o : jsonArray) {
            JSONObject object = (JSONObject) o;
            String name = object.getString("name");
            if (Objects.nonNull(name) && name.length() > 50) {
                this.getView().showErrorNotification(ResManager.loadKDString("组件名称长度不能超过50",
                        "AnalysisDesignPlugin_8", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (Objects.nonNull(name) && name.length() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("组件名称不能为空",
                        "AnalysisDesignPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The success tip appears only when the service reports the save; a false result shows
        // nothing.
        if (AnalysisServiceHelper.save(getDmModelId(), getDefaultChapterId(), eventArgs)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AnalysisDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    protected void evVarAdd(String eventArgs) {
        // Each variable and dataset action first runs checkPerm with the key of the matching
        // button.
        checkPerm("btn_var_add");
        // A null id opens the variable editor in add mode, scoped to the model and default
        // chapter. Its close triggers the variable refresh in closedCallBack.
        VariableService.openVariableEditView(this, null, getDmModelId().toString(),
                getDefaultChapterId());
    }

    @Override
    protected void evVarDelete(String eventArgs) {
        checkPerm("btn_var_delete");
        String id = JSON.parseObject(eventArgs).getString("id");
        // Only asks for confirmation; the row is deleted in confirmCallBack under
        // CALLBACKID_DEL_CONFIRM, which reads the id stored for EVENT_VAR_DELETE.
        VariableService.showDelVarConfirmView(this, id);
    }

    @Override
    protected void evVarEdit(String eventArgs) {
        checkPerm("btn_var_edit");
        if(StringUtil.isEmptyString(eventArgs)) return;
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.openVariableEditView(this, id, getDmModelId().toString(),
                getDefaultChapterId());
    }

    @Override
    protected void evDSAdd(String eventArgs) {
        checkPerm("btn_dataset_add");
        DatasetServiceHelper.openAddNewDataSetView(this, getDmModelId().toString(),
                getDefaultChapterId());
    }

    @Override
    protected void evDSDelete(String eventArgs) {
        checkPerm("btn_dataset_delete");
        // The read-only check runs here and again on confirmation, so a permission that changes
        // while the dialog is open is still enforced.
        if(StringUtil.isEmptyString(eventArgs)) return;
        String id = JSON.parseObject(eventArgs).getString("id");
        String msg = checkDataSetPerm(id);
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
            return;
        }
        DatasetServiceHelper.showDelDataSetConfirmView(this, id);
    }

    @Override
    protected void evDSEdit(String eventArgs) {
        checkPerm("btn_dataset_edit");
        String id = JSON.parseObject(eventArgs).getString("id");
        // A read-only dataset still opens for editing, but a chapterDataSetPerm flag is left in
        // the page cache. checkDataSetPerm has also shown the read-only tip.
        String msg = checkDataSetPerm(id);
        if (!StringUtil.isEmptyString(msg)) {
            this.getPageCache().put("chapterDataSetPerm", "true");
        }
        DatasetServiceHelper.openEditDataSetView(this, Long.parseLong(id), "fidm_dataset");
    }

    @Override
    protected void evDatasetView(String eventArgs) {
        String id = JSON.parseObject(eventArgs).getString("id");
        DatasetServiceHelper.openPreviewPage(this, getDmModelId(), LongUtil.toLong(id));
    }

    @Override
    protected void evDSFilter(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Filters default to an empty JSON array when the component has none yet, so the filter
        // editor always gets valid JSON.
        String datesetFilterItemsStr = "[]";
        Long datasetId = LongUtil.toLong(jsonObject.getString("dsId"));
        JSONArray datesetFilterItems = jsonObject.getJSONArray("datesetFilterItems");
        if (!Objects.isNull(datesetFilterItems)) {
            datesetFilterItemsStr = datesetFilterItems.toJSONString();
        }
        // The filter editor opens only for a valid dataset id whose dataset has multiple rows;
        // otherwise a tip names the missing condition.
        if (!LongUtil.isvalidLong(datasetId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“数据集”。", "AnalysisDesignPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!DatasetServiceHelper.isMultiRowDataset(datasetId)){
            getView().showTipNotification(ResManager.loadKDString("选择的“数据集”必须是多行。", "AnalysisDesignPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The editor's close returns through the fidm_dsfilter_entry case of closedCallBack.
        ReportDatasetHelper.openEdit(this, getDmModelId(), datasetId, datesetFilterItemsStr);
    }

    @Override
    protected void evSaveModule(String eventArgs) {
        checkPerm("btn_module_save");
        // Saves the module to the repository; the service gets the page id and this plugin, so its
        // answer can come back to this view.
        AnalysisServiceHelper.saveModule(this, getDmModelId(), getView().getPageId(), eventArgs);
    }

    @Override
    protected void evModuleAddItem(String eventArgs) {
        try{
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // A business exception from the service, such as a rule violation, is shown as an
            // error tip, while any other exception is rethrown. A null new item sends nothing to
            // Vue.
            Object newItem = AnalysisServiceHelper.moduleAddItem(getDmModelId(), getDefaultChapterId(), eventArgs);
            if (Objects.nonNull(newItem)) {
                Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_MODULE_ADDITEM_RESULT, newItem, jsonObject.getString("primaryKey"));
                this.SendToVue(result);
            }
        }catch (KDBizException e){
            getView().showErrorNotification(e.getMessage());
        }catch (Exception e){
            throw e;
        }
    }

    private void initTemplate() {
        // Missing template id is cached as "0", which getTemplateId treats as unset and answers
        // from the form parameter again.
        Long templateId = (Long) getFormCustomParam(PARAM_TEMPLATEID);
        getPageCache().put(KEY_DESIGN_TEMPLATE_ID, Objects.nonNull(templateId) ? templateId.toString() : "0");
    }


    @Override
    protected boolean previewCallBack(Object returnData) {
        // When the base class accepts the preview return data, the toolbar switches to preview
        // mode as well.
        if (super.previewCallBack(returnData)) {
            this.changeView(false);
            return true;
        }
        return false;
    }

    /**
     * 初始化默认章节
     */
    private Long initDefaultChapter() {
        long modelId = getDmModelId();
        // Without a model there is no chapter to look up, so 0 is returned and nothing is cached.
        // A later getDefaultChapterId will try again.
        if (Objects.isNull(modelId) || modelId == 0L) {
            return 0L;
        }
        Long templateId = getTemplateId();
        // The chapter is resolved from model and template and cached as a string. A null result is
        // cached as "null", which makes the Long.valueOf in getDefaultChapterId throw.
        Long defaultChapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, templateId);
        getView().getPageCache().put(KEY_DESIGN_CHAPTER_ID, defaultChapterId + "");
        return defaultChapterId;
    }

    private Long getDefaultChapterId() {
        Long defaultChapterId = null;
        String defaultChapterIdStr = this.getPageCache().get(KEY_DESIGN_CHAPTER_ID);
        // Cached value wins unless it is empty or "0". For example, "0" or no entry triggers
        // initDefaultChapter, which looks the chapter up again and caches it.
        if (StringUtils.isNotEmpty(defaultChapterIdStr) && !Objects.equals("0", defaultChapterIdStr)) {
            defaultChapterId = Long.valueOf(defaultChapterIdStr);
            return defaultChapterId;
        }
        return initDefaultChapter();
    }

    private Long getTemplateId() {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_DESIGN_TEMPLATE_ID);
        // Falls back to the form parameter when the cache is empty or holds "0", so the id is also
        // available before initTemplate has run.
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) getFormCustomParam(PARAM_TEMPLATEID);
        }
        return templateId;
    }


    private void changeView(boolean designView) {
        // 编辑界面
        getView().setVisible(designView, BTN_SAVE, BTN_PREVIEW, BTN_CLEAR, BTN_REFRESH, BTN_CLOSE, BTN_BASEINFO, BTN_FORWARD, BTN_BACKWARD);
        // 预览界面
        getView().setVisible(!designView, BTN_RETURN, BTN_ALLSCREEN);
        //查询条件的面板
        getView().setVisible(false, FLEXPANELAPQUERY);
    }

    /**
     * 变量列表刷新
     */
    private void varRefresh(CallBackType callBackType) {
        // Reloads the chapter's variables, converts them into front-end parameters and tags them
        // with the primaryKey of the triggering event, add or delete.
        List<Map<String, String>> chapterTreeList = AnalysisVariableHelper.getChapterVariableList(getDmModelId(),
                getDefaultChapterId());

        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(chapterTreeList,
                getDmModelId());

        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_VAR_REFRESH, localNewVarList,
                primaryKey);
        this.SendToVue(result);
    }

    /**
     * 数据集列表刷新
     */
    private void dsRefresh(CallBackType callBackType) {
        // Reloads the chapter's dataset tree and tags it with the primaryKey of the add or delete
        // event that caused the refresh.
        List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(getDmModelId(),
                getDefaultChapterId());
        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_DS_REFRESH, chapterTreeList,
                primaryKey);
        this.SendToVue(result);
    }

    @SuppressWarnings("unchecked")
    private void datasetFilterEntryCallback(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }

        // The return data is a JSON array of filter items from the filter editor. The item and
        // dataset ids come from the arguments stored when the editor was opened.
        List<DatasetFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData,
                new TypeReference<List<DatasetFilterItem>>() {
                });
        // 组件id
        String itemId = "";
        String datasetId = "";
        StringBuilder filterView = new StringBuilder();
        JSONObject jsonObject = getCallBackType(CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId =  jsonObject.getString("itemId");
            datasetId = jsonObject.getString("dsId");
            // 没有数据集过滤项不往下走
            if (Objects.nonNull(filterEntry)) {
                // The readable filter text is built item by item with the model type and the
                // dataset's data source. The last item is flagged so it gets no trailing
                // connector: with three items only index 2 gets true.
                Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(getDmModelId());
                Long sourceModelId = ReportDatasetHelper.getDatasrcId(LongUtil.toLong(datasetId));
                String modelType = "";
                if (Objects.nonNull(sourcePair)) {
                    modelType = sourcePair.p3;
                }
                List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(getDmModelId(),
                        LongUtil.toLong(datasetId));
                int index = 0;
                for (DatasetFilterItem e : filterEntry) {
                    filterView.append(ReportDatasetHelper.getFilterView(e, columnList, index == filterEntry.size() - 1,
                            modelType, sourceModelId));
                    index++;
                }
            }
        }
        // The items are re-serialised as JSON, and dimensionId and memberId are put back as
        // strings, so the front end gets these ids as text rather than numbers.
        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        for (Object filter : filterEntryJson) {
            JSONObject filterObject = (JSONObject) filter;
            filterObject.put("dimensionId", filterObject.getString("dimensionId"));
            filterObject.put("memberId", filterObject.getString("memberId"));
        }
        // Vue gets the component id, dataset id, filter items and readable filter text, tagged
        // with the filter event's primaryKey.
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dsId", datasetId);
        data.fluentPut("datesetFilterItems", filterEntryJson);
        data.fluentPut("datesetFilterItemsStr", filterView.toString());
        Object result = AnalysisDesignHelper.getPropsDataResult(PropsDataType.DATA_DS_FILTER_RESULT, data,
                getCallBackPrimaryKey(CallBackType.EVENT_DS_FILTER));
        this.SendToVue(result);
    }

    public void catPublishLogView() {
        // Opens the publish-log list as a child modal of this page, filtered by the current
        // template id.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCaption(ResManager.loadKDString("发布记录", "AnalysisPublishLog_1", "fi-bcm-formplugin", new Object[0]));
        fsp.setFormId("far_analysislog_list");
        fsp.setCustomParam(ANALYSIS_TEMPLATE_ID, getTemplateId());
        getView().showForm(fsp);
    }

    /**
     * 校验数据集权限，仅有只读权限时返回提示信息，否则返回空串
     */
    private String checkDataSetPerm(String dataSetId) {
        String msg = "";
        // Only the permission code "2" counts as read-only and produces a message. Any other code
        // returns an empty string, which callers read as permission to go on.
        String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset",
                LongUtil.toLong(dataSetId), getDmModelId(), getUserId(), FIMDMODEL);
        // 只有是只读的权限时返回提示信息
        if (StringUtil.equals("2", perm)) {
            msg = ResManager.loadKDString("当前数据集您仅有“只读”权限，不能删除。", "AnalysisDesignListPlugin_19",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // The tip is shown here, so callers that only test the returned message need not show it
        // again.
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
        }
        return msg;
    }
}
