/*
 * Backs the chapter design screens for a disclosure template. It fills the model and template from
 * the form's custom parameters, builds one of three chapter trees for the active tab, shows the
 * selected chapter's details and sends toolbar and tree actions to DesignChapterHelper. After any
 * action that changes the tree, the tree is rebuilt and the chosen node is selected again. The
 * page cache holds the shared state: the template id and name, the selected node as JSON, the
 * chapter count, and JSON sets of chapter ids locked by this page or found locked by another user.
 * lockChapter takes the modify lock on the selected chapter, and pageRelease frees those locks
 * before it clears the cache.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 章节公共插件
 */
public class AbstractChapterPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener, TreeNodeDragListener, TabSelectListener {

    // 公共按钮
    private static final String CTL_MODEL = "model";
    /**
     * Toolbar button keys registered in registerListener; the delete button is handled in
     * beforeClick, so it always goes through a confirm dialog.
     */
    private static final String BTN_ADDCHAPTER = "btn_addchapter";
	private static final String BTN_COMMIT = "btn_commit";
	private static final String BTN_SENDBACK = "btn_sendback";
	private static final String BTN_DELCHAPTER = "btn_delchapter";
	private static final String BTN_UP = "btn_up";
	private static final String BTN_DOWN = "btn_down";
	private static final String BTN_EDITCHAPTER = "btn_editchapter";
    // 提交按钮
    private static final String BTN_COMMIT_ITEM = "btn_commit_item";
    private static final String BTN_SENDBACK_ITEM = "btn_sendback_item";
    private static final String BTN_ENABLE_ITEM = "btn_enable_item";
    private static final String BTN_DISABLE_ITEM = "btn_disable_item";
    // 公共控件
    private static final String CHAPTER_NUMBER = "number";
    private static final String CHAPTER_COMMITSTATUS = "commitstatus";
    private static final String CHAPTER_COMMITOR = "commitor";
    private static final String CHAPTER_COMMITTIME = "committime";
	private static final String CHAPTER_VIEW = "chapter_view";
    // 公共参数
    private static final String PARAM_TEMPLATEID = "templateID";
    private static final String PARAM_TEMPLATENAME = "fileName";
    // 公共缓存
    private static final String KEY_DESIGN_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID";
    private static final String KEY_DESIGN_SELECTNODE = "KEY_DESIGN_SELECTNODE";
    private static final String KEY_DESIGN_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW";
	private static final String KEY_DESIGN_SELECTTAB = "KEY_DESIGN_SELECTTAB";
	private static final String KEY_DESIGN_SELECTTAB_NEW = "KEY_DESIGN_SELECTTAB_NEW";
    private static final String KEY_CHAPTERLIST_SIZE = "KEY_CHAPTERLIST_SIZE";
    // tab
    private static final String CTL_TAB_CHAPTER = "tabap6";
    // tab-页签标识
    protected static final String CTL_TAB_CHAPTER_ALL = "chapter_all";
    protected static final String CTL_TAB_CHAPTER_NOTCOMMIT = "chapter_notcommit";
    protected static final String CTL_TAB_CHAPTER_COMMIT = "chapter_commit";
    // tree
    protected static final String CTL_TREECHAPTERLIST = "treechapterlist";
    protected static final String CTL_TREECHAPTERLIST_NOTCOMMIT = "tree_chapter_notcommit";
    protected static final String CTL_TREECHAPTERLIST_COMMIT = "tree_chapter_commit";

    protected static final String CTL_SAVE_AS_CHAPTER = "btn_saveaschapter";

    /**
     * Item keys that must pass checkPerm before itemClick acts on them; the set is protected and
     * mutable, so a subclass can change it.
     */
    protected Set<String> PERMCHECKBUTTON =new HashSet<>(Arrays.asList("btn_commit_item","btn_sendback_item","btn_enable_item","btn_disable_item"));

    public static final String FIDMMODEL = "fidmmodel";

    public static final String TEMPLATEPERM = "templateperm";
    
    /**
     * Page cache key for a JSON set of chapter id strings that lockChapter found locked by another
     * user.
     */
    private static final String OTHLOCKEDCHAPTER = "othlockedchapter";

    /**
     * Page cache key for a JSON set of chapter id strings whose modify lock this page holds;
     * lockChapter adds to it and releaseChapter removes from it.
     */
    private static final String CURLOCKEDCHAPTER = "curlockedchapter";

    /**
     * Mutex operation name used for every lock request, lookup and release on fidm_chapter.
     */
    private static final String MODIFYOPERATE = "modify";
    private static final String USERID = "userid";
    private static final String NAME = "name";
    private static final String CHAPTER_SAVE_AS = "chapter_save_as";

    /**
     * Registers this plugin as listener for the buttons, the three trees and the tab container, so
     * the handlers below receive the events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 公共按钮
        this.addClickListeners(BTN_ADDCHAPTER, BTN_COMMIT, BTN_SENDBACK, BTN_DELCHAPTER, BTN_UP, BTN_DOWN,
				BTN_EDITCHAPTER, CHAPTER_VIEW, CTL_SAVE_AS_CHAPTER);
        // 章节树图
        TreeView treeView = this.getView().getControl(CTL_TREECHAPTERLIST);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeDragListener(this);
        // 提交章节树图
        TreeView treeView2 = this.getView().getControl(CTL_TREECHAPTERLIST_NOTCOMMIT);
        treeView2.addTreeNodeClickListener(this);
        TreeView treeView3 = this.getView().getControl(CTL_TREECHAPTERLIST_COMMIT);
        treeView3.addTreeNodeClickListener(this);
        // tab切换
        Tab tab = this.getControl(CTL_TAB_CHAPTER);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: initTemplate puts the template id and name into the page cache, and
        // refreshTree reads both; displayChapterInfo needs the node that refreshTree has just
        // focused.
        super.afterCreateNewData(e);

        // 初始化模型
        initModel();
        // 初始化模板
        initTemplate();
        // 初始化树图
        refreshTree(getCurrentTab());
        // 显示章节基本信息
        displayChapterInfo();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        String tabName = this.getCurrentTab();
        // Keys outside PERMCHECKBUTTON skip the permission check and match no case below.
        if (PERMCHECKBUTTON.contains(itemKey) && !checkPerm()) {
            return;
        }
        switch (itemKey) {
            // 提交
            case BTN_COMMIT_ITEM: {
                boolean succ = DesignChapterHelper.commit(this, getSelectChapterId());
                // The tree is rebuilt only on the not-committed or committed tab, whose list is
                // fetched for that tab and can change after a commit; the all-chapters tree is
                // kept as it is.
                if (succ && !Objects.equals(tabName, CTL_TAB_CHAPTER_ALL)) {
                    refreshTree(getCurrentTab());
                }
                // 显示章节基本信息
                displayChapterInfo();
                break;
            }
            // 撤销提交
            case BTN_SENDBACK_ITEM: {
                boolean succ = DesignChapterHelper.sendback(this, getSelectChapterId());
                if (succ && !Objects.equals(tabName, CTL_TAB_CHAPTER_ALL)) {
                    refreshTree(getCurrentTab());
                }
                // 显示章节基本信息
                displayChapterInfo();
                // After a send back, lockChapter runs again to take the modify lock on the
                // selected chapter for this page.
                lockChapter();
                break;
            }
            // 启用
            case BTN_ENABLE_ITEM: {
                DesignChapterHelper.enable(this, getSelectChapterId());
                break;
            }
            // 停用
            case BTN_DISABLE_ITEM: {
                DesignChapterHelper.disable(this, getSelectChapterId());
                break;
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The control key of the event source selects the action; keys without a case fall to
        // default and do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_ADDCHAPTER: {
                if (!checkPerm()) {
                    return;
                }
                DesignChapterHelper.openAdd(this, getDmModelId(), getTemplateId());
                break;
            }
            case BTN_UP:
            case BTN_DOWN: {
                if (!checkPerm()) {
                    return;
                }
                upAndDown(key);
                break;
            }
            case BTN_EDITCHAPTER: {
				// A chapter must be selected first; checkPerm then looks up the permission of that
				// same selected chapter.
				if (Objects.isNull(getSelectChapterId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择章节。", "AbstractChapterPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
				if (!checkPerm()) {
					return;
				}
                // 打开章节编辑界面
				DesignChapterHelper.openEdit(this, getSelectChapterId());
                // 显示章节基本信息
                displayChapterInfo();
                break;
            }

            case CHAPTER_VIEW:
                // 打开章节查看界面
                DesignChapterHelper.openView(this, getSelectChapterId());
                break;
            case CTL_SAVE_AS_CHAPTER:
                saveAsChapter(getSelectChapterId());
            default:
                break;
        }
    }

    /**
     * Opens fidm_chapter in a modal dialog with ADDNEW status and operation saveas, passing the
     * source chapter id and the model id under two parameter keys. When it closes, the
     * CHAPTER_SAVE_AS callback only shows a success notice and does not rebuild the tree.
     */
    private void saveAsChapter(Long chapterId) {
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择章节。", "AbstractChapterPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long dmModelId = getDmModelId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("chapterId", chapterId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CHAPTER_SAVE_AS));
        formShowParameter.setCustomParam("KEY_MODEL_ID", dmModelId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        formShowParameter.setCustomParam("chapter_operate", "saveas");
        formShowParameter.setCaption(ResManager.loadKDString("另存为章节库", "AbstractChapterPlugin_4", "fi-bcm-formplugin", new Object[0]));
        getPlugin().getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Delete is always cancelled here, so the click itself never goes on; a confirm box opens
        // instead, and confirmCallBack calls deleteChapterInfo if the user agrees.
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_DELCHAPTER: {
                evt.setCancel(true);
                if (Objects.isNull(getSelectChapterId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的章节。", "AbstractChapterPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (!checkPerm()) {
                    return;
                }
                String msg = String.format(ResManager.loadKDString("是否确认删除“%s”。", "AbstractChapterPlugin_1", "fi-bcm-formplugin", new Object[0]), getSelectChapterName());
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELCHAPTER, this));
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String key = evt.getCallBackId();
        switch (key) {
            case BTN_DELCHAPTER: {
                // Any result other than Yes leaves the chapter as it is.
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }
                deleteChapterInfo();
                break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The action id tells which dialog closed, and a null return value means nothing was
        // saved. A new chapter returns its id, which becomes a node under the root; after an edit
        // the tree is rebuilt and the old selection is focused again.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_chapter": {
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractChapterPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    // 树图新增节点
                    addChapterTreeNode((Long) returnData);
                    // 显示章节基本信息
                    displayChapterInfo();
                }
                break;
            }
            case "fidm_chapter_edit": {
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractChapterPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    // 树图重新刷新, 并选中
                    refreshTreeByFocus();
                }
                break;
            }
            case CHAPTER_SAVE_AS: {
                if (Objects.nonNull(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractChapterPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent evt) {
        // The root "0" can't be moved, and dropping a node on itself is ignored. Both ids are
        // parsed as Long, so dragging node "1001" onto the root calls drag with 1001 and 0.
        String nodeId = (String) evt.getNodeId();
        String toParentId = (String) evt.getToParentId();
        if (Objects.equals("0", nodeId) || Objects.equals(nodeId, toParentId)) {
            return;
        }
        boolean succ = DesignChapterHelper.drag(this, Long.valueOf(nodeId), Long.valueOf(toParentId));
        if (succ) {
            refreshTreeByFocus();
        }
    }

    /**
     * Removes every key this class stores, including both lock sets; pageRelease calls it only
     * after releaseChapter, which still needs those keys.
     */
    protected void cleanPageCache() {
        getPageCache().remove(KEY_DESIGN_TEMPLATE_ID);
        getPageCache().remove(KEY_DESIGN_SELECTNODE);
        getPageCache().remove(KEY_DESIGN_SELECTNODE_NEW);
        getPageCache().remove(KEY_DESIGN_SELECTTAB);
		getPageCache().remove(KEY_DESIGN_SELECTTAB_NEW);
        getPageCache().remove(KEY_CHAPTERLIST_SIZE);
        getPageCache().remove(OTHLOCKEDCHAPTER);
        getPageCache().remove(CURLOCKEDCHAPTER);
    }

    // 初始化模型
    private void initModel() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, CTL_MODEL);
    }

    public Long getDmModelId() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

    // 初始化模板
    private void initTemplate() {
        // With no template id the cache gets "0", which getTemplateId treats as missing and
        // answers with the custom parameter again.
        Long templateId = (Long) getFormCustomParam(PARAM_TEMPLATEID);
        this.getPageCache().put(KEY_DESIGN_TEMPLATE_ID, Objects.nonNull(templateId) ? templateId.toString() : "0");
        this.getPageCache().put(PARAM_TEMPLATENAME, (String) getFormCustomParam(PARAM_TEMPLATENAME));

        // A catalogPerm of "true" means the template is read-only; this only shows a notice, and
        // checkPerm is what blocks the operations.
        String isTemplateReadOnly = (String) getFormCustomParam("catalogPerm");
        if (StringUtil.equals("true", isTemplateReadOnly)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板只有查询权限无法保存。", "AbstractChapterPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

    // 获取模板
    public Long getTemplateId() {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_DESIGN_TEMPLATE_ID);
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) getFormCustomParam(PARAM_TEMPLATEID);
        }
        return templateId;
    }

    // 设置选中的树节点缓存
    protected void setSelectNodeCache(Object selectNode) {
        getPageCache().put(KEY_DESIGN_SELECTNODE, JacksonUtils.toJson(selectNode));
    }

    // 获取选中的树节点缓存
    protected TreeNode getSelectNodeCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE);
        TreeNode node = JacksonUtils.fromJson(json, TreeNode.class);
        return node;
    }

    // 设置选中的树节点缓存
    protected void setSelectNodeNewCache(Object selectNode) {
        if (selectNode == null) {
            getPageCache().put(KEY_DESIGN_SELECTNODE_NEW, null);
        } else {
            getPageCache().put(KEY_DESIGN_SELECTNODE_NEW, JacksonUtils.toJson(selectNode));
        }       
    }

    // 获取选中的树节点缓存
    protected TreeNode getSelectNodeNewCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE_NEW);
        TreeNode node = JacksonUtils.fromJson(json, TreeNode.class);
        return node;
    }

    // 获取选中的章节
    protected Long getSelectChapterId() {
        String selectedNodeId = getSelectNodeId(getChapterTreeName(getCurrentTab()));
        Long chapterId = null;
        if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("0", selectedNodeId)) {
            chapterId = Long.valueOf(selectedNodeId);
        }
        return chapterId;
    }

    // 获取选中的节点
    protected Map<String, Object> getSelectNode() {
        return getSelectNode(getChapterTreeName(getCurrentTab()));
    }

    /**
     * Reads the focused node id from the tree state that the view keeps for that control.
     */
    protected String getSelectNodeId(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNodeId();
    }

    // 获取选中的节点
    protected Map<String, Object> getSelectNode(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> node = treeState.getFocusNode();
        return node;
    }

    // 获取选中的章节名称
    private String getSelectChapterName() {
        return (String) getSelectNode().get("text");
    }

    protected void refreshTree(String tabName) {
        refreshTree(tabName, false);
    }

    // 刷新树图并选中节点(focusNewNode:是否选中最后的节点)
    protected void refreshTree(String tabName, boolean focusNewNode) {
        // 初始化树图
        List<Map<String, String>> treeList = DesignChapterHelper.getChapterTreeList(getDmModelId(), getTemplateId(), tabName, getUserId());
        initTree(treeList, tabName, focusNewNode);
        Integer chapterSize = DesignChapterHelper.getChapterSize(getDmModelId(), getTemplateId(), tabName);
        getPageCache().put(KEY_CHAPTERLIST_SIZE, chapterSize.toString());
    }

    /**
     * Returns 0 when no count is cached yet, for example before the first refreshTree.
     */
    protected int getChapterSize() {
        String chapterSizeStr = getPageCache().get(KEY_CHAPTERLIST_SIZE);
       return StringUtils.isNotEmpty(chapterSizeStr) ? Integer.parseInt(chapterSizeStr) : 0;
    }

    // 刷新树图并选中节点
    private void refreshTreeByFocus() {
        // 获取选中的树节点
        Map<String, Object> selectNode = getSelectNode();
        // 初始化树图
        refreshTree(getCurrentTab());
        // 重新选中树节点
        focusTreeNode(selectNode);
        // 显示章节基本信息
        displayChapterInfo();
    }

    // 刷新树图并选中节点-选中章节的权限变化时调用
    protected void refreshTreeByPermChange() {
        // 获取选中的树节点
        Map<String, Object> selectNode = getSelectNode();
        List<Map<String, String>> treeList = DesignChapterHelper.getChapterTreeList(getDmModelId(), getTemplateId(), getCurrentTab(), getUserId());

        // 判断选中节点是否仍在树图中
        boolean isInTreeList = false;
        for (Map<String, String> treeNode : treeList) {
            // Both ids are compared as strings, so the type of the map value does not matter; a
            // null selection never matches.
            if (selectNode != null && StringUtil.equals(String.valueOf(selectNode.get(("id"))), treeNode.get("id"))) {
                isInTreeList = true;
            }
        }
        // 初始化树图
        initTree(treeList, getCurrentTab(), false);
        Integer chapterSize = DesignChapterHelper.getChapterSize(getDmModelId(), getTemplateId(), getCurrentTab());
        getPageCache().put(KEY_CHAPTERLIST_SIZE, chapterSize.toString());

        // 当前选中的节点在权限控制后仍能看到
        if (isInTreeList) {
            // 重新选中树节点
            focusTreeNode(selectNode);
            // 显示章节基本信息
            displayChapterInfo();
        }
    }

    /**
     * Maps each tab key to its tree control key; any other tab key gives null.
     */
    private String getChapterTreeName(String tabName) {
        if (Objects.equals(CTL_TAB_CHAPTER_ALL, tabName)) {
            return CTL_TREECHAPTERLIST;
        } else if (Objects.equals(CTL_TAB_CHAPTER_NOTCOMMIT, tabName)) {
            return CTL_TREECHAPTERLIST_NOTCOMMIT;
        } else if (Objects.equals(CTL_TAB_CHAPTER_COMMIT, tabName)) {
            return CTL_TREECHAPTERLIST_COMMIT;
        } else
            return null;
    }

    // 获取当前的tab
    protected String getCurrentTab() {
        Tab tab = this.getControl(CTL_TAB_CHAPTER);
        return tab.getCurrentTab();
    }

    // 初始化树图
    private void initTree(List<Map<String, String>> treeList, String tabName, boolean focusNewNode) {
        // 根据tab获取树图控件
        TreeView tree = this.getControl(getChapterTreeName(tabName));
        // 删除原有树节点
        tree.deleteAllNodes();

        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        String rootText= getPageCache().get(PARAM_TEMPLATENAME);
        if (StringUtils.isEmpty(rootText)) {
            rootText = ResManager.loadKDString("我的模板", "AbstractChapterPlugin_6", "fi-bcm-formplugin", new Object[0]);
        }
        treeRoot.setText(rootText);
        treeRoot.setParentid("");
        // 排序层级
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        // 根节点展开
        BCMTreeUtils.spreadAllNode(treeRoot);
        // 设置树节点
        tree.addNode(treeRoot);
        if (CollectionUtils.isEmpty(treeList)) {
            // 选中树节点
            tree.focusNode(treeRoot);
            setSelectNodeCache(treeRoot);
        } else if (focusNewNode) {
            // 选中最近添加的节点
            Map<String, Object> map = new HashMap<>();
            // The entry is copied into a Map of String to Object to fit focusTreeNode; for a list
            // of three entries the entry at index 2 gets the focus.
            treeList.get(treeList.size() - 1).entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
            focusTreeNode(map);
        } else {
            // 选中默认节点-首节点
            Map<String, Object> map = new HashMap<>();
            treeList.get(0).entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
            focusTreeNode(map);
        }
    }

    // 树图选中节点
    protected void focusTreeNode(Map<String, Object> selectNode) {
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        focusTreeNode(node);
    }

    // 树图选中节点
    protected void focusTreeNode(TreeNode selectNode) {
        // 根据tab获取树图控件
        TreeView tree = this.getControl(getChapterTreeName(getCurrentTab()));
        // 选中树节点
        tree.focusNode(selectNode);
        setSelectNodeCache(selectNode);
    }

    // 树图新增节点
    protected TreeNode addChapterTreeNode(Long chapterId) {
        DynamicObject chapterDyn = DesignChapterHelper.getChapterInfo(chapterId);
        // 树图缓存新增
        Integer chapterSize = DesignChapterHelper.getChapterSize(getDmModelId(), getTemplateId(), getCurrentTab());
        getPageCache().put(KEY_CHAPTERLIST_SIZE, chapterSize.toString());

        // 树图-增加节点
        TreeNode node = new TreeNode();
        node.setId(chapterDyn.getString("id"));
        node.setText(DesignChapterHelper.getNodeName(chapterSize, chapterDyn.getString("number"), chapterDyn.getString("name")));
        node.setParentid("0");
        // 根据tab获取树图控件
        TreeView tree = this.getControl(getChapterTreeName(getCurrentTab()));
        // 添加节点
        tree.addNode(node);

        return node;
    }

    // 章节上移、下移
    private void upAndDown(String key) {
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移动的章节。", "AbstractChapterPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean succ;
        if (Objects.equals(BTN_UP, key)) {
            succ = DesignChapterHelper.up(this, chapterId);
        } else
            succ = DesignChapterHelper.down(this, chapterId);

        if (succ) {
            refreshTreeByFocus();
        }
    }

    // 删除章节
    protected void deleteChapterInfo() {
    };

    // 显示章节基本信息
    protected void displayChapterInfo() {
        String number = null;
        String commitstatus = null;
        String commitor = null;
        String committime = null;

        Long chapterId = getSelectChapterId();
        if (Objects.nonNull(chapterId)) {
            DynamicObject chapterDyn = DesignChapterHelper.getChapterInfo(chapterId);
            if (chapterDyn != null) {
                number = chapterDyn.getString("number");
                commitstatus = chapterDyn.getString("commitstatus");
                commitor = chapterDyn.getString("commitor");
                committime = chapterDyn.getString("committime");
            }
        }

        this.getModel().beginInit();
        // 显示章节基本信息
        this.setValue(CHAPTER_NUMBER, number);
        this.setValue(CHAPTER_COMMITSTATUS, commitstatus);
        this.setValue(CHAPTER_COMMITOR, commitor);
        this.setValue(CHAPTER_COMMITTIME, committime);
        this.getModel().endInit();
        this.getView().updateView("flexpanelap_chapterinfo");
        // btn_save is disabled only when the status equals the COMMIT type; a null status, as with
        // no selection, leaves it enabled.
        Boolean commited = Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitstatus);
        this.getView().setEnable(Boolean.valueOf(!commited), "btn_save");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
	}

    /**
     * Shows a tip and returns false when the focus is on the root or on no node.
     */
    protected boolean checkSelectChapter() {
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "AbstractChapterPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * True when the cached selection id equals the focused chapter id, where no chapter counts as
     * "0". Cached "1001" with focus 1001 gives true, and a cached root with no focus gives true
     * too.
     */
    protected boolean checkChangeChapter() {
        TreeNode oldNode = getSelectNodeCache();
        String oldChapterId = oldNode.getId();
        Long newChapterId = getSelectChapterId();
        return Objects.equals(oldChapterId, Objects.nonNull(newChapterId) ? newChapterId.toString() : "0");
    }

    // 更新模板名称
    protected void updateTemplateName(Long templateId) {
        if (Objects.isNull(templateId)) {
            return;
        }
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_template", "id,name", new QFilter("id", "=", templateId).toArray());
        if (dyn != null) {
            String templateNameNew = dyn.getString("name");
            String templateNameOld = getPageCache().get(PARAM_TEMPLATENAME);
            if (Objects.equals(templateNameNew, templateNameOld)) {
                return;
            } else {
                getPageCache().put(PARAM_TEMPLATENAME, templateNameNew);
                // 刷新树图并选中节点
                refreshTreeByFocus();
            }
        }
    }

    // 获取选中的tab页
    protected String getSelectTab() {
        Tab tab = this.getControl(CTL_TAB_CHAPTER);
        return tab.getCurrentTab();
    }

    // 激活选中的tab页
    protected void activeTab(String tabKey) {
        Tab tab = this.getControl(CTL_TAB_CHAPTER);
        tab.activeTab(tabKey);
    }

	/**
	 * True when the cached tab key equals the active tab key; with nothing cached and a tab
	 * active, this gives false.
	 */
	protected boolean checkChangeChapterTab() {
		String oldTab = getSelectTabCache();
		String newTab = getSelectTab();
		return Objects.equals(oldTab, newTab);

	}

	/**
	 * 获取当前tab page页缓存
	 */
	protected String getSelectTabCache() {
		// Reads the raw value of KEY_DESIGN_SELECTTAB; it is not parsed.
		String json = getPageCache().get(KEY_DESIGN_SELECTTAB);
		return json;
	}

    /**
     * Checks two levels, each showing a tip and returning false on failure: a read-only template
     * (catalogPerm "true") and a chapter permission of "2" for the selected chapter, whose id can
     * be null.
     */
    protected Boolean checkPerm() {
        // 模板只读权限不能操作
        String isCatalogOnlyRead = (String)getView().getFormShowParameter().getCustomParam("catalogPerm");
        if(StringUtil.equals("true",isCatalogOnlyRead)){
            this.getView().showTipNotification(ResManager.loadKDString("您没有该模板的读写权限。", "AbstractChapterPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Long chapter = getSelectChapterId();
        String chapterPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_chapter", chapter, getDmModelId(), getUserId(), "fidmmodel");
        if (StringUtil.equals("2", chapterPerm)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。", "AbstractChapterPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void pageRelease(EventObject e) {
		// Locks are released before the cache is cleared because releaseChapter reads the selected
		// nodes and the lock set from that cache.
		releaseChapter();
		cleanPageCache();
		super.pageRelease(e);
	}

	/**
	 * Releases the chapters of both the "new" and the current selected-node caches, skipping a
	 * missing node or an empty id.
	 */
	protected void releaseChapter() {
		TreeNode oldNode = getSelectNodeNewCache();
		if (oldNode != null && !StringUtil.isEmptyString(oldNode.getId())) {
			releaseChapter(oldNode.getId());
		}
		TreeNode curNode = getSelectNodeCache();
		if (curNode != null && !StringUtil.isEmptyString(curNode.getId())) {
			releaseChapter(curNode.getId());
		}

	}

    /**
     * Does nothing without a cached lock set or with an id that is not a valid long. If
     * bos_datalock has a row for the id and this page holds it, the mutex is released, and the
     * cache is rewritten only if the release works, so a failed release keeps the id recorded.
     * Without such a row the id is simply dropped from the set.
     */
    protected void releaseChapter(String chapterId) {
        String lockedChapterCache = getPageCache().get(CURLOCKEDCHAPTER);
        if (Objects.isNull(lockedChapterCache) || !LongUtil.isvalidLong(chapterId)) {
            return;
        }
        Set<String> currentLockedChapter = (Set<String>)SerializationUtils.fromJsonString(lockedChapterCache, Set.class);
        QFilter lockedChapterFilter = new QFilter("objectid", "=", chapterId);
        boolean lockedChapterExist = QueryServiceHelper.exists("bos_datalock", new QFilter[] {lockedChapterFilter});
        if (lockedChapterExist) {
            if (currentLockedChapter.remove(chapterId)) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(chapterId, "fidm_chapter", MODIFYOPERATE);
                if (lockInfo != null && lockInfo.size() > 0) {
                    boolean isRelease = MutexServiceHelper.release(chapterId, "fidm_chapter", MODIFYOPERATE);
                    if (isRelease) {
                        getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                    }
                }
            }
        } else {
            if (currentLockedChapter.remove(chapterId)) {
                getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
            }
        }
    }

    // 添加章节锁
    protected void lockChapter() {
        // 是否选择了章节
        Long selectChapterId = getSelectChapterId();
        if (Objects.isNull(selectChapterId)) {
            return;
        }
        // 是否有写权限
        if (!checkPerm()) {
            return;
        }
        // 是否有被锁
        String selectChapterIdStr = String.valueOf(selectChapterId);
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(selectChapterIdStr, "fidm_chapter", MODIFYOPERATE);
        if (lockInfo != null && !lockInfo.isEmpty()) {
            // 是否已加锁
            String curLockedChapter = getPageCache().get(CURLOCKEDCHAPTER);
            if (Objects.nonNull(curLockedChapter)) {
                Set<String> currentLockedChapter = (Set<String>)SerializationUtils.fromJsonString(curLockedChapter, Set.class);
                // Existing lock info for a chapter already in this page's set is this page's own
                // lock, so nothing more is needed.
                if (currentLockedChapter.contains(selectChapterIdStr)) {
                    return;
                }
            }       
            // 锁返回信息
            String lockedUserId = lockInfo.get(USERID);
            // The lock info holds the owner's user id, which is parsed as a long to look up the
            // display name; an empty name gives the message without a name.
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
            String currentUserName = (String) userInfo.get(NAME);
            if (StringUtils.isNotEmpty(currentUserName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "当前章节已被%s锁定，请使用查看方式查看。", "AbstractChapterPlugin_3", "fi-bcm-formplugin", new Object[0]), currentUserName));
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前章节已锁定，请使用查看方式查看。", "ReportEditPlgin_18", "fi-bcm-formplugin", new Object[0]));
            }
            String othLockedChapterStr = getPageCache().get(OTHLOCKEDCHAPTER);
            Set<String> othLockedChapter = new HashSet<>();
            if (Objects.nonNull(othLockedChapterStr)) {
            othLockedChapter = (Set<String>)SerializationUtils.fromJsonString(othLockedChapterStr, Set.class);
            }  
            othLockedChapter.add(selectChapterIdStr);
            getPageCache().put(OTHLOCKEDCHAPTER, SerializationUtils.toJsonString(othLockedChapter));
            this.getView().setEnable(Boolean.FALSE, "btn_save");
        } else {
            // 加锁
            Boolean isLocked = MutexServiceHelper.request(selectChapterIdStr, "fidm_chapter", MODIFYOPERATE);
            if (isLocked) {
            String curLockedChapter = getPageCache().get(CURLOCKEDCHAPTER);
            Set<String> currentLockedChapter = new HashSet<>();
            if (Objects.nonNull(curLockedChapter)) {    
                currentLockedChapter = (Set<String>)SerializationUtils.fromJsonString(curLockedChapter, Set.class); 
                }
                currentLockedChapter.add(selectChapterIdStr);
                getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
            }
        }
    }
}
