/*
 * Backs a chapter repository screen: the inherited catalog tree picks a chapter group, and the
 * chapter list on the right is re-queried by setFilter on every refresh. The focused node id, the
 * include-children checkbox and a search map kept as JSON in the page cache together decide which
 * chapters appear. Toolbar items delete, enable, disable, preview or refresh the selection.
 * Deletion is split between a confirm dialog and confirmCallBack. Row clicks and number hyperlinks
 * consult permission helpers to toggle buttons or to open the chapter editor as read-only, and
 * closedCallBack refreshes or opens previews when child forms close.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 * @description 章节资源库-左书签树，右章节明细列表
 *
 */
public class ChapterRepositoryListPlugin extends AbstractChapterTreePlugin {
	private static final String BILL_LIST_AP = "billlistap";
	private static final String SEARCHAP = "searchap";
	/**
	 * Page cache key for the JSON search map that the enter listener writes and setSearchFields
	 * reads back when the list is filtered.
	 */
	private static final String SEARCHMAPJSON = "searchMap";
	private static final String SEARCH_ALL = "all";
	private static final String SEARCH_NUMBER = "number";
	private static final String SEARCH_NAME = "name";
	private static final String FIELDNAME = "fieldName";
	private static final String VAL = "value";
	/**
	 * Page cache key for the focused catalog node id; getCatalogQFilter and refreshPermCache read
	 * it.
	 */
	private static final String FOCUS_NODE_ID = "focusnodeid";
	private static final String TREE_CHECK_BOX = "treecheckbox";
	private static final String CATALOG_TYPE = "catalogtype";
	/**
	 * Chapter entity number, used as the list's bill form, the load and delete target and the
	 * editor form id.
	 */
	private static final String ENTITY_NAME = "fidm_chapter";
	private static final String CATALOG_ENTITY_NAME = "fidm_chaptergroup";
	private static final String MODULEID = "moduleid";
	private static final String ISMODULEONLYREAD = "isModelOnlyRead";
	private static final String GROUP = "group";
	private static final String CALLBACKID_DEL_CONFIRM = "callbackid_del_confirm";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = getView().getControl(BILL_LIST_AP);
		// Row data is relabelled before packaging, number hyperlinks go to hyperLinkClick, and row
		// clicks drive button enablement.
		billList.addBeforePackageDataListener(this::setCatalogText);
		billList.addHyperClickListener(this::hyperLinkClick);
		billList.addListRowClickListener(this);
		Search se = getControl(SEARCHAP);
		// Turns the search box entries into a map keyed "all", "number" or "name". For example,
		// fieldName [number, name] with value ["A1"] becomes {"all":"A1"}. Only the first value of
		// each entry is kept, and a later entry with the same key overwrites an earlier one.
		se.addEnterListener(v -> {
			List<Map<String, Object>> searchFields = v.getSearchFields();
			Map<String, String> searMap = new HashMap<>(12);
			if (searchFields != null) {
				for (Map<String, Object> searchField : searchFields) {
					@SuppressWarnings("unchecked")
					List<String> fieldName = (List<String>) searchField.get(FIELDNAME);
					String key = null;
					// Each entry must carry a non-empty field name list; a single unrecognised
					// field name leaves key null and the entry is dropped.
					if (fieldName.size() >= 2) {
						key = SEARCH_ALL;
					} else {
						if (SEARCH_NUMBER.equals(fieldName.get(0))) {
							key = SEARCH_NUMBER;
						} else if (SEARCH_NAME.equals(fieldName.get(0))) {
							key = SEARCH_NAME;
						}
					}
					if (!Objects.isNull(key)) {
						@SuppressWarnings("unchecked")
						List<String> value = (List<String>) searchField.get(VAL);
						searMap.put(key, value.get(0));
					}
				}
			}
			// The map is stored even when empty, so clearing the box removes the search condition;
			// the selection is cleared before the refresh so rows filtered out do not stay
			// selected.
			getPageCache().put(SEARCHMAPJSON, SerializationUtils.toJsonString(searMap));
			billList.clearSelection();
			billList.refresh();
		});

		// Forces the list's bill form to the chapter entity when the view was opened as a list.
		if (getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
			parameter.setBillFormId(ENTITY_NAME);
		}
	}

	@Override
	public String getPageFormNumber() {
		return ENTITY_NAME;
	}

	@Override
	protected String getRootName() {
		return ResManager.loadKDString("章节分类", "ChapterRepositoryListPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	protected QFilter getCatalogTypeQFilter() {
		// The "far" app uses catalog type "2" and every other app "1"; this must agree with
		// getCatalogType below.
		if ("far".equals(getBizAppId())) {
			return new QFilter(CATALOG_TYPE, "=", "2");
		} else {
			return new QFilter(CATALOG_TYPE, "=", "1");
		}

	}

	@Override
	protected String getSelectFields() {
		return "id,name,number,parent,catalogtype";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a source model the method returns before super runs, so neither base
		// initialisation nor the model field is set up.
		DynamicObject model = getSourceModel();
		if (model == null) {
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		super.afterCreateNewData(e);
		// 初始化模型
		Long dmModelId = getDMModelId();
		this.getModel().setValue("model", dmModelId);
		// The model id is cached as a string under KEY_MODEL_ID so later page requests can read
		// it.
		this.getPageCache().put("KEY_MODEL_ID", dmModelId.toString());
		refreshBillList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Every property change is ignored when validator fails.
		if (!validator()) {
			return;
		}
		String key = e.getProperty().getName();
		if (key.equals(TREE_CHECK_BOX)) {
			refreshBillList();
		} else if (key.equals("model")) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

			// Re-selecting the same model (same primary key) is a no-op; if either side is null
			// the tree and list are rebuilt.
			if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
				return;
			}
			this.getPageCache().put("KEY_MODEL_ID", getDMModelId().toString());
			// 重新初始化左边树数据
			TreeView tree = getControl("catalog_tree");
			// All nodes are removed before initTree so nodes of the previous model do not stay in
			// the tree.
			tree.deleteAllNodes();
			initTree();
			refreshBillList();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!this.validator()) {
			return;
		}
		String key = evt.getItemKey();
		switch (key) {
		case "bar_delete":
			actionDelete();
			break;
		case "bar_enable":
			setStatus(true);
			break;
		case "bar_disable":
			setStatus(false);
			break;
		case "bar_preview":
			// Preview needs exactly one selected chapter; when the helper returns null nothing
			// further happens.
			DynamicObject[] tempObjs1 = getSelectedTempDynaObjs(
					ResManager.loadKDString("请选择具体行。", "ChapterRepositoryListPlugin_1", "fi-bcm-formplugin"));
			if (tempObjs1 != null) {
				if (tempObjs1.length > 1) {
					getView().showTipNotification(ResManager.loadKDString("只能选择一个“章节”。",
							"ChapterRepositoryListPlugin_14", "fi-bcm-formplugin"));
					return;
				}
				DesignChapterHelper.previewModule(this, getView(), getDMModelId(), tempObjs1[0].getLong("id"));
			}
			break;
		case "bar_refresh":
			// The tree is refreshed first so the focused node's permissions are re-cached against
			// current nodes before the list reloads.
			this.refrushTree();
			this.refreshPermCache();
			this.refreshBillList();
			break;
		}
	}

	/**
	 * 刷新缓存
	 */
	private void refreshPermCache() {
		// Drops the cached read-only list and re-caches the permission of the focused node, then
		// re-enables the buttons until a row click narrows them again.
		this.getPageCache().remove("readOnlyList");
		cacheTreeNodePerm(this.getPageCache().get(FOCUS_NODE_ID));
		controlButtonEnable(Boolean.TRUE);

	}

	/**
	 * 删除前判断是否有选择的行，有选择则提示用户确认是否删除，无选中则提示选择需要删除的数据
	 */
	private void actionDelete() {
		Object[] selectedIds = getSelectedIds();
		if (selectedIds == null || selectedIds.length == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择需要删除的数据。", "ChapterRepositoryListPlugin_18", "fi-bcm-formplugin"));
			return;
		}
		// No data is removed here; confirmCallBack calls actionDeleteResult only when the user
		// answers Yes under this callback id.
		getView().showConfirm(ResManager.loadKDString("确认是否删除？", "ChapterRepositoryListPlugin_4", "fi-bcm-formplugin"),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DEL_CONFIRM, this));
	}

	/**
	 * Re-reads every selected row, skipping with a tip any row already gone or still enabled, then
	 * deletes the rest in one call. For example, with three rows selected, one already deleted and
	 * one enabled, one chapter is removed and the tip reports 1. The list is refreshed even when
	 * nothing was deleted.
	 */
	private void actionDeleteResult() {
		String msg = "";
		BillList billList = getView().getControl(BILL_LIST_AP);
		List<Long> ids = new ArrayList<>(2);
		for (ListSelectedRow row : billList.getSelectedRows()) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), ENTITY_NAME);
			if (dynamicObject == null) {
				msg = String.format(ResManager.loadKDString("%s已删除，请刷新列表数据后再操作。", "ChapterRepositoryListPlugin_19",
						"fi-bcm-formplugin"), row.getName());
				getView().showTipNotification(msg);
				continue;
			} else {
				msg = checkActionDelete(dynamicObject.getLong("id"));
				if (!StringUtils.isEmpty(msg)) {
					getView().showTipNotification(msg);
					continue;
				}
			}
			ids.add(dynamicObject.getLong("id"));
		}
		if (ids.size() > 0) {
			QFilter filter = new QFilter("id", "in", ids);
			DeleteServiceHelper.delete(ENTITY_NAME, filter.toArray());
			// Permission class rows whose entityid matches the deleted chapters in the current
			// model are removed together with the chapters.
			QFilter permFilter = new QFilter("entityid", "in", ids);
			permFilter.and(new QFilter("fidmmodel", "=", getModelId()));
			DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[] { permFilter });
			msg = String.format(
					ResManager.loadKDString("成功删除%s条数据。", "ChapterRepositoryListPlugin_20", "fi-bcm-formplugin"),
					ids.size());
			getView().showSuccessNotification(msg);
		}
		refreshBillList();

	}

	private String checkActionDelete(Long copyFromId) {
		String msg = "";
		DynamicObject copyFrom = QueryServiceHelper.queryOne(ENTITY_NAME, "id,number,enable,name",
				new QFilter("id", "=", copyFromId).toArray());
		if (copyFrom == null) {
			return msg;
		}
		String copyFromName = copyFrom.getString("name");
		// Any enable flag other than "0" (disabled, as setStatus writes it) blocks deletion; a
		// chapter that no longer exists yields an empty message and is not blocked here.
		if (!"0".equals(copyFrom.getString("enable"))) {
			msg = String.format(
					ResManager.loadKDString("章节【%s】已启用，不可删除。", "ChapterRepositoryListPlugin_26", "fi-bcm-formplugin"),
					copyFromName);
			return msg;
		}
		return msg;
	}

	/**
	 * Enables or disables every selected chapter ("1" or "0"). If any chapter is already in the
	 * target state, a tip is shown and nothing is saved, because the values set earlier in the
	 * loop are only in memory. For example, enabling A (disabled) and B (enabled) sets A in
	 * memory, hits B, and returns without saving.
	 */
	private void setStatus(boolean status) {
		DynamicObject[] tempObjs = getSelectedTempDynaObjs(
				ResManager.loadKDString("请选择具体行。", "ChapterRepositoryListPlugin_1", "fi-bcm-formplugin"));
		boolean repeat = false;
		if (tempObjs != null) {
			for (DynamicObject tempObj : tempObjs) {
				if (status && Objects.equals(tempObj.get("enable"), "1")) {
					getView().showTipNotification(ResManager.loadKDString("该章节已经是启用状态。",
							"ChapterRepositoryListPlugin_5", "fi-bcm-formplugin", new Object[0]));
					repeat = true;
					break;
				} else if (!status && Objects.equals(tempObj.get("enable"), "0")) {
					getView().showTipNotification(ResManager.loadKDString("该章节已经是禁用状态。",
							"ChapterRepositoryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
					repeat = true;
					break;
				}
				// The same "1"/"0" values are what checkActionDelete compares against when
				// deciding whether a chapter may be deleted.
				tempObj.set("enable", status ? "1" : "0");
			}
			if (repeat) {
				return;
			}
			SaveServiceHelper.save(tempObjs);
			if (status) {
				getView().showSuccessNotification(
						ResManager.loadKDString("启用成功。", "ChapterRepositoryListPlugin_6", "fi-bcm-formplugin"));
			} else {
				getView().showSuccessNotification(
						ResManager.loadKDString("禁用成功。", "ChapterRepositoryListPlugin_7", "fi-bcm-formplugin"));
			}
			refreshBillList();
		}
	}

	/**
	 * 验证是否有选择的行
	 * 
	 * @return 返回所有选中的ID
	 */
	private Object[] getSelectedIds() {
		// Returns the primary keys of the selected rows, or shows a tip and returns null when no
		// row is selected.
		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		if (billList.getSelectedRows().size() == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择具体行。", "ChapterRepositoryListPlugin_1", "fi-bcm-formplugin"));
			return null;
		}
		return billList.getSelectedRows().getPrimaryKeyValues();

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// "moduleEdit" is the callback registered by showModuleEdit; the list is always refreshed,
		// but success is reported only when the editor returned data, and the method stops there.
		if ("moduleEdit".equals(actionId)) {
			refreshBillList();
			if (Objects.nonNull(returnData)) {
				getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "fi-bcm-formplugin"));
			}
			return;
		}

		if ("fidm_modulerepository".equals(actionId) && Objects.nonNull(returnData)) {
			getView().showSuccessNotification(
					ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "fi-bcm-formplugin"));
		}

		// The returned data is a serialized string; it is decoded with ObjectSerialUtil before the
		// module preview opens.
		if ("far_module_param".equals(actionId) && Objects.nonNull(returnData)) {
			// 打开模块预览
			AnalysisServiceHelper.openPreviewModuleView(this, getDMModelId(),
					(String) ObjectSerialUtil.deSerializedBytes(returnData.toString()), "");
		}
		// The first selected row's name becomes the preview name, falling back to "component" when
		// nothing is selected.
		if ("fidm_report_preview".equals(actionId) && returnData != null) {
			String moduleName = "component";
			BillList billList = getView().getControl(BILL_LIST_AP);
			if (billList.getSelectedRows().size() > 0) {
				moduleName = billList.getSelectedRows().get(0).getName();
			}
			String docUrl = (String) deSerializedBytes(returnData.toString());
			DisclosurePageJumpHelper.previewByUrl(getView(), getDMModelId(), moduleName, docUrl);
		}

		// A closed form whose action id equals the chapter entity number only triggers a tree
		// refresh.
		if (ENTITY_NAME.equals(actionId)) {

			refrushTree();
			return;
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		switch (callBackId) {
		case CALLBACKID_DEL_CONFIRM:
			// Only a Yes answer runs the deletion; any other result just closes the dialog.
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				actionDeleteResult();
			}
			break;
		}

	}

	@Override
	public String getBizEntityNumber() {
		return ENTITY_NAME;
	}

	@Override
	protected String getEntryEntity() {
		return ENTITY_NAME;
	}

	@Override
	protected String getCatalogType() {
		String bizAppId = getBizAppId();
		if ("far".equals(bizAppId)) {
			return "2";

		}
		return "1";
	}

	@Override
	protected void refreshBillList() {
		BillList billList = getView().getControl(BILL_LIST_AP);
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Rebuilt on each list refresh: the current model's chapters, excluding group 0, limited
		// to the focused catalog and then by the search map, ordered by sequence then number.
		QFilter filter = new QFilter("model", "=", getDiscModelId());

		filter.and(new QFilter(GROUP, "!=", 0));
		getCatalogQFilter(filter);
		setSearchFields(filter);

		e.setCustomQFilters(Collections.singletonList(filter));
		e.setOrderBy("sequence asc,number asc");
	}

	private void getCatalogQFilter(QFilter filter) {
		// With no focused node the always-false condition "1 != 1" is added, so the list shows no
		// rows.
		String nodeId = getPageCache().get(FOCUS_NODE_ID);
		if (nodeId != null) {
			QFilter qFilter1 = new QFilter(GROUP, "=", LongUtil.toLong(nodeId));
			// The checkbox value must be non-null here, since toString is called on it directly.
			boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
			if (isallchild) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils
						.fromJsonString(getPageCache().get("treelist"), List.class);
				List<String> list = new ArrayList<>(16);
				// Descendant ids are collected from the tree list cached under "treelist". For
				// example, node 10 with children 11 and 12 gives group = 10 or group in (11, 12).
				queryAllChildNodeList(nodeId, treeList, list);
				if (list.size() > 0) {
					qFilter1.or(GROUP, "in", LongUtil.toLongList(list));
				}
			}
			filter.and(qFilter1);
		} else {
			filter.and(new QFilter("1", "!=", 1));
		}

	}

	/**
	 * Display-only relabelling: a group named "root" in any case is shown with the localised
	 * category label instead.
	 */
	private void setCatalogText(BeforePackageDataEvent e) {
		String categoryText = ResManager.loadKDString("章节分类", "ChapterRepositoryListPlugin_0", "fi-bcm-formplugin");
		for (DynamicObject object : e.getPageData()) {
			if (object.getDataEntityType().getProperties().contains(GROUP)
					&& "root".equalsIgnoreCase(object.getString(GROUP + ".name"))) {
				object.set(GROUP + ".name", categoryText);
			}
		}
	}

	// 列表点击事件。主要用于控制按钮的可用性。
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = getView().getControl(BILL_LIST_AP);
		// With rows selected and the focused tree node not flagged "true" in "treenodeperm",
		// buttons are disabled if any selected chapter's group is read-only. Otherwise the buttons
		// are disabled if any selected chapter is among the read-only ids the permission map holds
		// under "2".
		if (billList.getSelectedRows().size() > 0 && !StringUtil.equals("true", getPageCache().get("treenodeperm"))) {
			Object[] selectNodeIds = billList.getSelectedRows().getPrimaryKeyValues();
			String moduleSelectField = new StringBuilder().append("id").append(',').append(GROUP).toString();
			QFBuilder moduleFilter = new QFBuilder();
			moduleFilter.add("id", "in", selectNodeIds);
			DynamicObject[] modules = BusinessDataServiceHelper.load(ENTITY_NAME, moduleSelectField,
					moduleFilter.toArray());
			Set<String> cataLogIds = new HashSet<>(modules.length);
			for (DynamicObject module : modules) {
				String cataLogId = module.getString(GROUP + ".id");
				cataLogIds.add(cataLogId);
			}
			boolean isCatalogOnlyRead = isNodeReadOnly(cataLogIds);
			if (!isCatalogOnlyRead) {
				List<Long> readOnlyPerms = new ArrayList<>();
				// Key "2" is the same value that getHyperLinkSelectModulePerm treats as read-only
				// for a single chapter.
				readOnlyPerms.addAll(PermClassEntityHelper.getDiscPermissionMap(ENTITY_NAME, getModelId(), getUserId(),
						getView().getFormShowParameter().getAppId()).get("2"));
				// Buttons are enabled first and switched off only when a read-only chapter is
				// found in the selection.
				controlButtonEnable(Boolean.TRUE);
				for (DynamicObject module : modules) {
					Long moduleId = module.getLong("id");
					if (readOnlyPerms.contains(moduleId)) {
						controlButtonEnable(Boolean.FALSE);
						break;
					}
				}
			} else {
				controlButtonEnable(Boolean.FALSE);
			}
		} else if (billList.getSelectedRows().size() == 0 || StringUtil.equals("true", getPageCache().get("treenodeperm"))) {
			if (billList.getSelectedRows().size() != 0 && StringUtil.equals("true", getPageCache().get("treenodeperm"))) {
				controlButtonEnable(Boolean.FALSE);
			} else {
				controlButtonEnable(Boolean.TRUE);
			}
		}

	}

	@Override
	public void checkPerm(String opkey) {
		// These operations are refused whenever "categoryReadOnly" has any value in the page
		// cache; all other keys fall through to the base check.
		if ((opkey.equals("btn_addnew") || opkey.equals("btn_modify") || opkey.equals("btn_delete")
				|| opkey.equals("btn_up") || opkey.equals("btn_down")) && getPageCache().get("categoryReadOnly") != null) {
			throw new KDBizException(ResManager.loadKDString("当前章节分类您仅有“只读”权限，不能进行此操作。",
					"ChapterRepositoryListPlugin_9", "fi-bcm-formplugin", new Object[0]));
		} else {
			super.checkPerm(opkey);
		}
	}

	@Override
	protected String getCatalogEntryEntity() {
		return CATALOG_ENTITY_NAME;
	}

	/**
	 * 设置列表搜索条件
	 * 
	 * @param qFilter
	 */
	private void setSearchFields(QFilter qFilter) {
		// Only one condition is applied, with "all" taking precedence over "number" and "number"
		// over "name"; a missing or empty map adds nothing.
		String searchMap = getPageCache().get(SEARCHMAPJSON);
		Map<String, String> searchFileds = null;
		if (searchMap != null) {
			searchFileds = (Map<String, String>) SerializationUtils.fromJsonString(searchMap, Map.class);
		}
		if (Objects.isNull(searchFileds) || searchFileds.isEmpty()) {
			return;
		}
		String all = searchFileds.get(SEARCH_ALL);
		String number = searchFileds.get(SEARCH_NUMBER);
		String name = searchFileds.get(SEARCH_NAME);
		if (all != null) {
			// 全部
			QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", getSearchTextField(all));
			QFilter qFilter2 = new QFilter(SEARCH_NAME, "like", getSearchTextField(all));
			// For "all", the text must match number or name, and that disjunction is ANDed onto
			// the list filter.
			QFilter or = qFilter1.or(qFilter2);
			qFilter.and(or);
		} else if (number != null) {
			QFilter qFilter1 = new QFilter(SEARCH_NUMBER, "like", getSearchTextField(number));
			qFilter.and(qFilter1);
		} else if (name != null) {
			QFilter qFilter1 = new QFilter(SEARCH_NAME, "like", getSearchTextField(name));
			qFilter.and(qFilter1);
		}
	}

	private String getSearchTextField(String tx) {
		// Wraps the text for a contains match, e.g. "A1" becomes "%A1%".
		return "%" + tx + "%";
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the list's default hyperlink handling so only the listener registered in
		// initialize reacts to link clicks.
		args.setCancel(true);
	}

	/**
	 * 点击编码进入章节设计
	 * 
	 * @param arg
	 */
	public void hyperLinkClick(HyperLinkClickEvent arg) {
		// Only the number column opens the editor, and the row's primary key must be a Long.
		if (arg.getFieldName().equals("number")) {
			ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) arg).getCurrentRow();
			showModuleEdit((Long) currentRow.getPrimaryKeyValue());
		}
	}

	/**
	 * 打开章节设计
	 * 
	 * @param moduleId
	 */
	private void showModuleEdit(Long moduleId) {
		// Opens the chapter editor modally in edit status for the given chapter, passing the model
		// ids and a "true"/"false" read-only flag; closing it returns through the "moduleEdit"
		// callback.
		BaseShowParameter bs = new BaseShowParameter();
		bs.setFormId(ENTITY_NAME);
		bs.getOpenStyle().setShowType(ShowType.Modal);
		bs.setCustomParam(MODULEID, moduleId);
		bs.setCustomParam("KEY_MODEL_ID", this.getDMModelId());
		bs.setCustomParam("dmmodelid", this.getDMModelId());
		bs.setCustomParam(ISMODULEONLYREAD, getHyperLinkSelectModulePerm(moduleId));
		bs.setCustomParam("chapter_operate", "saveas");
		bs.setPkId(moduleId);
		bs.setStatus(OperationStatus.EDIT);
		bs.setCloseCallBack(new CloseCallBack(this, "moduleEdit"));
		getView().showForm(bs);
	}

	/**
	 * 获取超链点击的用户权限
	 * 
	 * @param moduleId
	 * @return
	 */
	private String getHyperLinkSelectModulePerm(Long moduleId) {
		// The result is "true" when the user's single permission on the chapter is "2" or when the
		// chapter's catalog node is read-only, and "false" otherwise.
		DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache(moduleId, ENTITY_NAME);
		Boolean isCataLogOnlyRead = isNodeReadOnly(module.getString(GROUP + ".id"));
		String perm = PermClassEntityHelper.getSingleDiscPermission(ENTITY_NAME, moduleId, getModelId(), getUserId(),
				"fidmmodel", getView().getFormShowParameter().getAppId());

		return (StringUtil.equals("2", perm) || isCataLogOnlyRead) ? Boolean.TRUE.toString()
				: Boolean.FALSE.toString();
	}
}
