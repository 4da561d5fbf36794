/*
 * Backs the form for a theme analysis record in a DM model. On a new record the user picks boards
 * from a multi-select template list, and they become rows of the board_list entry. A board's
 * default parameters can be edited in a modal form, and the returned maps are merged into the page
 * cache under param_cache. Save first checks the read-only "perm" parameter and the number, then
 * either updates the existing header (editData) or creates the header, one board record per row
 * and publish logs in a single transaction (addData). After a successful save the form returns the
 * id to its parent and closes.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisPublishLogServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ThemeAnalysisPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {

	private static final String MODEL = "model";
	private static final String PERMCLASS = "permclass";
	private static final String FIDMMODEL = "fidmmodel";
	public static final String OPERATION = "operation";
	public static final String ADDNEW = "addnew";
	public static final String EDIT = "edit";
    private static final String BTN_SAVE = "btn_save";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_PARAM_EDIT = "btn_param_edit";
    private static final String BOARD_LIST = "board_list";
    /**
     * Page cache key for a JSON map from board id to that board's serialized parameter JSON.
     * closedCallBack writes it and getParamMap reads it.
     */
    private static final String PARAM_CACHE = "param_cache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Limits the permission class F7 to the classes of the current DM model and business app.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), this.getDMModelId(),
				FIDMMODEL, this.getBizAppId());
		// btn_save is a plain button handled in click, while toolbar items arrive through
		// itemClick.
		this.addClickListeners(BTN_SAVE);
		this.addItemClickListeners(ADVCONTOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long dmModelId = this.getDmModelId();
		// Defaults the model field to the dmmodelid custom parameter. This is null when the caller
		// did not pass one.
		this.getModel().setValue(MODEL, dmModelId);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.setCSLSchemeF7Visiable(e);
		// An id that is null or "0" means the record is unsaved. Only then is the board management
		// area shown, because boards are only created by addData.
		if (!Objects.isNull(this.getValue("id")) && !"0".equals(this.getValue("id").toString())) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "analysismanageflex" });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "analysismanageflex" });
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (BTN_ADD.equals(key)) {
			this.addBoard();
		}
		if (BTN_PARAM_EDIT.equals(key)) {
			EntryGrid entryGrid = (EntryGrid) this.getControl(BOARD_LIST);
			int[] selectRows = entryGrid.getSelectRows();
			// Throws unless exactly one row is selected, so selectRows[0] below exists.
			this.checkSelectedRow(selectRows);
			DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
			// The selected index is used directly as the position in the entry's data entities.
			DynamicObject dataEntity = dataEntitys[selectRows[0]];
			this.openParamEditForm(dataEntity.getLong("boardid"), dataEntity.getString("boardname"));
		}
	}

	private void openParamEditForm(Long id, String name) {
		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "far_param_edit");
		openParameter.put("pkId", id.toString());
		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		Long modelId = this.getDmModelId();
		formShowParameter.setCustomParam("dmmodelid", modelId);
		formShowParameter.setCustomParam("boardid", id);
		// Cache keys are board ids as strings, since JSON object keys deserialize as strings, so
		// the lookup uses id.toString().
		String paramEdit = this.getParamMap().get(id.toString());
		// With nothing cached for this board, defaults are built from the dimList of the query
		// config of the board's default chapter. addData uses the same derivation when no
		// parameters were edited.
		if (StringUtils.isEmpty(paramEdit)) {
			Long chapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, id);
			Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(modelId, modelId, chapterId, false);
			Map<String, Object> defaultparamData = AnalysisServiceHelper
					.getDefaultparamData(((JSONObject) dataInit.get("queryConfig")).getJSONArray("dimList"));
			formShowParameter.setCustomParam("param_edit", defaultparamData);
		} else {
			formShowParameter.setCustomParam("param_edit",
					SerializationUtils.fromJsonString(paramEdit, Map.class));
		}
		formShowParameter.setCustomParam("model_type", this.getDMModel().getString("modeltype"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(name);
		// The "far_themeanalysis" action id sends the returned parameter map to the merge branch
		// of closedCallBack.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "far_themeanalysis"));
		this.getView().showForm(formShowParameter);
	}

	private Map<String, String> getParamMap() {
		String paramStr = this.getPageCache().get(PARAM_CACHE);
		if (StringUtils.isEmpty(paramStr)) {
			// The empty map is immutable, and callers only read from it.
			return Collections.emptyMap();
		}
		return SerializationUtils.fromJsonString(paramStr, Map.class);
	}

	private void checkSelectedRow(int[] selectRows) {
		if (selectRows.length == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请选中看板。", "ThemeAnalysisPlugin_3", "fi-bcm-formplugin", new Object[0]));
		} else if (selectRows.length != 1) {
			throw new KDBizException(
					ResManager.loadKDString("只能选择一条数据。", "ThemeAnalysisPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTN_SAVE.equals(key)) {

			String msg = this.checkAnalysisPerm();
			if (!StringUtil.isEmptyString(msg)) {
				this.getView().showTipNotification(msg);
				return;
			}

			if (!Objects.isNull(this.getValue("id")) && !"0".equals(this.getValue("id").toString())) {
				this.editData();
			} else {
				this.addData();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
		case "fidm_template":
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			// Null return data means the list dialog closed without a selection, so no rows are
			// added.
			if (Objects.nonNull(selectedRows)) {
				List<Long> selectedValues = new ArrayList<>(2);
				for (ListSelectedRow row : selectedRows) {
					selectedValues.add(LongUtil.toLong(row.getPrimaryKeyValue()));
				}
				this.addRows(selectedValues);
			}
			break;
		case "far_themeanalysis":
			if (Objects.isNull(returnData)) {
				return;
			}
			// The first returned map is stored as is. Later returns are merged key by key, so
			// editing board B keeps board A's cached parameters, while editing A again overwrites
			// its entry.
			String paramStr = this.getPageCache().get(PARAM_CACHE);
			if (StringUtils.isEmpty(paramStr)) {
				this.getPageCache().put(PARAM_CACHE, SerializationUtils.toJsonString(returnData));
				break;
			}
			Map<Long, String> paramMap = SerializationUtils.fromJsonString(paramStr, Map.class);
			Map<Long, String> returnMap = (Map<Long, String>) returnData;
			for (Map.Entry<Long, String> entry : returnMap.entrySet()) {
				paramMap.put(entry.getKey(), entry.getValue());
			}
			this.getPageCache().put(PARAM_CACHE, SerializationUtils.toJsonString(paramMap));
			break;
		default:
			break;
		}
	}

	private void addRows(List<Long> selectedValues) {
		String selectFields = "id,name,number";
		QFilter fmodelid = new QFilter(MODEL, "=", this.getDmModelId());
		// Re-queries the selected templates within the current model. Rows come out ordered by
		// template sequence, not by selection order.
		QFilter fid = new QFilter("id", "in", selectedValues);
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_template", selectFields,
				new QFilter[] { fmodelid, fid }, "sequence");
		// New rows are appended after any existing rows while the model is in init mode, and the
		// grid is then refreshed explicitly with updateView.
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(new String[] {});
		// Fields must be added in the same order as the values in each addRow array: boardid,
		// boardname, boardnumber.
		vs.addField("boardid", new Object[0]);
		vs.addField("boardname", new Object[0]);
		vs.addField("boardnumber", new Object[0]);
		for (DynamicObject item : dcs) {
			vs.addRow(new Object[] { item.getLong("id"), item.getString("name"), item.getString("number") });
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(BOARD_LIST, vs);
		this.getModel().endInit();
		this.getView().updateView(BOARD_LIST);
	}

	public Long getDmModelId() {
		Long modelId = null;
		// Returns null when the dmmodelid parameter is absent, otherwise its string form parsed by
		// LongUtil.
		Object temp = this.getFormCustomParam("dmmodelid");
		if (Objects.nonNull(temp)) {
			modelId = LongUtil.toLong(temp.toString());
		}
		return modelId;
	}

	public void addBoard() {
		String selectFields = "id";
		QFilter fmodelid = new QFilter(MODEL, "=", this.getDmModelId());
		// Collects the catalogs of the current model whose catalog type matches the business app.
		// Only templates in those catalogs can be picked.
		QFilter ftype = DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(this.getBizAppId());
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "fidm_tmplcatalog",
				selectFields, new QFilter[] { fmodelid, ftype }, "sequence");
		List<Long> catelogIds = new ArrayList<>(2);
		for (DynamicObject item : dcs) {
			catelogIds.add(item.getLong("id"));
		}
		// Opens a multi-select list of templates through bos_listf7, and its selection comes back
		// to closedCallBack under "fidm_template".
		ListShowParameter lsp = ShowFormHelper.createShowListForm("fidm_template", true);
		lsp.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
		lsp.setHasRight(true);
		lsp.setCaption(ResManager.loadKDString("分析设计", "ThemeAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
		lsp.setFormId("bos_listf7");
		lsp.setBillFormId("fidm_template");
		lsp.setMultiSelect(true);
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter(MODEL, "=", this.getDMModelId()));
		// Only templates of this model with status true, and in the collected catalogs, are
		// listed.
		qFilters.add(new QFilter("status", "=", true));
		qFilters.add(new QFilter("templatecatalog", "in", catelogIds));
		lsp.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
		this.getView().showForm(lsp);
	}

	/**
	 * 校验编码
	 */
	private boolean validateNumber() {
		// An empty number skips the format checks, but the duplicate query below still runs with
		// it.
		String number = (String) this.getValue("number");
		if (StringUtils.isNotEmpty(number)) {
			// The first character may not be an underscore, and only letters, digits, '-', '_' and
			// '.' are allowed. For example "a.b-1" passes and "_a" fails. ".a", "-a" and "a..b"
			// match the pattern but are rejected by the extra check below.
			String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(number);
			String showMsg = String.format(
					ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"ThemeAnalysisPlugin_0", "fi-bcm-formplugin", new Object[0]),
					number);
			if (!matcher.matches()) {
				this.getView().showErrorNotification(showMsg);
				return false;
			} else if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
				// 特异字符校验
				this.getView().showErrorNotification(showMsg);
				return false;
			}
		}
		Long pkId = null;
		// The primary key is known only when the view was opened with a BillShowParameter.
		// Otherwise pkId stays null and the current record is not excluded from the count.
		if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
			pkId = LongUtil.toLong(((BillShowParameter) this.getView().getFormShowParameter()).getPkId());
		}
		// Assumes the model field is filled, either by afterCreateNewData or by the loaded record.
		Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
		QFilter filter = new QFilter(MODEL, "=", Objects.nonNull(modelId) ? modelId : 0L);
		filter.and("number", "=", number);
		if (Objects.nonNull(pkId)) {
			filter.and("id", "!=", pkId);
		}
		// Counts theme analyses in the same model with the same number, excluding the current pk
		// when it is known.
		int count = QueryServiceHelper.queryOne("far_themeanalysis", "count(id) num", new QFilter[] { filter })
				.getInt("num");
		// Outside the "edit" operation any hit is a duplicate. In edit mode the match is fetched
		// and rejected only if its id differs from pkId: for pkId 100 and a match with id 200, the
		// check fails.
		if (count > 0 && !"edit".equals(this.getFormCustomParam(OPERATION))) {
			this.getView().showErrorNotification(String.format(ResManager
					.loadKDString("%s: “编码” 已存在。", "ThemeAnalysisPlugin_1", "fi-bcm-formplugin", new Object[0]), number));
			return false;
		} else if (count > 0 && "edit".equals(this.getFormCustomParam(OPERATION))) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("far_themeanalysis", "id", new QFilter[] { filter });
			Long id = dynamicObject.getLong("id");
			if (!Objects.equals(pkId, id)) {
				this.getView().showErrorNotification(String.format(ResManager
						.loadKDString("%s: “编码” 已存在。", "ThemeAnalysisPlugin_1", "fi-bcm-formplugin", new Object[0]), number));
				return false;
			}
		}
		return true;
	}

	/**
	 * 修改
	 */
	private void editData() {
		if (!this.validateNumber()) {
			return;
		}
		long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
		boolean isSuccess = false;
		// The pre-generated id is kept only on the new-record branch. For an existing record it is
		// replaced by the current id, which is also what gets returned to the parent.
		long id = GlobalIdUtil.genGlobalLongId();
		try (TXHandle tx = TX.required()) {
			try {
				DynamicObject newMyAnalysis = null;
				if (!Objects.isNull(this.getValue("id")) && !"0".equals(this.getValue("id").toString())) {
					id = LongUtil.toLong(this.getValue("id"));
					QFilter filter = new QFilter(MODEL, "=", modelId);
					filter.and("id", "=", id);
					String selctFields = "id,number,name,description,modifier,modifytime,permclass";
					// Loads only the fields that are overwritten below, so the save touches just
					// the header fields.
					newMyAnalysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", selctFields,
							new QFilter[] { filter });
				} else {
					newMyAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
					newMyAnalysis.set("id", id);
					newMyAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
					newMyAnalysis.set(MODEL, this.getValue(MODEL));
					newMyAnalysis.set("createtime", TimeServiceHelper.now());
					newMyAnalysis.set("creator", RequestContext.get().getCurrUserId());
					newMyAnalysis.set("status", this.getValue("status"));
					newMyAnalysis.set("enable", this.getValue("enable"));
				}
				DynamicObject permclass = (DynamicObject) this.getValue(PERMCLASS);
				// An empty permission class field clears the stored permission class.
				newMyAnalysis.set(PERMCLASS, Objects.isNull(permclass) ? null : permclass.get("id"));
				newMyAnalysis.set("number", this.getValue("number"));
				newMyAnalysis.set("name", this.getValue("name"));
				newMyAnalysis.set("description", this.getValue("description"));
				newMyAnalysis.set("modifier", RequestContext.get().getCurrUserId());
				newMyAnalysis.set("modifytime", TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[] { newMyAnalysis });
				// Saves the permission class mapping from the form's data entity inside the same
				// transaction as the header.
				PermClassEntityHelper.saveDiscPermClass(this.getModel().getDataEntity(), FIDMMODEL, this.getBizAppId());
				isSuccess = true;
			} catch (Exception e1) {
				this.getView().showErrorNotification(e1.getMessage());
				tx.markRollback();
			}
		}
		if (isSuccess) {
			// Clears the changed flag before returning the id and closing, so the view treats the
			// data as saved.
			this.getModel().setDataChanged(false);
			this.returnDataToParent(id);
			this.getView().close();
		}
	}

	private void addData() {
		if (!this.validateNumber()) {
			return;
		}
		// id是其它表的外键生成，不得只能先单独生成
		long themeanalysisId = GlobalIdUtil.genGlobalLongId();
		Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong("id");
		DynamicObjectCollection boardList = this.getModel().getEntryEntity(BOARD_LIST);
		List<DynamicObject> saveBoardList = new ArrayList<>(10);
		List<DynamicObject> logs = new ArrayList<>();
		Map<String, String> paramMap = this.getParamMap();
		if (Objects.nonNull(boardList)) {
			int sequence = 0;
			// The sequence is counted for every row, including skipped ones. If row 2 of 3 has no
			// default chapter, the saved boards get sequences 1 and 3.
			for (DynamicObject item : boardList) {
				sequence++;
				Long chapterId = AnalysisServiceHelper.getDefaultChapterId(modelId, item.getLong("boardid"));
				// A row whose board has no default chapter produces neither a board record nor a
				// publish log.
				if (Objects.nonNull(chapterId)) {
					Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(modelId, modelId, chapterId, false);
					DynamicObject newBoard = BusinessDataServiceHelper.newDynamicObject("far_themeanalysisboard");
					newBoard.set("id", GlobalIdUtil.genGlobalLongId());
					// The board number is a generated id, not user input.
					newBoard.set("number", GlobalIdUtil.genGlobalLongId());
					newBoard.set("name", item.getString("boardname"));
					newBoard.set("description", "");
					newBoard.set("themeanalysis", themeanalysisId);
					newBoard.set("viewdata", SerializationUtils.toJsonString(dataInit));
					// Cached parameters edited in the modal are stored as they are. Otherwise
					// defaults are derived from the dimension list of the board's view data.
					if (Objects.isNull(paramMap.get(item.getString("boardid")))) {
						Map<String, Object> defaultparamData = AnalysisServiceHelper.getDefaultparamData(
								((JSONObject) dataInit.get("queryConfig")).getJSONArray("dimList"));
						newBoard.set("defaultparam", SerializationUtils.toJsonString(defaultparamData));
					} else {
						newBoard.set("defaultparam", paramMap.get(item.getString("boardid")));
					}
					newBoard.set(MODEL, this.getValue(MODEL));
					newBoard.set("status", "C");
					newBoard.set("enable", "1");
					newBoard.set("masterid", GlobalIdUtil.genGlobalLongId());
					newBoard.set("createtime", TimeServiceHelper.now());
					newBoard.set("creator", RequestContext.get().getCurrUserId());
					newBoard.set("modifier", RequestContext.get().getCurrUserId());
					newBoard.set("modifytime", TimeServiceHelper.now());
					newBoard.set("sequence", sequence);
					saveBoardList.add(newBoard);
					// Writes one publish log per saved board with type "2", tagged with the theme
					// analysis name. This requires the name field to be non-null.
					DynamicObject dylog = AnalysisPublishLogServiceHelper.newAnalysisPublishLog(item.getLong("boardid"), item.getString("boardname"), this.getValue("name").toString(), "2");
					logs.add(dylog);
				}
			}
		}
		// The header is built after the boards, but inside the transaction it is saved before
		// them.
		DynamicObject newAnalysis = BusinessDataServiceHelper.newDynamicObject("far_themeanalysis");
		newAnalysis.set("id", themeanalysisId);
		newAnalysis.set("masterid", GlobalIdUtil.genGlobalLongId());
		newAnalysis.set(MODEL, this.getValue(MODEL));
		newAnalysis.set("createtime", TimeServiceHelper.now());
		newAnalysis.set("creator", RequestContext.get().getCurrUserId());
		newAnalysis.set("status", this.getValue("status"));
		newAnalysis.set("enable", this.getValue("enable"));
		newAnalysis.set("number", this.getValue("number"));
		newAnalysis.set("name", this.getValue("name"));
		newAnalysis.set("description", this.getValue("description"));
		newAnalysis.set("modifier", RequestContext.get().getCurrUserId());
		newAnalysis.set("modifytime", TimeServiceHelper.now());
		newAnalysis.set(PERMCLASS, this.getModel().getValue(PERMCLASS));
		boolean isSuccess = false;
		// The header, boards, logs and permission class are written in one transaction. A failure
		// at any step rolls back all of them and leaves the form open.
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { newAnalysis });
				if (saveBoardList.size() > 0) {
					SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[saveBoardList.size()]));
				}
				if(logs.size() > 0) {
					AnalysisPublishLogServiceHelper.batchInsertAnalysisPublishLog(logs);
				}
				PermClassEntityHelper.saveDiscPermClass(newAnalysis, FIDMMODEL, this.getBizAppId());
				isSuccess = true;
			} catch (Exception e) {
				this.getView().showErrorNotification(e.getMessage());
				tx.markRollback();
			}
		}
		if (isSuccess) {
			this.getModel().setDataChanged(false);
			this.returnDataToParent(themeanalysisId);
			this.getView().close();
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		// After a record loads, the permission class stored for its id is copied into the
		// permclass field.
		Long dynId = this.getModel().getDataEntity().getLong("id");
		this.loadPermClass(dynId);
	}

	private void loadPermClass(Long dynId) {
		DynamicObject permClassEntity = PermClassEntityHelper.getDiscPermissionClassEntity("far_themeanalysis", dynId,
				this.getDMModelId(), FIDMMODEL, this.getBizAppId());
		// Without a stored mapping, the field keeps its loaded value.
		if (permClassEntity != null) {
			Long permClassId = permClassEntity.getLong("permclass.id");
			this.getModel().setValue(PERMCLASS, permClassId);
		}
	}
	

    private String checkAnalysisPerm() {
        String perm = (String) this.getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        // A "perm" custom parameter of "2" marks the analysis as read-only and blocks saving. Any
        // other value, or none at all, returns an empty message.
        if ("2".equals(perm)) {
            msg = ResManager.loadKDString("当前主题分析为只读权限，无法保存。", "ThemeAnalysisLayoutPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        return msg;
    }

}
