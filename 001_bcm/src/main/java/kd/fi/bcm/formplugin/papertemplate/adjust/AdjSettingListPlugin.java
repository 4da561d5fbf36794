/*
 * Shows the adjustment settings (bcm_adjsetting) that belong to one model and one paper template
 * as a flat tree, and embeds the selected record's form in the "adjinfo" container.
 * afterCreateNewData caches the model id, template id and template number. refreshTree then
 * rebuilds the tree, restores or picks the focused node, and reopens the embedded form. The
 * toolbar actions add, copy, save, delete, enable and disable records. Switching nodes,
 * refreshing, copying or closing first runs checkSubPageDataChange, and confirmCallBack resumes
 * the action after the user answers. The page-cache keys focusnodeid and adjinfo_pageId tie these
 * steps together.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 调账设置
 */
public class AdjSettingListPlugin extends AbstractBaseListPlugin implements MainPage {

    /**
     * Serves as the custom-parameter name, the page-cache key and the bcm_adjsetting field name in
     * the query filters.
     */
    private static final String templateid = "templateid";
    /**
     * The cached template number is the prefix of every number that getAdjSetingNumber generates.
     */
    private static final String templatenumber = "templatenumber";

    private static final String ctl_adjsettingtree = "adjsettingtree";

    private static final String btn_addgroup = "btn_addgroup";
    private static final String btn_editgroup = "btn_editgroup";
    private static final String btn_delgroup = "btn_delgroup";

    /**
     * Lets confirmCallBack tell the delete confirmation apart from the "callback_" + key ids built
     * in checkSubPageDataChange.
     */
    private static final String callbackid_del_confirm = "callbackid_del_confirm";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the scenario field for single-member F7 selection with the LEAF type.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        map.put("scenario", SingleF7TypeEnum.LEAF);
        super.initSingleMemberF7(map);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
        TreeView treeView = this.getControl(ctl_adjsettingtree);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                //树节点点击监听
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                // A true result means no unsaved changes, so the page opens now; otherwise a
                // confirm box is shown and confirmCallBack continues.
                if (checkSubPageDataChange("treeNodeClick")) {
                    openAdjSettingInfoPage(evt.getNodeId().toString());
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of "0" counts as missing and falls back to the user's default model.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        //modelId为空的时候，获取默认值
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        }
        // Only notifies the user; execution continues and caches whatever values were found.
        if (StringUtils.isEmpty(modelId)) {
            getView().showErrorNotification(ResManager.loadKDString("体系id为空。", "AdjSettingListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        String tempid = (String) getView().getFormShowParameter().getCustomParam(templateid);
        String tempnumber = (String) getView().getFormShowParameter().getCustomParam(templatenumber);
        if (StringUtils.isEmpty(tempid) || StringUtils.isEmpty(tempnumber)) {
            getView().showErrorNotification(ResManager.loadKDString("模板id或者模板编码为空。", "AdjSettingListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        // initTree, getModelId and openAdjSettingInfoPage read these cached values, so they must
        // be stored before refreshTree runs.
        getPageCache().put("KEY_MODEL_ID", modelId);
        getPageCache().put(templateid, tempid);
        getPageCache().put(templatenumber, tempnumber);

        refreshTree();

        // "noModify" disables every editing button, while "existReportRecord" only blocks
        // deletion.
        if (getFormCustomParam("noModify") != null) {
            getView().setEnable(false, "btn_addnew", "btn_save", "btn_del", "btn_copy");
        }
        if (getFormCustomParam("existReportRecord") != null) {
            getView().setEnable(false, "btn_del");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addnew": {
                // Each modifying action checks the same permission item on bcm_papertemplatelist;
                // refresh needs no permission.
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                // Adding skips the unsaved-change check used by copy and refresh and goes straight
                // to a blank form.
                openNewAdjSettingInfoPage();
                break;
            }
            case "btn_copy": {
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                if (this.checkSubPageDataChange(key)) {
                    openCopyAdjSettingInfoPage();
                }
                break;
            }
            case "btn_save": {
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                saveAdjSettingInfo();
                break;
            }
            case "btn_del": {
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                actionDelete();
                break;
            }
            case "btn_refresh": {
                if (this.checkSubPageDataChange(key)) {
                    refreshTree();
                }
                break;
            }
            case "btn_enable": {
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                updateAdjsettingEnable(true);
                break;
            }
            case "btn_disable": {
                super.doCheckPermission("bcm_papertemplatelist", "4715a0df000000ac");
                updateAdjsettingEnable(false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 判断子页面数据是否有改变
     */
    private boolean checkSubPageDataChange(String key) {
        // Returns true, meaning the caller may proceed, when there is no embedded page, the page
        // is gone, it has no changes, "noModify" is set, or the check throws. Returns false after
        // showing a Yes/No confirm whose callback id is "callback_" + key, for example
        // "callback_btn_copy" for key "btn_copy".
        String adjinfoPageId = this.getPageCache().get("adjinfo_pageId");
        try {
            if (StringUtils.isNotEmpty(adjinfoPageId) && this.getView().getView(adjinfoPageId) != null && this.getView().getView(adjinfoPageId).getModel().getDataChanged()) {
                // A read-only page never saves, so pending changes are ignored and the action
                // proceeds.
                if (getFormCustomParam("noModify") != null) {
                    return true;
                }
                this.getView().showConfirm(ResManager.loadKDString("检测到有更改内容，是否保存？", "AdjSettingListPlugin_8", "fi-bcm-formplugin", new Object[0]), this.getView().getView(adjinfoPageId).getModel().getChangeDesc(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callback_" + key, this));
            } else {
                return true;
            }
        } catch (Exception e) {
            // Failures are logged and treated as "no changes" so that the user is not blocked.
            log.error("checkSubPageDataChange error !");
            return true;
        }
        return false;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbc) {
        super.confirmCallBack(mbc);
        if (callbackid_del_confirm.equals(mbc.getCallBackId())) {
            String focusnodeid = this.getPageCache().get("focusnodeid");
            // The record is reloaded to confirm it still exists and to read its number for the log
            // before deleting it by id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");
            if (MessageBoxResult.Yes.equals(mbc.getResult()) && dynamicObject != null) {
                DeleteServiceHelper.delete("bcm_adjsetting", new QFBuilder("id", "=", LongUtil.toLong(focusnodeid)).toArray());
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdjSettingListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                // Deleting leaves focusnodeid pointing at a missing node, so initTree falls back
                // to the first child or the root.
                refreshTree();
                writeLog(OpItemEnum.DELETE.getName(), dynamicObject.getString("number") + OpItemEnum.DELETE.getName() + ResultStatusEnum.SUCCESS.getName());
            }
        } else if ("callback_btn_refresh".equals(mbc.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                this.saveAdjSettingInfo();
            } else {
                refreshTree();
            }
        } else if ("callback_btn_copy".equals(mbc.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                this.saveAdjSettingInfo();
            } else {
                this.openCopyAdjSettingInfoPage();
            }
        } else if ("callback_btn_close".equals(mbc.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                this.saveAdjSettingInfo();
            } else {
                // This flag makes beforeClosed skip the change check, so close() does not raise
                // the same confirm again.
                this.getPageCache().put("forceClose", "true");
                this.getView().close();
            }
        }

        // This check is separate from the chain above, but the callback ids differ, so at most one
        // branch runs per callback.
        if ("callback_treeNodeClick".equals(mbc.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(mbc.getResult())) {
                this.saveAdjSettingInfo();
            } else {
                this.openAdjSettingInfoPage(this.getPageCache().get("focusnodeid"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The close is cancelled while a save/discard confirm is pending; the close callback
        // decides later.
        if (this.getPageCache().get("forceClose") == null && !checkSubPageDataChange("btn_close")) {
            e.setCancel(true);
        }
    }

    private void saveAdjSettingInfo() {
        // Saving is delegated to the embedded bcm_adjsetting page through a "saveData" command
        // whose payload is the template id wrapped in a one-element list of String arrays.
        CommandParam com = new CommandParam("bcm_adjsettinglist", "bcm_adjsetting", "saveData");
        com.setParam(Collections.singletonList(new String[]{this.getPageCache().get(templateid)}));
        sendMsg(this.getView(), com);
    }

    /**
     * 停启用调账设置
     */
    private void updateAdjsettingEnable(boolean isEnable) {
        String focusnodeid = this.getPageCache().get("focusnodeid");
        // "0" is the root node id and "-1" marks a new unsaved record, so neither names a real
        // record.
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择要操作的数据。", "AdjSettingListPlugin_10", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");
            // Status "1" means enabled and "0" disabled; initTree prefixes disabled records with a
            // marker.
            dynamicObject.set("status", isEnable ? "1" : "0");
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(dynamicObject);
            String msg = isEnable ? ResManager.loadKDString("启用成功。", "AdjSettingListPlugin_11", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("禁用成功。", "AdjSettingListPlugin_12", "fi-bcm-formplugin", new Object[0]);
            getView().showSuccessNotification(msg);
            String opName = isEnable ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
            // The log text joins the model name, number, name and the result message.
            writeOperationLog(opName, dynamicObject.getString("model.name") + " " + dynamicObject.getString("number") + dynamicObject.getString("name") + msg);
            // Refreshing keeps focusnodeid, so the same record stays selected and its form is
            // reopened.
            refreshTree();
        }
    }

    private void actionDelete() {
        String focusnodeid = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择要删除的数据。", "AdjSettingListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        } else {
            // Deletion happens in confirmCallBack under callbackid_del_confirm.
            this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "CheckTmplListPlugin_22", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callbackid_del_confirm, this));
        }
    }

    /**
     * 新增
     */
    private void openNewAdjSettingInfoPage() {
        TreeView tree = this.getControl(ctl_adjsettingtree);
        // The root is focused and the cached focus removed, so delete, copy and enable see no
        // selection while the new form is open.
        tree.focusNode(new TreeNode("", "0", ResManager.loadKDString("内部交易抵销", "AdjSettingListPlugin_7", "fi-bcm-formplugin", new Object[0])));
        this.getPageCache().remove("focusnodeid");
        openAdjSettingInfoPage("-1");
    }

    /**
     * 复制
     */
    private void openCopyAdjSettingInfoPage() {
        String focusnodeid = this.getPageCache().get("focusnodeid");
        if (StringUtils.isEmpty(focusnodeid) || "0".equals(focusnodeid) || "-1".equals(focusnodeid)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择要复制的数据。", "AdjSettingListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusnodeid, "bcm_adjsetting");
            if (dynamicObject != null) {
                // The clone gets a freshly generated number and the source name plus "-copy".
                DynamicObject clone = (DynamicObject) OrmUtils.clone(dynamicObject, false, true);
                clone.set("number", getAdjSetingNumber());
                clone.set("name", dynamicObject.getString("name") + "-copy");
                DynamicObject[] ids = SaveServiceHelper.save(new DynamicObject[]{clone});
                // Caching the saved id makes refreshTree focus the copy and open it for editing.
                this.getPageCache().put("focusnodeid", ids[0].getString("id"));
                refreshTree();
                writeLog(OpItemEnum.COPY.getName(), clone.getString("number") + OpItemEnum.COPY.getName() + ResultStatusEnum.SUCCESS.getName());
            } else {
                getView().showErrorNotification(ResManager.loadKDString("当前选中的数据已经被删除，请刷新后再操作。", "AdjSettingListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Splits each existing number in this model and template on "_" and reads its last segment as
     * an integer. It takes the largest, adds one, pads to four digits and prefixes the template
     * number. For example, T01_0001 and T01_0007 give "T01_0008", and no records give "T01_0001".
     */
    private String getAdjSetingNumber() {
        int maxNum = 0;
        String selectFields = "id,name,number";
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter ftemplateid = new QFilter(templateid, "=", ConvertUtil.convertObjToLong(this.getPageCache().get(templateid)));
        QFilter[] filters = {fmodelid, ftemplateid};
        String orderBys = "id";
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_adjsetting", selectFields, filters, orderBys);
        if (!CollectionUtils.isEmpty(dcs)) {
            Optional<Integer> max = dcs.stream().map(e -> {
                String[] split = e.getString("number").split("_");
                return Integer.valueOf(split[split.length - 1]);
            }).max(Integer::compareTo);
            if (max.isPresent()) {
                maxNum = max.get().intValue();
            }
        }
        // "%04d" pads to at least four digits, so 12 becomes "0012" while 10000 stays five digits
        // long.
        return this.getPageCache().get(templatenumber) + "_" + String.format("%04d", maxNum + 1);
    }

    private void openAdjSettingInfoPage(String pkid) {
        // Any previously embedded form is closed first, so only one form sits in the container and
        // adjinfo_pageId names it.
        String adjinfoPageId = this.getPageCache().get("adjinfo_pageId");
        if (StringUtils.isNotEmpty(adjinfoPageId) && this.getView().getView(adjinfoPageId) != null) {
            this.getView().getView(adjinfoPageId).close();
        }
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bcm_adjsetting");
        lsp.setStatus(OperationStatus.ADDNEW);
        // An empty, "0" or "-1" id opens a blank ADDNEW form; a real id opens that record in EDIT
        // status.
        if (!StringUtils.isEmpty(pkid) && !"0".equals(pkid) && !"-1".equals(pkid)) {
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "bcm_adjsetting");
            openParameter.put("pkId", pkid);
            lsp = FormShowParameter.createFormShowParameter(openParameter);
            lsp.setStatus(OperationStatus.EDIT);
        }
        // The page id is cached so that checkSubPageDataChange can later find this form and read
        // its change state.
        String pageId = getPageIdAndCache(this.getPageCache(), "bcm_adjsetting");
        this.getPageCache().put("adjinfo_pageId", pageId);
        lsp.setPageId(pageId);
        // The model, template id and template number are passed on so the embedded form works
        // within the same scope as the list.
        lsp.setCustomParam("KEY_MODEL_ID", getModelId() + "");
        lsp.setCustomParam(templateid, this.getPageCache().get(templateid));
        lsp.setCustomParam(templatenumber, this.getPageCache().get(templatenumber));
        lsp.getOpenStyle().setTargetKey("adjinfo");
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentPageId(this.getView().getPageId());
        this.getView().showForm(lsp);
    }

    private void refreshTree() {
        TreeView tree = this.getControl(ctl_adjsettingtree);
        // Old nodes are cleared first because initTree adds a new root each time.
        tree.deleteAllNodes();
        initTree();
    }

    private void initTree() {
        // The previous focus is read before the tree is rebuilt so the selection can survive a
        // refresh.
        String oldSelectNodeId = this.getPageCache().get("focusnodeid");
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("内部交易抵销", "AdjSettingListPlugin_7", "fi-bcm-formplugin", new Object[0]));
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String templateId = this.getPageCache().get(templateid);
        String selectFields = "id,name,number,businesstype,status";
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
        QFilter ftemplateid = new QFilter(templateid, "=", ConvertUtil.convertObjToLong(templateId));
        QFilter[] filters = {fmodelid, ftemplateid};
        String orderBys = "id";
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_adjsetting", selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                // The label is an optional disabled marker, then businesstype, "_" and the name; a
                // disabled record of type A named B shows "（禁用）A_B".
                memberMap.put("name", (("0".equals(task.getString("status")) ? ResManager.loadKDString("（禁用）", "AdjSettingListPlugin_9", "fi-bcm-formplugin", new Object[0]) : "") + task.getString("businesstype")) + "_" + ((String) task.get("name")));
                // Every record hangs directly under the root "0", so the tree is a single level
                // deep.
                memberMap.put("parentid", "0");
                treeList.add(memberMap);
            }
        }
        BCMTreeUtils.setEntryNode(root, treeList, "0");//设置成员树
        BCMTreeUtils.spreadAllNode(root);

        TreeView tree = this.getControl(ctl_adjsettingtree);
        tree.addNode(root);
        // With no records, the root is focused and focusnodeid becomes "0". Otherwise the previous
        // node is kept if it is still found, or the first child is chosen.
        if (CollectionUtils.isEmpty(root.getChildren())) {
            tree.focusNode(root);
            this.getPageCache().put("focusnodeid", "0");
        } else {
            TreeNode oldSelectNode = null;
            if (StringUtils.isNotEmpty(oldSelectNodeId)) {
                if ((oldSelectNode = root.getTreeNode(oldSelectNodeId, 1)) != null) {
                    tree.focusNode(oldSelectNode);
                    this.getPageCache().put("focusnodeid", oldSelectNodeId);
                } else {
                    tree.focusNode(root.getChildren().get(0));
                    this.getPageCache().put("focusnodeid", root.getChildren().get(0).getId());
                }
            } else {

                tree.focusNode(root.getChildren().get(0));
                this.getPageCache().put("focusnodeid", root.getChildren().get(0).getId());
            }
        }
        // Runs on every rebuild; when only the root exists, the "0" id opens a blank new-record
        // form.
        openAdjSettingInfoPage(this.getPageCache().get("focusnodeid"));
    }

    @Override
    public long getModelId() {
        // The cached model id takes priority, then the form's custom parameter. An empty value
        // gives 0, and Long.parseLong throws if the text is not numeric.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId)) {
            modelId = this.getFormCustomParam("KEY_MODEL_ID") == null ? ""
                    : this.getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (StringUtils.isEmpty(modelId)) {
            return 0;
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only the "refreshPage" operation is handled; any other command is ignored.
        if ("refreshPage".equals(com.getOperation())) {
            refreshTree();
        }
    }
}
