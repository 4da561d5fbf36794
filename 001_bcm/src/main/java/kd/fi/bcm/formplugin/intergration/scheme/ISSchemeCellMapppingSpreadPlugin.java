/*
 * Shows one sheet of a scheme's Excel import template, read-only, in the spreadsheet control and
 * links its cell selections to a companion cell-mapping page. When the form is created it loads
 * the sheet mapping named in the custom parameter and collects the scheme's template files. It
 * builds the grid from a JSON conversion when every file is .xlsx, and otherwise walks the
 * workbook with POI. Both paths fill a SpreadManager, lock the control, cache the model and cache
 * header labels for empty cells. Selecting cells clears the previous highlight and messages the
 * mapping page, and dealMsg paints the cells that page sends back in green. State kept between
 * requests lives in the page cache: the serialized model, the sheet name, the last selection, the
 * lit cells and the first-event flags.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellBase;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Serves both as the spread model supplier, through getSpreadModel and cacheSpreadModel, and as a
 * SubPage that receives dealMsg. The spread field is rebuilt from the page cache whenever it is
 * null, so the cached JSON is the copy that lasts between requests.
 */
public class ISSchemeCellMapppingSpreadPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier, SubPage {
	/**
	 * Keys of the JSONObject returned by getRowColSpan, read back when spans are sent to the
	 * client.
	 */
	private static String ROWSPAN = "rowSpan";
	private static String COLSPAN = "colSpan";
	// 电子表格标识
	private static String JQREPORT = "jqreport";
	//工作薄名称
	private static String JQSHEETNAME = "jqsheetname";
	// spread标识
	private static String JQREPORT_SPREAD = "jqreport_sp";
	
	/**
	 * Holds the last selection as JSON of the form {selRows, selCols}; it is written only from the
	 * second selection event onward.
	 */
	private static String JQREPORT_CELLDATA = "jqreport_data";
	/**
	 * Flag for setJqCacheData: absent until the first selection event arrives, so that first event
	 * is only recorded and not stored.
	 */
	private static String JQREPORT_CELLDATA_1 = "jqreport_data_1";
	/**
	 * Rows and columns of the cells dealMsg painted green. The two lists are stored in parallel,
	 * one entry per lit cell, and blackPreLight resets them.
	 */
	private static String JQLIGHT_ROWS = "jqlight_rows";
	private static String JQLIGHT_COLS = "jqlight_cols";
	/**
	 * Separator in the "row#col" keys and locations that dealMsg exchanges with the mapping page.
	 */
	private static String KEY_SPLIT = "#";
	/**
	 * Flag for lightCell, the same first-event rule as JQREPORT_CELLDATA_1: the first selection
	 * only clears old highlights and sends no message.
	 */
	private static String JQREPORT_CELLLIGHT_1 = "jqreport_light_1";
	
	/**
	 * Lower bounds for the grid size written into the initial JSON. buildPoi raises them to the
	 * source sheet's extent, so a 700-row sheet gives 700 rows, while a 30-row sheet still gets
	 * 500.
	 */
	private int rowNum = 500;// 要加载的行数
	private int colNum = 200;// 要加载的列数
	
	/**
	 * In-memory model of sheet 0's cell values. It is rebuilt by buildSpread and must be re-cached
	 * with cacheSpreadModel after it is filled.
	 */
	private SpreadManager spread;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Builds the grid once, when the page's data is first created; later requests restore the
		// model from the page cache instead.
		buildSpreadjsonJq();
	}
	
	// 锁定工具栏部分功能项
	private void setToolbarLock() {
		// Each entry locks one toolbar item by name, so the grid cannot be uploaded over or
		// restructured, and its layout stays matched to the source sheet.
		List<Map<String, Object>> toolbarItems = new ArrayList<>();
		// 上传
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.UploadFile,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		// 删除行列
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		// 插入行列
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
		// 合并
		toolbarItems.add(MapInitHelper.ofMap(
				SpreadProperties.LockToolbarItemsMethod.NAME.k(),
				SpreadProperties.ToolbarItemNamesEnum.MergeCells,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));

		SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(),
				JQREPORT, toolbarItems);
	}

	// 隐藏部分按钮项
	private void setItemHide() {
		// The client method takes an array of {name, isHide} maps; only the clear-contents context
		// menu item is hidden here.
		Map<String, Object>[] paramsHide = new Map[1];
		Map<String, Object> pa = new HashMap<>(16);
		pa.put("name", "clearContents");
		pa.put("isHide", true);
		paramsHide[0] = pa;
		SpreadClientInvoker.invokeMethod(getClientViewProxy(),
				"hideContextMenuItems", JQREPORT, paramsHide);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//注册单元格选中监听
		initSpreadListener();
	}
	
	private void initSpreadListener() {
		// On every cell selection the cache is updated first and then highlighting runs, so both
		// see the same SpreadPostDataInfo.
		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
			SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getSource();
	    	setJqCacheData(dataInfo);
	    	lightCell(dataInfo);
		});
	}

	private void lightCell(SpreadPostDataInfo dataInfo) {
		// Old highlights are cleared even on the first event, before the flag check returns.
		blackPreLight();//黑掉之前高亮的格子
    	String first = getPageCache().get(JQREPORT_CELLLIGHT_1);
    	// The first selection event only sets the flag, so no lightCell message is sent for it;
    	// every later selection sends the selected rows and columns to the mapping page.
    	if (first == null) {
    		getPageCache().put(JQREPORT_CELLLIGHT_1, "");
    		return ;
    	}
    	List<Integer> selRows = dataInfo.getSelRows();
		List<Integer> selCols = dataInfo.getSelCols();
    	CommandParam com = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "lightCell", selRows, selCols);
    	sendMsg(getView(), com);
	}
	
	private void blackPreLight() {
		String lightRow = getPageCache().get(JQLIGHT_ROWS);
		String lightCol = getPageCache().get(JQLIGHT_COLS);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put("bkc", "#ffffff");
		// Paints every combination of cached row and column white, which covers each lit cell from
		// the parallel lists. Nothing is painted until dealMsg has stored both lists.
		if (lightRow != null && lightCol != null) {
			List<Integer> selRows = (List<Integer>)JSONObject.parseObject(lightRow, List.class);
			List<Integer> selCols = (List<Integer>)JSONObject.parseObject(lightCol, List.class);
			for (int i = 0; i < selRows.size(); i++) {
				for (int j = 0; j < selCols.size(); j++) {
					invoker.setStyle(selRows.get(i), selCols.get(j), 1, 1, styleMap);
				}
			}
		}
		// Runs even when nothing was queued, to send whatever calls the invoker holds in one go.
		invoker.startToInvoke();
	}
	
	private void setJqCacheData(SpreadPostDataInfo dataInfo) {
		String first = getPageCache().get(JQREPORT_CELLDATA_1);
    	// The first selection is skipped, so the cached selection always comes from a later click.
    	if (first == null) {
    		getPageCache().put(JQREPORT_CELLDATA_1, "");
    		return ;
    	}
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("selRows", dataInfo.getSelRows());
		dataMap.put("selCols", dataInfo.getSelCols());
		// Overwrites the previous selection; only the most recent one is kept.
		getPageCache().put(JQREPORT_CELLDATA, JSONObject.toJSONString(dataMap));
		
		
	}

	private void buildSpreadjsonJq() {

		FormShowParameter showPara = getView().getFormShowParameter();
		String sheetmappingid = (String) showPara.getCustomParam("sheetmappingid");
		// The custom parameter must hold a numeric id as a string; Long.valueOf throws on anything
		// else, before any file is read.
		DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(Long.valueOf(sheetmappingid), "bcm_issheetmapping");
		String sheetName = sheetMapping.getString("sheetname");//映射名称
		long scheme_id = sheetMapping.getLong("scheme_id");
		//先通过单据查询此规则中至少一个文件有对应sheetName的excel
		//1.导入模板中获取模板数据
		List<String> urls = CellMappingHandle.getTempUrls(scheme_id, true);
		String innerSheetName = null;
		int workbookType = 0;
		Workbook xwb = null;
		// allMatch is true for an empty list, so a scheme with no template files goes down the
		// .xlsx path, finds no sheet and sends hideBtn.
		boolean allXlsx = urls.stream().allMatch(file -> file.toLowerCase(Locale.ENGLISH).endsWith(".xlsx"));
		if (allXlsx) {
			try {
				buildSpreadJsonJqXlsx(sheetName, urls);
			} catch (Exception e) {
				// Only an IllegalArgumentException from the JSON path falls back to POI parsing;
				// any other exception is logged and reported with no fallback.
				if (e instanceof IllegalArgumentException) {
					try {
						buildPoi(urls, workbookType, sheetName);
					} catch (Exception e1) {
						log.error("buildSpreadJsonJqXlsx failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 30), e1);
				    	getView().showErrorNotification(ResManager.loadKDString("解析Excel文件失败，请检查Excel文件的样式或者属性是否正确。", "ISSchemeCellMapppingSpreadPlugin_3", "fi-bcm-formplugin", new Object[0]));
					}
				} else {
					log.error("buildSpreadJsonJqXlsx failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
					getView().showErrorNotification(ResManager.loadKDString("解析Excel文件失败，请检查Excel文件的样式或者属性是否正确。", "ISSchemeCellMapppingSpreadPlugin_3", "fi-bcm-formplugin", new Object[0]));
				}
			}
			return;
		}
		// At least one file is not .xlsx, so POI parses every file, including any .xlsx ones.
		buildPoi(urls, workbookType, sheetName);
	}

	private void buildPoi(List<String> urls, int workbookType, String sheetName) {
		Workbook xwb = null;
		String innerSheetName = null;
		for (String url : urls) {
			// getWorkbookType decides the cast below: type 1 is read as HSSFWorkbook and any other
			// value as XSSFWorkbook.
			workbookType = CellMappingHandle.getWorkbookType(url);
			xwb = CellMappingHandle.getWorkbook(url, workbookType);
			//2.解析excel获取excel总工作薄sheet表
			int sheetCount = 0;
			if (workbookType == 1) {
				sheetCount = ((HSSFWorkbook) xwb).getNumberOfSheets();
			} else {
				sheetCount = ((XSSFWorkbook) xwb).getNumberOfSheets();
			}
			for (int i = 0; i < sheetCount; i++) {
				if (workbookType == 1) {
					innerSheetName = ((HSSFWorkbook) xwb).getSheetName(i);
				} else {
					innerSheetName = ((XSSFWorkbook) xwb).getSheetName(i);
				}
				// The sheet name is matched exactly and case-sensitively; the first match in a
				// workbook stops the scan.
				if (sheetName.equals(innerSheetName)) {
					break;
				}
				// Reset after each miss, so a non-null value after the loop means this workbook
				// holds the sheet.
				innerSheetName = null;
			}
			//第一个解析的excel，里面有对应sheetName时，就直接退出去解析了
			if (innerSheetName != null) {
				// Files are tried in list order, and the first one containing the sheet is used;
				// xwb and workbookType stay pointing at it.
				break;
			}
		}
		//excel里面无此sheet表，就发消息隐藏对应button
		if (innerSheetName == null) {
			// Tells the mapping page that no template has this sheet, and it hides the matching
			// button; nothing is built or cached.
			CommandParam com1 = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "hideBtn");
			sendMsg(getView(), com1);
			return;
		}
		// Saved so later requests know which source sheet the grid shows.
		getPageCache().put(JQSHEETNAME, innerSheetName);
		//3.解析excel获取excel工作薄sheet页
		Sheet sheet = null;
		Object activeSheet;
		if (workbookType == 1) {
			activeSheet = ((HSSFWorkbook) xwb).getSheet(innerSheetName);
		} else {
			activeSheet = ((XSSFWorkbook) xwb).getSheet(innerSheetName);
		}
		//4.excel的sheet页的合并信息
		List<CellRangeAddress> mergedRegions =((Sheet) activeSheet).getMergedRegions();
		//5.excel的sheet页的最大行数和列数，行列循环
		int totalRowNum = ((Sheet) activeSheet).getLastRowNum();
		// getLastRowNum is zero-based, so a sheet whose last row index is 599 needs 600 rows.
		rowNum = Math.max(totalRowNum + 1, rowNum);
		Row row = null;
		//列数
		short lastCellNum = 0;// 获取当前行最后一列的索引位置（即改行对应的列数）
		JSONObject rowColSpan = null;
		//6.创建spread
		buildSpread();
		//7.创建spread数据模板
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		//设置批量
		invoker.setBatch(true);
		CellBase cell = null;
		Map<String, Object> styleMap = null;
		
		//行高 -各种行高的行列表int[]
		Map<Integer, List<Integer>> rowHeightMap = new HashMap<>(16);
		//列宽
		Map<Integer, List<Integer>> colWidthMap = new HashMap<>(16);
		//单元格样式
		List<Map<String, Object>> featureList = new ArrayList<>(16);
		
		// Rows are visited top to bottom, so the first cell seen in each merged region takes its
		// span (see getRowColSpan).
		for (int i = 0; i <= totalRowNum; i++) {// 遍历每一行
			//记载行高
			getRowHeight((Sheet) activeSheet, i, rowHeightMap);
			row = ((Sheet) activeSheet).getRow(i);
			if (row == null) {
				continue;
			}
			// getLastCellNum is one past the last cell, so the inner loop's last index finds no
			// cell and is skipped.
			lastCellNum = row.getLastCellNum();
			//创建spread最大列数
			colNum = Math.max(lastCellNum, colNum);
			for (int j = 0; j <= lastCellNum; j++) {// 遍历每一列
				// Column widths are read only while on row 0; when row 0 is absent, the continue
				// above skips this and no widths are sent.
				if (i == 0) {
					//记载列宽
					getColWidth((Sheet) activeSheet, j, colWidthMap);
				}
				// Missing cells keep no value, style or span, but their row and column still count
				// toward the grid size.
				cell = (CellBase) row.getCell(j);
				if (cell == null) {
					continue;
				}

				// 获取单元格的合并行列数
				rowColSpan = getRowColSpan(cell, mergedRegions);
				if (rowColSpan != null) {
					// The span is queued at this cell's position and covers the whole merged
					// region.
					invoker.setSpan(i, j, rowColSpan.getInteger(ROWSPAN), rowColSpan.getInteger(COLSPAN));
				}
				//获取样式
				styleMap = getCellStyle(cell);
				//添加单元格样式
				getFeatureList(i, j, styleMap, featureList);
				CellType cellType = cell.getCellType();
				Object newValue = null;
				// Only string and numeric cells carry a value; any other cell type gets null,
				// which marks it as a candidate for the right-cell list.
				if (CellType.STRING.equals(cellType)) {
					newValue = cell.getStringCellValue();
				} else if (CellType.NUMERIC.equals(cellType)) { // 数值
					newValue = getNumericCellValue(cell);
				}
				// The invoker is in batch mode, so this is queued and only sent at startToInvoke.
				invoker.updataValue(i, j, newValue);
				//记录单元格值给SpreadManager
				spread.getBook().getSheet(0).getCell(i, j).setValue(newValue);
			}
		}
		
		// 初始化spread对象
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(),
				JQREPORT, getInitSpreadJson());
		//关闭菜单项
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(),JQREPORT);
		// 锁定菜单
		setToolbarLock();
		setItemHide();
		//设置行高列宽
		setRowHeight(rowHeightMap);
		setColWidth(colWidthMap);
		//样式
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), JQREPORT, featureList);
		// Sends every queued span and value update in one batch.
		invoker.startToInvoke();
		//所有单元格锁定
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(),JQREPORT, Collections.singletonList(getSpreadModel().getBook().getSheet(0).getSheetName()));
		//把spread存进页面
		cacheSpreadModel(spread);
		// Must run after the model has its values, because header detection reads them from
		// spread.
		cacheRightCellList();
		
	}
	
	private String getColHeaderName(Sheet sheet, int i, List<Integer> colHeaderList) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : colHeaderList) {
			Cell headerCol = sheet.getRow(i).getCell(integer);
			CellType cellType = headerCol.getCellType();
			if (CellType.STRING.equals(cellType)) {
				name.append(headerCol.getStringCellValue().trim());
			} else if (CellType.NUMERIC.equals(cellType)) { //数值
				DecimalFormat decimalFormat = new DecimalFormat("#.##########");
				name.append(decimalFormat.format(headerCol.getNumericCellValue()));
			}
		}
		return name.toString();
	}
	
	private String getRowHeaderName(Sheet sheet, List<Integer> rowHeaderList, int j) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : rowHeaderList) {
			Cell headerRow = sheet.getRow(integer).getCell(j);
			CellType cellType = headerRow.getCellType();
			if (CellType.STRING.equals(cellType)) {
				name.append(headerRow.getStringCellValue().trim());
			} else if (CellType.NUMERIC.equals(cellType)) { //数值
				DecimalFormat decimalFormat = new DecimalFormat("#.##########");
				name.append(decimalFormat.format(headerRow.getNumericCellValue()));
			}
		}
		return name.toString();
	}

	private List<Integer> findRowHeaderPoi(Sheet sheet, int r, int c) {
		List<Integer> resList = new LinkedList<>();
		while (true) {
			if (r < 0) {
				break;
			}
			Cell cell = sheet.getRow(r).getCell(c);
			if (cell == null) {//单元格为空
				if (resList.size() >= 5) {
					return resList;
				}
				r--;
				continue;
			} else {
				CellType cellType = cell.getCellType();
				Object newValue = null;
				if (CellType.STRING.equals(cellType)) {
					newValue = cell.getStringCellValue();
				} else if (CellType.NUMERIC.equals(cellType)) {
					newValue = cell.getNumericCellValue();
				}
				
				if (newValue == null || (newValue.toString().startsWith("[") && newValue.toString().endsWith("]"))) {// 单元格值为null或者特征公式
					if (resList.size() > 0) {
						return resList;
					}
					//没拿到表头行的时候再拿第一行
				} else {
					resList.add(r);//保存行
				}
			}
			r--;
			if (resList.size() >= 5) {
				return resList;
			}
		}
		return resList;
	}

	private List<Integer> findColumnHeaderPoi(Sheet sheet, int r, int c) {
		List<Integer> resList = new LinkedList<>();
		while (true) {
			if (c < 0) {
				break;
			}
			Cell cell = sheet.getRow(r).getCell(c);
			if (cell == null) {//单元格为空
				if (resList.size() >= 5) {
					return resList;
				}
				c--;
				continue;
			} else {
				CellType cellType = cell.getCellType();
				Object newValue = null;
				if (CellType.STRING.equals(cellType)) {
					newValue = cell.getStringCellValue();
				} else if (CellType.NUMERIC.equals(cellType)) {
					newValue = cell.getNumericCellValue();
				}
				
				if (newValue == null || (newValue.toString().startsWith("[") && newValue.toString().endsWith("]"))) {// 单元格值为null或者特征公式
					if (resList.size() > 0) {
						return resList;
					}
					//没拿到表头列的时候再拿第一列
				} else {
					resList.add(c);//保存列
				}
			}
			c--;
			if (resList.size() >= 5) {
				return resList;
			}
		}
		return resList;
	}

	/**
	 * poi 错误格子检查
	 * @param cell
	 * @return
	 */
	private boolean checkNotStandardContentPoi(Cell cell) {
		if (cell == null || CellType.BLANK.equals(cell.getCellType())) {// 单元格为空
			return true;
		} else if (!CellType.STRING.equals(cell.getCellType())) {
			return true;
		} else if (cell.getStringCellValue().startsWith("[") || cell.getStringCellValue().endsWith("]")) {
			return true;
		}
		return false;
	}
	/**
	 * spread 错误格子检查
	 * @param value
	 * @return
	 */
	private boolean checkNotStandardContent(Object value) {
		if (value == null) {// 单元格值为null或者特征公式
			return true;
		} else if (value.toString().startsWith("[") && value.toString().endsWith("]")) {
			return true;
		}
		return false;
	}

	/**
	 * 右表单元格: caches "row;col" -> {RowColHeader: column headers + ";" + row headers} of each
	 * empty or feature-formula cell that has a header, read by the mapping page's smart mapping.
	 */
	private void cacheRightCellList() {
		// For each cell, headers are searched upward from the row above and leftward from the
		// column to the left. For example, with an empty cell at (3,2), "Cash" at (3,1), "Assets"
		// at (3,0), "Q1" at (2,2) and nothing at (1,2), the key "3;2" maps to "CashAssets;Q1",
		// with the nearest label first.
		kd.fi.bcm.spread.domain.view.Sheet rightSheet = spread.getBook().getSheet(0);
		Map<String, Object> rightCellList = new LinkedHashMap<>();
		rightSheet.iteratorCells(cell -> {
			int r = cell.getRow();
			int c = cell.getCol();
			List<Integer> rowHeaderList = findRowHeaderList(rightSheet, r - 1, c);
			List<Integer> colHeaderList = findColumnHeaderList(rightSheet, r, c - 1);
			if (checkNotStandardContent(cell.getValue()) && (rowHeaderList.size() > 0 || colHeaderList.size() > 0)) {
				rightCellList.put(r + ";" + c, MapInitHelper.ofMap("RowColHeader",
						findColHeaderName(rightSheet, r, colHeaderList) + ";" + findRowHeaderName(rightSheet, rowHeaderList, c)));
			}
		});
		// Replaced wholesale on every build; entries are in iteration order because of the
		// LinkedHashMap.
		getPageCache().put("rightCellList", JSONObject.toJSONString(rightCellList));
	}

	/**
	 * 获取xlsx的spread数据过程
	 * @param sheetName
	 * @param urls
	 */
	private void buildSpreadJsonJqXlsx(String sheetName, List<String> urls) {
		
		// Stays TRUE unless some file yields JSON for the sheet.
		Boolean notFindSheetByName = Boolean.TRUE;
		for (String url : urls) {
			// An empty string means this file has no sheet of that name, and the next file is
			// tried.
			String stringJson = SpreadUtils.getExcelJson(sheetName, url);
			if (Objects.equals(stringJson, "")) {
				continue;
			}
			JSONObject excelJson = JSONObject.parseObject(stringJson);
			buildSpread();//重新造一个还原的spreadJS
			setSheetValue(excelJson, sheetName);
			// The JSON is gzip-compressed, Base64-encoded and given a "base64" prefix before it
			// goes to the client; the model receives the uncompressed values through
			// setSheetValue.
			byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(stringJson));
			String bbs = new String(bb);
			stringJson = "base64"+bbs;
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(),JQREPORT, stringJson);
			notFindSheetByName = Boolean.FALSE;
			break;
		}
		// Same outcome as the POI path when no sheet is found: hideBtn is sent and nothing is
		// cached.
		if (notFindSheetByName) {
			CommandParam com1 = new CommandParam("bcm_iscellmappingspread", "bcm_iscellmapping", "hideBtn");
			sendMsg(getView(), com1);
			return;
		}
		getPageCache().put(JQSHEETNAME, sheetName);
		//关闭菜单项
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(),JQREPORT);
		// 锁定菜单
		setToolbarLock();
		setItemHide();
		//所有单元格锁定
		SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), JQREPORT, Collections.singletonList(getSpreadModel().getBook().getSheet(0).getSheetName()));
		//把spread存进页面
		cacheSpreadModel(spread);
		// Runs after setSheetValue has filled the model. buildSpread cached the empty model, which
		// is why cacheSpreadModel runs again just above.
		cacheRightCellList();
	}

	/**
	 * 给spread赋值
	 * @param excelJson
	 * @param sheetName
	 */
	private void setSheetValue(JSONObject excelJson, String sheetName) {
		// Reads sheets[sheetName].data.dataTable[row][col].value. Any missing level returns
		// quietly and leaves the model empty.
		Object sheetsObj = excelJson.get("sheets");
		if (sheetsObj == null) {
			return;
		}
		JSONObject sheets = (JSONObject) sheetsObj;
		Object sheetObj = sheets.get(sheetName);
		if ( sheetObj != null) {
			JSONObject sheet = (JSONObject)sheetObj;
			Object dataObj = sheet.get("data");
			if (dataObj == null) {
				return;
			}
			JSONObject data = (JSONObject)dataObj;
			Object dataTableObj = data.get("dataTable");
			if (dataTableObj == null) {
				return;
			}
			JSONObject dataTable = (JSONObject)dataTableObj;
			// The bounds come from the JSON's rowCount and columnCount; row and column entries
			// that are absent are skipped.
			for (int i = 0; i < sheet.getInteger("rowCount"); i++) {
				Object rowDateObj = dataTable.get(i);// 行数据
				if (rowDateObj == null ) {
					continue;
				}
				JSONObject rowDate = (JSONObject)rowDateObj;
				for (int j = 0; j < sheet.getInteger("columnCount"); j++) {
					Object rowColDateObj = rowDate.get(j);// 每行每列
					if (rowColDateObj == null ) {
						continue;
					}
					JSONObject newValue = (JSONObject)rowColDateObj;
					kd.fi.bcm.spread.domain.view.Sheet rightSheet = spread.getBook().getSheet(0);
					// The raw value object is copied as is, so numbers may arrive as BigDecimal,
					// which findColHeaderName and findRowHeaderName format specially.
					rightSheet.getCell(i, j).setValue(newValue.get("value"));
				}
			}
		}
	}

	/**
	 * Joins the values of row i at each listed column, nearest column first. BigDecimal values
	 * lose trailing zeros and keep plain notation, so 100.00 becomes "100". A cell with a null
	 * value here would throw, but the header lists only ever hold non-null cells.
	 */
	private String findColHeaderName(kd.fi.bcm.spread.domain.view.Sheet rightSheet, int i, List<Integer> colHeaderList) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : colHeaderList) {
			if (rightSheet.getCell(i, integer).getValue() instanceof BigDecimal) {
				String colHeaderName = ((BigDecimal)rightSheet.getCell(i, integer).getValue()).stripTrailingZeros().toPlainString();
				name.append(colHeaderName);
			} else {
				String colHeaderName = rightSheet.getCell(i, integer).getValue().toString();
				name.append(colHeaderName);
			}
		}
		return name.toString();
	}
	
	private String findRowHeaderName(kd.fi.bcm.spread.domain.view.Sheet rightSheet, List<Integer> rowHeaderList, int j) {
		StringBuilder name = new StringBuilder();
		for (Integer integer : rowHeaderList) {
			if (rightSheet.getCell(integer, j).getValue() instanceof BigDecimal) {
				// stripTrailingZeros().toString() can give scientific notation here, so 100.00
				// appears as "1E+2".
				String rowHeaderName = ((BigDecimal)rightSheet.getCell(integer, j).getValue()).stripTrailingZeros().toString();
				name.append(rowHeaderName);
			} else {
				String rowHeaderName = rightSheet.getCell(integer, j).getValue().toString();
				name.append(rowHeaderName);
			}
		}
		return name.toString();
	}

	/**
	 * Walks up from row r in column c and collects up to 5 header rows, nearest first. Empty cells
	 * before the first header are skipped. After a header is found, an empty or bracketed cell
	 * ends the run, while bracketed cells before any header are passed over.
	 */
	private List<Integer> findRowHeaderList(kd.fi.bcm.spread.domain.view.Sheet sheet, int r, int c) {
		List<Integer> resList = new LinkedList<>();
		while (true) {
			if (r < 0) {
				break;
			}
			kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(r, c);
			// A null cell or value ends an existing run at once; otherwise the search keeps
			// climbing past leading blanks.
			if (cell == null || cell.getValue() == null) {//单元格为空
				if (resList.size() > 0) {
					return resList;
				}
				r--;
				continue;
			} else {
				// Values wrapped in square brackets are treated like feature formulas and are
				// never taken as headers.
				if (cell.getValue() == null || (cell.getValue().toString().startsWith("[") && cell.getValue().toString().endsWith("]"))) {// 单元格值为null或者特征公式
					if (resList.size() > 0) {
						return resList;
					}
					//没拿到表头行的时候再拿第一行
				} else {
					resList.add(r);//保存行
				}
			}
			r--;
			// The cap of 5 bounds the search, so a tall label column yields its nearest 5 rows at
			// most.
			if (resList.size() >= 5) {
				return resList;
			}
		}
		return resList;
	}

	/**
	 * The same rules as findRowHeaderList, applied leftward along row r; the result lists columns
	 * nearest first, up to 5.
	 */
	private List<Integer> findColumnHeaderList(kd.fi.bcm.spread.domain.view.Sheet sheet, int r, int c) {
		List<Integer> resList = new LinkedList<>();
		while (true) {
			if (c < 0) {
				break;
			}
			kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(r, c);
			if (cell == null || cell.getValue() == null) {//单元格为空
				if (resList.size() > 0) {
					return resList;
				}
				c--;
				continue;
			} else {
				if (cell.getValue() == null || (cell.getValue().toString().startsWith("[") && cell.getValue().toString().endsWith("]"))) {// 单元格值为null或者特征公式
					if (resList.size() > 0) {
						return resList;
					}
					//没拿到表头列的时候再拿第一列
				} else {
					resList.add(c);//保存列
				}
			}
			c--;
			if (resList.size() >= 5) {
				return resList;
			}
		}
		return resList;
	}
	
	/**
	 * Each cell gets its own entry with a one-by-one range at (i,j); all entries are sent together
	 * in one setCellStyle call.
	 */
	private void getFeatureList(int i, int j, Map<String, Object> styleMap, List<Map<String, Object>> featureList) {
		Map<String, Object> features = new HashMap<>();
		List<Map<String, Object>> rangeList = new ArrayList<>();
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), i);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), j);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
		rangeList.add(rangeMap);
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		featureList.add(features);
	}

	/**
	 * 列宽
	 * @param colWidthMap
	 */
	private void setColWidth(Map<Integer, List<Integer>> colWidthMap) {
		// One client call is made per distinct width, carrying all columns that share it, so 200
		// columns with three widths cost three calls.
		Map<String, Object> colWidthReal = null;
		for (Map.Entry<Integer, List<Integer>> map : colWidthMap.entrySet()) {
			colWidthReal = new HashMap<>();
			//index:列的序号列表
			colWidthReal.put("index", map.getValue().toArray());
			//num:列宽
			colWidthReal.put("num", map.getKey());
			SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(),
					JQREPORT, colWidthReal);
		}
	}

	/**
	 * 行高
	 * @param rowHeight
	 */
	private void setRowHeight(Map<Integer, List<Integer>> rowHeight) {
		// One client call is made per distinct height, carrying the indexes of every row that
		// shares it.
		Map<String, Object> rowHeightReal = null;
		for (Map.Entry<Integer, List<Integer>> map : rowHeight.entrySet()) {
			rowHeightReal = new HashMap<>();
			//index:行的序号列表
			rowHeightReal.put("index", map.getValue().toArray());
			//num:行高
			rowHeightReal.put("num", map.getKey());
			SpreadClientInvoker.invokeSetRowsHeightMethod(getClientViewProxy(),
					JQREPORT, rowHeightReal);
		}
	}
	/**
	 * 获取excel的值，去除时间的浮点数
	 * @param cell
	 * @return
	 */
	private Object getNumericCellValue(CellBase cell) {
	    // The four data-format indexes checked here are treated as dates. Their serial number is
	    // turned into a yyyy-MM-dd string, and any other format returns the raw double.
	    short format = cell.getCellStyle().getDataFormat();
	    if(format == 14 || format == 31 || format == 57 || format == 58){
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	      double value = cell.getNumericCellValue();
	      Date date = DateUtil.getJavaDate(value);
	      String cellValue = sdf.format(date);
	      // The language tag must be exactly zh-CN for the localized patterns; every other
	      // language gets the yyyy-MM-dd string.
	      boolean iszh = "zh-CN".equals(RequestContext.get().getLang().getLangTag());
	      // Format 14 always returns the yyyy-MM-dd string, whatever the language.
	      if (format == 14) {
	        return cellValue;
	      }
	      if (format == 31) {
	          String[] split = cellValue.split("-");
	          if (split.length >= 3) {
	        	  if (iszh) {
	        		  return String.format(ResManager.loadKDString("%1$s年%2$s月%3$s日", "ReportListPlugin_120", "fi-bcm-formplugin", new Object[0]), split[0], split[1], split[2]);
	        	  }
	        	  return cellValue;
	          }
	          // The fallbacks to the raw double after each split check apply only when the
	          // formatted string has too few dash-separated parts.
	          return cell.getNumericCellValue();
	      }
	      if(format == 57){
	    	  String[] split = cellValue.split("-");
	    	  if (split.length >= 2) {
	    		  if (iszh) {
	    			  return String.format(ResManager.loadKDString("%1$s年%2$s月", "ReportListPlugin_119", "fi-bcm-formplugin", new Object[0]), split[0], split[1]);
	    		  }
	    		  return cellValue;
	    	  }
	    	  return cell.getNumericCellValue();
	      }
	      if(format == 58){
	    	  String[] split = cellValue.split("-");
	    	  if (split.length >= 3) {
	    		  if (iszh) {
	    			  return String.format(ResManager.loadKDString("%1$s月%2$s日", "ReportListPlugin_118", "fi-bcm-formplugin", new Object[0]), split[1], split[2]);
	    		  }
	    		  return cellValue;
			  }
	    	  return cell.getNumericCellValue();
	      }
	      return cell.getNumericCellValue();
	    }
	    return cell.getNumericCellValue();
	}

	/**
	 * The mapping page sends three params: selected rows, selected columns, and a map from
	 * "row#col" to a list whose first element is the "row#col" location in this sheet.
	 */
	@Override
	public void dealMsg(CommandParam command) {
		//先黑掉之前点亮的格子
		blackPreLight();
		//点亮对应的格子
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), JQREPORT);
		List<Object> param = command.getParam();
		List<Integer> selRows = (List<Integer>)param.get(0);
		List<Integer> selCols = (List<Integer>)param.get(1);
		List<Integer> newSelRows = new ArrayList<>();
		List<Integer> newSelCols = new ArrayList<>();
		// For example, with rows [4] and cols [1,2], the keys "4#1" and "4#2" are looked up. If
		// "4#1" maps to ["7#3", …], cell (7,3) is painted and rows [7] and cols [3] are cached.
		Map<String, Object> dataCacheMap = (Map<String, Object>)param.get(2);
		HashMap<String, Object> styleMap = new HashMap<>();
		styleMap.put("bkc", "#00ff00");
		String key = null;
		for (int i = 0; i < selRows.size(); i++) {
			for (int j = 0; j < selCols.size(); j++) {
				// Every row-column combination of the selection is tried; combinations missing
				// from the map are ignored.
				key = selRows.get(i) + KEY_SPLIT + selCols.get(j);
				if (dataCacheMap.containsKey(key)) {
					List<Object> objList = (List<Object>)dataCacheMap.get(key);
					String locationStr = (String)objList.get(0);
					String[] split = locationStr.split(KEY_SPLIT);
					Integer newSelRow = Integer.valueOf(split[0]);
					newSelRows.add(newSelRow);
					Integer newSelCol = Integer.valueOf(split[1]);
					newSelCols.add(newSelCol);
					invoker.setStyle(newSelRow, newSelCol, 1, 1, styleMap);
				}
			}
		}
		invoker.startToInvoke();
		// Overwrites the previous lit cells, which blackPreLight has already reset at the top of
		// this method.
		getPageCache().put(JQLIGHT_ROWS, JSONObject.toJSONString(newSelRows));
		getPageCache().put(JQLIGHT_COLS, JSONObject.toJSONString(newSelCols));
	}

	private void getColWidth(Sheet sheet, int j, Map<Integer, List<Integer>> colWidthMap) {
		int columnWidth = sheet.getColumnWidth(j);
		// POI widths are in 1/256 of a character. Dividing by 35 and truncating gives the
		// pixel-like width used as the group key, so 2048 gives 58.
		Double colWidthD = columnWidth / 35.0d;
		colWidthMap.computeIfAbsent(colWidthD.intValue(), k -> new ArrayList<>()).add(j);
	}

	private void getRowHeight(Sheet sheet, int i, Map<Integer, List<Integer>> rowHeightMap) {
		Row row = sheet.getRow(i);
		if (row == null) {
			return;
		}
		short height = row.getHeight();
		// POI heights are in twentieths of a point. Halving that and subtracting 5 gives the group
		// key, so 300 gives 25, and fractions are truncated by intValue.
		Double heightReal = height / 10.0d - 5;
		rowHeightMap.computeIfAbsent(heightReal.intValue(), list -> new ArrayList<>()).add(i);
	}

	private Map<String, Object> getCellStyle(CellBase cell) {
		Map<String, Object> styleMap = new HashMap<>();
		CellStyle cellStyle = cell.getCellStyle();
		//居中，居左，居右 HorizontalAlignment:
		//CENTER,LEFT,RIGHT CENTER_SELECTION,JUSTIFY
		//中央，下对齐，上对齐 VerticalAlignment:
		//CENTER,BOTTOM,TOP JUSTIFY
		HorizontalAlignment alignment = cellStyle.getAlignment();
		VerticalAlignment verticalAlignment = cellStyle.getVerticalAlignment();
		//ha、va：水平和垂直方向的对齐枚举代码
		styleMap.put("ha", alignment.getCode() -1);
		styleMap.put("va", verticalAlignment.ordinal());
		
		//单元格边框宽度。边框不能设置单个方向，top, left, bottom, right 四个方向的边框宽度必须一致
		BorderStyle borderBottom = cellStyle.getBorderBottom();
		BorderStyle borderLeft = cellStyle.getBorderLeft();
		BorderStyle borderTop = cellStyle.getBorderTop();
		BorderStyle borderRight = cellStyle.getBorderRight();
		//边框类型对象，key分别是 blc(top,left,bottom,right) 边框颜色，bls(top,left,bottom,right) 边框线宽，blst(top,left,bottom,right) 边框线形字符串
		Map<String, Object> border = new HashMap<>();
		// A border on any single side gives a thin black border on all sides, since the control
		// cannot set sides separately.
		if (!BorderStyle.NONE.equals(borderBottom) || !BorderStyle.NONE.equals(borderLeft) ||
				!BorderStyle.NONE.equals(borderTop) || !BorderStyle.NONE.equals(borderRight)) {
			border.put("blc", Lists.newArrayList("black"));
			border.put("bls", Lists.newArrayList("thin"));
			styleMap.put("bl", border);
		}
		
		String backgroundColor = null;
		int fontIndex = cellStyle.getFontIndexAsInt();
		if (cell instanceof HSSFCell) {
			HSSFCellStyle hsscellStyle = ((HSSFCell) cell).getCellStyle();
			backgroundColor = hsscellStyle.getFillBackgroundColorColor().getHexString();
			if (backgroundColor == null) {
				backgroundColor = hsscellStyle.getFillForegroundColorColor() == null ? null : hsscellStyle.getFillForegroundColorColor().getHexString();
			}
			// For .xls cells the font index, not a point size, is offset by 25, and a result of 0
			// becomes -1; the font family is always Arial.
			fontIndex = fontIndex - 25 == 0 ? -1 : fontIndex - 25;//字号换算
			styleMap.put("f", fontIndex + "pt Arial");
		} else if (cell instanceof XSSFCell) {
			XSSFCellStyle xsscellStyle = ((XSSFCell) cell).getCellStyle();
			backgroundColor = xsscellStyle.getFillBackgroundColorColor() == null ? null : xsscellStyle.getFillBackgroundColorColor().getARGBHex();
			if (backgroundColor == null) {
				backgroundColor = xsscellStyle.getFillForegroundColorColor() == null ? null : xsscellStyle.getFillForegroundColorColor().getARGBHex();
			}
			// XSSF font height is in twentieths of a point, so 220 gives 11pt, with the sheet's
			// own font name.
			fontIndex = xsscellStyle.getFont().getFontHeight() / 20;
			styleMap.put("f", fontIndex + "pt " + xsscellStyle.getFont().getFontName());
		}
		// The actual fill colour is not reproduced: any fill other than none, "0:0:0" or opaque
		// white becomes the same grey.
		if (!"0:0:0".equals(backgroundColor) && backgroundColor != null && !"FFFFFFFF".equals(backgroundColor)) {
			styleMap.put("bkc", "#BFBFBF");
		}
		return styleMap;
	}

	/**
	 * 获取行列合并
	 * @param cell
	 * @param mergedRegions
	 * @return
	 */
	private JSONObject getRowColSpan(Cell cell, List<CellRangeAddress> mergedRegions) {
		// Finds the first merged region containing the cell and returns its size. For example, a
		// region over rows 2–3 and columns 1–3 gives rowSpan 2 and colSpan 3.
		JSONObject rowColSpan = null;
		for (CellRangeAddress cellRangeAddress : mergedRegions) {
			if (cellRangeAddress.isInRange(cell)) {
				rowColSpan = new JSONObject();
				rowColSpan.put(ROWSPAN, cellRangeAddress.getLastRow() - cellRangeAddress.getFirstRow() + 1);// 合并得行数
				rowColSpan.put(COLSPAN, cellRangeAddress.getLastColumn() - cellRangeAddress.getFirstColumn() + 1);// 合并得列数
				// The region is removed from the caller's list, so later cells inside it get no
				// span. Removing and then returning at once keeps the loop from iterating a
				// changed list.
				mergedRegions.remove(cellRangeAddress);
				return rowColSpan;
			}
		}
		return rowColSpan;
	}
	// spread初始化json
	private String getInitSpreadJson() {
		// Builds the initial JSON for one empty sheet sized by the current rowNum and colNum. Both
		// are emitted as strings, and the sheet key and name are the literal text "null".
		return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"" + "null" + "\":{\"name\":\"" + "null"
				+ "\",\"rowCount\":\"" + rowNum + "\",\"columnCount\":\"" + colNum
				+ "\",\"data\": {\"dataTable\": {}}}}}";
	}
	
	@Override
	public SpreadManager getSpreadModel() {
		// Restores the model from the page cache when the field is empty, which is the case in a
		// fresh request; with nothing cached it builds and caches an empty model.
		if (spread == null) {
			String schema = getPageCache().get("KEY_SPREAD_MODEL");
			if (StringUtils.isNotEmpty(schema)) {
				spread = JsonSerializerUtil.toSpreadManager(schema);
			} else {
				buildSpread();
			}
		}
		return spread;
	}
	
	private void buildSpread() {
		// Replaces any earlier model and caches it at once, so the cache never holds a model the
		// field has dropped.
		spread = new SpreadManager(JQREPORT_SPREAD, null);
		cacheSpreadModel(spread);
	}

	@Override
	public void cacheSpreadModel(SpreadManager sm) {
		// Serializes the whole model on every call; callers must call this again after changing
		// cells, or the next request restores stale values.
		getPageCache().put("KEY_SPREAD_MODEL",JsonSerializerUtil.toJson(sm));
	}
}
