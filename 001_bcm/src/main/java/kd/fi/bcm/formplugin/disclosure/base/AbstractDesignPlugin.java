/*
 * Drives the design page for disclosure report chapters by routing toolbar clicks, chapter tree
 * and tab selection, F7 lookups, confirm dialogs, closed-form callbacks and front-end custom
 * events. Each front-end event's arguments are first cached in the page cache under "KEY_" plus
 * the event name. Later steps read them back through getCallBackType: opening an F7, handling its
 * return, confirming a delete. Replies always go back to the front end through SendToVue, which
 * writes into the custom control. Refresh, exit, chapter clicks and tab switches store their kind
 * under KEY_OPERATION and call the isDocChanged hook. isDocChangedResult then either asks the user
 * or feeds a synthetic Yes into confirmCallBack. Several ev* handlers, dataInit and isDocChanged
 * are empty hooks here for subclasses to fill.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: 设计页面/附注编辑页面
 *
 */
public class AbstractDesignPlugin extends AbstractChapterPlugin implements UploadListener, BeforeF7SelectListener, AfterF7SelectListener, TabSelectListener, MainPage {

    // 维度数据
    protected static final String KEY_TEMPLATEDIMMAP = "KEY_TEMPLATEDIMMAP";

    // 维度F7基础数据
    protected static final String KEY_DIMF7MAP = "KEY_DIMF7MAP";

    //缓存当前章节ID
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";
    // 缓存当前操作
    protected static final String KEY_OPERATION = "KEY_OPERATION";

    // 控件工具条AP
    protected static final String CTL_TOOLBAR_AP = "toolbarap";
    // 初始控件面板
    protected static final String CTL_FLEXPANELAPQUERY = "flexpanelapquery";
    /**
     * Key of the custom control that SendToVue writes into; every reply to the front end in this
     * class passes through it.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    // 单成员F7返回
    protected static final String CLOSEDCALLBACK_FILTER_VALUE = "singlememberf7";
    // 数据集配置
    protected static final String DATASET_BASEDATA = "dataset_basedata";
    /**
     * Base-data field opened by evDatasetFormula; beforeF7Select limits its list to rows whose
     * dataset equals the id cached with the EVENT_DATASET_FORMULA arguments.
     */
    protected static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";
    // 工具栏按钮
    protected static final String BTN_REFRESH = "btn_refresh";   //刷新
    protected static final String BTN_SAVE = "btn_save";         //保存
    protected static final String BTN_BASEINFO = "btn_baseinfo"; //基本信息
    protected static final String BTN_PREVIEW = "btn_preview";   //预览
    protected static final String BTN_EXIT = "btn_exit";         //退出

    // tab切换章节清空操作类型
    protected static final String BTN_CLICK_CHAPTER_TAB = "btn_click_chapter_tab";
    /**
     * Stored in KEY_OPERATION by treeNodeClick; its text differs from BTN_CLICK_CHAPTER_TAB, so
     * isDocChangedResult can tell a tree click from a tab switch.
     */
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";

    // 添加变量/数据集返回的回调标识
    protected static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";
    /**
     * Close-callback action ids matched in closedCallBack; each one reloads the variable or
     * dataset tree for the front end.
     */
    protected static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";

    // 删除变量/数据集确认框的callBackId
    protected static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";
    /**
     * Confirm callback ids handled in confirmCallBack; only a Yes result leads to a delete.
     */
    protected static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";

    /**
     * Used not only by refresh but also by chapter clicks and tab switches; its Yes branch
     * releases the chapter lock, moves focus to the pending node and reloads.
     */
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh"; //记录刷新
    /**
     * Yes on this callback closes the whole form.
     */
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";     //关闭页面


    // fidm报表预览vue-form
    protected static final String CALLBACKID_FIDM_REPORT_PREVIEW = "fidm_report_preview"; //预览

    /**
     * Field name that ties permission rows to a model; used in the delete filter of
     * deleteChapterInfo and in the permission query of checkDataSetPerm.
     */
    private static final String FIMDMODEL = "fidmmodel";

    /**
     * Protected so subclasses can return another editor view; the base always answers WPS.
     */
    protected WordViewEnum getWordView() {
        return WordViewEnum.WPS;
    }

    /**
     * Resets the app id before super runs, so registration in the parent already sees "fidm".
     */
    @Override
    public void registerListener(EventObject e) {
        resetAppId();
        super.registerListener(e);

        // Every toolbar item click on this toolbar reaches itemClick.
        addItemClickListeners(CTL_TOOLBAR_AP); // 工具栏点击事件
        /*
         * 添加F7点击事件
         */
        if (this.getControl(DATASET_BASEDATA) != null) {
            BasedataEdit datasetBasedata = this.getControl(DATASET_BASEDATA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
        if (this.getControl(DATASET_BASEDATA_FORMULA) != null) {
            BasedataEdit datasetBasedata = this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
    }


    /**
     * 新建默认打开的界面
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The app id is reset here too, because new-data creation and listener registration are
        // separate entry points of the form.
        resetAppId();
        super.afterCreateNewData(e);
        //隐藏初始的控件面板
        this.getView().setVisible(false, new String[]{CTL_FLEXPANELAPQUERY});
        dataInit();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Only the three chapter tabs are handled; any other tab key falls to default and is
        // ignored.
        String key = tabSelectEvent.getTabKey();
        switch (key) {
            case "chapter_all":
            case "chapter_notcommit":
            case "chapter_commit":
                //检查是否可以切换章节
                if (checkChangeChapterTab()) {
                    return;
                }
                // The tree for the newly chosen tab is rebuilt first, so the selection read below
                // comes from the new tab.
                refreshTree(getCurrentTab());

                // 分析存储章节ID，对右侧视图进行重新渲染
                Long chapterId = getSelectChapterId();
                TreeNode oldNode = getSelectNodeCache();
                if (chapterId != null) {
                    // No previous valid node (null, empty id or "0") means there is no open
                    // document to lose. The new node is queued, and isDocChangedResult(false) goes
                    // straight to the refresh callback with Yes.
                    if (oldNode == null || StringUtils.isEmpty(oldNode.getId()) || oldNode.getId().equals("0")) {
                        setSelectNodeNewCache(getSelectNode());
                        // 缓存本次操作是选中节点，如果进行文档内容变更需要刷新/保存数据
                        this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER_TAB);
                        isDocChangedResult(false);
                        return;
                    }
                    //判断文档是否发生变更
                    this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER_TAB);
                    isDocChanged();
                    this.setSelectNodeNewCache(getSelectNode());
                    focusTreeNode(getSelectNodeCache());
                } else {
                    // The new tab has no selected chapter, but an earlier valid node (id > 0)
                    // exists. Focus goes back to that node and nothing is reloaded.
                    if (oldNode != null && StringUtils.isNotEmpty(oldNode.getId())
                            && LongUtil.toLong(oldNode.getId()) > 0) {
                        // 重新定位树节点,
                        setSelectNodeNewCache(getSelectNodeCache());
                        focusTreeNode(getSelectNodeCache());
                        return;
                    }
                    // 缓存本次操作是选中节点，如果进行文档内容变更需要刷新/保存数据
                    this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER_TAB);
                    isDocChangedResult(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 树控件节点点击事件
     *
     * @param evt 树节点单击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 刷新文档设计视图
        super.treeNodeClick(evt);
        // Only the three chapter trees are handled; super has already run for every tree click.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "treechapterlist":
            case "tree_chapter_notcommit":
            case "tree_chapter_commit":
                //检查是否可以切换章节
                if (checkChangeChapter()) {
                    return;
                }
                // 分析存储章节ID，对右侧视图进行重新渲染
                Long chapterId = getSelectChapterId();
                TreeNode oldNode = getSelectNodeCache();
                if (chapterId != null) {
                    // With no valid previous node there is nothing unsaved, so the refresh
                    // callback runs directly as if Yes were chosen.
                    if (oldNode == null || StringUtils.isEmpty(oldNode.getId()) || oldNode.getId().equals("0")) {
                        this.setSelectNodeNewCache(getSelectNode());
                        this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER);
                        isDocChangedResult(false);
                        return;
                    }
                } else if (oldNode != null && StringUtils.isNotEmpty(oldNode.getId()) && LongUtil.toLong(oldNode.getId()) > 0) {
                    // 重新定位树节点,
                    setSelectNodeNewCache(getSelectNodeCache());
                    focusTreeNode(getSelectNodeCache());
                    return;
                }
                // The target is held in the new-node cache while the tree is refocused on the old
                // node. The refresh confirmation later moves focus to the target, or clears it on
                // cancel.
                this.setSelectNodeNewCache(getSelectNode());
                focusTreeNode(getSelectNodeCache());
                isDocChanged();
                // 缓存本次操作是选中节点，如果进行文档内容变更需要刷新/保存数据
                this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER);
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件-工具栏按钮
     *
     * @param evt 事件源
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Super runs first; unknown item keys fall to default and do nothing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                //刷新
                refreshOper();
                break;
            case BTN_SAVE:
                //保存
                saveOper();
                break;
            case BTN_BASEINFO:
                //基本信息
                modifyBaseInfoOper();
                break;
            case BTN_PREVIEW:
                //预览
                previewOper();
                break;
            case BTN_EXIT:
                // The exit button is handled by existOper, which may ask before closing.
                existOper();
                break;
            default:
                break;
        }
    }

    /**
     * 打开F7前设置
     *
     * @param evt 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Without a disclosure model id no F7 list is altered.
        super.beforeF7Select(evt);
        if (Objects.isNull(getDmModelId())) {
            return;
        }
        JSONObject jsonObject = null;
        String key = evt.getProperty().getName();
        switch (key) {
            case "singlememberf7": // 单成员F7控件
                // Reads the arguments that customEvent cached for EVENT_DIM_F7 before evDimF7
                // opened this F7; missing arguments leave the list unfiltered.
                jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
                if (!Objects.nonNull(jsonObject)) {
                    break;
                }
                // Lower-cased so it matches the keys of KEY_DIMF7MAP, which evDimF7 and initDimF7
                // also lower-case. For example "Entity" becomes "entity".
                String dimKey = jsonObject.getJSONObject("dim").getString("number").toLowerCase();
                if (StringUtil.isEmptyString(dimKey)) {
                    break;
                }
                // KEY_DIMF7MAP is written by evDimF7 or initDimF7 before the F7 opens. Filtering
                // applies only when the chosen dimension has an entry there.
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_DIMF7MAP), Map.class);
                if (Objects.nonNull(f7DimMap.get(dimKey))) {
                    Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
                    // A "scenario" entry in the same map is passed along as extra context;
                    // otherwise null is passed.
                    Object scenario = f7DimMap.containsKey("scenario") ? f7DimMap.get("scenario") : null;
                    DmSingleF7ServiceHelper.beforeF7Select(evt, getSourceModelId(), templateDimMap, f7DimMap, scenario, dimKey);
                }
                break;
            // 数据集配置，选择基础数据
            case DATASET_BASEDATA:
                // Base-data F7s open a list, so the show parameter is cast to reach its list
                // filter.
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // 基础数据过滤
                QFilter filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(getDmModelId(), getChapterIdForVue());
                jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_F7);
                if (Objects.nonNull(jsonObject)) {
                    String typeStr = jsonObject.getString("type");
                    if (!StringUtil.isEmptyString(typeStr)) {
                        // When the front end sent a module type, the list narrows to that module's
                        // dataset types, e.g. only table datasets for a table module.
                        filter.and("type", "in", Arrays.asList(ModuleEnum.getModuleByType(typeStr).getDatasetTypes()));
                    }
                }
                // Only rows with status "1" are offered, whatever the type filter.
                filter.and("status", "=", "1");
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
            case DATASET_BASEDATA_FORMULA:
                ListShowParameter formParameter = (ListShowParameter) evt.getFormShowParameter();
                JSONObject json = getCallBackType(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                if (Objects.nonNull(json)) {
                    // The formula list is shown unfiltered when no EVENT_DATASET_FORMULA arguments
                    // are cached.
                    QFilter formulaFilter = new QFilter("dataset", "=", json.getLong("id"));
                    formParameter.getListFilterParameter().setFilter(formulaFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 数据集F7选择，处理逻辑
     *
     * @param afevt after f7 select
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afevt) {
        // The chosen value is read from the model after selection. The cached primaryKey is echoed
        // back so the front end can tell which request the reply answers.
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (StringUtil.equals(key, DATASET_BASEDATA)) {
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_F7);
                // Builds the reply from the chosen dataset and the current chapter; nothing is
                // sent when the field is empty.
                Object data = DisclosureServiceHelper.dsF7Result(getDmModelId(),
                        getChapterIdForVue(), (DynamicObject) newVaule, primaryKey);
                SendToVue(data);
            }
        } else if (StringUtil.equals(key, DATASET_BASEDATA_FORMULA)) {
            Object newVaule = this.getModel().getValue(DATASET_BASEDATA_FORMULA);
            if (Objects.nonNull(newVaule)) {
                String primaryKey = getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA);
                // Formula picks need no model or chapter, only the chosen row and the cached
                // primaryKey.
                Object data = DisclosureServiceHelper.datasetFormulaResult((DynamicObject) newVaule, primaryKey);
                SendToVue(data);
            }
        }
    }

    /**
     * 点击事件-BeforeClickListener
     *
     * @param evt 事件源
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * 删除变量提示框点击事件
     *
     * @param evt 确定取消框点击对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Super handles its own callback ids first; ids not listed here are ignored.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_DEL_CONFIRM:
                // The variable id comes from the EVENT_VAR_DELETE arguments cached when the delete
                // was requested, not from the dialog.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                    if (!Objects.nonNull(jsonObject)) {
                        break;
                    }
                    String id = jsonObject.getString("id");
                    if (StringUtil.isEmptyString(id)) {
                        break;
                    }
                    // Deletes exactly one variable row by id.
                    Set<Long> ids = new HashSet<>(10);
                    ids.add(Long.parseLong(id));
                    QFilter filter = new QFilter("id", "in", ids);
                    int delete = BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
                    // Success shows only when a row was removed. The variable tree is reloaded
                    // either way, so the front end reflects the real state.
                    if (delete != 0) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    }
                    varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_DELETE);
                }
                break;
            case CALLBACKID_DELDATASET_CONFIRM:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    Set<Long> ids = new HashSet<>(10);
                    JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                    if (Objects.nonNull(jsonObject)) {
                        String id = jsonObject.getString("id");
                        if (!StringUtil.isEmptyString(id)) {
                            // 检查数据集的权限
                            if (!StringUtil.isEmptyString(checkDataSetPerm(id))) {
                                break;
                            }
                            ids.add(Long.parseLong(id));
                            // 检查数据集是否被引用
                            if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[]{new QFilter("datasetid", "=", LongUtil.toLong(id))})) {
                                getView().showTipNotification(ResManager.loadKDString("选中的数据集，已被引用，暂无法删除。", "AbstractDesignPlugin_10", "fi-bcm-formplugin", new Object[0]));
                                break;
                            }
                            boolean res = DatasetServiceHelper.deleteDataSet(ids);
                            if (res) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                this.getView().showSuccessNotification(ResManager.loadKDString("删除失败。", "AbstractDesignPlugin_1", "fi-bcm-formplugin", new Object[0]));
                            }
                            // The dataset tree is reloaded after either outcome of the delete.
                            dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_DELETE);
                        }
                    }
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:
                // Also reached without a dialog, when isDocChangedResult builds a Yes event
                // itself.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 释放章节锁
                    releaseChapter();
                    // 重新定位树节点,
                    focusTreeNode(getSelectNodeNewCache());
                    // The pending node is cleared once it has been focused, so a later callback
                    // does not reuse it.
                    setSelectNodeNewCache(null);
                    // 章节树刷新
                    displayChapterInfo();
                    dataInit();
                } else {
                    // On cancel only the pending target is dropped; the tree keeps focus on the
                    // old node set before the question.
                    setSelectNodeNewCache(null);
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE: {
                // Only Yes closes the form; cancel leaves the editor open with its changes.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 关闭表单
                    this.getView().close();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 对话框回调监听
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the one given to the CloseCallBack when the child form was opened.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            // 模块编辑返回
            case "fidm_modulerepository":
                moduleSaveCallBack();
                break;
            // 单成员返回
            case CLOSEDCALLBACK_FILTER_VALUE:
                // Action id matches the key of the single-member F7 built in evDimF7.
                dimMemberReturn((DynamicObject) returnData);
                break;
            // 数据集过滤列表
            case "fidm_dsfilter_entry":
                // The return data here is a JSON string of filter items, parsed in
                // datasetFilterEntryCallback.
                datasetFilterEntryCallback(returnData);
                break;
            case "fidm_template":
                // Set by modifyBaseInfoOper; the returned value is cast to Long.
                updateTemplateName((Long) returnData);
                break;
            case CLOSEDCALLBACK_ADD_VARIABLE:
                varRefresh(DisclosureConstants.CallBackType.EVENT_VAR_ADD);
                break;
            case CLOSEDCALLBACK_ADD_DATASET:
                dsRefresh(DisclosureConstants.CallBackType.EVENT_DS_ADD);
                break;
            default:
                break;
        }
    }

    /**
     * 删除
     */
    @Override
    public void deleteChapterInfo() {
        // checkDelete decides whether the delete may go on and returns false to stop it.
        Long chapterId = getSelectChapterId();
        // 检查删除操作是否合法
        if (!DesignChapterHelper.checkDelete(getPlugin(), chapterId)) {
            return;
        }
        boolean succ;
        // All four deletes run in one TX.required handle, so a failure undoes the chapter,
        // variable and permission deletes too.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除章节
                QFilter filter = new QFilter("id", "=", chapterId);
                DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});

                // 章节变量
                filter = new QFilter("chapterid", "=", chapterId);
                BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});

                // 章节的权限数据
                QFilter permFilter = new QFilter("entityid", "=", chapterId);
                permFilter.and(FIMDMODEL, "=", getDmModelId());
                // Permission rows are matched by both chapter id and model, so rows of the same
                // entity id in another model remain.
                BusinessDataWriter.delete("bcm_permclass_entity", new QFilter[]{permFilter});

                // 删除数据集
                succ = DatasetServiceHelper.deleteDataSetByChapter(chapterId);
                if (!succ) {
                    // deleteDataSetByChapter returning false rolls back everything above without
                    // throwing, and the failure message is shown after the block.
                    tx.markRollback();
                }
            } catch (Exception e) {
                log.error("deleteChapterInfo fail", e);
                tx.markRollback();
                // Any other error is logged, rolled back and rethrown as a business exception
                // carrying the original message.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

        }
        // On success the tree for the current tab, the chapter info and the subclass data are
        // reloaded in that order.
        if (succ) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractDesignPlugin_0", "fi-bcm-formplugin", new Object[0]));
            // 刷新
            refreshTree(getCurrentTab());
            displayChapterInfo();
            dataInit();
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除失败。", "AbstractDesignPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 前端操作回调
     *
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        // 缓存当前操作
        try {
            // valueOf throws for names outside the enum; that is swallowed, so such events are
            // dispatched without being cached.
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
        } catch (Exception ignored) {
        }
        // The arguments are cached before dispatch, so handlers and later callbacks can read them
        // via getCallBackType. A name with no branch does nothing.
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_GETITEMID.toString())) {
            // 获取ID
            evGetItemId(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_F7.toString())) {
            // 获取F7
            evDSF7(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DATASET_FORMULA.toString())) {
            // 数据集公式引用F7
            evDatasetFormula(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
            // 保存补充说明
            evSave(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_ADD.toString())) {
            // 新增章节变量
            evVarAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_DELETE.toString())) {
            // 删除章节变量
            evVarDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_VAR_EDIT.toString())) {
            //变量编辑
            evVarEdit(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_ADD.toString())) {
            //数据集新增
            evDSAdd(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_DELETE.toString())) {
            //数据集删除
            evDSDelete(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DS_EDIT.toString())) {
            //数据集编辑
            evDSEdit(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_DS_FILTER.toString().equals(eventName)) {
            // 数据集过滤
            evDSFilter(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE.toString())) {
            // 模块表单保存到数据库
            evSaveModule(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_MODULE_ADDITEM.toString().equals(eventName)) {
            // 模块新增（文本、标题、表格、图片、动态图表等）
            evModuleAddItem(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_DIM_F7.toString().equals(eventName)) {
            // 获取维度值
            evDimF7(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_DATASET_VIEW.toString().equals(eventName)) {
            // 模块数据视图
            evDatasetView(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_MODULE_CHANGENAME.toString().equals(eventName)) {
            // 修改模块名称
            evChangeModuleName(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString().equals(eventName)) {
            // 离开书签区域
            evFocusBookMark(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_MODULE_DELETE.toString().equals(eventName)) {
            // 模块删除
            evModuleDelete(eventArgs);
        } else if (DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString().equals(eventName)) {
            // 编辑器内容变化
            evDocumentChanged(eventArgs);
        }
    }

    /**
     * 获取ID
     *
     * @param eventArgs
     */
    protected void evGetItemId(String eventArgs) {
        // Expects JSON with "type" and "primaryKey"; a fresh id from ID.genLongId is returned as a
        // string next to the echoed type.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String itemId = String.valueOf(ID.genLongId());
        JSONObject data = new JSONObject(2);
        data.fluentPut("type", jsonObject.getString("type"));
        data.fluentPut("itemId", itemId);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_GETITEMID_RESULT,
                data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * 获取数据集F7
     *
     * @param eventArgs
     */
    protected void evDSF7(String eventArgs) {
        // Opening is done by a programmatic click; the result arrives later in afterF7Select under
        // the DATASET_BASEDATA key.
        BasedataEdit datasetBasedata = this.getControl(DATASET_BASEDATA);
        datasetBasedata.addBeforeF7SelectListener(this);
        datasetBasedata.click();
    }

    /**
     * 数据集公式引用
     *
     * @param eventArgs
     */
    protected void evDatasetFormula(String eventArgs) {
        // Unlike evDSF7, this checks that the control exists before clicking.
        BasedataEdit datasetBasedata = this.getControl(DATASET_BASEDATA_FORMULA);
        if (Objects.nonNull(datasetBasedata)) {
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.click();
        }
    }

    /**
     * 保存
     *
     * @param eventArgs
     */
    protected void evSave(String eventArgs) {


    }

    /**
     * 新增章节变量
     *
     * @param eventArgs
     */
    protected void evVarAdd(String eventArgs) {
        // Opens the variable editor with no variable id for the current model and chapter. Its
        // close is handled under CLOSEDCALLBACK_ADD_VARIABLE only if the opened view uses that id.
        VariableService.openVariableEditView(this, null, getDmModelId().toString(), getChapterIdForVue());
    }

    /**
     * 删除章节变量
     *
     * @param eventArgs
     */
    protected void evVarDelete(String eventArgs) {
        // Only asks for confirmation here; the actual delete happens in confirmCallBack on
        // CALLBACKID_DEL_CONFIRM.
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.showDelVarConfirmView(this, id);
    }

    /**
     * 编辑章节变量
     *
     * @param eventArgs
     */
    protected void evVarEdit(String eventArgs) {
        // Empty arguments are ignored; otherwise the editor opens on the given variable id.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        String id = JSON.parseObject(eventArgs).getString("id");
        VariableService.openVariableEditView(this, id, getDmModelId().toString(), getChapterIdForVue());
    }

    /**
     * 新增数据集
     *
     * @param eventArgs
     */
    protected void evDSAdd(String eventArgs) {
        // Opens the new-dataset view scoped to the current model and chapter.
        DatasetServiceHelper.openAddNewDataSetView(this, getDmModelId().toString(), getChapterIdForVue());
    }

    /**
     * 删除数据集
     *
     * @param eventArgs
     */
    protected void evDSDelete(String eventArgs) {
        // The permission check runs before the confirm dialog, and confirmCallBack checks it again
        // before deleting.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        String id = JSON.parseObject(eventArgs).getString("id");
        String msg = checkDataSetPerm(id);
        if (!StringUtil.isEmptyString(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        DatasetServiceHelper.showDelDataSetConfirmView(this, id);
    }

    /**
     * 编辑数据集
     *
     * @param eventArgs
     */
    protected void evDSEdit(String eventArgs) {
        // A read-only dataset still opens; only the "chapterDataSetPerm" flag is set in the page
        // cache.
        String id = JSON.parseObject(eventArgs).getString("id");
        // 记录数据集是否只有只读权限
        String msg = checkDataSetPerm(id);
        if (!StringUtil.isEmptyString(msg)) {
            this.getPageCache().put("chapterDataSetPerm", "true");
        }
        DatasetServiceHelper.openEditDataSetView(this, Long.parseLong(id), "fidm_dataset");
    }

    /**
     * 设置过滤条件
     *
     * @param eventArgs
     */
    protected void evDSFilter(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Defaults to an empty JSON array when the front end sent no filter items.
        String datesetFilterItemsStr = "[]";
        Long datasetId = LongUtil.toLong(jsonObject.getString("dsId"));
        JSONArray datesetFilterItems = jsonObject.getJSONArray("datesetFilterItems");
        if (!Objects.isNull(datesetFilterItems)) {
            datesetFilterItemsStr = datesetFilterItems.toJSONString();
        }
        // The dataset id must be valid and the dataset multi-row; each failure shows its own tip
        // and stops.
        if (!LongUtil.isvalidLong(datasetId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“数据集”。", "AbstractDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (!DatasetServiceHelper.isMultiRowDataset(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的“数据集”必须是多行。", "AbstractDesignPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Opens the filter editor with the current items. Its result is handled by the
        // "fidm_dsfilter_entry" case in closedCallBack.
        ReportDatasetHelper.openEdit(this, getDmModelId(), datasetId, datesetFilterItemsStr);
    }


    /**
     * 保存模快内容
     *
     * @param eventArgs
     */
    protected void evSaveModule(String eventArgs) {
        // The page id is passed so the helper can reach this view.
        DisclosureServiceHelper.saveModule(this, getDmModelId(), this.getView().getPageId(), eventArgs);
    }

    /**
     * 增加模块元素(文本，表格）
     *
     * @param eventArgs
     */
    protected void evModuleAddItem(String eventArgs) {
        // Business errors become an error notification; any other exception is rethrown unchanged.
        try {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            Object newItem = DisclosureServiceHelper.moduleAddItem(getDmModelId(), getChapterIdForVue(), eventArgs);
            // A null item means nothing was added, and no reply is sent.
            if (Objects.nonNull(newItem)) {
                Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_ADDITEM_RESULT,
                        newItem, jsonObject.getString("primaryKey"));
                SendToVue(result);
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 获取维度值
     *
     * @param eventArgs
     */
    protected void evDimF7(String eventArgs) {
        // Expects "dim" with "id" and "number", and an optional "dimList".
        JSONObject jsonObject = JSON.parseObject(eventArgs);

        JSONObject dimJsonObject = jsonObject.getJSONObject("dim");
        JSONArray dimListObject = jsonObject.getJSONArray("dimList");
        Long dimensionId = dimJsonObject.getLong("id");
        // The template dimension caches are built lazily the first time a dimension F7 is
        // requested.
        if (Objects.isNull(this.getPageCache().get(KEY_TEMPLATEDIMMAP))) {
            initDimF7();
        }
        // 模板维度数组,存储维度Key-值
        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(KEY_TEMPLATEDIMMAP), Map.class);
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        // With a non-empty dimList, every listed dimension is recorded; otherwise only the clicked
        // one. For example, Entity with id 5 and Account with id 7 give {"entity":5,"account":7}.
        if (Objects.nonNull(dimListObject) && dimListObject.size() > 0) {
            for (Object dimObject : dimListObject) {
                JSONObject dim = (JSONObject) dimObject;
                dimF7Map.put(dim.getString("number").toLowerCase(), dim.getLong("id"));
            }
        } else {
            dimF7Map.put(dimJsonObject.getString("number").toLowerCase(), dimJsonObject.getLong("id"));
        }
        // 记录维度F7字段
        this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // 创建单成员F7控件
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(
                this.getView(), this.getModel(), getSourceModelId(), dimensionId, "singlememberf7", null,
                false, SingleF7TypeEnum.DM, false, this.getDMModel().getInt("modelType"));
        // The F7 control key "singlememberf7" matches both the property checked in beforeF7Select
        // and CLOSEDCALLBACK_FILTER_VALUE in closedCallBack.
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayProp("name");
        f7.addBeforeF7SelectListener(this);
        f7.click();
    }

    /**
     * 数据集视图
     *
     * @param eventArgs
     */
    protected void evDatasetView(String eventArgs) {
        String id = JSON.parseObject(eventArgs).getString("id");
        // Opens a preview of the given dataset within the current model.
        DatasetServiceHelper.openPreviewPage(this, getDmModelId(), LongUtil.toLong(id));
    }

    /**
     * 模块名称修改
     *
     * @param eventArgs
     */
    protected void evChangeModuleName(String eventArgs) {
    }

    /**
     * 离开书签区域
     *
     * @param eventArgs
     */
    protected void evFocusBookMark(String eventArgs) {
    }

    /**
     * 将模块从数据库删除
     *
     * @param eventArgs
     */
    protected void evModuleDelete(String eventArgs) {
    }

    /**
     * 变更内容保存
     *
     * @param eventArgs
     */
    protected void evDocumentChanged(String eventArgs) {
    }

    /**
     * 给前端传递数据
     *
     * @param data 数据对象
     */
    protected void SendToVue(Object data) {
        // Setting data on the custom control is the single channel for pushing results to the
        // front end.
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    /**
     * 保存回调类型
     *
     * @param callBackType 回调类型
     * @param value        数值
     */
    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value) {
        // One slot per event type, so a newer event of the same type overwrites the arguments of
        // an older one.
        this.getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 获取回调类型
     *
     * @param callBackType 回调类型
     * @return JSONObject
     */
    protected JSONObject getCallBackType(DisclosureConstants.CallBackType callBackType) {
        // Returns null when nothing or an empty string is cached, so callers must null-check.
        String data = this.getPageCache().get("KEY_" + callBackType.toString());
        if (!StringUtil.isEmptyString(data)) {
            return JSON.parseObject(data);
        }
        return null;
    }

    /**
     * 获取回调中primaryKey
     *
     * @param callBackType 回调类型
     * @return 数值
     */
    protected String getCallBackPrimaryKey(DisclosureConstants.CallBackType callBackType) {
        // Never returns null: a missing cache entry or primaryKey both give "".
        String result = "";
        JSONObject jsonObject = getCallBackType(callBackType);
        if (Objects.nonNull(jsonObject)) {
            result = jsonObject.getString("primaryKey");
            if (StringUtil.isEmptyString(result)) {
                result = "";
            }
        }
        return result;
    }

    /**
     * 初始化所有模板的维度字段
     */
    protected void initDimF7() {
        // A model id of zero or less leaves both caches unset.
        if (this.getDmModelId() <= 0L) {
            return;
        }
        // 模板ID维度数组
        Map<String, Set<Long>> templateDimMap = DmSingleF7ServiceHelper.getDimDataMap(this.getDmModelId(), null);
        // 模板对象维度数组
        Map<String, Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        for (Map.Entry<String, Set<Long>> entry : templateDimMap.entrySet()) {
            String dimKey = entry.getKey();
            // Keys have the form "dimensionId/number". For example "12/Entity" stores "entity" →
            // 12.
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
        }
        // Both maps are stored as JSON strings, since the page cache holds strings.
        this.getPageCache().put(KEY_DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        this.getPageCache().put(KEY_TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
    }

    /**
     * 重置applicationId
     */
    private void resetAppId() {
        // Forces the form's app id to "fidm".
        this.getView().getFormShowParameter().setAppId("fidm");
    }

    /**
     * 初始化
     */
    protected void dataInit() {

    }

    /**
     * 缓存章节ID
     */
    protected void cacheChapterIdForVue() {
        // cache chapter id;
        if (getSelectChapterId() != null) {
            // Null is stored when no chapter is selected, clearing the fallback used by
            // getChapterIdForVue.
            this.getPageCache().put(KEY_CHAPTER_VUE, getSelectChapterId().toString());
        } else {
            this.getPageCache().put(KEY_CHAPTER_VUE, null);
        }
    }

    /**
     * 获取缓存中的章节ID
     *
     * @return
     */
    protected Long getChapterIdForVue() {
        Long chapterId = getSelectChapterId();
        // Falls back to the cached id when the selection is null or 0; the cached string goes
        // through LongUtil.toLong.
        if (chapterId == null || chapterId.longValue() == 0) {
            chapterId = LongUtil.toLong(this.getPageCache().get(KEY_CHAPTER_VUE));
        }
        return chapterId;
    }

    /**
     * 数据权限方法 检查某个数据集是否拥有数据权限
     *
     * @param dataSetId 数据集Id
     * @return
     */
    protected String checkDataSetPerm(String dataSetId) {
        String msg = "";
        // A permission value of "2" is the read-only case this message describes; any other value
        // gives an empty message.
        String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset", LongUtil.toLong(dataSetId), getDmModelId(), getUserId(), FIMDMODEL);
        if (StringUtil.equals("2", perm)) {
            msg = ResManager.loadKDString("当前数据集您仅有“只读”权限，不能删除。", "AbstractDesignPlugin_6", "fi-bcm-formplugin", new Object[0]);
        }
        if (!StringUtil.isEmptyString(msg)) {
            // The tip is shown here as well as returned, so callers that show the message again
            // display it twice.
            this.getView().showTipNotification(msg);
        }
        return msg;
    }

    /**
     * 获取没有章节时的消息内容
     *
     * @return
     */
    protected String getNoChapterMsg() {
        String msg = "";
        // Returns "" whenever at least one chapter exists; otherwise the hint depends on the
        // current tab.
        if (getChapterSize() == 0) {
            // 没有章节时
            String tabName = getCurrentTab();
            if (Objects.equals("chapter_all", tabName)) {
                msg = ResManager.loadKDString("请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。", "AbstractDesignPlugin_13", "fi-bcm-formplugin", new Object[0]);
            } else if (Objects.equals("chapter_notcommit", tabName)) {
                msg = ResManager.loadKDString("请切换到已提交页签，选择章节打回后可显示待提交章节。", "AbstractDesignPlugin_14", "fi-bcm-formplugin", new Object[0]);
            } else if (Objects.equals("chapter_commit", tabName)) {
                msg = ResManager.loadKDString("请切换到待提交页签，选择章节提交后可显示已提交章节。", "AbstractDesignPlugin_15", "fi-bcm-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("无章节数据，请重新选择章节。", "AbstractDesignPlugin_16", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return msg;
    }


    /**
     * 模块页面保存回调
     */
    protected void moduleSaveCallBack() {
        // 获取模块列表
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(getDmModelId(), "1");
        // 刷新模块目录
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULE_REFRESH,
                moduleList, getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_MODULE_SAVE));
        // Reloads the module list with status "1". The reply is tagged with the primaryKey cached
        // for EVENT_MODULE_SAVE, since that event started the module edit.
        SendToVue(result);
    }

    /**
     * 单成员维度返回值
     *
     * @param returnData
     */
    protected boolean dimMemberReturn(DynamicObject returnData) {
        // Returns false when the F7 returned nothing or no EVENT_DIM_F7 arguments are cached; true
        // once a reply is sent.
        if (Objects.isNull(returnData)) {
            return false;
        }
        JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            // The dimension number is sent as the front end gave it, not lower-cased like the
            // cache keys.
            String dimKey = jsonObject.getJSONObject("dim").getString("number");
            Map<String, Object> memberMap = new HashMap<String, Object>(3);
            // Only id, name and number of the chosen member are sent back.
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            memberMap.put("number", returnData.getString("number"));
            JSONObject data = new JSONObject(2);
            data.fluentPut("dimNumber", dimKey);
            data.fluentPut("member", memberMap);
            Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DIM_F7_RESULT,
                    data, jsonObject.getString("primaryKey"));
            SendToVue(result);
            return true;
        }
        return false;
    }

    /**
     * 数据集过滤信息返回
     *
     * @param returnData
     */
    private void datasetFilterEntryCallback(Object returnData) {
        if (Objects.isNull(returnData)) {
            return;
        }
        // The returned data is a JSON string of DatasetFilterItem entries.
        List<DatasetFilterItem> filterEntry = JacksonUtils.fromJson((String) returnData,
                new TypeReference<List<DatasetFilterItem>>() {
                });
        String itemId = "";
        String datasetId = "";
        // 构建展示参数
        StringBuilder filterView = new StringBuilder();
        // 回调参数
        JSONObject jsonObject = getCallBackType(DisclosureConstants.CallBackType.EVENT_DS_FILTER);
        if (Objects.nonNull(jsonObject)) {
            itemId = jsonObject.getString("itemId");
            datasetId = jsonObject.getString("dsId");
            // 构造参数显示值
            if (Objects.nonNull(filterEntry)) {
                Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(getDmModelId());
                Long sourceModelId = ReportDatasetHelper.getDatasrcId(LongUtil.toLong(datasetId));
                String modelType = "";
                if (Objects.nonNull(sourcePair)) {
                    modelType = sourcePair.p3;
                }
                List<Map<String, Object>> columnList = ReportDatasetHelper.invokeDatasetFilterColumn(
                        getDmModelId(), LongUtil.toLong(datasetId));
                int index = 0;
                // The last item is flagged through index == size - 1. For three items, only the
                // third call gets true.
                for (DatasetFilterItem e : filterEntry) {
                    filterView.append(ReportDatasetHelper.getFilterView(e, columnList,
                            index == filterEntry.size() - 1, modelType,
                            sourceModelId));
                    index++;
                }
            }
        }
        // Round-tripping through fastjson gives mutable JSON objects that can be edited in place.
        JSONArray filterEntryJson = JSON.parseArray(JSON.toJSONString(filterEntry));
        for (Object filter : filterEntryJson) {
            JSONObject filterObject = (JSONObject) filter;
            // Rewrites dimensionId and memberId with their string form, so the front end receives
            // text rather than numbers.
            filterObject.put("dimensionId", filterObject.getString("dimensionId"));
            filterObject.put("memberId", filterObject.getString("memberId"));
        }
        // The reply carries the item and dataset ids from the cached arguments, so the front end
        // can update the right block.
        JSONObject data = new JSONObject(4);
        data.fluentPut("itemId", itemId);
        data.fluentPut("dsId", datasetId);
        // 过滤条件
        data.fluentPut("datesetFilterItems", filterEntryJson);
        // 过滤条件显示值
        data.fluentPut("datesetFilterItemsStr", filterView.toString());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_FILTER_RESULT,
                data, getCallBackPrimaryKey(DisclosureConstants.CallBackType.EVENT_DS_FILTER));
        SendToVue(result);
    }

    /**
     * 父页面刷新变量树
     *
     * @param callBackType 回调类型
     */
    protected void varRefresh(DisclosureConstants.CallBackType callBackType) {
        // Rebuilds the variable tree of the current model and chapter. It is tagged with the
        // primaryKey of the event that caused the refresh, add or delete.
        List<Map<String, String>> chapterTreeList = VariableService.getChapterTreeList(getDmModelId(), getChapterIdForVue());
        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_VAR_REFRESH,
                chapterTreeList, primaryKey);
        SendToVue(result);
    }

    /**
     * 父页面刷新数据集树
     *
     * @param callBackType 回调类型
     */
    protected void dsRefresh(DisclosureConstants.CallBackType callBackType) {
        // Same as varRefresh but for the dataset tree.
        List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(getDmModelId(), getChapterIdForVue());
        String primaryKey = getCallBackPrimaryKey(callBackType);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_REFRESH,
                chapterTreeList, primaryKey);
        SendToVue(result);
    }


    protected void saveOper() {
        // Saving needs a selected chapter and analysis template permission; otherwise a tip is
        // shown and the front end is not asked to save.
        if (!checkSelectChapter()) {
            return;
        }
        String msg = checkAnalysisTemplatePerm();
        if (!StringUtil.isEmptyString(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        // The save request goes to the front end as a DATA_SAVE message.
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
    }

    protected void modifyBaseInfoOper() {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("fidm_template");
        param.setCaption(ResManager.loadKDString("基本信息", "AbstractDesignPlugin_7", "fi-bcm-formplugin", new Object[0]));
        // The template id comes from the form's custom params and serves as both primary key and
        // custom param of the edit form.
        Object templateID = getFormCustomParam("templateID");
        param.setPkId(templateID);
        param.setCustomParam("templateId", templateID);
        param.setAppId((String) getFormCustomParam("appId"));
        param.setStatus(OperationStatus.EDIT);
        // The closed callback with "fidm_template" leads to updateTemplateName with the returned
        // id.
        param.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
        this.getView().showForm(param);

    }

    protected void previewOper() {
        if (!checkSelectChapter()) {
            return;
        }
        DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "url", new QFilter("id", "=", getSelectChapterId()).toArray());
        // A chapter whose url is empty has no saved content, so preview is refused. If the chapter
        // row is not found, preview still opens.
        if (chapter != null && kd.bos.dataentity.utils.StringUtils.isEmpty(chapter.getString("url"))) {
            getView().showTipNotification(ResManager.loadKDString("章节内容为空，请先保存章节。", "AbstractDesignPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> preview = new HashMap<>();
        preview.put("modelId", getDmModelId());
        preview.put("templateId", getFormCustomParam("templateID"));
        preview.put("chapter", getSelectChapterId());
        // Marks the preview as opened from the design page.
        preview.put("previewFormType", PreviewFormType.Desgin.getType());
        String formId = CALLBACKID_FIDM_REPORT_PREVIEW;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(preview);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("预览", "AbstractDesignPlugin_9", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 刷新
     */
    protected void refreshOper() {
        Long chapterId = getSelectChapterId();
        // Refresh needs a selected chapter; without one only a tip is shown.
        if (Objects.isNull(chapterId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        refreshTreeByPermChange();
        // The tree is refreshed for permission changes before the operation is recorded and the
        // document check runs.
        this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
        isDocChanged();
    }

    /**
     * 点击退出按钮
     */
    protected void existOper() {
        //缓存本次操作是退出按钮
        this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            // With no chapter there is nothing to lose, so the form closes without asking.
            isDocChangedResult(false);
            return;
        }
        //判断文档是否发生变更
        this.isDocChanged();
    }


    /**
     * 判断文件是否发生变更，子类实现
     */
    protected void isDocChanged() {
    }

    /**
     * 文档变更判断后处理
     *
     * @param isChanged 是否发生变更
     */
    protected void isDocChangedResult(boolean isChanged) {
        // Maps the stored operation to a callback. Refresh, chapter click and tab switch use
        // CALLBACKID_CHAPTER_REFRESH, exit uses CALLBACKID_CHAPTER_CLOSE, and any other value does
        // nothing.
        String opertion = this.getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？", "AbstractDesignPlugin_18", "fi-bcm-formplugin", new Object[0]);
        if (BTN_REFRESH.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                // Unchanged documents skip the dialog: a Yes event is built and passed to
                // confirmCallBack, so both paths share one handler.
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_EXIT.equals(opertion)) {
            if (isChanged) {
                // With changes the user must confirm exit; cancel keeps the form open.
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_CLOSE, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER.equals(opertion)) {
            if (isChanged) {
                // A chapter click behaves like refresh: confirm when changed, otherwise reload at
                // once.
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER_TAB.equals(opertion)) {
            // A tab switch asks as a chapter click does before the refresh callback releases the
            // chapter lock and reloads.
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }
    }
}
