/*
 * Backs the list of disclosure models (fidm_model) for the current application: it limits which
 * rows appear, fills in the current-model marker and administrator name on each page of data, and
 * runs the toolbar actions to add, enable, disable, delete or assign administration of a model.
 * Every toolbar click passes through itemClickCheck, which runs three checks in turn before any
 * action runs. Delete is split into two steps: actionDelete checks the selection and asks for
 * confirmation, and confirmCallBack does the work. Forms opened from here report back through
 * closedCallBack, which refreshes the list. The page cache key "dmmodelid" links
 * afterCreateNewData, which writes it, to beforePackageData, which reads it.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.disclosure.DiscModelService;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * 披露体系列表
 * 
 */
public class DiscModelListPlugin extends AbstractBaseDMListPlugin {

	private static final String BTN_ADDNEW = "btn_addnew";

	private static final String BTN_ENABLE = "btn_enable";

	private static final String BTN_DISABLE = "btn_disable";

	private static final String BTN_DELETE = "btn_delete";

	private static final String BILLSTAP = "billlistap";

	private static final String CARDEDIT = "card_edit";

	private static final String CARDDELETE = "card_delete";

	private static final String BTN_DISTRIBUTE = "btn_distribute";
	
	private static final String PARENTFORMID = "parentFormId";

	private static final Log LOGGER = LogFactory.getLog(DiscModelListPlugin.class);

	/**
	 * Only the add-new button has a permission item, so permCheck returns no error for every other
	 * key.
	 */
	private static final Map<String, String> permItemMap = new ImmutableMap.Builder<String, String>()
			.put(BTN_ADDNEW, "47156aff000000ac").build();

	/**
	 * When this list is opened from one of these parent forms, setFilter narrows the rows to
	 * models that the app's administrators manage, instead of using the user's model permissions.
	 */
	private static final List<String> NEED_ADMIN_FORM = Lists.newArrayList("fidm_user_assignperm",
			"fidm_user_assignrole", "fidm_roleuserorg", "fidm_roleorguser", "fidm_auth");

	/**
	 * These buttons need exactly one selected row; selectCheck enforces this.
	 */
	private static final List<String> CHECK_ITEM_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE,
			BTN_DISTRIBUTE);

	/**
	 * The same keys as CHECK_ITEM_KEY, so adminCheck only runs after selectCheck has already
	 * ensured that exactly one row is selected.
	 */
	private static final List<String> CHECK_ADMIN_KEY = Lists.newArrayList(BTN_ENABLE, BTN_DISABLE, BTN_DELETE,
			BTN_DISTRIBUTE);

	private static final String FIDM_APP_ID = "2IFNVZ0SS0W4";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(CARDEDIT, CARDDELETE);
		BillList billList = this.getControl(BILLSTAP);
		// Lets the card view send its clicks to this plugin, alongside the card edit and delete
		// items.
		ListCardView list = getView().getControl("cardview");
		list.addClickListener(this);
	}

	/**
	 * Builds the list filters in layers: the application-type filter, then either the admin-form
	 * restriction or the user's model permission restriction.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		IFormView parentView = getView().getParentView();
		// When embedded in the publish card content form, no filter is added at all, so every
		// model row is listed there.
		if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
			return;
		}
		List<QFilter> qFilters = e.getQFilters();
		qFilters.add(getAppFilter());
		// needAdmin depends on the parent page's entity; the return skips the per-user permission
		// filter below.
		if (needAdmin()) {
			String appNumber = getView().getFormShowParameter().getAppId();
			qFilters.add(new QFilter("id", "in", MemberPermHelper.getDisModelAdmin(appNumber)));
			return;
		}
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		HasPermDimObjResult result = ModelUtil.getHasPermModel(app);
		// A null result adds no id restriction; only the application-type filter then applies.
		if (result != null) {
			if (result.hasAllDimObjPerm()) {
				return;
			}
			qFilters.add(new QFilter("id", "in", result.getHasPermDimObjs()));
		}

	}

	/**
	 * In FAR, models with apptype "3" or "2" are listed, and elsewhere "3" or "1", so apptype "3"
	 * rows appear in both applications. deleteModel relies on this split.
	 */
	private QFilter getAppFilter() {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		if (app == ApplicationTypeEnum.FAR) {
			return new QFilter("apptype", "in", Lists.newArrayList("3", "2"));
		} else {
			return new QFilter("apptype", "in", Lists.newArrayList("3", "1"));
		}

	}

	/**
	 * Looks the parent up with getViewNoPlugin using the parent page id; if there is no parent
	 * view, admin mode is off.
	 */
	private boolean needAdmin() {
		IFormView parentViewNoPlugin = getView()
				.getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		if (Objects.isNull(parentViewNoPlugin)) {
			return false;
		}
		return NEED_ADMIN_FORM.contains(parentViewNoPlugin.getEntityId());
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// When opened as a modal dialog, the list is forced into the grid view and no current
		// model is cached.
		if ("Modal".equals(getView().getFormShowParameter().getOpenStyle().getShowType().toString())) {
			BillList list = this.getControl(BILLSTAP);
			list.setDefaultView("gridview");
		} else {
			// Caches the current model id only if it is a valid long, so beforePackageData marks
			// no row when there is no current model.
			if (LongUtil.isvalidLong(this.getDMModelId())) {
				this.getPageCache().put("dmmodelid", String.valueOf(this.getDMModelId()));
			}
		}
	}

	/**
	 * The guide page, the model form and the admin-assignment form all refresh the list when they
	 * close, so new or changed rows show up.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "fidm_modelguide":
		case "fidm_model":
		case BTN_DISTRIBUTE:
			refreshBillList();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the selection after refreshing so later clicks cannot act on rows that may have
	 * changed or gone.
	 */
	private void refreshBillList() {
		BillList billList = this.getControl(BILLSTAP);
		billList.addSetFilterListener(this::setFilter);
		billList.refresh();
		billList.clearSelection();
	}

	/**
	 * Runs the permission, selection and admin checks in that order and returns the first
	 * non-empty message. For example, clicking delete with two rows selected fails at selectCheck,
	 * and adminCheck is never reached.
	 */
	private String itemClickCheck(String itemKey, ListSelectedRowCollection dys) {

		String errMsg = permCheck(itemKey);

		if (StringUtils.isNotEmpty(errMsg)) {
			return errMsg;
		}

		errMsg = selectCheck(itemKey, dys);
		if (StringUtils.isNotEmpty(errMsg)) {
			return errMsg;
		}

		errMsg = adminCheck(itemKey, dys);
		return errMsg;
	}

	/**
	 * Returns null for keys outside CHECK_ADMIN_KEY; otherwise the user must administer the single
	 * selected model in the current app.
	 */
	private String adminCheck(String itemKey, ListSelectedRowCollection dys) {
		if (!CHECK_ADMIN_KEY.contains(itemKey)) {
			return null;
		}
		String appNumber = getView().getFormShowParameter().getAppId();
		// Reading index 0 relies on selectCheck having already passed for the same key.
		Long primaryKeyValue = LongUtil.toLong(dys.get(0).getPrimaryKeyValue());
		return MemberPermHelper.isDiscModelAdmin(primaryKeyValue, appNumber) ? null :
			ResManager.loadKDString("您不是该体系管理员,无法操作。", "DiscModelListPlugin_23", "fi-bcm-formplugin",
					new Object[0]);
	}

	private String permCheck(String itemKey) {

		String permItemId = permItemMap.get(itemKey);
		if (StringUtils.isEmpty(permItemId)) {
			return null;
		}
		// Checks the current user against the app's fidm_model permission item; passing returns
		// null, meaning no error.
		if (PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
				AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), "fidm_model", permItemId)) {
			return null;
		}
		return ResManager.loadKDString("您没有此操作权限。", "DiscModelListPlugin_18", "fi-bcm-formplugin", new Object[0]);
	}

	private String selectCheck(String itemKey, ListSelectedRowCollection dys) {
		if (!CHECK_ITEM_KEY.contains(itemKey)) {
			return null;
		}

		if (CollectionUtils.isEmpty(dys)) {
			return ResManager.loadKDString("请选择具体行。", "DiscModelListPlugin_0", "fi-bcm-formplugin", new Object[0]);

		}

		// Both an empty selection and a selection of two or more rows are rejected with different
		// messages.
		if (dys.size() != 1) {
			return ResManager.loadKDString("只能选中一个体系。", "DiscModelListPlugin_1", "fi-bcm-formplugin", new Object[0]);

		}
		return null;

	}

	/**
	 * 单据列表按钮监听
	 */
	public void itemClick(ItemClickEvent evt) {

		// Selected rows are read before the check so that the validation and the action see the
		// same selection.
		String itemKey = evt.getItemKey();
		BillList billList = this.getControl(BILLSTAP);
		ListSelectedRowCollection dys = billList.getSelectedRows();

		String errMsg = itemClickCheck(itemKey, dys);

		if (!StringUtils.isEmpty(errMsg)) {
			getView().showErrorNotification(errMsg);
			return;
		}

		switch (itemKey) {
		case BTN_ADDNEW:
			// 打开新增页面
			openGuidePage();
			break;
		case BTN_ENABLE:
		case BTN_DISABLE:
			// btn_enable maps to status 1 and btn_disable to status 0, matching actionEnable's
			// parameter.
			actionEnable("btn_enable".equals(itemKey) ? 1 : 0);
			break;
		case BTN_DELETE:
			actionDelete();
			break;
		case BTN_DISTRIBUTE:
			// By this point the checks guarantee exactly one selected row that the user
			// administers.
			ListSelectedRow selectedRow = dys.get(0);
			String billId = selectedRow.getPrimaryKeyValue().toString();
			DynamicObject dy = QueryServiceHelper.queryOne("fidm_model", "model.name",
					new QFilter("id", "=", Long.valueOf(billId)).toArray());

			String modelName = dy.getString("model.name");
			QFBuilder modelPerm = new QFBuilder();
			modelPerm.add(new QFilter("fidmmodel.id", "=", Long.valueOf(billId)));
			modelPerm.add(new QFilter("app", "=", this.getBizAppId()));
			// The admin record is looked up by model and business app; if none exists, the admin
			// form cannot open, so an error is shown instead.
			DynamicObject perm = QueryServiceHelper.queryOne("bcm_modelperm", "id", modelPerm.toArray());
			if (Objects.isNull(perm)) {
				getView().showErrorNotification(
						ResManager.loadKDString("该体系没有管理员。", "DiscModelListPlugin_19", "fi-bcm-formplugin",
								new Object[0]));
				return;
			}
			Map<String, Object> openParameter = new HashMap<>();
			openParameter.put("formId", "bcm_modelperm");
			openParameter.put("pkId", perm.getString("id"));
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
			// Passes this list's entity number to the admin form under parentFormId; the form
			// opens in edit mode on the existing record and is captioned with the model name.
			showParameter.setCustomParam(PARENTFORMID, getBizEntityNumber());
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setCaption(String.format(ResManager.loadKDString("体系管理 - %s",
					"DiscModelListPlugin_21", "fi-bcm-formplugin", new Object[0]), modelName));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The callback id btn_distribute makes closedCallBack refresh the list when the admin
			// form closes.
			CloseCallBack closeCallBack = new CloseCallBack(this, "btn_distribute");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		default:

		}
	}

	/**
	 * Rewrites each page of rows before it is sent to the client: it fills the "iscurrent" label
	 * and the admin name column. The rows are collected into a new collection, then swapped back
	 * into the event's page data.
	 */
	public void beforePackageData(BeforePackageDataEvent e) {
		super.beforePackageData(e);
		DynamicObjectCollection result = new DynamicObjectCollection();
		String id = this.getPageCache().get("dmmodelid");
		IFormView parentView = getView().getParentView();
		Map<Long, String> adminMap;
		// The publish card content parent always looks up admins under the FAR app number;
		// otherwise the current business app is used.
		if (Objects.nonNull(parentView) && Objects.equals(parentView.getEntityId(), "far_publishcardcontent")) {
			adminMap = getFarAdminMap(e.getPageData());
		} else {
			adminMap = getAdminMap(e.getPageData());
		}
		// Only the row whose id equals the cached "dmmodelid" gets the current-model label. Any
		// other row that carries a leftover label is cleared, so at most one row shows it.
		for (DynamicObject obj : e.getPageData()) {
			if (Objects.equals(obj.getString("id"), id)) {
				obj.set("iscurrent", ResManager.loadKDString("当前体系", "DiscModelListPlugin_5", "fi-bcm-formplugin",
						new Object[0]));
			} else {
				if (StringUtils.isNotEmpty(obj.getString("iscurrent"))) {
					obj.set("iscurrent", "");
				}
			}
			// Models without an admin record get null, because the map has no entry for them.
			obj.set("adminname", adminMap.get(Long.valueOf(obj.getLong("id"))));
			result.add(obj);
		}
		e.getPageData().clear();
		e.getPageData().addAll(result);
	}

	/**
	 * Maps each model id on the page to one admin name. If a model has several admin records, the
	 * merge function keeps the first one met.
	 */
	private Map<Long, String> getAdminMap(DynamicObjectCollection pageData) {
		if (pageData.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		return MemberPermHelper.getDiscModelAdmin(ids, this.getBizAppId()).stream().collect(
				Collectors.toMap(k -> k.getLong("fidmmodel.id"), v -> getModelAdminUserName(v), (v1, v2) -> v1));
	}

	/**
	 * Same as getAdminMap, but always queries the FAR application, whatever the current app is.
	 */
	private Map<Long, String> getFarAdminMap(DynamicObjectCollection pageData) {
		if (pageData.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<Long> ids = pageData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		return MemberPermHelper.getDiscModelAdmin(ids, ApplicationTypeEnum.FAR.appnum).stream().collect(
				Collectors.toMap(k -> k.getLong("fidmmodel.id"), v -> getModelAdminUserName(v), (v1, v2) -> v1));
	}

	/**
	 * Null records or null names give an empty string, so the list cell is blank instead of
	 * failing.
	 */
	@SuppressWarnings("unchecked")
	private String getModelAdminUserName(DynamicObject modelPerm) {
		String nameStr = "";
		if (modelPerm == null) {
			return nameStr;// 如果体系权限对象为空则返回空串
		}
		Object name = modelPerm.get("username");
		if (name == null) {
			return nameStr;// 如果用户名为空则返回空串
		}
		// A multilingual name comes as a map and is turned into a LocaleString so its text for the
		// current locale can be used.
		if (name instanceof Map) {
			nameStr = LocaleString.fromMap((Map<String, String>) name).toString().trim();
		} else {
			nameStr = name.toString().trim();
		}
		return nameStr;
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> listColumns = args.getListColumns();
		for (IListColumn col : listColumns) {
			if (col.getListFieldKey().equals("iscurrent")) {
				col.getContext();
			}
		}
	}

	/**
	 * Removes the bcm_modelperm admin records of the given models, limited to the current app id,
	 * so the same model's admins in other apps are kept.
	 */
	private void deleteModelAdmin(Set<Object> ids) {
		String appId = this.getView().getFormShowParameter().getAppId();
		// 删除体系管理员
		QFBuilder modelAdmin = new QFBuilder();
		modelAdmin.add(new QFilter("fidmmodel", "in", ids));
		modelAdmin.add(new QFilter("app", "=", appId));
		DeleteServiceHelper.delete("bcm_modelperm", modelAdmin.toArray());

	}

	/**
	 * Runs the real delete only when the user confirmed the btn_delete prompt with Yes; any other
	 * answer does nothing.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		case BTN_DELETE:
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				BillList billList = this.getControl(BILLSTAP);
				// 保存选中项数据
				Set<Object> ids = new HashSet<>(10);
				// The selection is read again here, since the confirm box is asynchronous to
				// actionDelete.
				billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));

				// Stops without deleting if any dependent data exists; checkModelRelated has
				// already shown the reason.
				if (checkModelRelated(ids)) {
					return;
				}
				// 删除数据
				deleteModel(ids);
				// 刷新列表
				refreshBillList();
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PaperTemplateListPlugin_04",
						"fi-bcm-formplugin", new Object[0]));
			}
			break;
		default:

		}
	}

	/**
	 * Blocks deletion when the model is enabled (status not "0") or when any variable, dataset,
	 * template, chapter, report or component refers to the selected ids. The checks run in that
	 * order, and only the first match is reported.
	 */
	private boolean checkModelRelated(Set<Object> ids) {
		QFilter qFilter = new QFilter("model", "in", ids);
		DynamicObject dm = QueryServiceHelper.queryOne("fidm_model", "id,status",
				new QFilter("id", "in", ids).toArray());
		if (dm != null && !"0".equals(dm.getString("status"))) {
			getView().showTipNotification(ResManager.loadKDString("已启用体系不可删除！", "DiscModelListPlugin_26", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		if (QueryServiceHelper.exists("fidm_disc_variable", new QFilter[] { new QFilter("model", "in", ids) })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在变量，不可删除。", "DiscModelListPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else if (QueryServiceHelper.exists("fidm_dataset", new QFilter[] { new QFilter("discmodel", "in", ids) })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在数据集，不可删除。", "DiscModelListPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else if (QueryServiceHelper.exists("fidm_template", new QFilter[] { qFilter })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在模板，不可删除。", "DiscModelListPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else if (QueryServiceHelper.exists("fidm_chapter", new QFilter[] { qFilter })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在章节，不可删除。", "DiscModelListPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else if (QueryServiceHelper.exists("fidm_report", new QFilter[] { qFilter })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在报告，不可删除。", "DiscModelListPlugin_11", "fi-bcm-formplugin", new Object[0]));
			return true;
		} else if (QueryServiceHelper.exists("fidm_modulerepository", new QFilter[] { qFilter })) {
			getView().showTipNotification(
					ResManager.loadKDString("该体系下存在组件，不可删除。", "DiscModelListPlugin_9", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private void deleteModel(Set<Object> ids) {
		DynamicObject[] objs = BusinessDataServiceHelper.load("fidm_model", "id,apptype,",
				new QFilter[] { new QFilter("id", "in", ids) });

		// Groups the loaded models by apptype so that models shared by both applications ("3") are
		// handled apart from the others.
		Map<String, List<DynamicObject>> result = Arrays.stream(objs)
				.collect(Collectors.groupingBy(s -> s.getString("apptype")));
		List<DynamicObject> waitUpdate = new ArrayList<>(10);
		Set<Long> waitDelete = new HashSet<>(10);
		ApplicationTypeEnum application = getApplicationType();
		// A shared model is not deleted but detached from the current app. In FAR, "3" becomes
		// "1", which getAppFilter then hides from FAR but still shows elsewhere; outside FAR, "3"
		// becomes "2". For example, deleting a shared model from FAR leaves it as a non-FAR model.
		result.forEach((k, v) -> {
			if ("3".equals(k)) {
				if (ApplicationTypeEnum.FAR == application) {
					v.stream().forEach(s -> {
						s.set("apptype", "1");
						waitUpdate.add(s);
					});
				} else {
					v.stream().forEach(s -> {
						s.set("apptype", "2");
						waitUpdate.add(s);
					});
				}

			} else {
				// Models not shared by both apps are deleted outright, together with their
				// user-selection rows for this application.
				Set<Long> tagids = v.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
				waitDelete.addAll(tagids);
			}
		});
		// The model rows, the user selections and the admin records go in one transaction. A
		// failure marks it for rollback, is logged and thrown on, so neither the permission
		// cleanup nor the caller's success notice follows.
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete("fidm_model", new QFilter[] { new QFilter("id", "in", waitDelete) });
				DeleteServiceHelper.delete("bcm_userselect",
						new QFilter[] { new QFilter("dmmodel", "in", waitDelete),
								new QFilter("application", "=", application.index) });
				SaveServiceHelper.update(waitUpdate.toArray(new DynamicObject[] {}));
				deleteModelAdmin(ids);
			} catch (Exception ex) {
				tx.markRollback();
				LOGGER.error(ex.getMessage(), ex);
				throw new RuntimeException(ex);
			}
		}

		// 删除权限数据
		String apptype = this.getView().getFormShowParameter().getAppId();
		Long modelId = objs[0].getLong("id");
		// If any model was detached, the app-level permission cleanup runs; if models were only
		// deleted, only the user permission cleanup runs.
		if (!CollectionUtils.isEmpty(waitUpdate)) {
			BcmFunPermissionHelper.dmDeletePermByModelId(modelId, apptype);
		}
		else if (!CollectionUtils.isEmpty(waitDelete)) {
			BcmFunPermissionHelper.delDmPermUserByModelId(modelId);
		}
		// Role assignments are removed for the resolved app id in both cases.
		String appId = BcmFunPermissionHelper.getAppID(this.getView().getFormShowParameter().getAppId());
		BcmFunPermissionHelper.delDmPermUserRoleByModelId(modelId, appId);
	}

	/**
	 * 删除模型
	 */
	private void actionDelete() {
		// Runs the quick checks before asking for confirmation, so the user is not asked to
		// confirm a delete that would be refused anyway.
		BillList billList = this.getControl(BILLSTAP);
		if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要删除的体系。", "DiscModelListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 判断当前体系是否被选中
		boolean containCurrent = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues())
				.anyMatch(s -> Objects.equals(getDMModelId().toString(), s.toString()));
		// The model this page is working in, returned by getDMModelId, may not be deleted while it
		// is current.
		if (containCurrent) {
			getView().showTipNotification(
					ResManager.loadKDString("当前模型不可删除。", "DiscModelListPlugin_24", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 判断是否启用
		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_model", "id,status",
				new QFilter[] { new QFilter("id", "in", billList.getSelectedRows().getPrimaryKeyValues()) });
		// Any enabled row among the selection blocks the whole delete.
		if (dys.stream().anyMatch(dy -> dy.getBoolean("status"))) {
			getView().showTipNotification(
					ResManager.loadKDString("已启用的体系不可删除。", "DiscModelListPlugin_26", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The answer comes back to confirmCallBack under the callback id btn_delete.
		this.getView().showConfirm(
				ResManager.loadKDString("确认是否删除", "DiscModelListPlugin_14", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
	}

	/**
	 * 启用/禁用模型
	 * 
	 * @param status 1 启用，0 禁用
	 */
	private void actionEnable(int status) {
		BillList billList = this.getControl(BILLSTAP);
		ListSelectedRowCollection dys = billList.getSelectedRows();
		// Turns the numeric status into the string form that is compared with each model's stored
		// status.
		String enable = status == 0 ? "0" : "1";
		String msg = status == 0 ? ResManager.loadKDString("已禁用。", "PaperTemplateListPlugin_15", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("已启用。", "DiscModelListPlugin_25", "fi-bcm-formplugin", new Object[0]);
		// Loads the stored status of each selected model, keyed by id.
		Map<Long, DynamicObject> modelStatus = DiscModelService.getDiscModelStatus(dys.getPrimaryKeyValues());
		List<Long> primaryKeyValues = new ArrayList<>(dys.size());
		// Keeps only the models whose status would change. For example, enabling A (status "1")
		// and B (status "0") updates only B.
		for (Map.Entry<Long, DynamicObject> entry : modelStatus.entrySet()) {
			if (enable.equals(entry.getValue().getString("status"))) {
				continue;
			}
			primaryKeyValues.add(entry.getKey());
		}
		// If nothing would change, a tip says the models are already enabled or disabled, and no
		// update or refresh happens.
		if (status == 1) {
			if (primaryKeyValues.isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("体系已启用。", "DiscModelListPlugin_15", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		} else if (status == 0) {
			if (primaryKeyValues.isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("体系已禁用。", "DiscModelListPlugin_16", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// Status is written as the string "1" or "0" for the filtered ids; the list is then
		// refreshed to show the new state.
		DiscModelService.updateDiscModelStatus(status + "", primaryKeyValues.toArray());
		getView().showSuccessNotification(msg);
		refreshBillList();
	}

	/**
	 * 打开新增页面
	 */
	private void openGuidePage() {

		FormShowParameter formShowParameter = new FormShowParameter();
		String formId = "fidm_modelguide";
		formShowParameter.setFormId(formId);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Opens the guide page as a modal dialog; its callback id makes closedCallBack refresh the
		// list once the new model is created.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_modelguide"));
		getView().showForm(formShowParameter);
	}


	@Override
	public String getModelSign() {
		return "";
	}

}
