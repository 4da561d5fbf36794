package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;

/**
 * Base plugin for draft-style report adjustment pages. It handles the toolbar buttons, the spread
 * context menu, the save prompt on close and the release of the "adjustdata" mutex lock.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {


    protected void hideContextMenuItems() {
        // 设置隐藏菜单
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        // These menu items are hidden for every status. Column inserts, column deletes and the
        // paste variants stay off in all cases.
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormula, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteOptions, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValues, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValuesFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormulaFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Committed, ratified and audited entries also lose row insert, row delete and paste-all,
        // so rows cannot be changed once the entry has entered the flow.
        if (null != getAdjustModel()) {
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
            }
        }
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        // Shows the spread toolbar items for "adjustreport". The workbook options below go to the
        // same spread key that the menu calls use.
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true);
        //允许超区域粘贴
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        //禁止从excel粘贴样式到Spread
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (null == getAdjustModel()) return;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (null == this.getAdjustModel()) {
            return;
        }
        if (isModifyStatus()) {
            // When this is a link page whose linkage source id is 0, closing never prompts to save
            // and the lock is released straight away.
            boolean isLink_017 = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0L;
            // A missing "btn_save" entry counts as permission granted, because of the default of
            // 1.
            boolean hasSavePerm = getOperationPerm() && (int) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
            if (!isLink_017 && hasSavePerm && statusCanSave) {
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));

                // Closing is cancelled so the "save_comfirm" answer can be handled. The mutex lock
                // is not released on this path.
                e.setCancel(true);
            } else {
                // 释放互斥
                releaseMutexLock();
            }
        } else {
            // 没被修改时，直接释放
            releaseMutexLock();
        }
    }

    /**
     * 页面关闭后释放
     */
    @Override
    public void pageRelease(EventObject e) {
        // Runs after beforeClosed may already have released the lock. A release happens only when
        // the lock info is present and belongs to the current user.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            // Only a lock held by the current user is released, so closing this page never frees
            // another user's edit lock.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        OperationResult operationResult = new OperationResult();
        // If the pre-check fails, its errors are shown only when there are some. The method then
        // returns without calling setEnable.
        if (!beforeActionCheck(key, operationResult)) {
            if (operationResult.getAllErrorInfo().size() > 0) {
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
            }
            return;
        }
        if ("btn_tempsave".equals(key)) {
            // A multi-currency temp save runs directly. Otherwise the client is asked for the
            // spread JSON, and the temp save continues in actionTempSave when the "invokeAction"
            // callback arrives.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            // After saving, the cached model is refreshed with the current entry.
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            // 保存后更新缓存里面的分录
            this.cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            // Cancelling ratification changes what is editable, so enablement and visibility are
            // refreshed here as well as by the final setEnable.
            setEnable();
            setVisible();
        } else if ("btn_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {
            // With CM046 on, auditing uses the auto-audit operation and requires that there are no
            // unsaved edits. Otherwise the plain audit operation runs without that check.
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                if (isModifyStatus()) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            long id = getAdjustModel().getId();
            // The entry is reloaded by id. If it no longer exists, nothing happens and no message
            // is shown.
            DynamicObject one = getRptAdjustById(id);
            if (one != null) {
                AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
                adSubOp.setOpenMutex(false);
                adSubOp.excute();
                operationResult = adSubOp.getOperationResult();
                if (operationResult.isSuccess()) {
                    // The model is set to BACK with the current user and time, then cached, before
                    // the log, display text and sheet lock are updated.
                    getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
                    getAdjustModel().setCallBackerId(getUserId());
                    getAdjustModel().setCallBackTime(TimeServiceHelper.now());
                    cacheAdjustModel(adjust);

                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
                    setDisplayContent(RptAdjustStatusEnum.BACK.text());
                    lockAuditedSheet();
                    afterBack();
                    this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // The error text is the result message, or "" if it is null, followed by only
                    // the first error detail. For example, "X" plus details ["Y", "Z"] gives "XY".
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error += ((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage();
                    }
                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {
            Map<String, Object> map = new HashMap<>(16);
            String name = getAdjustModel().getName();
            // An empty name falls back to a fixed default so the exported file always has a name.
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[0]);
            }
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
            SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "adjustreport", map);
            //写日志
            writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[0]), true);
        } else if ("btn_viewlinkage".equals(key)) {
            actionViewLinkage();
        } else if ("btn_viewadjust".equals(key)) {
            actionViewSourcePage();
        } else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
            // With no existing linkage outside a link page, the linkage is built straight away.
            // Otherwise a modal confirm is shown, and its result comes back under
            // "confirm_creatlinkage".
            if (!isLinkPage() && !hasLinkage()) {
                doRebuildLinkage(false);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                parameter.setFormId("bcm_confirm_creatlinkage");
                // On a link page the caption reads as updating the linkage; otherwise it reads as
                // creating it.
                parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if ("btn_group".equals(key)) { // 手工分组
            List<Integer> rowList = this.getSelectRows().stream().filter(rowIndex -> {
                // Row 0 and empty rows are never grouped. This matches the clear-all loop below,
                // which also starts at row 1.
                return rowIndex > 0  && !isEmptyRow(rowIndex);
            }).collect(Collectors.toList());

            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int groupCol = indexmap.get("groupnum");
                Sheet sheet = this.getEffectiveSheet();
                List<Map<String, Object>> cellValues = new ArrayList<>(10);

                // Every selected row gets the same label. For example, if getMaxGroupNum returns
                // 3, the rows become "G3".
                String next = "G" + groupMaxNum;
                setGroupCellValue(rowList, groupCol, sheet, cellValues, next);

                // The cells are pushed to the client, the spread model is cached and the entry is
                // marked modified, so closing will prompt to save.
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                this.cacheSpreadModel();
                setModifyStatus(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("btn_autogroup".equals(key)) { // 自动分组
            // The rows to check come from the "effectRow" page cache entry.
            boolean setSeq = setSeq();
            if (setSeq) {
                List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
                boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
                if (isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[0]));
                }

            }
            // The entry is marked modified and errors are collected even when setSeq fails.
            setModifyStatus(true);
            afterCollectError();
        } else if ("btn_cleargroup".equals(key)) {
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {
            List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
            // Rows 1 to maxRowCount - 1 are cleared; row 0 is kept. For example, a maxRowCount of
            // 5 clears rows 1 to 4.
            for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                list.add(i);
            }
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) {
            changeJournalType(key);
        } else if ("btn_checkbalance".equals(key)) {
            // The balance type comes from the form field, not from the adjust model. This differs
            // from the auto-group branch, which reads it from the model.
            BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
            AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
            Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
            List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
            // An empty info list means every checked group balances.
            if (infos.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
                ShowOperationMsgUtil.showOperationResultMulti(infos, msg, getView(), msg);
            }

        }
        // Runs for every key except the early returns above.
        setEnable();
    }
}
