/*
 * Base form plugin for editing a disclosure report chapter by chapter: it builds a chapter tree
 * under one of three tabs (all, draft, finalized), tracks which chapter and tab are shown, and
 * drives the toolbar actions save, finalize or revert to draft, download, reset, chapter info and
 * exit. All shared state lives in the page cache as strings or JSON, including the focused node,
 * the pending node and tab, the finalized-status map, the effective chapter permission, and the
 * sets of chapter ids locked by this page or by other users. Refresh, exit, tab switches and tree
 * clicks record an operation key and call isDocChanged; a subclass answers through
 * isDocChangedResult, which either asks for confirmation or calls confirmCallBack directly to
 * rebuild the tree, move the selection or close the view. Events from the embedded custom control
 * reach customEvent and go to hook methods that subclasses override, as do saveDoc, dataInit and
 * resetDataOper.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.report.ReportChapterHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportF7Utils;
import kd.fi.bcm.formplugin.disclosure.util.WordToPdfUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Page state is kept under page-cache keys rather than in instance fields, so every method reads
 * and writes it through getPageCache.
 */
public class AbstractReportEidtPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener,
        TabSelectListener, MainPage{

    protected static final String CTL_MODEL = "model";
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_FINALIZE = "btn_finalize";
    protected static final String BTN_DRAFT = "btn_draft";
    protected static final String BTN_DOWNLOADWORD = "btn_downloadword";
    protected static final String BTN_DOWNLOADPDF = "btn_downloadpdf";
    protected static final String BTN_CHAPTER_INFO = "btn_chapter_info";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_RESET = "btn_reset";
    protected static final String BTN_EXIT = "btn_exit";
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * These two are not toolbar item keys; they are stored under KEY_OPERATION so
     * isDocChangedResult can tell that a tab switch or a tree click started the change check.
     */
    protected static final String BTN_CLICK_CHAPTER_TAB = "btn_click_chapter_tab";                  // 点击“全部报告”“草稿”“定稿”
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";                           // 点击“章节树”

    /**
     * getChapterTreeName maps each tab key below to one of these three tree controls, one tree per
     * tab.
     */
    protected static final String chapter_treeview_all = "chapter_treeview_all";                    // 章节树(全部)
    protected static final String chapter_treeview_draft = "chapter_treeview_draft";                // 章节树(草稿)
    protected static final String chapter_treeview_finalize = "chapter_treeview_finalize";          // 章节树(定稿)


    /**
     * The tab container key and its three tab keys; tabSelected only reacts to these three.
     */
    protected static final String ctl_tab_report_chapter = "tabap";
    protected static final String ctl_tab_chapter_all = "chapter_all";
    protected static final String ctl_tab_chapter_draft = "chapter_draft";
    protected static final String ctl_tab_chapter_finalize = "chapter_finalize";
    /**
     * Read by getReportId with a cast to Long, so the caller must pass the report id as a Long or
     * the cast throws ClassCastException.
     */
    protected static final String PARAM_REPORT_ID = "report_id";
    /**
     * Action id handled in closedCallBack: when the chapter info dialog returns non-null data, the
     * tree and buttons are rebuilt.
     */
    protected static final String REPORTCHAPTER_BASEINFO_CLOSED = "REPORTCHAPTER_BASEINFO_CLOSED";

    /**
     * Callback id of the reset confirmation; a Yes answer runs resetDataOper.
     */
    protected static final String REPORT_RESET_CLOSEDCALLBACK = "REPORT_RESET_CLOSEDCALLBACK";

    /**
     * isDocChangedResult picks one of these three ids from the pending operation, and
     * confirmCallBack acts on it: rebuild the tree, move to the pending node, or close the view.
     */
    protected static final String CALLBACKID_REPORT_REFRESH = "callbackid_report_refresh";         // 报告页面刷新
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";                 // 页面刷新/ 章节树刷新
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";                 // 退出页面

    /**
     * The plain key holds the node currently shown, as JSON; the _NEW key holds the node the user
     * just picked while that change is waiting for confirmation.
     */
    protected static final String KEY_DESIGN_SELECTNODE = "KEY_DESIGN_SELECTNODE";
    protected static final String KEY_DESIGN_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW";

    /**
     * Same split as the node keys: the tab currently shown and the tab that is waiting for
     * confirmation.
     */
    protected static final String KEY_DESIGN_SELECTTAB = "KEY_DESIGN_SELECTTAB";
    protected static final String KEY_DESIGN_SELECTTAB_NEW = "KEY_DESIGN_SELECTTAB_NEW";

    /**
     * Holds the pending operation for the change check: BTN_REFRESH, BTN_EXIT, BTN_CLICK_CHAPTER
     * or BTN_CLICK_CHAPTER_TAB.
     */
    protected static final String KEY_OPERATION = "KEY_OPERATION";

    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";      // 提供给VUE的章节ID缓存


    protected static final String Report_Name = "Report_Name";                         // 报告名称
    /**
     * JSON map from chapter id to its finalized flag, rewritten on every refreshChapterTree; after
     * the JSON round trip its keys are strings.
     */
    protected static final String Report_Chapters_StatusMap = "Report_Chapters_StatusMap";         // 章节状态Map
    /**
     * Holds the report's isedit value as read in checkReportStatus; setBtnSaveVisiable treats only
     * "0" as editable.
     */
    protected static final String REPORT_ISEDIT = "isedit";         // 报告是否可编辑

    /**
     * Both keys hold JSON string sets of chapter ids: chapters held by other users, and chapters
     * this page has locked.
     */
    protected static final String OTHLOCKEDCHAPTER = "othlockedchapter";            // 被他人锁定章节集合缓存
    protected static final String CURLOCKEDCHAPTER = "curlockedchapter";            // 编辑时锁定章节集合缓存
    /**
     * Operation key passed with entity "fidm_chapter" to every MutexServiceHelper call, so
     * requests, lookups and releases all refer to the same lock.
     */
    protected static final String MODIFYOPERATE = "modify";                         // 锁定标识
    /**
     * USERID is read from the lock info map and NAME from the user info map in lockChapter.
     */
    protected static final String USERID = "userid";                                // 用户ID
    protected static final String NAME = "name";                                    // 用户名
    /**
     * Cache key for the effective permission of the selected chapter, "1" or "2", written by
     * cacheChapterPerm and checked by checkPerm.
     */
    protected static final String CHAPTERPERM = "chapterperm";                              // 章节权限
    protected static final String ONLYREAD = "2";                                          //只读
    protected static final String READWRITE = "1";                                       // 读写

    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = this.getView().getControl(chapter_treeview_all);
        treeView.addTreeNodeClickListener(this);

        treeView = this.getView().getControl(chapter_treeview_draft);
        treeView.addTreeNodeClickListener(this);

        treeView = this.getView().getControl(chapter_treeview_finalize);
        treeView.addTreeNodeClickListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        resetAppId();
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = (Tab) this.getControl(ctl_tab_report_chapter);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Replaces the app id with the "appId" custom parameter unconditionally, even when
        // resetAppId has already applied a business app id.
        this.getView().getFormShowParameter().setAppId((String) (this.getView().getFormShowParameter().getCustomParam("appId")));

        initModel();
        initParamsF7();
        // 初始化章节树
        this.refreshChapterTree(getCurrentTab());

        //检查报告状态控制保存按钮
        checkReportStatus();

        // setBtnSaveVisiable runs after checkChapterStatus, so it can hide the save button again
        // after checkChapterStatus has shown it.
        checkChapterStatus();
        setBtnSaveVisiable();
        dataInit();
        refreshIsCheckItemBtn();
    }

    /**
     * True only when a real chapter is focused, the report is editable, and the chapter is not
     * finalized, which are the conditions for locking it for editing.
     */
    protected Boolean checkReportAndChapterStatus() {
        String selectedNodeId = getSelectNodeId(this.getChapterTreeName(this.getCurrentTab()));
        // "0" is the id of the synthetic root node that initChapterTree adds, so the root alone
        // means no chapter is selected.
        if ("0".equals(selectedNodeId)) {
            return false;
        }

        if (!this.checkReportBeforeLocked()) {
            return false;
        }

        if (!this.checkChapterBeforeLocked()) {
            return false;
        }
        return true;

    }


    /**
     * The report passes only with isedit "0", status "1" and an empty message from
     * checkReportPerm; any non-empty message is read as a denial.
     */
    protected Boolean checkReportBeforeLocked() {
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return false;
        }

        // 获取报告状态
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isedit", new QFilter("id", "=", reportId).toArray());
        String status = report.getString("status");
        String isedit = report.getString("isedit");
        if (!"0".equals(isedit)) {
            return false;
        }

        if (!"1".equals(status)) {
            return false;
        }
        if (!StringUtil.isEmptyString(checkReportPerm())) {
            return false;
        }
        return true;

    }

    /**
     * Returns false when no status map is cached or when the selected chapter is marked finalized;
     * with no chapter selected it returns true.
     */
    protected Boolean checkChapterBeforeLocked() {
        // 检查章节状态
        String chapterStatus = this.getPageCache().get(Report_Chapters_StatusMap);
        if (StringUtils.isEmpty(chapterStatus)) {
            return false;
        }
        // The map was written from Map<Long, Boolean>, but JSON object keys come back as strings,
        // so lookups use the chapter id concatenated with "".
        Map<String, Boolean> statusMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(chapterStatus, Map.class);
        Long chapterId = getSelectChapterId();
        if (Objects.nonNull(chapterId)) {
            Boolean finalChapter = statusMap.get(chapterId + "");
            if (finalChapter) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops a chapter from this page's lock set and releases the mutex only for ids this page
     * recorded; ids it never locked are left alone.
     */
    protected void releaseChapter(String chapterId) {
        String lockedChapterCache = this.getPageCache().get(CURLOCKEDCHAPTER);
        if (Objects.nonNull(lockedChapterCache)) {
            Set<String> currentLockedChapter = (Set<String>) SerializationUtils.fromJsonString(lockedChapterCache, Set.class);
            QFilter lockedChapterFilter = new QFilter("objectid", "=", chapterId);
            // A row in bos_datalock with this object id means a lock is still stored, so the mutex
            // is released before the cache is updated.
            boolean lockedChapterExist = QueryServiceHelper.exists("bos_datalock", new QFilter[]{lockedChapterFilter});
            if (lockedChapterExist) {
                if (currentLockedChapter.remove(chapterId)) {
                    Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(chapterId, "fidm_chapter", MODIFYOPERATE);
                    if (lockInfo != null && lockInfo.size() > 0) {
                        boolean isRelease = MutexServiceHelper.release(chapterId, "fidm_chapter", MODIFYOPERATE);
                        // The cache is rewritten only after a successful release, so after a
                        // failed release the id stays recorded as held by this page.
                        if (isRelease) {
                            this.getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                        }
                    }
                }
            } else {
                // No stored lock remains, so only the cached set needs updating.
                if (currentLockedChapter.remove(chapterId)) {
                    this.getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                }
            }
        }
    }

    /**
     * 锁定章节
     */
    protected void lockChapter() {
        // If a lock already exists and this page holds it, nothing happens; if another user holds
        // it, the user is told and the id joins OTHLOCKEDCHAPTER, which hideOperateButton uses to
        // hide save, finalize and draft; with no lock, one is requested and recorded in
        // CURLOCKEDCHAPTER.
        Long selectChapterId = getSelectChapterId();
        if (Objects.nonNull(selectChapterId)) {
            String selectChapterIdStr = String.valueOf(selectChapterId);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(selectChapterIdStr, "fidm_chapter", MODIFYOPERATE);
            if (lockInfo != null && !lockInfo.isEmpty()) {
                // 如果已经锁定当前章节则直接返回
                String curLockedChapter = this.getPageCache().get(CURLOCKEDCHAPTER);
                if (Objects.nonNull(curLockedChapter)) {
                    Set<String> currentLockedChapter = (Set<String>) SerializationUtils.fromJsonString(curLockedChapter, Set.class);
                    if (currentLockedChapter.contains(selectChapterIdStr)) {
                        return;
                    }
                }
                String lockedUserId = lockInfo.get(USERID);
                // The lock holder's user id is stored as a string in the lock info and parsed here
                // to look up that user's display name.
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
                String currentUserName = (String)userInfo.get(NAME);
                // With no name found, a general locked notice is shown instead of one that names
                // the holder.
                if (kd.bos.util.StringUtils.isNotEmpty(currentUserName)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前章节已被%s锁定，请使用查看方式查看。",
                            "AbstractReportPlugin_0", "fi-bcm-formplugin", new Object[0]), currentUserName));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前章节已锁定，请使用查看方式查看。",
                            "AbstractReportPlugin_1", "fi-bcm-formplugin", new Object[0]));

                }
                String othLockedChapterStr = this.getPageCache().get(OTHLOCKEDCHAPTER);
                Set<String> othLockedChapter = new HashSet<>();
                if (Objects.nonNull(othLockedChapterStr)) {
                    othLockedChapter = (Set<String>) SerializationUtils.fromJsonString(othLockedChapterStr, Set.class);
                }
                othLockedChapter.add(selectChapterIdStr);
                this.getPageCache().put(OTHLOCKEDCHAPTER, SerializationUtils.toJsonString(othLockedChapter));
            } else {
                // A refused request leaves both caches unchanged and shows nothing.
                Boolean isLocked = MutexServiceHelper.request(selectChapterIdStr, "fidm_chapter", MODIFYOPERATE);
                if (isLocked) {
                    String curLockedChapter = this.getPageCache().get(CURLOCKEDCHAPTER);
                    Set<String> currentLockedChapter = new HashSet<>();
                    if (Objects.nonNull(curLockedChapter)) {
                        currentLockedChapter = (Set<String>) SerializationUtils.fromJsonString(curLockedChapter, Set.class);
                    }
                    currentLockedChapter.add(selectChapterIdStr);
                    this.getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                this.getPageCache().put(KEY_OPERATION, BTN_REFRESH);
                this.isDocChanged();
                // 刷新
                break;
            case BTN_RESET:
                // 重置
                this.resetChapter();
                break;
            case BTN_EXIT:
                this.getPageCache().put(KEY_OPERATION, BTN_EXIT);
                this.isDocChanged();
                // 退出
                break;
            case BTN_SAVE:
                // 保存
                if (this.checkPerm()) {
                    this.saveDoc();
                }
                break;
            case BTN_FINALIZE:
            // One handler serves both buttons, because setCurrReportChapterStatus flips the status
            // from the cached map; checkChapterStatus shows only one of the two at a time.
            case BTN_DRAFT:
                // 定稿/改为草稿
                if (this.checkPerm()) {
                    this.setCurrReportChapterStatus();
                }
                break;
            case BTN_DOWNLOADWORD:
            case BTN_DOWNLOADPDF:
                // 下载报告
                this.downloadReport(itemKey);
                break;
            case BTN_CHAPTER_INFO:
                this.modifyReportChapterInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 编辑前再次检查权限
     * @return true权限恢复正常可进行操作，false无法进行操作
     */
    protected boolean checkPerm() {
        // 判断当前用户是否有报告权限
        if (!StringUtil.isEmptyString(checkReportPerm())) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                    "AbstractReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // The value comes from cacheChapterPerm; only ONLYREAD ("2") blocks the action, so a
        // missing value lets it through.
        String chapterPerm = this.getPageCache().get(CHAPTERPERM);
        if (this.ONLYREAD.equals(chapterPerm)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。",
                    "AbstractReportPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 点击确认，回调方法
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_REPORT_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 报告页面刷新
                    this.refreshChapterTree(this.getCurrentTab());
                    this.dataInit();
                    this.refreshIsCheckItemBtn();
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
                            "AbstractReportPlugin_6", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // On No the pending node is cleared; the tree was already refocused on the
                    // previous node before the question was asked.
                    this.setSelectNodeNewCache(null);
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 切换章节页面刷新
                    TreeNode selectNodeNew = getSelectNodeNewCache();
                    this.focusTreeNode(selectNodeNew);
                    this.dataInit();
                    this.refreshIsCheckItemBtn();
                } else {
                    this.setSelectNodeNewCache(null);
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // 报告页面关闭
                    this.getView().close();
                }
                break;
            case REPORT_RESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    resetDataOper();
                }
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case REPORTCHAPTER_BASEINFO_CLOSED:
                if (Objects.nonNull(returnData)) {
                    this.refreshChapterTree(this.getCurrentTab());
                    this.dataInit();
                    this.refreshIsCheckItemBtn();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
        }
    }

    /**
     * 自定义事件, 用于VUE相关事件触发
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();

        try {
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType, eventArgs);
        } catch (Exception e) {
            // 非回调类型的事件不缓存
        }

        // 保存
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
                evSave(eventArgs);

        // 文档发生变化
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())) {

            evDocumentChanged(eventArgs);

        // 定位到某一个段落
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())) {

            evFocusBookMark(eventArgs);

        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULEDATARESET.toString())) {
                evModuleDataReset(eventArgs);
        }

    }

    /**
     * 监听VUE保存回调事件, 子类重写
     * @param eventArgs
     */
    protected void evSave(String eventArgs) {
    }

    /**
     * 监听VUE文档变更回调事件, 子类重写
     * @param eventArgs
     */
    protected void evDocumentChanged(String eventArgs) {
    }

    /**
     * 监听VUE定位书签回调事件, 子类重写
     * @param eventArgs
     */
    protected void evFocusBookMark(String eventArgs) {
    }

    /**
     * 监听VUE重置组件及数据事件, 子类重写
     * @param eventArgs
     */
    protected void evModuleDataReset(String eventArgs) {
    }


    /**
     * 传递信息到html页面
     *
     * @param data
     */
    protected void SendToVue(Object data) {
        // Sends data into the embedded custom control; it is the reverse direction of customEvent.
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value) {
        // For example EVENT_SAVE is stored under "KEY_EVENT_SAVE" with the raw event argument
        // string as its value.
        this.getPageCache().put("KEY_" + callBackType.toString(), value);
    }


    /**
     * 获取报告ID
     *
     * @return
     */
    protected Long getReportId() {
        // Returns null when the form was opened without a report id, and most callers stop early
        // in that case.
        Long reportId = (Long) this.getFormCustomParam(PARAM_REPORT_ID);
        return reportId;
    }

    /**
     * 根据选中的报告章节，设置章节定稿按钮以及章节定稿标志
     */
    private void refreshIsCheckItemBtn() {
        // Recomputes the button visibility after any tree rebuild or selection change, in the same
        // order as afterCreateNewData.
        checkChapterStatus();
        setBtnSaveVisiable();
    }


    /**
     * 根据章节定稿状态设置按钮可见性
     */
    private void checkChapterStatus() {
        // 检查章节状态
        String status = this.getPageCache().get(Report_Chapters_StatusMap);
        if (StringUtils.isEmpty(status)) {
            return;
        }
        Map<String, Boolean> statusMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(status, Map.class);
        Long chapterId = getSelectChapterId();
        Boolean aBoolean = statusMap.get(chapterId + "");
        // With no entry, for instance when the root is focused and the lookup key is "null", the
        // finalize tab counts as finalized and the other tabs as draft.
        if (aBoolean == null) {
            if (ctl_tab_chapter_finalize.equals(this.getCurrentTab())) {
                aBoolean = true;
            } else {
                aBoolean = false;
            }
        }
        this.getView().setVisible(!aBoolean, new String[]{BTN_FINALIZE});
        this.getView().setVisible(aBoolean, new String[]{BTN_DRAFT});
        this.getView().setVisible(!aBoolean, new String[]{BTN_SAVE});
    }

    /**
     * 保存文档，实现类实现
     *
     * @return
     */
    protected boolean saveDoc() {
        // The default saves nothing and returns false; itemClick ignores the result.
        return false;

    }

    /**
     * 下载报告
     */
    private void downloadReport(String opKey) {
        // Only the selected chapter is downloaded; the PDF path builds a PDF URL from the
        // chapter's previewurl and name, the Word path uses previewurl itself, and both are sent
        // to the client as a "download" action with a full attachment URL.
        if (!checkSelectReportChapter()) {
            return;
        }
        String errInfo = ResManager.loadKDString("下载报告失败。", "AbstractReportPlugin_5", "fi-bcm-formplugin", new Object[0]);
        List<Object> reports = new ArrayList<>();
        reports.add(this.getSelectChapterId());
        // The "in" filter with one id returns at most that chapter, and an empty result means it
        // could not be found, which is shown as a download failure.
        DynamicObjectCollection docs = QueryServiceHelper.query("fidm_chapter", "name,previewurl", new QFilter("id", "in", reports).toArray(), "sequence asc");
        if (docs.size() == 0) {
            this.getView().showErrorNotification(errInfo);
        } else {
            if (opKey.equals("btn_downloadpdf")) {
                String pdfUrl = WordToPdfUtils.getPdfUrl((docs.get(0).getString("previewurl")), (docs.get(0).getString("name")));
                pdfUrl = UrlService.getAttachmentFullUrl(pdfUrl);
                IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                clientProxy.addAction("download", pdfUrl);
            } else {
                String docUrl = UrlService.getAttachmentFullUrl((docs.get(0).getString("previewurl")));
                IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
                clientProxy.addAction("download", docUrl);
            }
        }
    }

    /**
     * 修改章节基本信息
     */
    private void modifyReportChapterInfo() {
        // Passes the cached effective permission along with the selected chapter id, which is null
        // when only the root is focused.
        ReportChapterHelper.openReportChapterEditView(this, this.getSelectChapterId(), this.getPageCache().get(CHAPTERPERM));
    }

    /**
     * 章节重置：确认后由实现类重置组件数据
     */
    private void resetChapter() {
        // Needs both a report and a chapter; the actual reset happens in resetDataOper after the
        // Yes answer reaches confirmCallBack.
        Long selectChapterId = this.getSelectChapterId();
        if (Objects.isNull(this.getReportId()) || Objects.isNull(selectChapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。",
                    "AbstractReportPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("请确认是否重置本编辑内容中的组件数据？",
                "AbstractReportPlugin_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_RESET_CLOSEDCALLBACK, this));
    }

    /**
     * 设置当前章节的定稿状态
     *
     * @return
     */
    private boolean setCurrReportChapterStatus() {
        // Loads the full report, sets ischeck on the entry row for the selected chapter, saves the
        // whole report, then rebuilds the tree, releases this page's lock on the chapter and
        // updates the buttons.
        if (!this.checkSelectReportChapter()) {
            return false;
        }
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(getReportId(), "fidm_report");
        if (rpt != null) {
            DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
            Long selectChapterId = getSelectChapterId();
            // getLong returns a primitive long, so selectChapterId is unboxed and the two ids are
            // compared by value.
            List<DynamicObject> dynamicObjects = entryentitys.stream().filter(v -> v.getLong("chapter.id") == selectChapterId).collect(Collectors.toList());

            String operationName = ResManager.loadKDString("定稿成功。",
                    "AbstractReportPlugin_9", "fi-bcm-formplugin", new Object[0]);
            if (!dynamicObjects.isEmpty()) {
                // 检查章节状态
                String status = this.getPageCache().get(Report_Chapters_StatusMap);
                Map<String, Boolean> statusMap = (Map<String, Boolean>) SerializationUtils.fromJsonString(status, Map.class);
                Boolean aBoolean = statusMap.get(selectChapterId + "");
                // The toggle reads the cached status map, not the freshly loaded row: cached true
                // writes "0" (draft), anything else writes "1" (finalized).
                if (aBoolean) {
                    dynamicObjects.get(0).set("ischeck", "0");
                    operationName = ResManager.loadKDString("改为草稿。",
                            "AbstractReportPlugin_10", "fi-bcm-formplugin", new Object[0]);
                } else {
                    dynamicObjects.get(0).set("ischeck", "1");
                }
            }
            try {
                SaveServiceHelper.save(new DynamicObject[]{rpt});
                this.refreshChapterTree(getCurrentTab());
                this.dataInit();
                if (Objects.nonNull(selectChapterId)) {
                    releaseChapter(String.valueOf(selectChapterId));
                }
                this.refreshIsCheckItemBtn();
                this.getView().showSuccessNotification(operationName);
                return true;
            } catch (KDException e) {
                log.error(e);
            }
        }
        return false;
    }

    /**
     * 初始化章节树
     */
    private void refreshChapterTree(String tabName) {
        // 初始化章节树
        // 1、设置表单树
        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        // 更新缓存的定稿状态，更新当前章节的定稿状态
        Map<Long, Boolean> reportChapterStatus = ReportChapterHelper.getCurrReportChapterStatus(reportId);
        String reportChaptersStrJ = SerializationUtils.toJsonString(reportChapterStatus);
        getView().getPageCache().put(Report_Chapters_StatusMap, reportChaptersStrJ);
        List<Map<String, String>> treeList = ReportChapterHelper.getReportChapterTreeList(reportId, tabName);
        this.initChapterTree(treeList, tabName);
        cacheChapterPerm();

    }

    /**
     * 初始化树节点
     *
     * @param treeList
     */
    private void initChapterTree(List<Map<String, String>> treeList, String tabName) {
        // Clears the tree and rebuilds it under a synthetic root with id "0", fills in the entries
        // whose parent is that root, and expands every node.
        TreeView tree = this.getControl(this.getChapterTreeName(tabName));

        // 清空
        tree.deleteAllNodes();

        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        String rootText = getPageCache().get(Report_Name);
        if (StringUtils.isEmpty(rootText)) {
            rootText = ResManager.loadKDString("报告章节",
                    "AbstractReportPlugin_11", "fi-bcm-formplugin", new Object[0]);
        }
        treeRoot.setText(rootText);
        treeRoot.setParentid("");

        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        BCMTreeUtils.spreadAllNode(treeRoot);
        tree.addNode(treeRoot);

        // With no chapters the root is focused and cached as the selection; otherwise the first
        // entry of the list is focused.
        if (CollectionUtils.isEmpty(treeList)) {
            tree.focusNode(treeRoot);
            this.setSelectNodeCache(treeRoot);
        } else {
            // Copies the String map into an Object map to match the focusTreeNode(Map) signature.
            Map<String, Object> map = new HashMap<>();
            treeList.get(0).entrySet()
                    .forEach(e -> map.put(e.getKey(), e.getValue()));
            this.focusTreeNode(map);
        }
    }

    /**
     * Returns null for any key other than the three chapter tabs.
     */
    private String getChapterTreeName(String tabName) {
        if (Objects.equals(ctl_tab_chapter_all, tabName)) {
            return chapter_treeview_all;
        } else if (Objects.equals(ctl_tab_chapter_draft, tabName)) {
            return chapter_treeview_draft;
        } else if (Objects.equals(ctl_tab_chapter_finalize, tabName)) {
            return chapter_treeview_finalize;
        }
        return null;
    }

    private String getCurrentTab() {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    /**
     * 定位树节点
     *
     * @param selectNode
     */
    protected void focusTreeNode(Map<String, Object> selectNode) {
        // Rebuilds a TreeNode from the id, text and parentid entries of a focus-node map.
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        this.focusTreeNode(node);
    }

    /**
     * 定位树节点
     *
     * @param selectNode
     */
    protected void focusTreeNode(TreeNode selectNode) {
        // Every focus change goes through here, so KEY_DESIGN_SELECTNODE stays in step with the
        // node shown in the current tab's tree.
        TreeView tree = this.getControl(this.getChapterTreeName(this.getCurrentTab()));
        tree.focusNode(selectNode);
        setSelectNodeCache(selectNode);
    }


    /**
     * 初始化数据模型
     */
    private void initModel() {
        // String.valueOf on a null Long yields "null", so a missing model id is cached as that
        // text.
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.setValue(CTL_MODEL, modelId);
        // The model field is filled from the form parameter and disabled so it cannot be changed
        // on this page.
        this.getView().setEnable(Boolean.FALSE, CTL_MODEL);
    }

    private void initParamsF7() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        ReportF7Utils.initParamsF7(modelId, getReportId(), this);
    }


    public Long getDmModelId() {
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }


    /**
     * 数据初始化，实现类实现，用于实现后处理数据
     */
    protected void dataInit() {

    }


    /**
     * 缓存选中的章节的ID, 供VUE使用
     */
    protected void cacheChapterIdForVue() {
        // Writes null when no chapter is selected, so getChapterIdForVue's fallback can yield
        // nothing as well.
        if (this.getSelectChapterId() != null) {
            this.getPageCache().put(KEY_CHAPTER_VUE, this.getSelectChapterId().toString());
        } else {
            this.getPageCache().put(KEY_CHAPTER_VUE, null);
        }
    }


    /**
     * 获取供VUE使用的章节ID：当前未选中章节或选中值为0时，从缓存中取值
     *
     * @return
     */
    protected Long getChapterIdForVue() {
        // 获取当前选中的章节
        Long chapterId = this.getSelectChapterId();
        // When the root or nothing is focused, the last id cached by cacheChapterIdForVue is used
        // instead.
        if (chapterId == null || chapterId == 0L) {
            // 从缓存中取一下，虽然可能不是正确的chapterid，但是至少有值了
            chapterId = LongUtil.toLong(this.getPageCache().get(KEY_CHAPTER_VUE));
        }
        return chapterId;
    }


    /**
     * Shows a prompt and returns false when only the root or nothing is focused.
     */
    protected boolean checkSelectReportChapter() {
        Long chapterId = this.getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。",
                    "AbstractReportPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Reads the focused node of the current tab's tree; an empty id or the root "0" gives null,
     * and a real id is also cached under "cacheselectchapterid" so pageRelease can release its
     * lock.
     */
    protected Long getSelectChapterId() {
        String selectedNodeId = this.getSelectNodeId(this.getChapterTreeName(this.getCurrentTab()));
        Long chapterId = null;
        if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("0", selectedNodeId)) {
            chapterId = Long.valueOf(selectedNodeId);
            this.getPageCache().put("cacheselectchapterid", selectedNodeId);
        }
        return chapterId;
    }

    protected Map<String, Object> getSelectNode() {
        return this.getSelectNode(this.getChapterTreeName(this.getCurrentTab()));
    }

    /**
     * Returns the tree state's focus-node map, with keys such as id, text and parentid that
     * focusTreeNode(Map) reads.
     */
    protected Map<String, Object> getSelectNode(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> node = treeState.getFocusNode();
        return node;
    }

    protected String getSelectNodeId(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNodeId();
    }

    /**
     * 检查选中节点是否改变
     *
     * @return
     */
    protected boolean checkChangeChapter() {
        // Compares the cached current node id with the newly focused chapter; with the root cached
        // and the root clicked, "0" differs from "", so it counts as a change and
        // releaseChapter("0") finds nothing to release.
        TreeNode oldNode = getSelectNodeCache();
        String oldChapterId = oldNode.getId();

        Long newChapterId = this.getSelectChapterId();
        boolean ifSameChapter = Objects.equals(oldChapterId, Objects.nonNull(newChapterId) ? newChapterId.toString() : "");

        // The old chapter's lock is released as soon as the ids differ, before any unsaved-change
        // confirmation.
        if (!ifSameChapter) {
            this.releaseChapter(oldChapterId);
        }

        return ifSameChapter;
    }


    /**
     * 选中节点缓存
     *
     * @param selectNode
     */
    protected void setSelectNodeCache(Object selectNode) {
        // Stored as Jackson JSON and read back as a TreeNode by getSelectNodeCache.
        this.getPageCache().put(KEY_DESIGN_SELECTNODE, JacksonUtils.toJson(selectNode));
    }

    /**
     * 选中节点缓存
     *
     * @return
     */
    protected TreeNode getSelectNodeCache() {
        String json = this.getPageCache().get(KEY_DESIGN_SELECTNODE);
        TreeNode node = JacksonUtils.fromJson(json, TreeNode.class);
        return node;
    }

    /**
     * 选中节点缓存
     *
     * @param selectNode
     */
    protected void setSelectNodeNewCache(Object selectNode) {
        this.getPageCache().put(KEY_DESIGN_SELECTNODE_NEW, JacksonUtils.toJson(selectNode));
    }

    /**
     * 选中节点缓存
     *
     * @return
     */
    protected TreeNode getSelectNodeNewCache() {
        String json = this.getPageCache().get(KEY_DESIGN_SELECTNODE_NEW);
        TreeNode node = JacksonUtils.fromJson(json, TreeNode.class);
        return node;
    }

    /**
     * 切换Tab事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // A real tab change rebuilds the new tab's tree, runs the change check, records the
        // pending tab and node, then reactivates the cached tab and refocuses the cached node, so
        // the view returns to the old selection until confirmCallBack moves it.
        String key = tabSelectEvent.getTabKey();
        switch (key) {
            case ctl_tab_chapter_all:
            case ctl_tab_chapter_draft:
            case ctl_tab_chapter_finalize:
                // True means the cached tab equals the selected one, so there is nothing to do.
                if (this.checkChangeChapterTab()) {
                    return;
                }
                this.refreshChapterTree(this.getCurrentTab());
                this.isDocChanged();
                this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER_TAB);
                this.setSelectTabNewCache(this.getSelectTab());
                this.setSelectNodeNewCache(getSelectNode());
                this.activeTab(getSelectTabCache());
                this.focusTreeNode(getSelectNodeCache());
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A tree click records the new node as pending, then refocuses the old node, and the move
        // completes only through CALLBACKID_CHAPTER_REFRESH.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case chapter_treeview_all:
            case chapter_treeview_draft:
            case chapter_treeview_finalize:
                // 判断章节是否变更
                if (this.checkChangeChapter()) {
                    return;
                }
                // The new chapter is still focused at this point, so the permission is computed
                // for it.
                this.cacheChapterPerm();
                // The pending node must be read before the next line refocuses the old one.
                this.setSelectNodeNewCache(getSelectNode());
                this.focusTreeNode(getSelectNodeCache());
                this.isDocChanged();
                this.getPageCache().put(KEY_OPERATION, BTN_CLICK_CHAPTER);
                break;
        }
    }

    protected String getSelectTab() {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    protected void activeTab(String tabKey) {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        tab.activeTab(tabKey);
    }

    /**
     * 检查章节标签是否变更
     *
     * @return
     */
    protected boolean checkChangeChapterTab() {
        // Returns true when the tab is unchanged, which callers treat as nothing to do.
        String oldTab = getSelectTabCache();
        String newTab = this.getSelectTab();
        return Objects.equals(oldTab, newTab);
    }


    protected void setSelectTabCache(String selectTab) {
        this.getPageCache().put(KEY_DESIGN_SELECTTAB, selectTab);
    }

    /**
     * 获取当前选中章节Tab节点缓存
     *
     * @return
     */
    protected String getSelectTabCache() {
        String json = this.getPageCache().get(KEY_DESIGN_SELECTTAB);
        return json;
    }

    protected void setSelectTabNewCache(String selectTab) {
        this.getPageCache().put(KEY_DESIGN_SELECTTAB_NEW, selectTab);
    }

    protected String getSelectTabNewCache() {
        String json = this.getPageCache().get(KEY_DESIGN_SELECTTAB_NEW);
        return json;
    }

    // 判断报告状态，非编辑状态则不能保存
    private void checkReportStatus() {
        // Caches isedit for setBtnSaveVisiable; a status other than "1" disables save and shows
        // that status's description, and a permission message only adds a notice.
        Long reportId = this.getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        // 获取报告状态
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,status,isedit", new QFilter("id", "=", reportId).toArray());
        if (report != null) {
            String status = report.getString("status");
            String isedit = report.getString("isedit");
            this.getPageCache().put(REPORT_ISEDIT, isedit);
            if (!"1".equals(status)) {
                this.getView().setEnable(false, BTN_SAVE);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前报告已经%s,无法进行编辑仅以查看功能打开。",
                        "AbstractReportPlugin_15", "fi-bcm-formplugin", new Object[0]), MyReportStatusEnum.getStatusEnumByValue(status).bridge.getDescription()));
            }
            if (!StringUtil.isEmptyString(checkReportPerm())) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                        "AbstractReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    // 设置保存按钮是否可见
    private void setBtnSaveVisiable() {
        // Any isedit other than "0", including none cached, hides save with a view-only notice;
        // editable reports go on to the lock check.
        String isedit = this.getPageCache().get(REPORT_ISEDIT);
        if (!"0".equals(isedit)) {
            this.getView().setVisible(false, BTN_SAVE);
            this.getView().showTipNotification(ResManager.loadKDString("当前报告生成前已被设置无法编辑，仅以查看功能打开。",
                    "AbstractReportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 是否隐藏保存、定稿、草稿按钮
            this.hideOperateButton();
        }
    }

    private void hideOperateButton() {
        // Only hides buttons, for a selected chapter that another user has locked;
        // checkChapterStatus shows them again on the next refresh.
        String othLockedChapter = this.getPageCache().get(OTHLOCKEDCHAPTER);
        if (Objects.nonNull(othLockedChapter)) {
            Set<String> currentLockedChapter = (Set<String>) SerializationUtils.fromJsonString(othLockedChapter, Set.class);
            Long selectChapterId = getSelectChapterId();
            if (Objects.nonNull(selectChapterId) && currentLockedChapter.contains(String.valueOf(selectChapterId))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SAVE, BTN_FINALIZE, BTN_DRAFT});
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the last chapter recorded by getSelectChapterId before the page goes away, so
        // this page's lock does not stay in place.
        String chapterId = this.getPageCache().get("cacheselectchapterid");
        if (Objects.nonNull(chapterId)) {
            this.releaseChapter(chapterId);
        }
        super.pageRelease(e);
    }

    private void cacheChapterPerm() {
        // Read-only ("2") from either the chapter permission or the report's "reportperm"
        // parameter wins; for example chapter "1" with report "2" caches "2".
        Long newChapterId = this.getSelectChapterId();
        String chapterPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_chapter", newChapterId, getDmModelId(), getUserId(), "fidmmodel");
        String reportPerm = (String)this.getView().getFormShowParameter().getCustomParam("reportperm");
        if (StringUtil.equals("2", chapterPerm) || StringUtil.equals("2", reportPerm)) {
            this.getPageCache().put(CHAPTERPERM, "2");
        } else {
            this.getPageCache().put(CHAPTERPERM, "1");
        }
    }

    /**
     * 查看当前文档是否有编辑，提供给子类
     */
    protected void isDocChanged() {

    }

    /**
     * 根据判断的情况弹出相应提示
     * @param isChanged 是否有编辑，true有，false没有
     */
    protected void isDocChangedResult(boolean isChanged) {
        // Picks the callback id from the pending operation: with changes it asks with OK/Cancel,
        // without changes it builds a Yes event and calls confirmCallBack at once, so an exit with
        // nothing changed closes the view immediately.
        String opertion = this.getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？",
                "AbstractDesignPlugin_18", "fi-bcm-formplugin", new Object[0]);
        if (BTN_REFRESH.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_REPORT_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_REPORT_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_EXIT.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_CLOSE, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER.equals(opertion)) {
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        } else if (BTN_CLICK_CHAPTER_TAB.equals(opertion)) {
            // A tab switch asks as a chapter click does before the chapter-switch callback.
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            } else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, CALLBACKID_CHAPTER_REFRESH, MessageBoxResult.Yes.getValue());
                this.confirmCallBack(event);
            }
        }
    }

    /**
     * 实现重置操作，实现类实现
     */
    protected void resetDataOper() {

    }

    /**
     * A non-empty business app id takes precedence over the "appId" custom parameter.
     */
    private void resetAppId() {
        String bizAppId = this.getBizAppId();
        if (StringUtils.isNotEmpty(bizAppId)) {
            this.getView().getFormShowParameter().setAppId(bizAppId);
        } else {
            this.getView().getFormShowParameter().setAppId((String) (this.getView().getFormShowParameter().getCustomParam("appId")));
        }
    }
}
