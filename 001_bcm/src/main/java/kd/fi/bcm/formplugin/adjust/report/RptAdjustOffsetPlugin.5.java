package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import org.apache.commons.lang3.BooleanUtils;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	private void initCodeRuleData() {
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = this.getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = this.getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = this.getView().getFormShowParameter().getCustomParam("isModifiable");
			// When the code rule is on, "showNumber" must be passed; a missing value fails here.
			String showNumber = this.getView().getFormShowParameter().getCustomParam("showNumber").toString();
			this.getPageCache().put("showNumber", showNumber);
			this.getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			// Only a Boolean false hides or disables the number field. A null value, or the text
			// "false", leaves it visible and editable.
			if (Boolean.FALSE.equals(isAddView)) {
				this.getView().setVisible(false, new String[]{"number"});
			} else {
				if (Boolean.FALSE.equals(isModifiable)) {
					this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
				}
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true;
	}

	/**
	 * @Description: 批量加载表格数据和锁定列表
	 */
	private void loadSpreadTableDataAndLockCol() {
		if (!this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			lockAuditedSheet();
		} else {
			// A new document has only its header row locked, across all columns.
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
					getEffectiveSheet().getMaxColumnCount());
		}

		Map<String, Integer> indexmap = createOrGetIndexMap();// 获取/构建代号维值索引
		hideEntryRowTypeColumn(indexmap);
		setCellLockForCvtDiffRow();
		if (isLinkPage()) {
			// 来源不是2、4、6的行锁定前几列
			Sheet sheet = getEffectiveSheet();
			for (int i = 1; i < sheet.getMaxRowCount(); i++) {
				Cell cell = sheet.getCell(i, indexmap.get("entrysource"));
				if (!"2".equals(cell.getValue()) && !"4".equals(cell.getValue()) && !"6".equals(cell.getValue())) {
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, i,
							0, 1, sheet.getMaxColumnCount());
				}
			}
		}
		restAjustLockCell();

	}

	/**
	 * @Description: 按分录行类型锁定科目、变动类型、往来组织及自定义维度列
	 */
	private void setCellLockForCvtDiffRow() {
		Sheet sheet = getEffectiveSheet();
		int size = getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");
		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());
		List<Integer> useDefinedDimensionColindexs = new ArrayList<>(10);
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			if ("bcm_userdefinedmembertree"
					.equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))) {
				// Only real user-defined dimension columns are kept. Non-dimension columns and
				// rate, credit, debit and sum-money columns are excluded even when they map to the
				// same entity.
				if (!AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
						&& !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")
						&& !dimNumber.startsWith("summoney")) {
					useDefinedDimensionColindexs.add(entry.getValue());
				}

			}
		}
		List<Map<String, Object>> cells = new ArrayList<>(10);
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() != null) {
				String entryRowType = String.valueOf(entryRowTypeCell.getValue());
				// Row type "1" locks account and change type. Row type "2" also locks intercompany
				// and every user-defined dimension. Empty cells and other types stay editable.
				if ("1".equals(entryRowType)) {
					getlockCell(i, accountColIndex, cells);
					if (changeTypeColIndex != null) {
						getlockCell(i, changeTypeColIndex, cells);
					}
				} else if ("2".equals(entryRowType)) {
					getlockCell(i, accountColIndex, cells);
					if (changeTypeColIndex != null) {
						getlockCell(i, changeTypeColIndex, cells);
					}
					if (interComanyColIndex != null) {
						getlockCell(i, interComanyColIndex, cells);
					}

					if (!useDefinedDimensionColindexs.isEmpty()) {
						for (Integer colIndex : useDefinedDimensionColindexs) {
							getlockCell(i, colIndex, cells);
						}
					}
				}
			}
		}
		// The client is called only when at least one cell needs locking.
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
		}
	}

	protected void showFromView(String tab, String form) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);// 页面展现类型，container嵌入到容器中显示
		formShowParameter.getOpenStyle().setTargetKey(tab);// 页面容器ID
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form, true));
		// 设置自定义参数，方便其它规则获取当前单据的属性
		formShowParameter.setCustomParam("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When merging happens in the spread, the default consolidation org replaces the model's
		// merge id.
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		formShowParameter.setCustomParam("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = getView().getFormShowParameter().getCustomParam("selectedNodeId");
		// For an existing document, the node passed in is replaced by the first Entity member id
		// found from row 1 down. If no row has one, null is sent.
		if (!isAddNew()) {
			Integer maxRow = getEffectiveSheet().getMaxRowCount();
			Integer entityIndex = createOrGetIndexMap().get("Entity");
			for (int row = 1; row <= maxRow; row++) {
				selectedNodeId = getEffectiveSheet().getCell(row, entityIndex).getUserObject("membid");
				if (selectedNodeId != null) {
					break;
				}
			}
		}

		formShowParameter.setCustomParam("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		formShowParameter.setCustomParam("yearId", getAdjustModel().getYearId());
		formShowParameter.setCustomParam("perioId", getAdjustModel().getPeriodId());
		formShowParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
		formShowParameter.setCustomParam("cslscheme", getValue("cslscheme_id"));

		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
				formShowParameter.setCustomParam("currencyId", com.getDimension().getNumber());
				break;
			}
		}

		// The opened form is read-only once the adjustment is committed or audited.
		formShowParameter
				.setCustomParam("isLock",
						RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
								|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		formShowParameter.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		formShowParameter.setCustomParam("bussinessTypeName", getValue("businesstypetext"));
		formShowParameter.setCustomParam("mergeinSpread", getAdjustModel().isMergeinspread());
		getView().showForm(formShowParameter);
	}

	@Override
	protected void initPage() {
		this.initCommonF7();
		buildSpreadData();
		hideContextMenuItems();
	}

	protected void initCommonF7() {

		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();

	}

	@Override
	protected void buildSpreadData() {
		// 如果是联动或者切换至其它页面，则重新构建一下单元格的数据
		if (isLinkPage()) {
			// Clearing the cached JSON and data makes the refresh below rebuild every cell, not
			// reuse the old layout.
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
			SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		}

		refreshSheetData();// 刷新表格数据(新增、切页、联动均调用)
		refreshSheetStyle();// 刷新表格样式信息

		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);// 重新加载所有单元格的默认状态
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
		// 禁止粘贴时带入excel样式
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper
				.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		if (!isAddNew()) {
			updateOldSheet();
			invokeJsReSetCellMethod();// 重新初始化单元格
			refreshSheetPermStyle();// 刷新表格权限样式(编辑、权限样式)
		} else {
			this.setProcessValue(getAdjustModel().getProcess());
			// The currency value depends on whether the process is "RAdj".
			this.setCurrencyValue("RAdj".equals(this.getAdjustModel().getProcess()));
			setOperationPerm(true);
			setVisible();
			setEnable();
		}
		setColumnVisble();
		setMultipleColumnVisble();
		calMoney();
		cacheSpreadModel();// 缓存表格相关数据
		this.getView().updateView("fieldsetpanelap");
		setLock();
		// The row count is cached after the data and permissions are built, so it matches what the
		// user first sees.
		getPageCache().put("oldSheetRowCount", String.valueOf(getEffectiveSheet().getMaxRowCount()));
		loadSpreadTableDataAndLockCol();
		// Any non-null "read" parameter locks the whole sheet, on top of the locks set above.
		if (getFormCustomParam("read") != null) {
			lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
		}
		this.formatCells(getAdjustModel());
		setTitle();

	}

	protected void refreshSheetData() {
		if ("addByTemplate".equals(this.getView().getFormShowParameter().getCustomParam("loadType"))) {
			refreshSheetDataBySm(this.getEffectiveSheet());
		} else {
			AdjustModelUtil.buildSpread(this, this.getAdjustModel(), this.getSpreadModel(),
					"adjustreport", this.isMultipleCurrency());
			Cell cal = getHeaderBySign("calculatecontent");
			if (cal != null) {
				this.getAdjustSheetHandler().setCellValue((Integer) 0, (Integer) cal.getCol(),
						ResManager.loadKDString("备注", "RptAdjustOffsetPlugin_53", "fi-bcm-formplugin", new Object[]{}));
			}

		}
	}

	protected void refreshSheetDataBySm(Sheet sheet) {
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		getEffectiveSheet().clear();
		AdjustModelUtil.buildSpreadNoLoadData(this, this.getAdjustSheetHandler(), this.isMultipleCurrency());
		int row = 0;
		// 处理单元格后续之间可能存在依赖关系 所以刷数据时 需要统一先把数据刷上去 然后执行计算等 不能边设置单元格值边执行刷新 因为可能其他单元格并未设置值
		List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(entryList.size());
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {

			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				// Keys missing from the index map give -1 and are dropped rather than written to a
				// wrong column.
				int col = createOrGetIndexMap().getOrDefault(cellSet.getKey(), -1);
				if (col != -1) {
					postDataInfoList.add(MapInitHelper.ofCvMap(row, col, cellSet.getValue()));
				}
			}
			// Rows of type "2" are shaded and have column 1 locked. Rows without a type count as
			// "0".
			if ("2".equals(entry.getValue().getOrDefault("entryrowtype", "0"))) {
				this.getAdjustSheetHandler().setCellColorStyle(row, 1, 0, 1, "#ffd4aa", 0);
				this.getAdjustSheetHandler().setCellLock(row, 1, 0, 1);
			}
		}
		// All values are applied in one batch after the loop, because later cells may depend on
		// earlier ones.
		this.handleUpdateMulvalueAfterEvent(postDataInfoList);

	}

	/**
	 * @Description: 实体这一行要多币种处理
	 */
	private void updateEntityCellCurrency() {
		Integer entityCol = createOrGetIndexMap().get("Entity");
		int maxRow = getEffectiveSheet().getMaxRowCount();
		for (int i = 1; i < maxRow; i++) {
			Cell orgCell = getEffectiveSheet().getCell(i, entityCol);
			// Only rows with an entity member are refreshed, using the member id stored on the
			// cell.
			if (orgCell.getUserObject("membnumber") != null) {
				this.handleUpdateCellvalue(orgCell.getRow(), orgCell.getCol(), LongUtil.toLong(orgCell.getUserObject("membid")));
			}
		}
	}

	private void refreshSheetPermStyle() {
		// The cached index is dropped before createOrGetIndexMap is called again, so the lookups
		// below use the map it returns now.
		indexMap = null;
		indexMap = createOrGetIndexMap();// 获取/构建代号维值索引
		refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrySource = indexMap.get("entrysource");
		if (entrySource != null) {
			// An entry source of "8" in the first data row blocks editing of the whole document.
			// An empty cell becomes the text "null", so it keeps the permission.
			hasOperationPerm = !"8".equals(
					getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		// 单据状态判断, 没有数据权限则禁止编辑
		setOperationPerm(
				hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());

		if (!getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(),
					"adjustreport", true);
		}

		setVisible();
		setEnable();
	}

	private void refreshAdjustDataPermStyle() {
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
				.contains(getAdjustModel().getModelId());

		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			int comPerm = checkCommDimDataPermStyle();
			int spreadPerm = PermEnum.READWRITE.getValue();
			List<SpreadDimensionEntry> spreadDims = getAdjustModel().getSpreadDimensionEntries();
			int maxRow = getEffectiveSheet().getMaxRowCount();

			// Row 0 is the header, so the scan starts at row 1, and empty rows do not affect the
			// permission.
			for (int row = 1; row <= maxRow; row++) {
				if (!isEmptyRow(row)) {
					int finalRow = row;
					if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream()
							.anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(),
									PermEnum.NOPERM))) {
						// Rows the user may not see keep their layout, but every amount column is
						// overwritten with asterisks so no figures are shown.
						for (int col : bigicmalColSet) {
							getAdjustSheetHandler().setCellValue(row, col,
									"********************************************************************************",
									true);
						}
						spreadPerm = PermEnum.NOPERM.getValue();

					} else if (spreadPerm == PermEnum.READWRITE.getValue() && spreadDims.stream().anyMatch(
							dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
						spreadPerm = PermEnum.READONLY.getValue();
					}
				}
			}
			// The combined permission is the numerically larger of the two codes, so the ordering
			// of the PermEnum values decides which restriction wins.
			setDataPerm(Math.max(comPerm, spreadPerm));
			this.getAdjustSheetHandler().invokeCommands(false);
		}
	}

	private Set<Integer> getBigicmalColSet() {
		// Column order is irrelevant here, so a parallel stream into a set is enough.
		return createOrGetIndexMap().entrySet().parallelStream()
				.filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(indexEntry -> indexEntry.getValue())
				.collect(Collectors.toSet());
	}

	private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
		// For a related-process adjustment the Entity column is never treated as restricted,
		// whatever the member's own permission.
		if ("Entity".equals(dimNum) && OrgRelaProcessMembPool
				.isRelaProcess(getAdjustModel().getProcess())) {
			return false;
		}
		return (targetEnum.getValue() == (AdjustmentServiceHelper.getDimensionNoPermAndRead(Long.valueOf(getModelId()),
				LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")),
				dimNum)));
	}

	private int checkCommDimDataPermStyle() {
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				String key = null;
				int dimPerm;
				// The merge-node entry is checked against the model's merge id rather than its own
				// member, and is written to the "entity" field.
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(),
							getAdjustModel().getMergeId(), com.getDimension().getNumber());
					key = "entity";
				} else {
					dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(),
							com.getMember().getId(), com.getDimension().getNumber());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					// A placeholder keeps the member id but shows "***" as number and name, so the
					// field stays filled without showing the real member.
					DynamicObject memberDyna = BusinessDataServiceHelper
							.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);

				}
			}
		});

		int perm = PermEnum.READWRITE.getValue();
		// NOPERM on any common dimension outranks READONLY; with no entries recorded the result
		// stays READWRITE.
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	private void setMultipleColumnVisble() {

		// Entry sources "1" and "3" never get the multi-currency button, even in multi-currency
		// mode.
		if (isMultipleCurrency() && !"1".equals(adjust.getEntrySource()) && !"3".equals(adjust.getEntrySource())) {
			setBtnShowMultiCurrency(true);
			setDefaultBtnShowMoreCurrency();
			setMultiCurrencyColumnVisble(false);
		} else {
			setBtnShowMultiCurrency(false);
		}

	}
}
