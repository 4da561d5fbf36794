package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @description: 分析方案数据插件
 **/
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	/**
	 * F7维度选择成员回填参数处理
	 * @param modelId
	 * @param row
	 * @param col
	 * @param sheet 表格对象
	 * @param colDimSize 列维度个数
	 * @param memberId 成员
	 * @param dimName 维度名称
	 * @param isRow 是否是选中行
	 * @return void
	 **/
	private void showF7CellValue(long modelId, int row, int col, Sheet sheet, int colDimSize, Long memberId, String dimName, boolean isRow) {
		QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
		qFilter.and("id", "=", memberId);
		DynamicObject memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimName),
				"id,name,number,isleaf,level,copyfrom",
				new QFilter[] { qFilter });
		if(memDim != null) {
            // 成员为复制成员时，取源成员回填
            long copyFrom = memDim.getLong("copyfrom");
            // A copied member is replaced by its source member. If the source cannot be found,
            // nothing in the sheet is changed.
            if (copyFrom != 0) {
                QFBuilder qfBuilder = new QFBuilder("model", "=", Long.valueOf(modelId));
                qfBuilder.and("id", "=", Long.valueOf(copyFrom));
                memDim = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(dimName),
                        "id,number,name,isleaf,level,copyfrom",
                        qfBuilder.toArray());
                if (memDim == null) {
                    return;
                }
            }
			List<Map<String, Object>> cellValues =  new ArrayList<>(10);
			Cell cell = sheet.getCell(row, col);
			Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
			if (mergeCount == null) {
				mergeCount = 0;
			}
			if (isRow) {
				buildSingleCellData(cellValues, row, memDim, col, sheet, dimName);
			} else {
				// A merged column header spans mergeCount + 1 columns, so every column in the
				// merge gets the member. A row header fills a single cell.
				for (int i = 0; i <= mergeCount; i++) {
					buildSingleCellData(cellValues, row, memDim, col + i, sheet, dimName);
				}
			}
			if (isRow) {
				setF7NewRowShowDimMember(sheet, row, 1, cellValues);
			} else {
				setF7NewColShowDimMember(sheet, col, 1 + mergeCount, cellValues);
			}
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			if (isRow) {
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1);
			} else {
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1 + mergeCount);
			}
			buildOrgCurrencyMap(sheet);
			// The data area is rebuilt only when every page dimension has a member selected.
			if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
				buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
			}
		}
	}

	/**
	 * 选择维度成员后，单个维度设置
	 * 
	 * @param sheet
	 * @param rowNumber
	 * @param inserCount
	 * @param cellValues
	 * @return void
	 **/
	private void setF7NewRowShowDimMember(Sheet sheet, int rowNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		// With a single row dimension, the whole spread is re-initialised instead of updating this
		// row.
		if (rowDimSize == 1) {
			setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowNumber; j < rowNumber + inserCount; j++) {
			StringBuilder dimMember = new StringBuilder();
			boolean isFullMem = true;
			for (int i = 0; i < rowDimSize; i++) {
				Cell cell = sheet.getCell(j, i);
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				// Header cells from index 1 onward hold the joined path so far. The last header
				// cell holds the full path, for example "A,B,C" when rowDimSize is 3. Cell 0 keeps
				// the dimMember set by buildSingleCellData.
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}
			if (isFullMem) {
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1,
						sheet.getMaxColumnCount() - rowDimSize);
				Cell rowDimCell = sheet.getCell(j, rowDimSize - 1);
				for (int col = rowDimSize; col < sheet.getMaxColumnCount(); col++) {
					boolean isFullCol = true;
					Cell colDimCell = sheet.getCell(colDimSize - 1, col);
					if (colDimCell.getUserObject("dimMember") != null) {
						String colDimMem = colDimCell.getUserObject("dimMember").toString();
						String[] colDimMems = colDimMem.split(",");
						// A data cell is opened only when the column header path has exactly
						// colDimSize members. For example, row "A,B" and column "X,Y" give the
						// data cell "A,B,X,Y". Any other cell is locked.
						if (colDimSize == colDimMems.length) {
							Cell dataCell = sheet.getCell(j, col);
							// 保存行维度成员和列维度成员
							dataCell.setUserObject("dimMember",
									rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(j, col, ""));
						} else {
							isFullCol = false;
						}
					} else {
						isFullCol = false;
					}
					if (!isFullCol) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, col, 1, 1);
					}
				}
			} else {
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1,
						sheet.getMaxColumnCount() - rowDimSize);
			}
		}
	}

	/**
	 * 选择维度成员后，单个维度设置
	 * @param sheet
	 * @param rowColNumber
	 * @param inserCount
	 * @param cellValues
	 * @return void
	 **/
	private void setF7NewColShowDimMember(Sheet sheet, int rowColNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		// With a single column dimension, the whole spread is re-initialised instead of updating
		// this column.
		if (colDimSize == 1) {
			setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowColNumber; j < rowColNumber + inserCount; j++) {
			StringBuilder dimMember = new StringBuilder();
			boolean isFullMem = true;
			for (int i = 0; i < colDimSize; i++) {
				Cell cell = sheet.getCell(i, j);
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}
			if (isFullMem) {
				Cell colDimCell = sheet.getCell(colDimSize - 1, j);
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", colDimSize, j,
						sheet.getMaxRowCount() - colDimSize, 1);
				for (int row = colDimSize; row < sheet.getMaxRowCount(); row++) {
					boolean isFullRow = true;
					Cell rowDimCell = sheet.getCell(row, rowDimSize - 1);
					if (rowDimCell.getUserObject("dimMember") != null) {
						String rowDimMem = rowDimCell.getUserObject("dimMember").toString();
						String[] rowDimMems = rowDimMem.split(",");
						// A data cell is opened only when the row header path has exactly
						// rowDimSize members. Otherwise that cell is locked.
						if (rowDimSize == rowDimMems.length) {
							Cell dataCell = sheet.getCell(row, j);
							// 保存行维度成员和列维度成员
							dataCell.setUserObject("dimMember",
									rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(row, j, ""));
						} else {
							isFullRow = false;
						}
					} else {
						isFullRow = false;
					}
					if (!isFullRow) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, j, 1, 1);
					}
				}
			} else {
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", colDimSize, j,
						sheet.getMaxRowCount() - colDimSize, 1);
			}
		}
	}

	/**
	 * 构建单个单元格数据
	 * 
	 * @param cellValues
	 * @param rowNum
	 * @param dim
	 * @param colNum
	 * @param sheet
	 * @param dimName
	 * @return void
	 **/
	private void buildSingleCellData(List<Map<String, Object>> cellValues, int rowNum, DynamicObject dim, int colNum, Sheet sheet,
			String dimName) {
		String showType = getModel().getValue("showtype").toString();
		Cell cell = sheet.getCell(rowNum, colNum);
		String displayContent = dim.getString("name");
		// Display depends on showtype: btn_number shows the number, btn_numname shows "number
		// name", and any other value shows the name.
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number");
		} else if ("btn_numname".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number") + " " + dim.getString("name");
		}
		if (dim.getBoolean("isleaf")) {
			cell.setUserObject("isleaf", 1);
		} else {
			// Non-leaf members are shown with a "+  " prefix and have isleaf cleared. Leaf members
			// get isleaf 1.
			displayContent = "+  " + displayContent;
			cell.setUserObject("isleaf", null);
		}
		// 无值单元格先设置单元格标识
		if (cell.getValue() == null) {
			cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
			cell.setUserObject("isData", 0);
		}
		cell.setValue(displayContent);
		cell.setUserObject("number", dim.getString("number"));
		cell.setUserObject("id", dim.getLong("id"));
		cell.setUserObject("level", dim.getInt("level"));
		cell.setUserObject("selfDimMem", dim.getString("number"));
		cell.setUserObject("memName", dim.getString("name"));
		// dimMember starts as the member's own number. setF7NewRowShowDimMember or
		// setF7NewColShowDimMember may then overwrite it with the joined header path.
		cell.setUserObject("dimMember",dim.getString("number"));
		cell.setUserObject("dimNum",dimName);
		cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
	}
	/**
	 * 判断期间是否都是打开的
	 * @param updateMap
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 **/
	private Map<String ,Object> periodIsOpen(Map<String ,Object> updateMap){
		Map<String ,Object> isOpenMap = new HashMap<>(10);
		// With CM012 off, no cell is checked and an empty map is returned.
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM012")) {
		// 检查期间数据状态
		Sheet sheet = getEffectiveSheet();
		// 获取行列展示的维度
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		int orgPos = -1;
		int yearPos = -1;
		int periodPos = -1;
		int scenarioPos = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				orgPos = i;
			} else if (PresetConstant.FY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				yearPos = i;
			} else if (PresetConstant.PERIOD_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				periodPos = i;
			} else if (PresetConstant.SCENE_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
				scenarioPos = i;
			}
		}
		List<String> orgList = new ArrayList<>(10);
		List<Long> yearIdList = new ArrayList<>(10);
		List<Long> periodIdList = new ArrayList<>(10);
		List<Long> sceneIdList = new ArrayList<>(10);
		// 情景
		AnalyticsSolutionService.getAnalyticsSolutionService().buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, scenarioPos, Lists.newArrayListWithExpectedSize(
				16), sceneIdList, "scenario", scenarioPos == -1 ? (DynamicObject) this.getValue("scenario") : null);
		// 年度
		AnalyticsSolutionService.getAnalyticsSolutionService().buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, yearPos, Lists.newArrayListWithExpectedSize(
				16), yearIdList, "year", yearPos == -1 ? (DynamicObject) this.getValue("year") : null);
		// 期间
		AnalyticsSolutionService.getAnalyticsSolutionService().buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, periodPos, Lists.newArrayListWithExpectedSize(
				16), periodIdList, "period", periodPos == -1 ? (DynamicObject) this.getValue("period") : null);
		// 组织
		AnalyticsSolutionService.getAnalyticsSolutionService().buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, orgPos, orgList, Lists.newArrayListWithExpectedSize(
				16), "entity", orgPos == -1 ? (DynamicObject) this.getValue("entity") : null);
		// 一次性获取期间状态
		Map<String, Boolean> periodStatusMap = PeriodSettingHelper.batchCheckPeriodStatus(getModelId(),new HashSet<>(orgList), new HashSet<>(sceneIdList),
				new HashSet<>(yearIdList), new HashSet<>(periodIdList),"datastatus");
		// Update map keys are "row,col". For example, "3,5" is cell row 3, column 5. Cells whose
		// period is open are copied with their value unchanged.
		for (Map.Entry<String, Object> entry : updateMap.entrySet()) {
			String k = entry.getKey();
			Object v = entry.getValue();
			String[] rowcol = k.split(",");
			int row = Integer.parseInt(rowcol[0]);
			int col = Integer.parseInt(rowcol[1]);
			String[] orgInfo = AnalyticsSolutionService.getAnalyticsSolutionService().getNumForDisableCell(sheet, rowDimSize, orgPos, row, col,
					orgPos == -1 ? (DynamicObject) this.getValue("entity") : null);
			String[] sceneInfo = AnalyticsSolutionService.getAnalyticsSolutionService().getNumForDisableCell(sheet, rowDimSize, scenarioPos, row, col,
					scenarioPos == -1 ? (DynamicObject) this.getValue("scenario") : null);
			String[] yearInfo = AnalyticsSolutionService.getAnalyticsSolutionService().getNumForDisableCell(sheet, rowDimSize, yearPos, row, col,
					yearPos == -1 ? (DynamicObject) this.getValue("year") : null);
			String[] periodInfo = AnalyticsSolutionService.getAnalyticsSolutionService().getNumForDisableCell(sheet, rowDimSize, periodPos, row, col,
					periodPos == -1 ? (DynamicObject) this.getValue("period") : null);
			// This key must be built the same way as the keys of periodStatusMap. It uses element
			// 0 of the organisation info and element 1 of the scenario, year and period info.
			String key = String.format("%s_%s_%s_%s",
					orgInfo[0],
					sceneInfo[1],
					yearInfo[1],
					periodInfo[1]);
			if (periodStatusMap.get(key)) {
				isOpenMap.put(k, v);
			}
		}
		}
		return isOpenMap;
	}

	private boolean saveData() {
		if (!AnalyticsCheckService.getCheckService().checkDimComplete(getView(), getPageCache())) {
			return false;
		}
		final SaveCommandInfo info = new SaveCommandInfo();
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });// 来自数据库字段
		final List<String> dimNumberList = getDimNumberList(true);// 当次保存的单元格中覆盖的维度集合
		final Map<String, Object> updateMap = getUpdateMapFromCache();
		Sheet sheet = this.getEffectiveSheet();
		// 校验更新数据是否空
		Map<String ,Object> saveMap = updateMap;
		// saveMap is the same map object as updateMap, so removing entries here also drops them
		// from updateMap, and periodIsOpen later sees only the cells that passed this filter.
		Iterator<Map.Entry<String, Object>> it = saveMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> item = it.next();
			String[] rowcol = item.getKey().split(",");
			int row = Integer.parseInt(rowcol[0]);
			int col = Integer.parseInt(rowcol[1]);
			// 脏数据校验
			Cell cell = sheet.getCell(row, col);
			// Cells outside the data domain, or without any user objects, are left out of the
			// save.
			if (!cell.isMdDataDomain() || cell.getUserObject().size() == 0) {
				it.remove();
			}
		}
		// When nothing is left to save, the method returns true without saving or showing a
		// notification.
		if (saveMap.size() == 0) {
			return true;
		}
		// 只保存期间打开的数据
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM012")) {
			// With CM012 on, only cells whose organisation, scenario, year and period combination
			// is open are kept. Saving returns true without any message when none are open.
			saveMap = periodIsOpen(updateMap);
			if (saveMap.size() == 0){
				return true;
			}
		}
		final StringBuilder dimMemberInfo = new StringBuilder();
		final DynamicObject[] logInfoList = new DynamicObject[saveMap.size()];
		// 处理公共维度
		dealCommonDim(dimNumberList, info, dimMemberInfo);
		// 获取行列展示的维度
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
		info.setDimensions(rowColDimNumberList);
		int orgPos = -1;// 维度位置
		int proPos = -1;
		int curPos = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				orgPos = i;
			}
			if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				proPos = i;
			}
			if ("Currency".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				curPos = i;
			}
		}
		// Currency and Entity are appended when the sheet does not show them. The cell set
		// therefore always carries both, and orgPos or curPos stay -1 to mark the appended ones.
		if (curPos == -1) {
			rowColDimNumberList.add("Currency");
		}
		if (orgPos == -1) {
			rowColDimNumberList.add("Entity");
		}
		final CellSet cellSet = new CellSet(rowColDimNumberList.toArray(new String[0]),
				new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSet.setFromQuery(false);// 不是查询数据

		Map<String ,Object> updateBeforeValueMap = this.getUpdateBeforeValueFromCache();
		buildSaveCellSet(saveMap,dimMemberInfo,logInfoList,
				rowColDimNumberList,orgPos,proPos,curPos,cellSet,sheet,
				updateBeforeValueMap,
				info);
		// Values are written to OLAP before the log records are stored.
		OlapServiceHelper.saveData(info, cellSet, getModelNumber(),true);


		// 流水落库
		SaveServiceHelper.save(logInfoList);
		// The before-values map is written back to the cache after the save.
		SearchHelper.setObjectCache(getView(),"updateBeforeValueMap",updateBeforeValueMap);
		getView().showSuccessNotification(ResManager
				.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]));

		// 把更改的单元格清空
		saveMap.clear();
		SearchHelper.setObjectCache(getView(),"updateDataMap",saveMap);
		writeLog(ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin", new Object[0]));

		return true;
	}
}
