package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	/**
	 * 根据调整裸数据模型获取年+期间+场景的索引
	 */
	private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {

		return AdjustOffsetHelper.getYearAndScenAndPeriod(getAdjustModel());
	}

	/* 多币别计算时排除差额辅助币别计算行 */
	@Override
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// Single-currency pages and sheets without an entryrowtype column calculate every row;
		// only multi-currency sheets skip the currency-difference helper rows.
		if (!isMultipleCurrency()) {
			return true;
		}
		if (!indexmap.containsKey("entryrowtype")) {
			return true;
		}
		int entryRowTypeColIndex = indexmap.get("entryrowtype");

		Cell cell = effectiveSheet.getCell(rowIndex, entryRowTypeColIndex);

		// A null or empty row-type cell counts as 0. Any other non-numeric text throws
		// NumberFormatException.
		int rowTypeCol = cell.getValue() == null ? 0
				: Integer.parseInt(StringUtils.isEmpty(cell.getValue().toString()) ? "0" : cell.getValue().toString());

		return !AdjustConvertUtil.getDiffTest().test(rowTypeCol);

	}

	/*
	 * 是否支持多币别录入 由表单自定义参数MULTIPLECURRENCY或根据多币别调整裸数据生成的调整单带入
	 */
	private boolean isMultipleCurrency() {
		// Multi-currency applies in any one of three cases: a conversion page, a form parameter of
		// "1", or an adjust model flagged "1".
		return isConvert() || "1".equals(getFormCustomParam("multiplecurrency"))
				|| "1".equals(getAdjustModel().getMultiplecurrency());
	}

	/**
	 * 从页面数据提取币别编码（按动态列顺序） 返回的是币别维度成员集合
	 */
	@Override
	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Set<String> numberSet = new LinkedHashSet<>();
		// Currency columns are keyed "<prefix>_<currency number>". For example, "debit_CNY" yields
		// CNY. The LinkedHashSet keeps one entry per currency even when its rate, debit, credit
		// and summoney columns all appear, and it keeps the order in which they are first met.
		for (java.util.Map.Entry<String, Integer> item : indexmap.entrySet()) {
			String key = item.getKey();
			if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_")
					|| key.startsWith("summoney_"))) {
				String[] split = key.split("_");
				if (split != null && split.length > 1) {
					numberSet.add(key.split("_")[1]);
				}
			}
		}
		List<DimMember> memberList = new ArrayList<>(10);
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		if (!numberSet.isEmpty()) {
			for (String curNum : numberSet) {
				IDNumberTreeNode orgNode = MemberReader.findCurrencyMemberByNum(modelNumber, curNum);
				// Numbers that are not currency members of this model are skipped rather than
				// failing.
				if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
					continue;
				}
				Dimension dim = new Dimension(null, "Currency", null);
				DimMember memb = new DimMember(orgNode.getName(), curNum, null, dim);
				memb.setId(orgNode.getId());
				memberList.add(memb);
			}
		}

		// 把本位币也加入
		if (isIncludeDefaultCurrency) {
			// The org, year and period ids must already be in the page cache. A missing value
			// makes Long.parseLong throw. The default currency is always appended after the sheet
			// currencies.
			DynamicObject de = OrgCurrencyServiceHelper
					.getCurrencyDynByIdThrow(
							Long.valueOf(Long.parseLong(this.getPageCache().get("selectOrgId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("yearId"))),
							Long.valueOf(Long.parseLong(this.getPageCache().get("perioId"))));
			long id = de.getLong("id");
			String name = de.getString("name");
			String number = de.getString("number");
			Dimension dim = new Dimension(null, "Currency", null);
			DimMember memb = new DimMember(name, number, null, dim);
			memb.setId(id);
			memberList.add(memb);
		}
		return memberList;
	}

	private String getBusinessType() {
		String businessType = null;
		// A new adjustment takes the business type from the opening parameter. A saved one reads
		// it from its adjust model.
		if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			businessType = (String) this.getView().getFormShowParameter().getCustomParam("bussnesstype");
		} else {
			businessType = this.getAdjustModel().getBussnesstype();
		}
		return businessType;
	}

	@Override
	protected boolean isCalcBefore() {
		return isMultipleCurrency();
	}

	@Override
	protected boolean isMultiCurrencySave() {
		return isMultipleCurrency();
	}

	@SuppressWarnings("unused")
	private boolean isExistMultipleCurrencyConfig() {
		// Single-currency pages always count as configured.
		if (isMultipleCurrency()) {
			List<DimMember> multipleCurrency = RptAdjustEntryCopyHelper.getMultipleCurrency(getModelId(),
					getAdjustModel().getMergeId(), getBusinessType());
			return multipleCurrency != null && multipleCurrency.size() > 0;
		}

		return true;
	}

	/*
	 * 选中行第二列编码不含“-”或为分隔行时，锁定当前选中单元格
	 */
	private void lockSingleSelectCell(SpreadPostDataInfo data) {
		// 锁定当前选择单元格
		int rowIdx = (Integer) data.getSelRows().get(0);
		// The code is read from column 1 of the first selected row. An empty selection list
		// throws.
		Cell cell = getEffectiveSheet().getCell(rowIdx, 1);

		if (cell.getValue() != null) { // 编码不为空时才锁定
			String value = cell.getValue().toString();

			// Codes without "-" and separator rows of "=" are locked. The lock covers one row by
			// one column at the first selected cell.
			if (!value.contains("-") || value.contains("===============")) {

				List<Map<String, Object>> cells = new ArrayList<>(10);

				Map<String, Object> cel = new HashMap<>(16);

				cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
				cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
				cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cel);

				SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
			}
		}

	}

	@Override
	protected void handleCellSelectEvent(NotifyEvent e) {
		super.handleCellSelectEvent(e);

		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();

		if (isLinkPage()) { // 联动抵销

			// After a debit/credit sort the sheet is read-only. The method returns before locking
			// or refreshing the linkage panel.
			if ("1".equals(this.getPageCache().get("sortFlag"))) {
				getView().showTipNotification(
						ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46",
								"fi-bcm-formplugin", new Object[] {}));
				return;
			}

			lockSingleSelectCell(data);

			viewDimensionInfo(data.getSelRows());

		}

	}

	private void viewDimensionInfo(List<Integer> rowList) {
		Cell cell = getEffectiveSheet().getCell(rowList.get(0), 0);
		// All ten group grids and the description are cleared first, so a row without a mapping
		// never shows the previous row's data.
		getModel().deleteEntryData("entity1");
		getModel().deleteEntryData("entity2");
		getModel().deleteEntryData("entity3");
		getModel().deleteEntryData("entity4");
		getModel().deleteEntryData("entity5");
		getModel().deleteEntryData("entity6");
		getModel().deleteEntryData("entity7");
		getModel().deleteEntryData("entity8");
		getModel().deleteEntryData("entity9");
		getModel().deleteEntryData("entity10");
		getModel().setValue("linkagedescription", null);
		Map<String, Object> adjust = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
		if (adjust != null) {
			getView().setVisible(Boolean.TRUE, new String[] { "tabap" });
			getView().setVisible(Boolean.FALSE, new String[] { "picflex" });
			DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata",
					"id,entryentity.mappingentry,account",
					new QFilter("id", "=", adjust.get("id")).toArray());
			// Only the collected set matters; the single variable is overwritten on every pass.
			long mappingentryId = 0L;
			Set<Long> sourceSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dataColl) {
				mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
				sourceSet.add(mappingentryId);
			}
			// 找到所属原匹配
			DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping",
					"id,name,number,description,entryentity.id", new QFilter("entryentity.id", "in", sourceSet).toArray());
			// With no mapping, all ten tags and the tab container are hidden and the placeholder
			// picture is shown instead.
			if (mappingColl.isEmpty()) {// 未分组匹配数据
				String[] items = new String[10];
				for (int i = 0; i < 10; i++) {
					items[i] = "tag" + (i + 1);
				}
				getView().setVisible(Boolean.FALSE, items);
				getView().setVisible(Boolean.FALSE, new String[] { "tabap" });
				getView().setVisible(Boolean.TRUE, new String[] { "picflex" });
				IDataModel model = getModel();
				model.setValue("linkagenumber", null);
				model.setValue("linkagename", null);
				model.setValue("linkagedescription", null);
				return;
			}
			// The first matched mapping becomes the current one. When there are several, the whole
			// list and the current id are cached for paging between them.
			DynamicObject mappingObj = (DynamicObject) mappingColl.get(0);
			boolean single = false;
			// 一对一不显示翻页按钮
			if (mappingColl.size() == 1) {
				single = true;
			} else {
				IPageCache pageCache = this.getPageCache();
				List<DynamicObject> dyList = new ArrayList<>(10);
				dyList.addAll(mappingColl);
				pageCache.put("dyList", toByteSerialized(dyList));
				pageCache.put("currentID", mappingObj.get("id").toString());
			}
			initTag(mappingObj, single);

		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "tabap" });
			getView().setVisible(Boolean.TRUE, new String[] { "picflex" });
			IDataModel model = getModel();
			model.setValue("linkagenumber", null);
			model.setValue("linkagename", null);
			model.setValue("linkagedescription", null);
		}
	}

	private void initTag(DynamicObject mappingObj, boolean single) {
		IDataModel model = getModel();
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping",
				"id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
		model.setValue("linkagename", queryOne.get("name"));
		// A status of "0" appends the disabled marker to the displayed number.
		model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status"))
				? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin", new Object[] {})
				: ""));
		model.setValue("linkagedescription", queryOne.get("description"));
		// 按模型、情景和编码查询同一匹配下的全部分录
		QFBuilder qf = new QFBuilder();
		// All entries sharing the mapping number within the current model and scenario are loaded,
		// not just the matched entry.
		qf.add("model", "=", Long.valueOf(getModelId()));
		qf.add("scenario", "=", Long.valueOf(getScenarioId()));
		qf.add("number", "=", queryOne.get("number"));
		DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping",
				LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
		HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
		HashMap<Long, String> groupNameMap = new HashMap<>(16);
		for (DynamicObject toViewSource : viewData) {
			long groupnum = toViewSource.getLong("entryentity.groupnum");
			String groupName = toViewSource.getString("entryentity.groupname");
			groupNameMap.put(groupnum, groupName);
			List<DynamicObject> dataSet = null;
			if ((dataSet = groupMap.get(groupnum)) == null) {
				dataSet = new ArrayList<>(10);
			}
			// 当前选中的匹配分录
			if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
				// 加到第一个
				dataSet.add(0, toViewSource);
				Tab tab = (Tab) this.getControl("tabap");
				tab.activeTab("tag" + groupnum);
			} else {
				dataSet.add(toViewSource);
			}
			groupMap.put(groupnum, dataSet);
		}
		List<String> pageItem = new ArrayList<>(16);
		List<String> visibleItem = new ArrayList<>(16);
		List<String> disVisibleItem = new ArrayList<>(16);
		// Only groups 1 to 10 have tabs. Each missing group's tab is hidden, and each present one
		// is shown with its paging buttons.
		for (int i = 1; i <= 10; i++) {
			if (!groupMap.containsKey((long) i)) {
				disVisibleItem.add("tag" + i);
			} else {
				visibleItem.add("tag" + i);
				visibleItem.add("pageup" + i);
				visibleItem.add("pagedown" + i);
			}
			pageItem.add("pageup" + i);
			pageItem.add("pagedown" + i);
		}
		// 不可见tab
		if (!disVisibleItem.isEmpty()) {
			getView().setVisible(Boolean.FALSE, disVisibleItem.toArray(new String[0]));
		}
		if (!visibleItem.isEmpty()) {
			// 可见tab
			getView().setVisible(Boolean.TRUE, visibleItem.toArray(new String[0]));
		}
		// Paging buttons of all ten groups are disabled when only one mapping matched.
		getView().setEnable(!single, pageItem.toArray(new String[0]));
		// 处理tabName
		for (java.util.Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
			TabPage page = (TabPage) this.getControl("tag" + entry.getKey());
			page.setText(new LocaleString(entry.getValue()));
		}
		fillEntryDataForTag(groupMap);

	}

	private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
		for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> valueSet = entry.getValue();
			int rowCount = 0;
			Long groupKey = entry.getKey();
			// Each group grid is emptied before refilling. rowCount tracks the index of the row
			// just created.
			getModel().deleteEntryData("entity" + groupKey);
			for (DynamicObject rowData : valueSet) {
				getModel().createNewEntryRow("entity" + groupKey);
				DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
				entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
				entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
				entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
				entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
				
			}
			// The grid is refreshed on the client only after all its rows are set.
			getView().updateView("entity" + groupKey);

		}
	}

	@Override
	public void actionSave(String spreadJson) {
		super.actionSave(spreadJson);
		// Visibility is reapplied after the base save completes.
		setVisible();

	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// When a code rule is in use and a number was cached, that number is handed back to the
		// bcm_rptadjust code rule as the page closes.
		if (getPageCache().get("isUseCodeRule") != null
				&& Boolean.parseBoolean(getPageCache().get("isUseCodeRule"))
				&& getPageCache().get("showNumber") != null) {
			CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust",
					getPageCache().get("showNumber"));
		}
	}

	/**
	 * 将维度列和计算内容列设置为文本格式
	 * 
	 * @param adjust
	 */
	private void formatCells(AdjustModel adjust) {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer startCol = indexMap.get("description");
		Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();
		// The dimension columns start at the description column. For example, description at 5
		// with 3 dimension entries gives an end column of 7.
		int endCol = startCol + size - 1;
		// Text format is applied to the first 2000 rows only.
		int maxrow = 2000;
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
		Map<String, Object> styleMap = new HashMap<>();
		// The "@" format keeps dimension and calculation entries as text instead of letting the
		// sheet convert them to numbers.
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
		invoker.setStyle(0, startCol, maxrow, endCol, styleMap);
		if (indexMap.containsKey("calculatecontent")) {
			invoker.setStyle(0, indexMap.get("calculatecontent"), maxrow, 1, styleMap);
		}
	}

	/**
	 * 弹出左右选择新增共享组织，返回共享组织的值
	 * 
	 * @param modelId
	 *            模型id
	 * @param callback
	 *            回调
	 * @param commonDim
	 *            自定义页面参数
	 */
	private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback,
			Map<String, Object> commonDim) {
		IFormView view = plugin.getView();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_multif7_adjshareorg");
		// 自定义参数key value
		formShowParameter.setCustomParams(commonDim);
		// The entity dimension of the model is required. Without it a tip is shown and no form
		// opens.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id",
				QFilter.of("model = ? and number = ?", modelId, PresetConstant.ENTITY_DIM).toArray());
		if (queryOne == null) {
			view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
		// The model id is passed under several keys, as a string and as a long, for the target
		// form to read.
		formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));

		formShowParameter.setCustomParam("model", modelId);
		formShowParameter.setCustomParam("modelId", modelId);
		// The form opens modally, and the selected shared orgs come back through the close
		// callback.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCloseCallBack(callback);
		view.showForm(formShowParameter);
	}
}
