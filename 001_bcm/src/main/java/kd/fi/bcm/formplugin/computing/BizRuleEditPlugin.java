/*
 * Runs the edit form for a business rule: a script editor with a debug copy and a committed run
 * copy, plus the processes and periods the rule is allocated to. Toolbar clicks first pass a
 * permission check and grammar or field checks. They then save directly, ask for confirmation
 * first, or open a modal form that runs the rule. The page cache carries state between events: the
 * JSON list of chosen processes under "alloprocessname", the "isSpecialProcess" flag set while
 * loading, the debug text baseline "debugEditContent", and the rule id locked on save under
 * "MUTEX_OBJ_ID". After each successful save, afterDoOperation rewrites the rule's period scope
 * rows and process allocation rows, and pageRelease frees the edit lock when the page goes away.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.FormUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin for the rule editor. It also restricts F7 lookup lists to the rule's model, and it
 * writes operation logs through the IOperationLog methods at the end of the class.
 */
public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {
    /**
     * Used only to record a failed edit-lock request in invokeSaveAction.
     */
    private static final Log LOG = LogFactory.getLog(BizRuleEditPlugin.class);

    /**
     * Localized notice shown after the excutescript operation succeeds, pointing the user to the
     * execution info button on the rule list toolbar.
     */
    private static String getBizrule_submit_msg() {
        return ResManager.loadKDString(
                "业务规则执行提交完成，点击业务规则-列表的工具栏执行情况按钮查看执行情况。",
                "BizRuleEditPlugin_3", "fi-bcm-formplugin");
    }

    /**
     * Runs before itemClick for the same toolbar key. For bar_save it compares the debug editor
     * with the baseline cached by updateDataToView. A committed rule whose debug text has changed
     * is switched to MODIFIED, so the save that follows stores the new status. Example: baseline
     * "let a = 1;" and editor "let a = 2;" on a COMMITED rule give MODIFIED; an unchanged editor
     * keeps COMMITED.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                // 业务规则 调试版 编辑中修改内容，已提交的业务规则，保存提交版同时修改状态为已修改
                CodeEdit editDebug = this.getControl("codeedit_debug");
                String debugEditContent = this.getPageCache().get("debugEditContent");
                EntryGrid entry = this.getControl("entryentity");
                this.getView().getFormShowParameter().getStatus();
				if (String.valueOf(BizRuleRunStatusEnum.COMMITED.getIndex()).equals(this.getModel().getValue("runstatus"))) {
					if(!Objects.equals(debugEditContent, editDebug.getText())){
                        this.getModel().setValue("runstatus",BizRuleRunStatusEnum.MODIFIED.getIndex());
                    }
                }
                break;
            case "bar_commit":
                break;
        }
    }


    /**
     * Dispatches toolbar actions. checkPerm throws when the user lacks the permission mapped to
     * the key, which aborts the whole click before any validation. Save, commit and execute each
     * require an allocated process unless the rule is common. Execute also requires the rule to be
     * stored under its number and to have a non-zero id.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        checkPerm(key);
        boolean isCommon = isCommon();
        // Read once here because save, commit and execute all pass them to the allocation check.
        String alloprocess = (String) this.getModel().getValue("alloprocessid");
        String alloprocessname = (String) this.getModel().getValue("alloprocessname");
        switch (key) {
            case "bar_save":
                // A non-empty grammar message means the debug script has errors. The failed save
                // is still written to the operation log before returning.
                String errormsg = BizRuleUtil.checkScriptGrammar(((CodeEdit) this.getControl("codeedit_debug")).getText());
                Object number = this.getModel().getValue("number"), name = this.getModel().getValue("name");
                if (StringUtils.isNotEmpty(errormsg)) {
                    this.getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5", "fi-bcm-formplugin"), errormsg, MessageTypes.Default);
					writeOperationLog(BizRuleConstant.getOperationSave(), number.toString(), name.toString(), BizRuleConstant.getOperationStatusFail());
                    return;
                }
                // A true result means the check failed, because a non-common rule has no process,
                // so nothing is saved.
                if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, alloprocess, alloprocessname)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
                    return;
                }
				// An invest-only rule must be allocated to exactly one process numbered EIRpt; see
				// checkInvestProcess.
				if (BizRuleExecuteTypeEnum.INVEST_ONLY.getCode().equals(this.getModel().getValue("executetype"))
						&& !checkInvestProcess()) {
                    this.getView().showTipNotification(ResManager.loadKDString("“仅股权重算”执行类型的规则只允许定义在EIRpt过程上", "BizRuleEditPlugin_20",
                            "fi-bcm-formplugin"));
                    return;
                }
                // The rule was loaded with one of EIRpt, ERAdj, IRpt or RAdj allocated, and the
                // current selection has none of them. Saving then removes the rule's template
                // allocations, so the user confirms first and saveCallBack finishes the save.
                if (this.getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
                    this.getView().showConfirm(ResManager.loadResFormat(
                            ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？",
                                    "BizRuleEditPlugin_7", "fi-bcm-formplugin"),
                            "BizRuleEditPlugin_7", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("saveCallBack", this));
				} else {
					// Without the confirmation case the rule is saved at once; invokeSaveAction
					// also takes the edit lock. The title and parent cache are updated only on
					// success, inside changeTabNameAndCachePageId.
					OperationResult operationResult = invokeSaveAction();
					if (operationResult.isSuccess()) {
						writeOperationLog(BizRuleConstant.getOperationSave(), number.toString(), name.toString(), BizRuleConstant.getOperationStatusSuccess());
						this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleEditPlugin_9", "fi-bcm-formplugin"));
					}
					changeTabNameAndCachePageId(operationResult);
				}


                break;
            case "bar_commit":
                // Commit validates name, number, script, id and model through
                // BizRuleUtil.validate, where an empty result means valid. The commit itself
                // happens later, in confirmCallBack under commitCallBack, after one or two
                // confirmation dialogs.
                IDataModel model = this.getModel();

                String checkResult = BizRuleUtil.validate(model.getValue("name").toString(), model.getValue("number").toString(),
                        ((CodeEdit) this.getControl("codeedit_debug")).getText(), model.getValue("id").toString(),
                        ((DynamicObject) model.getValue("model")).getLong("id"));
                // The allocation check runs before the validation result is examined, so a missing
                // process is reported ahead of any validation message.
                if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, alloprocess, alloprocessname)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
                    return;
                }
                if (StringUtils.isEmpty(checkResult)) {
                    // In the special-process case, commitInfoCallBack shows the template warning
                    // first and then chains to the commit confirmation.
                    if (this.getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
                        this.getView().showConfirm(ResManager.loadResFormat(
                            ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？", "BizRuleEditPlugin_7",
                                    "fi-bcm-formplugin"),
                            "BizRuleEditPlugin_7", "fi-bcm-formplugin"),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("commitInfoCallBack", this));
                    } else {
                        this.getView().showConfirm(ResManager.loadResFormat(
                                ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？",
                                        "BizRuleEditPlugin_8", "fi-bcm-formplugin"),
                                "BizRuleEditPlugin_8", "fi-bcm-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                    }
                } else {
                    this.getView().showTipNotification(checkResult);
                }
                break;
            case "bar_excute":
                // A rule that has never been saved has id 0. checkIsSave also looks the number up
                // in the database, so both checks must pass before the rule can run.
                long bizRuleId = (long) this.getModel().getValue("id");
                if (!checkIsSave() || bizRuleId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存业务规则。", "BizRuleEditPlugin_4", "fi-bcm-formplugin"), 3000);
                } else {
                    String msg = BizRuleUtil.checkScriptGrammar(((CodeEdit) this.getControl("codeedit_debug")).getText());
                    if (StringUtils.isNotEmpty(msg)) {
                        this.getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5", "fi-bcm-formplugin"), msg, MessageTypes.Default);
                        return;
                    }
                    if (BizRuleUtil.checkAllProcessBeforeSave(isCommon, alloprocess, alloprocessname)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin"));
                        return;
                    }
                    // Opens the modal execution form; its result is handled in closedCallBack
                    // under execute_closecallback.
                    executeBizRule();
                }
                break;
            case "bar_executeinfo":
                // Only opens or reuses the execution info tab, so no validation is needed.
                showBizRuleExecuteInfoListForm();
                break;
        }
    }

	/**
	 * Returns true only when the cached process list holds exactly one entry and its number is
	 * exactly EIRpt. Example: [{number:EIRpt}] gives true, [{number:EIRpt},{number:IRpt}] gives
	 * false, and no cache entry gives false.
	 */
	private boolean checkInvestProcess() {
		if (getPageCache().get("alloprocessname") == null) {
			return false;
		}
		List<?> alloprocess = SerializationUtils.fromJsonStringToList(getPageCache().get("alloprocessname"),
				JSONObject.class);

		return alloprocess.size() == 1 && "EIRpt".equals(((JSONObject) alloprocess.get(0)).getString("number"));
	}

	/**
	 * 保存Action
	 */
	protected OperationResult invokeSaveAction() {
		// 调用数据保存
		OperationResult operationResult = this.getView().invokeOperation("save");
		// Running "save" through the view raises beforeDoOperation, which copies the editor text
		// into the debug field, and afterDoOperation, which rewrites the scope and allocation
		// rows, around the save itself. On success the first saved primary key is locked for
		// editing and cached for pageRelease. The result is returned unchanged so callers can
		// choose their own messages.
		if (operationResult.isSuccess() && CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
			// Only the first saved primary key is locked and cached.
			String bizRuleId = operationResult.getSuccessPkIds().get(0).toString();
			// A failed lock request is only logged. The id is still cached, which is why
			// pageRelease checks the lock owner before releasing.
			try {
				// 申请锁
				MutexServiceHelper.request(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
			} catch (Exception e) {
				LOG.error("request lock error!", e);
			}
			// 将锁存入cache
			this.getView().getPageCache().put("MUTEX_OBJ_ID", bizRuleId);
		}
		return operationResult;
	}

	/**
	 * On success, renames the tab to include the rule name. It also records, in the parent view's
	 * page cache, the saved rule id mapped to this page's id. Nothing happens on failure.
	 */
	private void changeTabNameAndCachePageId(OperationResult operationResult) {
		if (operationResult.isSuccess()) {
			this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"),
					this.getModel().getValue("name"))));
			if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
				IFormView parentView = this.getView().getParentView();
				if (parentView != null) {
					parentView.getPageCache().put(operationResult.getSuccessPkIds().get(0).toString(), this.getView().getPageId());
				}
			}
		}
	}

	/**
	 * The iscommon custom parameter passed when the form was opened takes precedence; the model's
	 * iscommon field is used only when that parameter is absent.
	 */
	private boolean isCommon() {
        boolean isCommon = (boolean) Optional.ofNullable(this.getView().getFormShowParameter()
                .getCustomParam("iscommon")).orElseGet(() -> this.getModel().getValue("iscommon"));
        return isCommon;
    }

    /**
     * 权限方法
     */
    public void checkPerm(String opkey) {
        // Finds the permission map for this form. For list-style show parameters it tries the bill
        // form id first and falls back to the entity id. Each entry maps an operation key to
        // "entity@item". Keys with no entry pass without any check. Example: "entityA@itemB"
        // checks itemB on entityA.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel
                .getInstance().getPermitem();
        Map<String, String> map;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            map = permitem.get(parameter.getBillFormId());
            if (map == null) {
                map = permitem.get(this.getView().getEntityId());
            }
        } else {
            map = permitem.get(this.getView().getEntityId());
        }
        if (map != null && map.get(opkey) != null) {
            String[] perm = map.get(opkey).split("@");
            // A value without '@', such as "entityA", splits into one part and is let through
            // unchecked.
            if (perm.length < 2) {
                return;
            }
            doCheckPermission(perm[0], perm[1]);
        }
    }

    /**
     * Asks BcmBasePluginUtil for the current user's permission on this model and app. A result of
     * 0 denies the action unless the user has root permission on the model. The thrown
     * KDBizException stops the calling event handler.
     */
    protected void doCheckPermission(String entityNum, String permItemId) {
        String modelId = ((DynamicObject) this.getModel()
                .getValue("model")).getString("id");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        int is = BcmBasePluginUtil.checkPermission(userId,
                Long.parseLong(modelId), AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                entityNum, permItemId);

        if (is == 0) {
            // 如果用户本身是管理员的话直接放行
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            throw new KDBizException(
                    ResManager.loadKDString("您没有此操作权限。",
                        "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }

    }

    /**
     * True when no process list is cached, or when none of its entries is numbered EIRpt, ERAdj,
     * IRpt or RAdj, compared ignoring case. Example: [{number:"eirpt"}] gives false and
     * [{number:"Rpt"}] gives true.
     */
    private boolean noneSpecialProcess() {
        boolean noneSpecialProcess = true;
        if (this.getPageCache().get("alloprocessname") != null) {
            List<?> alloprocess = SerializationUtils.fromJsonStringToList(this.getPageCache().get("alloprocessname"),
                    JSONObject.class);
            for (Object obj : alloprocess) {
                JSONObject pro = (JSONObject) obj;
                if ("EIRpt".equalsIgnoreCase(pro.getString("number")) ||
                    "ERAdj".equalsIgnoreCase(pro.getString("number")) ||
                    "IRpt".equalsIgnoreCase(pro.getString("number")) ||
                    "RAdj".equalsIgnoreCase(pro.getString("number"))) {
                    noneSpecialProcess = false;
                    break;
                }
            }
        }
        return noneSpecialProcess;
    }

    /**
     * Opens the execution info list in its own main tab. The tab's page id is this page's id plus
     * "executeinfo", so a second click finds the existing view, activates it and sends the action
     * to the client instead of opening a duplicate tab.
     */
    private void showBizRuleExecuteInfoListForm() {
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + "executeinfo";
        IFormView parentView = this.getView().getParentView();
        if (mainPageView != null && null != mainPageView.getView(pageId)) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            // 新开节点
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            // 参数
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            // The model id from the opening parameters is preferred, and the rule's model field is
            // the fallback.
            param.setCustomParam("modelid",
                    map.get("KEY_MODEL_ID") != null ? map.get("KEY_MODEL_ID") :
                            ((DynamicObject) this.getModel().getValue("model")).getString("id"));
            param.setCustomParam("bizruleid", this.getModel().getValue("id").toString());

            param.setPageId(pageId);
            // The new tab's parent is whatever FormUtils.findHomePage returns for the parent view;
            // when it returns null, no parent page id is set.
            parentView = FormUtils.findHomePage(parentView);
            if (parentView != null) {
                param.setParentPageId(parentView.getPageId());
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("执行情况", "BizRuleEditPlugin_10", "fi-bcm-formplugin"));
            this.getView().showForm(param);
        }
    }

    /**
     * Treats the rule as saved when any bcm_bizruleentity row has the same number. A number edited
     * but not yet saved therefore fails this check.
     */
    private boolean checkIsSave() {
        QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
        return QueryServiceHelper.exists("bcm_bizruleentity", filter.toArray());
    }

    /**
     * Handles the two modal forms this plugin opens: the process picker (selectprocess) and the
     * execution form (execute_closecallback).
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "selectprocess":
                // A null return means the picker was cancelled. An empty selection also leaves the
                // current allocation untouched.
                if (closedCallBackEvent.getReturnData() != null) {
                    @SuppressWarnings("unchecked")
                    DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                    if (!doc.isEmpty()) {
                        // Names and ids are stored as comma-joined strings in the same order.
                        // Example: picks A (11) and B (12) give "A,B" and "11,12".
                        // afterDoOperation later splits the ids on commas.
                        this.getModel().setValue("alloprocessname",
                                String.join(",", doc.stream().map(o -> o.getString("mname1")).collect(Collectors.toList())));
                        this.getModel().setValue("alloprocessid",
                                String.join(",", doc.stream().map(o -> o.getString("mid1")).collect(Collectors.toList())));
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        // Builds the JSON list that checkInvestProcess and noneSpecialProcess
                        // read. Values are taken by column position (4 id, 5 scope, 2 number, 3
                        // name), so the picker's returned columns must keep that order.
                        for (DynamicObject dynamicObject : doc) {
                            Map<String, String> map = new HashMap<>(16);
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            list.add(map);
                        }
                        String s = SerializationUtils.toJsonString(list);
                        this.getPageCache().put("alloprocessname", s);
                    }
                }
                break;
            case "execute_closecallback":
                // Only an "OK" return counts as a finished run; any other value, including null,
                // shows nothing and writes no log.
                if ("OK".equals(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行已完成。", "BizRuleEditPlugin_11", "fi-bcm-formplugin"), 3000);
                    CodeEdit debugoutput = this.getControl("debugoutput");
                    String debugOutputText = "";
                    // The run leaves its log and error text in the thread cache, under the rule id
                    // followed by "loginfo" or "errorinfo".
                    String loginfo = (String) ThreadCache.get(this.getModel().getValue("id") + "loginfo");
                    if (StringUtils.isNotEmpty(loginfo)) {
                        debugOutputText = debugOutputText + "\n" + loginfo;
                    }
                    String errorinfo = (String) ThreadCache.get(this.getModel().getValue("id") + "errorinfo");
                    if (StringUtils.isNotEmpty(errorinfo)) {
                        debugOutputText = debugOutputText + "\n" + errorinfo;
                    }
                    // Each part is prefixed with a newline, so dropping the first newline turns
                    // log L and error E into "L\nE", or just "E" when there is no log.
                    debugoutput.setText(debugOutputText.replaceFirst("\n", ""));
                    DynamicObject model = this.getModel().getDataEntity();
                    // The log entry names the rule as number-name and is tied to the rule's model
                    // and this form's entity.
                    AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("执行业务规则", "BizRuleEditPlugin_12", "fi-bcm-formplugin"),
                            model.getString("number") + '-' + model.getString("name"),
                            ((DynamicObject) this.getModel().getValue("model")).getLong("id"), this.getView().getEntityId()
                    );
                    LogServiceHelper.addLog(appLogInfo);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the modal execution form for this one rule. It passes the model id, a one-element id
     * list, the allocated process ids and the execute type. The close callback id sends the result
     * back to closedCallBack.
     */
    private void executeBizRule() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_bizruleexecuteform");
        param.setCustomParam("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        List<Long> ids = new ArrayList<>(10);
        ids.add((long) this.getModel().getValue("id"));
        param.setCustomParam("select_ids", ids);
        String alloprocess = (String) this.getModel().getValue("alloprocessid");
        param.setCustomParam("alloprocessid", alloprocess);
        param.setCustomParam("executeType", this.getModel().getValue("executetype"));
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("成员选择", "BizRuleEditPlugin_13", "fi-bcm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        // Registers the toolbar so that beforeItemClick and itemClick receive its button keys.
        super.initialize();
        // 工具栏监听
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read before the branch, so each snippet is appended to whatever the editor held at the
        // moment of the click.
        String debug = ((CodeEdit) this.getControl("codeedit_debug")).getText();
        if ("alloprocessname".equals(key)) {
            showProcessMultilF7(key);
        } else if ("btn_runs".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug")).setText(debug + System.lineSeparator() + "// runs计算语句\n" +
                    "runs(\n" +
                    "  // 请指定计算的维度范围\n" +
                    "  scope(维度范围),\n" +
                    "  // 请定义计算表达式\n" +
                    "  \"计算表达式\"\n" +
                    ");");
        } else if ("btn_var".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// 变量声明，请定义变量名称和变量值，变量名称只能包含字母、数字和下划线，不能包含汉字和中文标点符号\n" +
                            "let 变量名称 = 变量值;");
        } else if ("btn_v".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// v语句,根据指定的维度组合获取数据,可指定无值时的默认值(示例为0)\n" +
                            "let 变量名称 = v(\"维度组合\",0);");
        } else if ("btn_save".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// save语句,将数据保存到指定额维度组合中,保存的数据可以是变量\n" +
                            "save(\"维度组合\",保存的数据);");
        } else if ("btn_fix".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// fix语句,可以固定fix和endFix之间所有规则的执行范围\n" +
                            "fix(scope(固定的维度范围));\n{\n// 在下方补充规则内容,这里写的规则都会默认按\"固定的维度范围\"执行\n\n}\nendFix();");
        } else if ("btn_round".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// round语句,可以指定round和endRound之间的计算精度,计算精度为非负整数\n" +
                            "round(计算精度);\n{\n// 在下方补充规则内容,这里定义的计算结果都会按指定的\"计算精度\"保存\n\n}\nendRound();");
        } else if ("btn_if".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() + "// 标准if条件判断语句\n" +
                            "if (判断条件) {\n" +
                            "// 在下方定义满足\"判断条件\"时执行的规则内容\n" +
                            "\n" +
                            "} else {\n" +
                            "// 在下方定义满足\"判断条件\"时执行的规则内容\n" +
                            "\n" +
                            "}");
        } else if ("btn_rate".equals(key)) {
            ((CodeEdit) this.getControl("codeedit_debug"))
                    .setText(debug + System.lineSeparator() +
                            "// getRate语句,用于获取指定原币到目标币的折算汇率,其中汇率类型是汇率科目ExchangeRate的下级科目成员编码,汇率方案是汇率组织视图中RateEntity的下级组织成员编码\n" +
                            "let 汇率变量名称 = getRate(原币编码,目标币编码,汇率类型,汇率方案);");
        }

    }


    /**
     * 打开过程维度的多选F7
     *
     * @param key 触发的控件标识
     */
    private void showProcessMultilF7(String key) {
        // Looks up the Process dimension of the rule's model; if there is none, no picker opens.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(((DynamicObject) this.getModel()
                .getValue("model")).getLong("id"), "Process");
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        // The picker receives the dimension sequence as a string and a serialized scope list
        // holding only 10. This matches the "10" scope stored for processes in beforeBindData.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID",
                ((DynamicObject) this.getModel().getValue("model"))
                        .getString("id"));
        params.put("resourceKey", key);
        params.put("sign", "alloprocessname");
        params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
        // Offers only members that are not numbered BPNone, TCF, DIF or TARPT, and that are either
        // non-leaf or marked isbizrule. The longnumber conditions below also drop members whose
        // long number contains TCF, DIF or TARPT as a segment between '!' separators.
        QFilter customFilter1 = new QFilter("isleaf", "!=", "1").or(new QFilter("isbizrule", "=", "1"));
        QFilter customFilter = new QFilter("number", "not in",
                Lists.newArrayList(new String[]{"BPNone", "TCF", "DIF", "TARPT"})).and(customFilter1);
        customFilter.and("longnumber", "not like", "%!TCF!%");
        customFilter.and("longnumber", "not like", "%!DIF!%");
        customFilter.and("longnumber", "not like", "%!TARPT!%");
        params.put("customFilter", customFilter.toSerializedString());
        params.put("onlyleaf", true);
        params.put("rule", true);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        // The selectprocess id sends the picked rows to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectprocess");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Covers the process field and the eight template buttons handled in click.
        addClickListeners("alloprocessname", "btn_var", "btn_runs", "btn_v", "btn_save", "btn_fix", "btn_round",
                "btn_if", "btn_rate");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();// 上下文

			this.getModel().setValue("model", map.get("KEY_MODEL_ID"));
            JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
            String processCatalogId = obj.getString("processcatalog");
            String scenarioCatalogId = obj.getString("scatalog");
            this.getModel().setValue("scatalog", new Object[]{Long.valueOf(scenarioCatalogId)});
            this.getModel().setValue("processcatalog", processCatalogId);
        }
        // Clearing the changed flag and refreshing the cache makes these defaults the form's
        // starting state rather than user edits.
        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
        hideButton();
    }

    /**
     * When the form is opened with isOnlyRead=true, hides save, commit and the entry buttons. A
     * missing parameter leaves everything visible.
     */
    private void hideButton() {
        Boolean isOnlyRead = (Boolean) getView().getFormShowParameter().getCustomParam("isOnlyRead");
        if (isOnlyRead != null && isOnlyRead) {
            getView().setVisible(false, "bar_save", "bar_commit", "btn_add", "btn_delete", "btn_level", "btn_copylogic");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof DeleteEntry || e.getSource() instanceof Refresh
                || e.getSource() instanceof MoveEntryDown || e.getSource() instanceof MoveEntryUp) {
            return;
        }
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
        // 保存成功后同步期间范围和分配过程
        if (e.getSource() instanceof Save) {
            if (isSuccess) {

				// For the config entity, the editors are refreshed from the model just saved.
				if("bcm_bizruleentityconfig".equals(this.getView().getEntityId())) {
					updateDataToView();
				}
                OperationResult operationResult = e.getOperationResult();
                // Suppresses the platform's own save message; the callers of invokeSaveAction show
                // their own notifications.
                operationResult.setShowMessage(false);
                DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("periods");
                // Period scope is fully replaced. All bcm_bizrulescope rows of this rule are
                // deleted, then one row is inserted per selected period, with the period dimension
                // and scope VALUE_10. With no periods selected, the rule is left with no scope
                // rows.
                QFilter filter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
                DeleteServiceHelper.delete("bcm_bizrulescope", new QFilter[]{filter});
                if (periods != null && !periods.isEmpty()) {
                    DynamicObject[] periodDynaObjs = new DynamicObject[periods.size()];
                    for (int i = 0; i < periods.size(); i++) {
                        periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescope");
                        periodDynaObjs[i].set("bizrule", this.getModel().getValue("id"));
                        periodDynaObjs[i].set("dimension", BizRuleUtil.getPeriodDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id")));
                        periodDynaObjs[i].set("member", periods.get(i).getDynamicObject("fbasedataid").get("id"));
                        periodDynaObjs[i].set("scope", RangeEnum.VALUE_10.getValue());
					}
					SaveServiceHelper.save(periodDynaObjs);
				}
				// A common rule is allocated only to the tree node it was opened from (nodeId). A
				// row is added only if none exists for that member, model and rule, so repeated
				// saves do not duplicate it.
				boolean isCommon = (boolean) Optional.ofNullable(getView().getFormShowParameter().getCustomParam("iscommon"))
						.orElseGet(() -> getModel().getValue("iscommon"));
				if (isCommon) {
					String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
					long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"));

					Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
					Long id = (Long) this.getModel().getValue("id");
					QFilter commonFilter = new QFilter("member", "=", Long.parseLong(nodeId));
					commonFilter.and("model", "=", modelId);
					commonFilter.and("bizrule", "=", id);
					if (!QueryServiceHelper.exists("bcm_bizrulealloprocess", commonFilter.toArray())) {

						DynamicObject commonAllo = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
						commonAllo.set("bizrule", id);
						commonAllo.set("dimension", dimensionid);
						commonAllo.set("member", Long.valueOf(nodeId));
						commonAllo.set("model", modelId);
						commonAllo.set("execsort", getMaxSort(modelId, Long.valueOf(nodeId)));
						SaveServiceHelper.save(new DynamicObject[]{commonAllo});
					}
				} else {
					// 分配过程
					String alloprocessids = (String) this.getModel().getValue("alloprocessid");
					// 查询老的过程和新的过程
					QFilter apfilter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
					apfilter.and(
							new QFilter("dimension", "=", BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id"))));
					DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[]{apfilter});
					Set<Long> deleteAllo;
					if (query != null && !query.isEmpty()) {
						deleteAllo = query.stream().map(dy -> dy.getLong("member")).collect(Collectors.toSet());
					} else {
						deleteAllo = new HashSet<>(16);
					}
					Set<Long> newAllo = Stream.of(alloprocessids.split(",")).map(Long::parseLong).collect(Collectors.toSet());
					Set<Long> intersectionAllo = CollectionUtil.intersectionLong(deleteAllo, newAllo);
					for (Long alloid : intersectionAllo) {
						deleteAllo.remove(alloid);
						newAllo.remove(alloid);
					}
					QFilter pfilter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
					// deleteAllo now holds only the members that are no longer selected.
					pfilter.and("member", "in", deleteAllo);
					DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[]{pfilter});
					if (!newAllo.isEmpty()) {
						DynamicObject[] periodDynaObjs = new DynamicObject[newAllo.size()];
						long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) getModel().getValue("model")).getLong("id"));
						long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
						long id = (long) this.getModel().getValue("id");
						int i = 0;
						for (Long processid : newAllo) {
							periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
							periodDynaObjs[i].set("bizrule", id);
							periodDynaObjs[i].set("dimension", dimensionid);
							periodDynaObjs[i].set("member", processid);
							periodDynaObjs[i].set("model", modelId);
							// Each new row gets the next order number after the highest existing
							// one for its process in this model.
							periodDynaObjs[i].set("execsort", getMaxSort(modelId, processid));
							i++;
						}
						SaveServiceHelper.save(periodDynaObjs);
					}
				}
			}

		} else if (e.getSource() instanceof Donothing) {
			if (isSuccess) {
				// Only the excutescript operation key shows the submission notice.
				if ("excutescript".equals(((Donothing) e.getSource()).getOperateKey())) {
					this.getView().showSuccessNotification(getBizrule_submit_msg());
				}
			}
		}
	}

    /**
     * Returns one more than the highest execsort among all rules allocated to the process in the
     * model, or 1 when none exist. Example: existing 3 and 7 give 8. New rows in one save always
     * belong to different processes, so each query sees only its own process.
     */
    private int getMaxSort(long modelid, Long processid) {
        QFilter filter = new QFilter("member", "=", processid);
        filter.and("model", "=", modelid);
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_bizrulealloprocess", "execsort",
                filter.toArray(), "execsort desc", 1);
        if (result.isEmpty()) {
            return 1;
        } else {
            return result.get(0).getInt("execsort") + 1;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Clearing the process names also clears the ids and the cached JSON list, so later checks
        // see no process at all.
        if ("alloprocessname".equals(e.getProperty().getName())) {
            String processname = (String) this.getModel().getValue("alloprocessname");
            if (StringUtils.isEmpty(processname)) {
                this.getModel().setValue("alloprocessid", null);
                removeCacheByKey("alloprocessname");
            }
        }
        if ("executetype".equals(e.getProperty().getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is used.
            String newValue = changeSet[0].getNewValue().toString();
            // The old value is read through the thread cache key executetype_oldvalue, falling
            // back to the change's own old value.
            String oldValue = ThreadCache.get("executetype_oldvalue",
                    () -> changeSet[0].getOldValue().toString());
            // Switching into or out of EQUITY_ONLY is refused when the rule already has template
            // allocations. The type is set back to the old value and the special-process flag is
            // dropped.
            if (isChangeBetweenInvAndNormal(newValue, oldValue) && allocateTemplate()) {
                removeCacheByKey("isSpecialProcess");
                this.getModel().setValue("executetype", oldValue);
                this.getView().showTipNotification(ResManager.loadKDString("当前规则已经分配了模板，请反分配之后再切换执行类型", "BizRuleEditPlugin_19", "fi-bcm-formplugin"), 3000);
            }
        }
    }

    /**
     * An id of 0 means the rule was never saved, so it cannot have template rows. Otherwise any
     * bcm_brallocateentity row for the rule counts.
     */
    private boolean allocateTemplate() {
        //规则还未保存过时不会分配过模板
        if (0L == LongUtil.toLong(this.getModel().getValue("id"))) {
            return false;
        }
        QFilter filter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
        return QueryServiceHelper.exists("bcm_brallocateentity", filter.toArray());
    }

    private boolean isChangeBetweenInvAndNormal(String newValue, String oldValue) {
		// True when exactly one of the two codes is EQUITY_ONLY, that is, when the change crosses
		// into or out of that type. Example: ALL to EQUITY_ONLY gives true, and ALL to RPT_ONLY
		// gives false.
		return BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue)
				&& !BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue)
				|| !BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(newValue)
				&& BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(oldValue);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation, including the save started by invokeSaveAction, first copies the debug
        // editor text into the debug field, so the stored script matches the editor.
        super.beforeDoOperation(args);
        updateDataToModel();
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding, the editors receive the stored run and debug text, and a common rule's
        // execute type is locked. The changed flag is then cleared so that loading does not count
        // as an edit.
        super.afterBindData(e);
		updateDataToView();
		if (isCommon()) {
			getView().setEnable(false, "executetype");
		}
		this.getModel().setDataChanged(false);
		this.getModel().updateCache();
		hideButton();
	}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isCommon = (boolean) Optional.ofNullable(getView().getFormShowParameter().getCustomParam("iscommon"))
                .orElseGet(() -> this.getModel().getValue("iscommon"));
        if (!isCommon && OperationStatus.ADDNEW == status) {
            String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
            // The opening tree node must exist in bcm_processmembertree, because its name becomes
            // the initial field value.
            DynamicObject processes = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_processmembertree",
                    "number,name");
            this.getModel().setValue("alloprocessid", nodeId);
            this.getModel().setValue("alloprocessname", processes.getString("name"));
            List<Map<String, String>> list = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(16);
            map.put("id", processes.getString("id"));
            map.put("scope", "10");
            map.put("number", processes.getString("number"));
            map.put("name", processes.getString("name"));
            list.add(map);
            String s = SerializationUtils.toJsonString(list);
            this.getPageCache().put("alloprocessname", s);
        }
        if (!isCommon && OperationStatus.EDIT == status) {
            QFilter filter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
            filter.and(
                    new QFilter("dimension", "=", BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id"))));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizrulealloprocess", "member",
                    new QFilter[]{filter});
            if (query != null && !query.isEmpty()) {
                // Ids become strings for the field value and are turned back into longs for the
                // member query.
                List<String> processIds = query.stream().map(dy -> String.valueOf(dy.getLong("member"))).collect(Collectors.toList());
                List<Long> collect = processIds.stream().map(Long::parseLong).collect(Collectors.toList());
                QFilter pfilter = new QFilter("id", "in", collect);
                DynamicObjectCollection processes = QueryServiceHelper.query("bcm_processmembertree",
                        "id,number,name", pfilter.toArray());
                List<String> processnames = processes.stream().map(dy -> dy.getString("name")).collect(Collectors.toList());

                List<String> processNumberList = processes.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
				// Unless the rule is equity-only, flags it when a loaded process is EIRpt, ERAdj,
				// RAdj or IRpt, matched exactly. Save and commit combine this flag with
				// noneSpecialProcess to decide whether template allocations must be removed.
				if (!isInvExecuteType()
						&& (processNumberList.contains("EIRpt") || processNumberList.contains("ERAdj") || processNumberList.contains("RAdj")
								|| processNumberList.contains("IRpt"))) {
                    //不允许分配模板
                    getPageCache().put("isSpecialProcess", "1");
                }

                // Ids and names are stored comma-joined, in the same shape the picker callback
                // writes.
                String ids = String.join(",", processIds);
                String names = String.join(",", processnames);
                this.getModel().setValue("alloprocessid", ids);
                this.getModel().setValue("alloprocessname", names);
                List<Map<String, String>> list = new ArrayList<>(processes.size());
                for (DynamicObject dynamicObject : processes) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", dynamicObject.getString("id"));
                    map.put("scope", "10");
                    map.put("number", dynamicObject.getString("number"));
                    map.put("name", dynamicObject.getString("name"));
                    list.add(map);
                }
                String s = SerializationUtils.toJsonString(list);
                this.getPageCache().put("alloprocessname", s);
                // Filling these derived fields must not mark the form as edited.
                this.getModel().setDataChanged(false);
            }
        }
        // A common rule shows defaultimport and hides the process field and the runs button. A new
        // common rule starts with defaultimport and iscommon both set.
        if (isCommon) {
            this.getView().setVisible(true, "defaultimport");
            this.getView().setVisible(false, "alloprocessname", "btn_runs");
            if (OperationStatus.ADDNEW == status) {
                this.getModel().setValue("defaultimport", true);
                this.getModel().setValue("iscommon", true);
            }
        } else {
            this.getView().setVisible(true, "alloprocessname");
            this.getView().setVisible(false, "defaultimport");
        }

        // Restricts the execute types offered. In the RPT app, or for CONFIG rules, only ALL and
        // RPT_ONLY remain. Otherwise INVEST_ONLY is removed unless the rule is allocated only to
        // EIRpt. When neither branch applies, the combo keeps the items defined on the form.
        List<ComboItem> comboItemList = new LinkedList<>();
        BizRuleExecuteTypeEnum[] values = BizRuleExecuteTypeEnum.values();
        ComboEdit types = this.getControl("executetype");
		if (ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())
				|| BizRuleTypeEnum.CONFIG.getType().equals(getModel().getValue("type"))) {
			for (BizRuleExecuteTypeEnum value : values) {
                if (value == BizRuleExecuteTypeEnum.ALL || value == BizRuleExecuteTypeEnum.RPT_ONLY) {
                    comboItemList.add(new ComboItem(new LocaleString(value.getDescription()), value.getCode()));
                }

            }
            types.setComboItems(comboItemList);
        } else if (!checkInvestProcess()) {
            for (BizRuleExecuteTypeEnum value : values) {
                if (value != BizRuleExecuteTypeEnum.INVEST_ONLY) {
                    comboItemList.add(new ComboItem(new LocaleString(value.getDescription()), value.getCode()));
                }
            }
            types.setComboItems(comboItemList);
        }
    }

	private boolean isInvExecuteType() {
		// Compares the execute type with the EQUITY_ONLY code.
		return BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(this.getModel().getValue("executetype"));
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        switch (event.getCallBackId()) {
            case "commitInfoCallBack":
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                    this.getView().showConfirm(ResManager.loadResFormat(
                            ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleEditPlugin_8", "fi-bcm-formplugin"),
                            "BizRuleEditPlugin_8", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("commitCallBack", this));
                }
                break;
            case "commitCallBack":
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                    CodeEdit edit = this.getControl("codeedit_content");
                    CodeEdit edit2 = this.getControl("codeedit_debug");
                    // Commit copies the debug script into the run editor and the content field,
                    // marks the rule COMMITED, and sets isCommitOp in the thread cache, all before
                    // the save runs.
                    edit.setText(edit2.getText());
                    this.getModel().setValue("content", edit.getText());
                    this.getModel().setValue("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
                    ThreadCache.put("isCommitOp", true);
                    // Runs after the commit values are set and before the save.
                    saveCommitLogicRule();
					OperationResult operationResult = invokeSaveAction();
					// On failure, shows the first error or validation message, or a generic
					// failure text when there is none.
					if (!operationResult.isSuccess()) {
                        if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                            this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("提交失败", "BizRuleEditPlugin_18", "fi-bcm-formplugin"));
                        }
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleEditPlugin_21", "fi-bcm-formplugin"));
                    changeTabNameAndCachePageId(operationResult);
					String number = (String) this.getModel().getValue("number");
					OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("name");
					String name = ormLocaleValue.getLocaleValue();
					writeOperationLog(BizRuleConstant.getOperationCommit(), number, name, BizRuleConstant.getOperationStatusSuccess());

                    // If the rule no longer has any of its special processes, its template
                    // allocations are deleted and the flag is dropped, as confirmed in
                    // commitInfoCallBack.
                    if (this.getPageCache().get("isSpecialProcess") != null && noneSpecialProcess()) {
                        DeleteServiceHelper.delete("bcm_brallocateentity", new QFilter[]{new QFilter("bizrule.id", "=", this.getModel().getValue("id"))});
                        removeCacheByKey("isSpecialProcess");
                    }

					// The model id parameter is preferred, with the rule's model as the fallback.
					String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
					BizRuleHelper.updateCalculateStatus(modelId != null ? modelId : ((DynamicObject) this.getModel().getValue("model")).getString("id"));

                }
                break;
            case "saveCallBack":
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
					OperationResult operationResult = invokeSaveAction();
					changeTabNameAndCachePageId(operationResult);
					// Template allocations are deleted only after a successful save.
					if (operationResult.isSuccess()) {
						DeleteServiceHelper.delete("bcm_brallocateentity",
								new QFilter[]{new QFilter("bizrule.id", "=", this.getModel().getValue("id"))});
						removeCacheByKey("isSpecialProcess");
						writeOperationLog(BizRuleConstant.getOperationSave(), String.valueOf(this.getModel().getValue("number")),
								String.valueOf(this.getModel().getValue("name")), BizRuleConstant.getOperationStatusSuccess());
						this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleEditPlugin_9", "fi-bcm-formplugin"));
					}
                }
                break;
            default:
                break;
        }

    }

    private void removeCacheByKey(String key) {
        this.getPageCache().remove(key);
    }

    /**
     * Hook called during commit before the save; it does nothing in this class, and a subclass can
     * override it.
     */
    protected void saveCommitLogicRule() {
    }

    /**
     * 当前界面数据更新到service
     */
    private void updateDataToModel() {
        // Only the debug copy is written here; the run copy changes only on commit.
        IDataModel model = this.getModel();
        CodeEdit edit2 = this.getControl("codeedit_debug");
        String debugText = edit2.getText();
        model.setValue("debug", debugText);
    }

    /**
     * 模型中的运行版和调试版内容更新到界面
     */
    private void updateDataToView() {
        // Fills both editors from the content and debug fields; for a new rule, the debug editor
        // shows a comment hint instead. The text shown is cached as debugEditContent, the baseline
        // that beforeItemClick compares against.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IDataModel model = this.getModel();
        String content = model.getValue("content").toString();
        CodeEdit edit = this.getControl("codeedit_content");
        edit.setText(content);
        String debug = model.getValue("debug").toString();
        CodeEdit edit2 = this.getControl("codeedit_debug");
        edit2.setText(OperationStatus.ADDNEW.equals(status)
                ? ResManager.loadKDString("//如需写注释，请在每行以“//”开头。", "BizRuleEditPlugin_15", "fi-bcm-formplugin")
                : debug);
        this.getPageCache().put("debugEditContent", edit2.getText());
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        QFilter filter = new QFilter("model", "=", modelId);
        if ("scenarios".equals(name)) {
            filter.and("isleaf", "=", true);
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        } else if ("periods".equals(name)) {
            filter.and("isleaf", "=", true);
            filter.and("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"});
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        } else if ("scatalog".equals(name)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter.and("number", "!=", "root"));
            param.setMultiSelect(false);
        } else if ("catalog".equals(name)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
            param.setMultiSelect(false);
        } else if ("alloprocess".equals(name)) {
            filter.and("isleaf", "=", true);
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Stores the editor text into the model before the page closes.
        updateDataToModel();
        // 关闭前刷新打开本页面的列表
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // Asks every IRefreshList plugin on the list page that opened this editor to refresh, then
        // sends that view's update to the client. A missing listPageID, or a list page that is no
        // longer open, skips the refresh.
        String listPageID = map.getOrDefault("listPageID", "").toString();
        if (StringUtils.isNotEmpty(listPageID)) {
            IFormView listView = this.getView().getMainView().getView(listPageID);
            if (listView != null) {
                FormViewPluginProxy pluginProxy = listView
                        .getService(FormViewPluginProxy.class);
                pluginProxy.getPlugIns().forEach(p -> {
                    if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                        IRefreshList.class.cast(p).refreshList();
                    }
                });
                getView().sendFormAction(listView);
            }

        }
    }

    @Override
    public String getBizEntityNumber() {
        // The bound entity type's name, used as the entity of each log entry.
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        // App id from the show parameters; it is used for the permission check and the
        // execute-type filtering.
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, final String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ((DynamicObject)this.getModel().getValue("model")).getLong("id"), getBizEntityNumber());
        logService.addLog(logInfo);
    }

	public void writeOperationLog(String opName, String objNumber, String objName, String result) {
		// Description format: number, space, name, comma, then the operation name and result
		// joined directly. Example: R01, Rule1, Save and OK give "R01 Rule1,SaveOK".
		writeLog(opName, objNumber + " " + objName + "," + opName + result);
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		String pkId = ((IFormView) e.getSource()).getPageCache().get("MUTEX_OBJ_ID");
		if (StringUtils.isNotEmpty(pkId)) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(pkId , "bcm_bizruleentity",
					BizRuleConstant.getOperationEdit());
			if (lockInfo != null && lockInfo.get("userid") != null
					&& lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.forceRelease(pkId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
			}
		}

	}
}
