package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Sets;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	private void adddiffentry() {
		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper
				.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
		// Runs only for an entry that already exists in bcm_rptadjust and a model that uses entry
		// exchange rates. Otherwise only a tip explaining the possible causes is shown.
		if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
			OperationResult op = AdjustConvertUtil.calRateDiff(this.getAdjustModel().getModelId(),
					this.getAdjustModel().getScenarioId(), this.getAdjustModel().getYearId(),
					this.getAdjustModel().getPeriodId(), Sets.newHashSet(getAdjustModel().getId()));
			// A run with no bills counts as success too.
			if (op.isSuccess() || op.getBillCount() == 0) {
				AdjustModel adjustModel = getAdjustModel();
				// Clearing the cached spread JSON and data makes buildSpreadData reload the entry
				// from storage. The grid then shows the recalculated differences, and it is marked
				// unmodified.
				adjustModel.setSpreadJson(null);
				adjustModel.setData(null);
				SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
				buildSpreadData();
				getView().showSuccessNotification(
						ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
				setModifyStatus(false);
			} else {
				ShowOperationMsgUtil.showOperationResultMulti(op,
						ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]),
						getView(), null);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin",
					new Object[0]));
		}
	}

	/**
	 * 从数据库重新读取分录基础信息并回填到页面
	 */
	private void refreshBaseData() {
		QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
		DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
				"number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
		// If the entry no longer exists, the fields on the page are left unchanged.
		if (adjust != null) {
			IDataModel model = getModel();
			model.setValue("number", adjust.getString("number"));
			model.setValue("name", adjust.getString("name"));
			model.setValue("journaltype", adjust.getString("journaltype"));
			model.setValue("bussnesstype", adjust.getString("bussnesstype"));
			model.setValue("balancetype", adjust.getString("balancetype"));
			model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
			model.setValue("description", adjust.getString("description"));
		}
	}

	/**
	 * 点击确定,弹窗消息响应处理
	 *
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("refreshSpreadData".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				refreshBaseData();
				refreshSpreadData();
			}
		} else if ("save_comfirm_adddiffentry".equals(callBackId)) {
			// When the user answers Yes, the entry is saved first so the rate difference is
			// calculated on the saved data. adddiffentry runs whatever the answer is.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				spreadValidate("btn_save");
				invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
				setModifyStatus(false);
			}
			adddiffentry();
		}
		// Runs for every callback id, handled or not.
		this.destory();
	}

	private void showSetStyle() {
		AdjustModel adjustModel = getAdjustModel();
		// The serialized model is put both in the page cache and in the dialog's custom
		// parameters.
		getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_spread_setstyle");
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("KEY_MODEL_ID", getModelId());
		param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
		param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
		param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin", new Object[0]));
		CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	private void showSortDc(boolean isDc) {
		// 先贷后借/先借后贷
		String message = isDc
				? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		// A table with only the header row has no entries to sort.
		if (sheetTable.size() == 1) {
			getView()
					.showSuccessNotification(ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20",
							"fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		List<Integer> sortDc = getSortDc(isDc);
		boolean sortFlag = false;
		// The rows are already in the requested order when the sort result is exactly 1, 2, 3, …
		// In that case nothing is rewritten.
		for (int i = 0; i < sortDc.size(); i++) {
			int index = i + 1;
			if (index == sortDc.get(i)) {
				continue;
			} else {
				sortFlag = true;
				break;
			}
		}
		if (!sortFlag) {
			String msg = String.format(ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。",
					"RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
			getView().showSuccessNotification(msg);
			return;
		}
		Map<String, Integer> indexMap = createOrGetIndexMap();
		// The outer row list is copied into a new ArrayList before the sheet is cleared, so the
		// old rows stay reachable while they are written back.
		List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
		int maxcount = indexMap.size();
		int maxRow = getEffectiveSheet().getMaxRowCount();
		List<Map<String, Object>> cellColors = new ArrayList<>(10);
		String entrysource = null;
		String entryrowtype = null;
		// 清空原来的数据
		SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount(), "#FFFFFF", false);
		getEffectiveSheet().clear();
		// Row 0, the header, stays in place. Row r > 0 takes the contents of source row
		// sortDc.get(r - 1).
		for (int row = 0; row < maxRow; row++) {
			// 获取原始表格分录的先借后贷序号
			List<Cell> rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
			// 行中列数据
			for (int col = 0; col < maxcount; col++) {
				// The new cell gets the old cell's value, formula, change flags and user objects,
				// so rows keep their metadata after they move.
				Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);//缓存列表获取单元格
				Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);//模型中单元格
				if (oldcell.getValue() == null || oldcell.getValue() instanceof BigDecimal) {
					AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal) oldcell.getValue());
				} else {
					newcell.setValue(oldcell.getValue());
				}
				newcell.setFormula(oldcell.getFormula());
				newcell.setChangeVal(oldcell.isChangeVal());
				newcell.setMdDataDomain(oldcell.isMdDataDomain());
				//将原来单元格中自定义键值对赋值到新的单元格对象中
				oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
				if (row != 0) {
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col,
							null != oldcell ? oldcell.getValue() : null));
				} else {//表头行单独处理
					// For the header only the first dimension is copied, and no value update is
					// sent to the client for row 0.
					if (oldcell.getDimensions().size() > 0) {
						newcell.addDimension((IDimension) oldcell.getDimensions().get(0));
					}
				}
			}
			if (row != 0) {
				Cell entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
				entryrowtype = null == entryRowTypeCell || entryRowTypeCell.getValue() == null ? ""
						: entryRowTypeCell.getValue().toString();
				// Background colour is chosen per row. Formula rows (row type starting with "=")
				// and entry sources "2", "4" and "6" get none. Row type "1" is yellow and "2" is
				// orange. Other rows are grey only on a linked page.
				if (entryrowtype != null && entryrowtype.startsWith("=")) {
					// 公式行不设置底色
				} else {
					Cell entrySourceCell = rowCells.get(indexMap.get("entrysource"));
					entrysource = null == entrySourceCell || entrySourceCell.getValue() == null ? ""
							: entrySourceCell.getValue().toString();
					if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
						// 这些来源的分录行不设置底色
					} else {
						if ("1".equals(entryrowtype)) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
						} else if ("2".equals(entryrowtype)) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
						} else if (isLinkPage()) {
							cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
						}
					}

				}
			}
		}

		// The rebuilt model is cached before the client is updated. The styles and values sent
		// next must match the cached model.
		cacheSpreadModel(getSpreadModel());
		cacheTrueOrFalseFlag("close_window", false);

		// Marks in the page cache that the rows were reordered.
		getPageCache().put("sortFlag", "1");
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		refreshSheetStyle();
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		loadSpreadTableDataAndLockCol();
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
				sheet.getMaxColumnCount() + 1, "#C0C0C0");
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),
				sheet.getMaxColumnCount());
		refreshSheetPermStyle();
	}

	/**
	 * Splits the data rows (the header row is skipped) into runs of consecutive rows that share a
	 * group number and the same "entity empty or not" state. Each run gets its own entry in the
	 * order it first appears. Group and entity cell values are cast to String, so these columns
	 * must hold text.
	 */
	private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
		int rowCount = 0;
		for (int i = 1; i < sheetTable.size(); i++) {
			List<Integer> list = new ArrayList<>(sheetTable.size());
			Cell groupCell = sheetTable.get(i).get(groupIndex);
			Cell entityCell = sheetTable.get(i).get(entityIndex);
			String groupName = "";
			String entity = "";
			boolean flag = false;
			if (groupCell != null && entityCell != null) {
				groupName = (String) groupCell.getValue();
				entity = (String) entityCell.getValue();
			} else if (groupCell == null && entityCell == null) {
				groupName = null;
				entity = null;
			} else if (groupCell == null && entityCell != null) {
				entity = (String) entityCell.getValue();
				groupName = null;
			} else {
				groupName = null;
				entity = null;
			}

			// Whether the entity cell is empty is part of the run key. Rows with the same group
			// number split into separate runs when one has an entity and the next has none.
			flag = entity == null ? true : false;
			if (!list.contains(i)) {
				list.add(i);
			}
			for (int j = i + 1; j < sheetTable.size(); j++) {
				Cell groupCell2 = sheetTable.get(j).get(groupIndex);
				Cell entityCell2 = sheetTable.get(j).get(entityIndex);
				if (groupCell2 != null && entityCell2 != null) {
					if ((groupName == null ? false : groupName.equals(groupCell2.getValue()))
							&& flag == (entityCell2.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else if (flag == (entityCell2.getValue() == null) && groupName == null
							&& groupCell2.getValue() == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						// Setting i to j - 1 makes the outer loop's i++ resume at row j. That row
						// is the first one that broke the run and becomes the start of the next
						// run.
						i = j - 1;
						break;
					}
				} else if (groupCell2 == null && entityCell2 == null) {
					if (groupName == null && entity == null) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				} else if (groupCell2 == null && entityCell2 != null) {
					if (groupName == null && flag == (entityCell2.getValue() == null)) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				} else {
					if (groupName == null && flag) {
						if (!list.contains(j)) {
							list.add(j);
						}
					} else {
						i = j - 1;
						break;
					}
				}
				// Set after each row joins the run. Once it equals the table size, the last row
				// has been placed and the method can return early.
				rowCount = j + 1;
			}
			// The key includes the start row i, so runs with the same group number that are not
			// next to each other stay separate. Rows with no group number get a "null" key.
			groupName = groupName == null ? "null" + i : groupName + i + "_" + flag;
			if (groupMap.containsKey(groupName)) {
				List<Integer> tempList = groupMap.get(groupName);
				tempList.addAll(list);
				groupMap.put(groupName, tempList);
			} else {
				groupMap.put(groupName, list);
			}
			if (rowCount == sheetTable.size()) {
				return groupMap;
			}
		}
		return groupMap;
	}

	/**
	 * 通过分录组直接拼接排序的序号
	 *
	 * @param flag
	 * @return
	 */
	private List<Integer> getSortDc(boolean flag) {
		// 获取分录组-组内借方行序号-贷方行序号
		Sheet sheet = getEffectiveSheet();
		List<List<Cell>> sheetTable = sheet.getTable();
		int debitIndex = 0;
		int creditIndex = 0;
		int groupIndex = 0;
		int entityIndex = 0;
		// Debit, credit, group and entity columns are found by the "entitysign" user object on the
		// header cells. A column with no such marker falls back to column 0.
		List<Cell> cells = sheetTable.get(0);
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i).getUserObject("entitysign") != null) {
				String entitysign = cells.get(i).getUserObject("entitysign").toString();
				switch (entitysign) {
					case "debit":
						debitIndex = i;
						break;
					case "credit":
						creditIndex = i;
						break;
					case "groupnum":
						groupIndex = i;
						break;
					case "bcm_entitymembertree":
						entityIndex = i;
						break;
					default:
						break;
				}
			}
		}
		List<Integer> sortList = new ArrayList<>(sheetTable.size());
		LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
		for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
			List<Integer> debitList = new ArrayList<>(sheetTable.size());
			List<Integer> creditList = new ArrayList<>(sheetTable.size());

			List<Integer> valueList = entry.getValue();
			for (Integer value : valueList) {
				Cell dcCell = sheetTable.get(value).get(debitIndex);
				Cell cdCell = sheetTable.get(value).get(creditIndex);
				// A row with neither a debit cell nor a credit cell goes to the side that is
				// placed first.
				if (null == dcCell && null == cdCell) {
					if (flag) {
						debitList.add(value);
					} else {
						creditList.add(value);
					}
				} else if (dcCell == null) {
					creditList.add(value);
				} else {
					// 借方无值则归入贷方，否则归入借方
					if (null == dcCell.getValue()) {
						creditList.add(value);
					} else {
						debitList.add(value);
					}
				}
			}
			// 顺序调整
			if (flag) {
				// 先借后贷
				sortList.addAll(debitList);
				sortList.addAll(creditList);
			} else {
				// 先贷后借
				sortList.addAll(creditList);
				sortList.addAll(debitList);
			}
		}
		return sortList;

	}

	/**
	 * 页面布局
	 */
	private void openDimSettingPage() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);
		AdjustModel adjustModel = getAdjustModel();
		// The merge node dimension gets a member carrying the model's merge id before the model is
		// serialized for the layout dialog.
		for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
			if ("bcm_mergenode".equals(cd.getNumber())) {
				Member member = new Member();
				member.setId(adjustModel.getMergeId());
				cd.setMember(member);
			}
		}
		param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustOffsetPlugin_22", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		/** 获取当前年的编码 */
		DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
				new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
		param.setCustomParam("periodId", getAdjustModel().getPeriodId());
		param.setCustomParam("yearNum", year.getString("number"));
		param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", adjustModel.getMergeId());
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		String openType = (String) this.getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);
	}

	private void setMultiCurrencyColumnVisble(boolean isShow) {
		// Single-currency models have no extra currency columns, so there is nothing to show or
		// hide.
		if (!isMultipleCurrency()) {
			return;
		}

		String inputMode = this.getModel().getValue("inputmode").toString();

		Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
		AdjustOffsetHelper.setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap, "adjustreport",
				getClientViewProxy(), this.isConvert(), isShow);

	}


}
