/*
 * Loads rows from extension data sets into the extension areas of a report spreadsheet model and
 * mirrors the changes to the client spread. autoLoadExtReport walks each area that has extension
 * info. For each one, clearExtMemberAndValue shrinks the area back to its original rows and blanks
 * it, then checkAndLoadExt inserts enough rows through insertRank and writes values and members
 * via collectMemMsg and updataSheetExtModel. The field positionInfo holds the area being processed
 * and must be set before those helpers run; row shifts go through adjustPositonInfo, which moves
 * every area's range and re-marks special cells. Paging keeps each area's data-set cache id and
 * cursor in the page cache through ExtReportModelCacheManager, and nextPageExtDataFloat appends
 * the next page below the rows already filled, while the static pasteExtFloatMember blanks pasted
 * values outside a float dimension's member scope.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * 拓展模型数据处理类
 */
public class ExtReportModelHandle {
	
	/**
	 * Model id used to filter member lookups and to read the configured page size; it stays 0 with
	 * the constructor that takes only the spread manager and view.
	 */
	private long modelId;
	private String modelNumber;
	private String cube;
	private SpreadManager sm;
	private TemplateModel templateModel;
	/**
	 * Area currently being cleared or loaded; the private helpers read this field instead of
	 * taking the area as a parameter, so callers assign it first.
	 */
	private PositionInfo positionInfo;
	private ExtReportViewHandle viewHandle;
	/**
	 * When non-null, overrides each dimension's own display pattern for every member cell written
	 * by updataSheetExtModel.
	 */
	private PositionInfo.FloatMemDisplayPattern floatDisplayPattern=null;
	/**
	 * Recomputed at the start of autoLoadExtReport and nextPageExtDataFloat; in autoLoadExtReport
	 * the page cache of data-set ids and cursors is only read and written when it is true.
	 */
	private boolean isDelayLoad=true;
	/**
	 * Rows fetched per query; a page with fewer rows than this is taken as the last one, and
	 * collectShowMoreCell only marks an area whose row count reaches it.
	 */
	private int pageSize=1000;
	//模型数据编码-CacheId
	public static final String DATAMODEL2DATASETCACHEID="datamodel2datasetcacheid";
	//当前数据区域指针位置
	public static final String ORIGINRANGE2CURSORS="originRange2Cursors";
	//浮动区域
	public static final String floatarea = "floatarea";
	
	
	/**
	 * Full constructor; the cube stays null unless set later through setCube.
	 */
	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm,
			TemplateModel templateModel, PositionInfo positionInfo,ExtReportViewHandle viewHandle) {
		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.positionInfo = positionInfo;
		this.viewHandle = viewHandle;
	}
	
	/**
	 * Built without a view handle, so every step that checks viewHandle, including paging and
	 * client updates, is skipped.
	 */
	public ExtReportModelHandle(long modelId,String cube, SpreadManager sm, TemplateModel template) {
		this.modelId = modelId;
		this.cube = cube;
		this.sm = sm;
		this.templateModel = template;
	}

	/**
	 * Sets only the spread manager and view; model id, number and template stay unset.
	 */
	public ExtReportModelHandle(SpreadManager sm,ExtReportViewHandle viewHandle) {
		this.sm = sm;
		this.viewHandle = viewHandle;
	}

	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm,
			TemplateModel templateModel,ExtReportViewHandle viewHandle) {
		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.viewHandle = viewHandle;
		// The cube is derived from the model's show number rather than passed in.
		this.cube = MemberReader.findModelNumberByShowNum(modelNumber);
	}

	/*
	 * 校验并加载拓展区域
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public void autoLoadExtReport(SpreadManager sm, IRelaMembSupplier<String, String> orgSupplier) {

		// Paging state is only kept when a live view exists, because the page cache comes from the
		// view handle.
		isDelayLoad =viewHandle!=null && viewHandle.getView()!=null ;
		ExtReportModelCacheManager cacheManager = null;
		if(isDelayLoad){
			// The supplier is cast here and in the query, so it must be an OrgRelaMembSupplier.
			cacheManager = new ExtReportModelCacheManager(viewHandle.getPageCache(), (OrgRelaMembSupplier) orgSupplier);
			//只有打开卡片才需要初始化缓存
			cacheManager.initCache();
		}
		//仅加载分页size设置的数据量(配置了10万行就一次查10万行的数据)
		List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos = ExtDataHandleService.queryExtDataByDataSet(templateModel.getIsOnlyRead(),sm, modelNumber, (OrgRelaMembSupplier) orgSupplier, isDelayLoad,pageSize);
		// With no data set for any area the method returns before clearing, so areas left expanded
		// by an earlier load keep their rows.
		if(dataSetInfos.isEmpty()){
			return;
		}
		// Each area's result set is looked up by its PositionInfo key, so an area with no entry is
		// cleared below but not filled.
		Map<PositionInfo, EDResultSet> setmap =ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);

		if(isDelayLoad){
			// Saving the data-set cache ids and cursors lets nextPageExtDataFloat continue from
			// where this first page stopped.
			cacheManager.cacheDataModelDataSetInfo(dataSetInfos);
		}

		// Areas are handled in the order sortPositionInfo returns; clearing and inserting shift
		// the ranges of all areas, so each later area works on a range already adjusted by the
		// earlier ones.
		for(Object sortedPosition : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), false)){
			PositionInfo ps = (PositionInfo) sortedPosition;

			if(ps.getExtendInfo() == null)
				continue;
			List<Map<String, Object>> cellValues = new ArrayList<>(16);
			// The helpers below read this field, so it must be set before the area is cleared and
			// loaded.
			this.positionInfo = ps;
			EDResultSet edResultSet = setmap.get(ps);
			// Clearing runs first so the area is shrunk back to its original rows before new rows
			// are inserted for this load.
			cellValues.addAll(clearExtMemberAndValue(positionInfo.getExtendInfo().getCols()));

			// The blanked cells are pushed to the client before any new values are written.
			if(viewHandle!=null && viewHandle.getView()!=null)
				SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
			if(edResultSet == null)
				continue;

			List<EDRow> rows = getRows(edResultSet);

			checkAndLoadExt(rows);


		}

	}

		/**
		 * 构建显示更多
		 * @param sm
		 * @param showMoreRanges
		 */
	private void buildShowMoreCellInfo(SpreadManager sm,List<RangeModel> showMoreRanges) {
		// Needs the client view; without it nothing is marked.
		if(viewHandle==null || viewHandle.getView()==null)
			return;
		SpreadEasyInvoker easyInvoker=new SpreadEasyInvoker(viewHandle.getViewProxy(),viewHandle.getSpreadKey());
		Sheet sheet = sm.getBook().getSheet(0);
		if(positionInfo==null)
			return;
		for(RangeModel range:showMoreRanges){
			// The model cell gets the same lock as the client cell plus an onceuse flag, both of
			// which deleteShowMoreCell removes again.
			Cell cell = sheet.getCell(range.getY_start(), range.getX_start());
			cell.setUserObject("locked", true);
			cell.setUserObject("onceuse",true);
			easyInvoker.lockCell(range.getY_start(), range.getX_start(), 1, 1);
			easyInvoker.updataValue(range.getY_start(), range.getX_start(), "show more");
			Map<String,Object> styleMap=new HashMap<>(16);
			styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
			styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),1);
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),1);
			// The style spans colSize columns starting at the marker cell.
			easyInvoker.setDataStyle(range.getY_start(), range.getX_start(), 1, range.getColSize(), styleMap);
		}
		// Lock, text and style calls are only queued until here, where they are sent together.
		easyInvoker.startToInvoke();
	}

		/**
		 * 满一页的时候标记show more
		 * @param ps
		 * @param rows
		 */
	private List<RangeModel> collectShowMoreCell(PositionInfo ps, List<EDRow> rows) {
		List<RangeModel> showMoreCells=new ArrayList<>(16);
		if(viewHandle==null || viewHandle.getView()==null)
			return showMoreCells;
		if(ps == null)
			return showMoreCells;
		// A full page means more rows may remain, so one marker range is returned: for an area
		// over columns 2 to 4 and rows 5 to 9 with 1000 rows, the range is column 5, row 9, just
		// right of the area's last row.
		if(rows.size()>=pageSize){
			RangeModel rangeModel = new RangeModel(ps.getAreaRange());
			showMoreCells.add(new RangeModel(rangeModel.getX_end()+1,rangeModel.getX_end()+1,rangeModel.getY_end(),rangeModel.getY_end()));
		}
		return showMoreCells;
	}

		/**
		 * 显示更多逻辑
		 * @param isOnlyRead
		 * @param sm
		 * @param row：按钮所在的行索引（只用来校验是否要显示更多数据）
		 * @param orgSupplier
		 */
	public  void nextPageExtDataFloat(boolean isOnlyRead, SpreadManager sm,int row,int col, IRelaMembSupplier<String, String> orgSupplier) {
		// Unlike autoLoadExtReport, delay mode is also on when the handle's page size differs from
		// the model's configured setting.
		isDelayLoad =(viewHandle!=null && viewHandle.getView()!=null)|| pageSize!= ExtDataHandleService.getPageSizeSetting(modelId);
		// Finds the area containing the clicked cell; the button's row and column are only used to
		// locate that area.
		PositionInfo selPos = sm.getInAreaPositionByRow(row, col);
		if(selPos==null || selPos.getExtendInfo()==null){
			if(viewHandle!=null && viewHandle.getView()!=null)
				viewHandle.getView().showTipNotification(ResManager.loadKDString("请先选中拓展数据区域的单元格，再点击显示更多拓展数据。","ExtReportModelHandle_2", "fi-bcm-formplugin", new Object[0]));
			return ;
		}
		this.positionInfo=selPos;
		// Captured before rows are inserted, so pageStartIndex below is measured from the area's
		// pre-insert start and end.
		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());

		// Paging needs the page cache from the view, so without a view nothing is loaded.
		if(viewHandle == null || viewHandle.getView()==null)
			return;

		ExtReportModelCacheManager cacheManager = new ExtReportModelCacheManager(viewHandle.getPageCache(), (OrgRelaMembSupplier) orgSupplier);
		cacheManager.initCache();
		//根据原始区域标记获取本地缓存的数据集CacheId
		if(cacheManager.originRange2CacheId==null || cacheManager.originRange2CacheId.get(positionInfo.getOriginalAreaRange())==null){
			// No cached data-set id for this area's original range means no open data set remains
			// for it (closeRangeDataSet removes the id after the last page), so there is nothing
			// more to show.
			if(viewHandle!=null && viewHandle.getView()!=null)
				viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
						"ExtReportModelHandle_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The original range identifies the area even after its current range has grown; it is put
		// in the thread cache before the query below runs.
		ThreadCache.put("selectoriginRange",positionInfo.getOriginalAreaRange());
		List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos = ExtDataHandleService.queryExtDataByDataSet(isOnlyRead,sm, modelNumber, (OrgRelaMembSupplier) orgSupplier, true,pageSize);
		Map<PositionInfo, EDResultSet> setmap =ExtDataHandleService.transDataSetInfo2PResult(dataSetInfos);
		//更新区域对应的cacheId
		cacheManager.cacheDataModelDataSetInfo(dataSetInfos);
		EDResultSet edResultSet = setmap.get(selPos);
		// A missing or empty result ends paging for this area: its data set is closed, the cache
		// is saved without it, and the user is told all data is shown; the view checks inside
		// always pass because a view was required above.
		if(edResultSet == null){
			if(viewHandle!=null && viewHandle.getView()!=null) {
				cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
				cacheManager.cacheDataSetCacheIdAndCursor();
				viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
						"ExtReportModelHandle_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		List<EDRow> rows = getRows(edResultSet);
		if(rows.isEmpty()){
			if(viewHandle!=null && viewHandle.getView()!=null) {
				cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
				cacheManager.cacheDataSetCacheIdAndCursor();
				viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。","ExtReportModelHandle_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		if(isDelayLoad) {
			// Page-end detection only applies when the handle uses the model's configured page
			// size.
			if(pageSize== ExtDataHandleService.getPageSizeSetting(modelId)){

				//查询到的数据没有满1页则关闭查询结果，之后缓存游标
				if(rows.isEmpty()
						|| rows.size()<pageSize){
					// A short page is the last one, so its data set is closed now, but its rows
					// are still written below; e.g. 300 rows with a page size of 1000 are loaded,
					// and the next click reports that all data is shown.
					cacheManager.closeRangeDataSet(positionInfo.getOriginalAreaRange());
					if (viewHandle!=null && viewHandle.getView()!=null){
						if(rows.isEmpty()) {
							viewHandle.getView().showTipNotification(ResManager.loadKDString("所选拓展数据区域的数据已经全部显示。",
									"ExtReportModelHandle_1", "fi-bcm-formplugin", new Object[0]));
							return ;
						}
					}

				}
				// Saved whether or not the data set was just closed, so the stored ids match the
				// open data sets.
				cacheManager.cacheDataSetCacheIdAndCursor();

			}
		}
		// New rows go after the rows already holding data; with the area at rows 10 to 1009 and
		// 1000 filled rows the start would be 1010, which is clamped to 1009 because it lies past
		// the area's end.
		int pageStartIndex = rangeModel.getY_start() + ExtDataHandleService.getHasDataRowMaxCount(sm, positionInfo);
		if(rangeModel.getY_end() < pageStartIndex){
			pageStartIndex=rangeModel.getY_end();
		}
		checkAndLoadNextPageExtData(rows,pageStartIndex);


		//刷新界面数据
		if(viewHandle!=null && viewHandle.getView()!=null){
			// Pushes every changed cell of all extension areas to the client, not only the new
			// page.
			refleshExt(sm);
		}

	}

	/**
	 * Reverses buildShowMoreCellInfo for the marker cell to the right of the current area's last
	 * row, so positionInfo must already point at that area.
	 */
	private void deleteShowMoreCell(SpreadManager sm,int row) {
		//删除当前行的show more,把对应单元格清除
		Sheet sheet = sm.getBook().getSheet(0);
		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		Cell cell = sheet.getCell(rangeModel.getY_end(), rangeModel.getX_end()+1);
		cell.removeUserObject("locked");
		cell.removeUserObject("onceuse");
		// The model cell is cleared even without a view; only the client update needs one.
		cell.setValue(null);
		if(viewHandle==null || viewHandle.getView()==null)
			return;
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(viewHandle.getViewProxy(),viewHandle.getSpreadKey());
		easyInvoker.unlockCell(rangeModel.getY_end(), rangeModel.getX_end()+1, 1, 1);
		Map<String,Object> styleMap=new HashMap<>(16);
		styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
		styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),1);
		styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),1);
		easyInvoker.setDataStyle(rangeModel.getY_end(), rangeModel.getX_end()+1, 1,1, styleMap);
		easyInvoker.updataValue(rangeModel.getY_end(),rangeModel.getX_end()+1,"");
		easyInvoker.startToInvoke();
	}


	/*
	 * 刷新拓展区域
	 */
	public boolean refleshExt(SpreadManager sm) {
		// Only sheet 0 is read, as everywhere in this class.
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// Precondition: viewHandle must be set, because the client calls below use it without a
		// null check.
		for(PositionInfo ps : sm.getAreaManager().getPostionInfoSet()){
			
			if(ps.getExtendInfo() == null)
				continue;
			RangeModel rangeModel = new RangeModel(ps.getAreaRange());
			sheet.iteratorRangeCells(rangeModel,cell->{
				// Only cells flagged as changed are sent; collectCell resets the flag when
				// clearing, so cleared cells are not sent again here.
				if(cell.isChangeVal()){
					Map<String ,Object> cmap = new HashMap<>(4);
					cmap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
					cmap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
					cmap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
					cellValues.add(cmap);
				}
			});
		}
		SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), cellValues);
		if(viewHandle.getPlugin()!=null) {
			viewHandle.getPlugin().updateClientSpreadValues();
		}
		// Always returns true.
		return true;
	}

	/**
	 * 显示更多逻辑触发
	 * @param rows
	 * @param pageStartIndex(下一页开始的索引)
	 */
	private void checkAndLoadNextPageExtData(List<EDRow> rows, Integer pageStartIndex) {
		// Nothing is inserted when the area has no extension columns or the page is empty.
		if(positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty())
			return ;
		// Rows are inserted at the page start index rather than at the area's first row, so the
		// new page lands below the existing data.
		insertRank(pageStartIndex, rows.size(), positionInfo.getAreaRange(),false);
		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension()).collect(Collectors.toList());
		List<String> fDimNums = floatDimNums.stream().map(f->f.getNumber()).collect(Collectors.toList());
		// 加入数据来源组织维度
		if(positionInfo.getExtendInfo().isShowDataSourceOrg()) {
			// The entity dimension is looked up too when the data-source organization is shown, so
			// its column can be filled with members.
			fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
		}
		// Kept in the field, where each load replaces the previous lookup.
		result = ExtReportModelHandle.collectMemMsg(rows, fDimNums,modelId);
		// Built after insertRank so it reflects the grown area.
		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		updataSheetExtModel(rangeModel, rows,result,pageStartIndex);
	}

	/**
	 * Drains the whole result set into a list; the set is left at its end and yields nothing if
	 * read again.
	 */
	private static List<EDRow> getRows(EDResultSet setmap) {
		List<EDRow> rows = new ArrayList<>(16);
		while(setmap.next()){
			rows.add(setmap.getRow());
		}
		return rows;
	}
	
	private List<Integer> deledata = new ArrayList<>();
	/**
	 * Member lookup from the last load: dimension number, then member number, then a map of name,
	 * number and simplename.
	 */
	private Map<String, Map<String, Map<String, String>>> result;
	/** 报表缓存*/
	private static final String MATCHEXTWITHROWCOL = "matchExtwithrowcol";
	/**
	 * 浮动区域处理逻辑
	 * @param rows
	 */
	@SuppressWarnings("unchecked")
	private void checkAndLoadExt(List<EDRow> rows) {
		//默认插入位置为区域开始行
		String range = positionInfo.getAreaRange();
		// The original range identifies the area before any rows were inserted and is recorded
		// with each FloatArea.
		String originalDynaRange = positionInfo.getOriginalAreaRange();
		// Row index of the area's top-left corner, used as the insertion point.
		int rangestartindex = ExcelUtils.pos2Y(range.split(":")[0]);
		// An area whose result set exists but is empty still gets a FloatArea record with zero
		// inserted rows in the thread-cache list.
		if(positionInfo.getExtendInfo().getCols().isEmpty() || rows.isEmpty()){
			List<AutoFloatLogicImpl.FloatArea> cache ;
			if(ThreadCache.get(floatarea) != null) {
				cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
			}else {
				cache = new ArrayList<>(16);
			}
			cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, false, originalDynaRange, positionInfo.getAreaRange(), deledata));
			deledata.clear();
			// The list is shared through the thread cache under the floatarea key and grows across
			// all areas processed in the same thread.
			ThreadCache.put(floatarea, cache);
			return ;
		}

		// insertRank returns the row count it computed, which is zero or negative when the area
		// already has enough blank rows; that count is recorded with the FloatArea.
		int start2insert = rangestartindex;
		//数据量需要插入的行数
		int insertSum = insertRank(start2insert,rows.size(),range,false);
		// Read after insertion, so filling starts at the top of the grown area.
		RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
		List<AutoFloatLogicImpl.FloatArea> cache ;
		if(ThreadCache.get(floatarea) != null) {
			cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
		}else {
			cache = new ArrayList<>(16);
		}
		cache.add(new AutoFloatLogicImpl.FloatArea(range, insertSum, false, originalDynaRange, positionInfo.getAreaRange(), deledata));
		ThreadCache.put(floatarea, cache);
		deledata.clear();
		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension()).collect(Collectors.toList());
		List<String> fDimNums = floatDimNums.stream().map(f->f.getNumber()).collect(Collectors.toList());
		// 加入数据来源组织维度
		if(positionInfo.getExtendInfo().isShowDataSourceOrg()) {
			fDimNums.add(DimEntityNumEnum.ENTITY.getNumber());
		}
		result = ExtReportModelHandle.collectMemMsg(rows, fDimNums,modelId);
		// Data rows are written from the area's first row, replacing whatever the area held.
		updataSheetExtModel(rangeModel, rows,result, rangeModel.getY_start());

	}

	/**
	 * 插入数据
	 * @param rangeModel
	 * @param result
	 * @param startRowIndex
	 */
	@SuppressWarnings("unused")
	private void updataSheetExtModel(RangeModel rangeModel, List<EDRow> rows,Map<String, Map<String, Map<String, String>>> result,int startRowIndex) {
		// Data row i is written to sheet row startRowIndex + i.
		int row = startRowIndex;
		List<IDimension> floatDimNums = positionInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension()).collect(Collectors.toList());
		Map<String,PositionInfo.FloatMemDisplayPattern> dimNum2DisplayEnums = new HashMap<>(16);
		for (FloatDimInfo floatDimInfo : positionInfo.getExtendInfo().getFloatdims()){
			dimNum2DisplayEnums.put(floatDimInfo.getDimension().getNumber(),floatDimInfo.getFloatMemDisplayPattern());
		}
		// The entity dimension uses the area's organization display pattern rather than a float
		// dimension's pattern.
		dimNum2DisplayEnums.put(DimEntityNumEnum.ENTITY.getNumber(),positionInfo.getExtendInfo().getOrgDisplayPattern());
		List<String> fDimNums = floatDimNums.stream().map(f->f.getNumber()).collect(Collectors.toList());
		// Column codes come from the header row directly above the area; an area starting at row 0
		// uses its own first row.
		int headerCol = rangeModel.getY_start()>=1?rangeModel.getY_start()-1:rangeModel.getY_start();
		List<String> headCols = new ArrayList<>(16);
		List<Integer> headColIndexs = new ArrayList<>(16);
		// Only header cells inside the area's columns with a non-empty extension column number map
		// a data column to a sheet column; other columns are left untouched.
		for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
			if(cell.getCol()>= rangeModel.getX_start() && cell.getCol()<= rangeModel.getX_end()){
				if(!cell.getEXTColNumber().isEmpty()){
					headCols.add(cell.getEXTColNumber());
					headColIndexs.add(cell.getCol());
				}
			}
		}
		
		for (EDRow edRow : rows) {
			boolean isDataFromRPT = true;
			// A null spkId or one starting with an underscore counts as report data, and each of
			// its cells is marked with extrowSpkid.
			if (edRow.getSpkId()!=null && !edRow.getSpkId().startsWith("_")) {
				//_开头或为空的来自于日常报表,其他的来自于数据集
				isDataFromRPT = false;
			}
			for(int i=0;i<headCols.size();i++){
				String colNum = headCols.get(i);
				int colIndex = headColIndexs.get(i);
				Object originalValue = edRow.getOriginalValue(colNum);
				Cell cell = sm.getBook().getSheet(0).getCell(row, colIndex);
				// Members from a previous load are dropped before the row key is set.
				cell.clearMembersOfUserObject();
				cell.getUserObject().put("extrowpkid",edRow.getPkId());
				//来自线上的报表则标志一下
				if (isDataFromRPT) {
					cell.getUserObject().put("extrowSpkid","1");
				}
				// For the entity column, the cell's value is only replaced when the member lookup
				// finds the raw value.
				if(colNum.equals(DimEntityNumEnum.ENTITY.getNumber())){
					// The handle-wide pattern, if set, wins over the per-dimension one.
					PositionInfo.FloatMemDisplayPattern display = floatDisplayPattern!=null?floatDisplayPattern:dimNum2DisplayEnums.get(colNum);
					Map<String, Map<String, String>> mems = result.get(colNum);
					if(mems!=null){
						Map<String, String> membermsg = mems.get(originalValue);
						if(membermsg != null){
							IDimMember member = new DimMember(membermsg.get("name"), membermsg.get("number"),
									membermsg.get("simplename"),
									new Dimension("", DimEntityNumEnum.ENTITY.getNumber(), null));						
							cell.addDim2UserObject(member);
							// Shows the member in the format of the chosen pattern, passed by its
							// index.
							cell.setValue(cell.displayDimMsg(display.getIndex()));
						}
					}
				}else{
					// The raw value is written first and kept when the column is not a float
					// dimension or no member with that number exists.
					cell.setValue(originalValue);
					if(fDimNums.contains(colNum)){
						// Not null here, because collectMemMsg adds an entry for every dimension
						// number it is given, and the callers pass every float dimension.
						Map<String, Map<String, String>> mems = result.get(colNum);
						Map<String, String> membermsg = mems.get(originalValue);
						if(membermsg != null){
							IDimMember member = new DimMember(membermsg.get("name"), membermsg.get("number"),
									membermsg.get("simplename")
									,floatDimNums.get(fDimNums.indexOf(colNum)));
							cell.addDim2UserObject(member);
							PositionInfo.FloatMemDisplayPattern display = floatDisplayPattern!=null?floatDisplayPattern:dimNum2DisplayEnums.get(colNum);
							cell.setValue(cell.displayDimMsg(display.getIndex()));
						}
					}
				}
			}
			row++;
		}
	}
	/**
	 * 收集成员信息，并在成员基础数据中按编号找成员
	 * @param rows
	 * @param fDimNums
	 * @return
	 */
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<EDRow> rows,List<String> fDimNums,long modelId) {

		
		// Maps dimension number to member number to a map of name, number and simplename.
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
		Map<String,Set<String>> dimnums = new HashMap<>(fDimNums.size());
		for (String fdim : fDimNums) {
			dimnums.put(fdim, new HashSet<>(16));
		}
		// Values are gathered as sets, so a number repeated across rows is looked up once; a null
		// value is added like any other.
		for(EDRow r : rows){
			for(Map.Entry<String, Set<String>> entry : dimnums.entrySet()){
				String numbernum = r.getString(entry.getKey());
				entry.getValue().add(numbernum);
			}
		}

		for(Map.Entry<String, Set<String>> entry : dimnums.entrySet()){
			String dimnum = entry.getKey();
			// Matches members by number within this model; later lookups use the raw cell value as
			// the key, so those values must be member numbers.
			QFilter qf = new QFilter("number", "in", entry.getValue());
			QFilter qfmodel = new QFilter("model", "=",modelId);
			// User-defined dimensions are narrowed further to this dimension's number.
			if(DimensionUtil.isUserDefinedDim(dimnum)) {
				qfmodel.and("dimension.number", "=",dimnum);
			}
			Map<String, Map<String, String>> map = new HashMap<>(16);
			// The dimension number is mapped to its entity, and members are read through the
			// business-data cache.
			for(DynamicObject obj:BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimnum), "name,number,simplename", new QFilter[]{qf,qfmodel}).values()){
				String name = obj.getString("name");
				String number = obj.getString("number");
				String simplename = obj.getString("simplename");

				Map<String, String> msg = new HashMap<>();
				msg.put("name", name);
				msg.put("number", number);
				msg.put("simplename", simplename);
				// Keyed by number; if several loaded members share a number, the last one loaded
				// wins.
				map.put(number,msg);
			}
			// A dimension with no matching members still gets an empty map.
			result.put(dimnum,map);
		}
		return result;
	}

	/**
	 * 清除拓展维数据
	 * @param extNumber
	 * @return 清空值
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> clearExtMemberAndValue(List<String> extNumber) {
		TemplateScanMemberService service = new TemplateScanMemberService(sm, templateModel);
		// Cells at these points keep their members of non-extension dimensions when cleared; all
		// other cells lose every member.
		Set<Point> points = service.getFloatFirst(sm);

		String areaRange = positionInfo.getAreaRange();
		List<Integer> delData = new ArrayList<>(16);
		String originalAreaRange = positionInfo.getOriginalAreaRange();
		RangeModel rangeModel = new RangeModel(areaRange);
		RangeModel originalRangeModel = new RangeModel(originalAreaRange);
		//恢复到拓展前.再把SHEET返回js的值对上去后要减少区域行数
		if(originalRangeModel.getRowSize()<rangeModel.getRowSize()){
			//要删除的行索引
			delData =
					IntStream.range(rangeModel.getY_start()+1,rangeModel.getY_end()+1).boxed().collect(Collectors.toList());

			// Example: original rows 10–12 (3 rows) grown to 10–17 (8 rows) give candidates 11–17;
			// 8−7=1 remaining row is fewer than 3, so only the last 8−3=5 rows, 13–17, are
			// deleted, restoring the original size.
			if((rangeModel.getRowSize()-delData.size())<originalRangeModel.getRowSize()){
				int repairRowSum = rangeModel.getRowSize()-originalRangeModel.getRowSize();
				delData = new ArrayList<>(delData.subList(delData.size()- repairRowSum, delData.size()));

			}

			List<AutoFloatLogicImpl.FloatArea> cache ;

			if(ThreadCache.get(floatarea) != null){

				cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
			} else{
				cache = new ArrayList<>(16);
			}

			// Records the deleted row indexes for this area in the shared floatarea list.
			cache.add(new AutoFloatLogicImpl.FloatArea(areaRange, 0, false, areaRange, positionInfo.getAreaRange(), delData));
			ThreadCache.put(floatarea, cache);
			AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, delData);
			// The sheet and ranges are only shrunk when a view handle exists; without one the area
			// keeps its grown size but is still cleared below.
			if(viewHandle != null){
				adjustSheetModelAndJs(excuteinfo);
			}
		}

		// The range is reread after deletion, so only the restored rows are cleared.
		RangeModel areaRangModel = SpreadAreaUtil.getRangModel(positionInfo.getAreaRange());
		String realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(),areaRangModel.getY_start())
				+":"+ExcelUtils.xy2Pos(areaRangModel.getX_end(), areaRangModel.getY_end());
		// One null-value entry per cell is returned for the caller to push to the client.
		List<Map<String, Object>> cellValues =
				collectCell(points,SpreadAreaUtil.getRangModel(realRange),extNumber);
		return cellValues;

	}

	/**
	 * 收集值
	 * @param points
	 * @param rangeModel
	 * @param floatnumber
	 * @return
	 */
	private List<Map<String, Object>> collectCell(Set<Point> points, RangeModel rangeModel, List<String> floatnumber) {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		// Visits every cell of the range row by row, clearing its value and row markers and
		// resetting the changed flag so that refleshExt skips it.
		for(int rowIndex = rangeModel.getY_start();rowIndex <= rangeModel.getY_end();rowIndex++){
			for(int colIndex = rangeModel.getX_start();colIndex <= rangeModel.getX_end();colIndex++){
				Cell cell = sm.getBook().getSheet(0).getCell(rowIndex, colIndex);
				Point point=new Point(cell.getCol(), cell.getRow());
				cell.setValue(null);
				cell.removeUserObject("extrowpkid");
				cell.removeUserObject("extrowSpkid");
				cell.setChangeVal(false);
				Map<String ,Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				e.put("v", null);
				cellValues.add(e);
				cell.setMdDataDomain(false);
				//浮动区域按记录依次清值
				if(points.contains(point)){
					// Float-first cells keep members of other dimensions and lose only those whose
					// dimension is in the extension column list.
					List<IDimMember> userObject = cell.getMemberFromUserObject();
					if (null != userObject){
						Iterator<IDimMember> iterator = userObject.iterator();
						while(iterator.hasNext()){
							IDimMember dimMember = iterator.next();
							if(floatnumber.contains(dimMember.getDimension().getNumber())){
								iterator.remove();
							}
						}
					}
				}else{
					//非浮动区域则直接清值
					cell.clearMembersOfUserObject();
				}
				
			}
		}
		return cellValues;
	}

	/**
	 * 执行行删除列，js,sheetModel
	 * @param excuteinfo
	 */
	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		// 调整sheet（删除sheet行列值）
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		// 匹配处理范围
		adjustPositonInfo(excuteinfo);
	}

	/**
	 * 调整区域
	 * @param excuteinfo
	 */
	@SuppressWarnings("unchecked")
	private void adjustPositonInfo(AskExcuteInfo excuteinfo) {


		// 是否在异步区域，在排除
		List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = ThreadCache.get(MATCHEXTWITHROWCOL,()->matchBasePositonWithOperationdata(false, excuteinfo));
		// The match list comes from the thread cache when insertRank or an earlier call stored
		// one; otherwise it is built from this operation and stored. Unmarking happens before any
		// range shifts, so the client clears marks at the old positions.
		matchbaseinfos.forEach(matchbaseinfo->{
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if (currentPositinfo != null && viewHandle!=null && viewHandle.getView()!=null) {
				MarkSpecialCell.markSpecialCells(currentPositinfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		});
		// Every extension area is unmarked as well, whether or not the operation touches it.
		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (posInfo.getExtendInfo() != null && viewHandle != null && viewHandle.getView() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, false, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		}
		// 行列操作发回前端
		returndatatoView(excuteinfo);
		// Deletes shift ranges by −1 per index and inserts by +1.
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
				|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
		// Each single index adjusts every area's range once.
		excuteinfo.getOperationdata().forEach(dealdata -> {
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(),
					deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());
			sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));

		});

		// A batch entry shifts ranges by its size in one step; e.g. a batch of 4 inserted rows
		// moves the affected areas by 4.
		excuteinfo.getBatchOperationData().forEach(dealdata -> {
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),
					dealdata.getSize() * (deleteOrAdd ? -1 : 1));
			adjust.setCheck(excuteinfo.isCheck());
			sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));

		});

		// 调整后根据异步区域重新标记前端spread
	
		matchbaseinfos.forEach(matchbaseinfo->{
			// Marks are reapplied after shifting so the client marks follow the moved ranges.
			PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			if (currentPositinfo != null && viewHandle!=null && viewHandle.getView()!=null) {
				MarkSpecialCell.markSpecialCells(currentPositinfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		});
		for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (posInfo.getExtendInfo() != null && viewHandle != null && viewHandle.getView() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, true, viewHandle.getView(), viewHandle.getSpreadKey());
			}
		}

	}
	/**
	 * 将excuteinfo发回前端
	 * @param excuteinfo
	 */
	private  void returndatatoView(AskExcuteInfo excuteinfo){
		// Sends the row and column operation to the client only when a view exists.
		if(viewHandle!=null && viewHandle.getView()!=null)
			SpreadBasePlugin.updateRowAndCol2View(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), excuteinfo);
	}

	/**
	 * 查找异步区域受影响的区域
	 * @param direct 行是 false,列是 true
	 * @return 受区域影响的行列
	 */
	@SuppressWarnings("unchecked")
	private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		// Works on a serialized copy of the index list, because the matching overload removes
		// indexes as it assigns them and the operation's own list must stay intact.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct, operationdata);
	}
	/**
	 * 查找异步区域受影响的区域
	 * @param direct 行是 false,列是 true
	 * @param operationdata
	 * @return 受区域影响的行列
	 */
	private List<AbstractMultiReportPlugin.MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {

		// sheet动作处理顺序插入，删除包括，调整，轴线左右插入的问题
		List<AbstractMultiReportPlugin.MatchBaseInfo> matchbaseinfos = new ArrayList<>();
		// Each index is claimed by the first area, in set iteration order, whose row span contains
		// it, and is removed so no later area claims it.
		sm.getAreaManager().getPostionInfoSet().forEach(position -> {
			AbstractMultiReportPlugin.MatchBaseInfo matchbaseinfo = new AbstractMultiReportPlugin.MatchBaseInfo(position, null, new ArrayList<>());
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			Iterator<Integer> dataiterator = operationdata.iterator();
			while (dataiterator.hasNext()) {
				Integer data = dataiterator.next();
				if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
					matchbaseinfo.getRowOrcols().add(data);
					dataiterator.remove();
				}
				// Single-row areas are flagged; the flag is only set while indexes remain to
				// examine.
				if(rangemodel.getY_start() == rangemodel.getY_end()){
					matchbaseinfo.setOnlyOneRowCol(true);
				}
			}
			if (!matchbaseinfo.getRowOrcols().isEmpty()) {
				matchbaseinfos.add(matchbaseinfo);
			}
		});
		// Indexes no area claimed go into a final entry with a null position.
		matchbaseinfos.add(new AbstractMultiReportPlugin.MatchBaseInfo(null, null, operationdata));
		// Stored so that adjustPositonInfo in the same thread reuses this result.
		ThreadCache.put(MATCHEXTWITHROWCOL, matchbaseinfos);
		return matchbaseinfos;
	}
	
	/**
	 * Inserts rows (or columns) at start2insert into the sheet model, area ranges and client,
	 * sized to the data count minus the area's blank rows; it returns that computed count, which
	 * can be zero or negative when nothing is inserted.
	 */
	public Integer insertRank(int start2insert, int num, String range,boolean isCol) {
		List<Integer> insertdata = new ArrayList<>();

		boolean ischeck = true;
		if (StringUtils.isNotEmpty(range)) {
			RangeModel rangeModel = new RangeModel(range);
			int beginindex = isCol?rangeModel.getX_start():rangeModel.getY_start();
			int endindex = isCol?rangeModel.getX_end():rangeModel.getY_end();

			// 获取已取数最大行
			int hasDataRowCount = ExtDataHandleService.getHasDataRowMaxCount(sm, positionInfo);
			// Blank rows at the end of the area take data before any row is inserted.
			int lasBlankRowCount = rangeModel.getRowSize()-hasDataRowCount;
			// With the firstopen thread-cache flag set, an area already holding more data rows
			// than requested gets no insert.
			if(ThreadCache.get("firstopen") != null){
				if(hasDataRowCount > num){
					return 0;
				}

				// One extra row is added once the data fills the blank rows; e.g. 5 blank rows and
				// 8 data rows give 9 − 5 = 4 inserted rows, leaving the area one row larger than
				// the data.
				if(num >= lasBlankRowCount){
					num ++;
				}
				num -= lasBlankRowCount;
			}else{
				if(num >= lasBlankRowCount){
					num++;
				}
			// When the insert point lies past the area's end the blank rows are not subtracted;
			// otherwise 3 data rows with 5 blank rows give −2, and nothing is inserted.
			num = endindex < start2insert ? num : num - lasBlankRowCount;
			}
			
			// 针对跨行或者列需要另外处理
			if (start2insert == beginindex || start2insert == endindex) {
				List<Integer> tem = new ArrayList<>();
				tem.add(start2insert);
				if (start2insert == beginindex) {
					start2insert+=1;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
				ThreadCache.put(MATCHEXTWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck = false;			
			}
		}
		
		// The same index repeats num times, one entry per row to insert.
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				insertdata.add(start2insert);
			}
		}
		
		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1,RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0,RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);


		// A single insert at the area's first index is moved down one more; see adjustInsertIndex.
		if (StringUtils.isNotEmpty(range)) {
			adjustInsertIndex(excuteinfo, range);
		}
		// sheet调整会处理批量详细信息
		if (excuteinfo.getOperationdata().size() > 1) {
			// Several identical indexes become one batch entry of first index and count, and the
			// single list is emptied so that adjustPositonInfo applies the shift once by the size.
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		
		// 调整sheet
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		// 调整排斥区域
		adjustPositonInfo(excuteinfo);

		// Only a single-index insert remains in the operation list; the client values on the
		// area's last row are then reset to null.
		if (!excuteinfo.getOperationdata().isEmpty()) {
			// 前端调整已插入数据后值
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			// Without a view proxy the model is still adjusted but the client is not.
			if(viewHandle==null || viewHandle.getViewProxy()==null)
				return num;
			List<Map<String, Object>> cellValues = new ArrayList<>(rangeModel.getX_start()+rangeModel.getColSize());
			for (int i = rangeModel.getX_start(); i < rangeModel.getX_start()+rangeModel.getColSize(); i++) {
				Map<String ,Object> e = new HashMap<>(3);
				e.put("r", rangeModel.getY_end());
				e.put("c", i);
				e.put("v", null);
				cellValues.add(e);
			}
			viewHandle.invokeUpdataValueMethod(cellValues);
		}
		return num;
	}
	

	/**
	 * 调整行列索引
	 * @param excuteinfo
	 * @param range
	 */
	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		// Deletes keep their indexes unchanged.
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()
				||  RowColExcuteEnum.DELETEROW == excuteinfo.getMethod())
			;
		else {
			String startPoint = range.split(":")[0];
			int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() 
					? ExcelUtils.pos2X(startPoint)
					:ExcelUtils.pos2Y(startPoint);
			// 索引从0 开始，所以需要+1
			if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
				// A lone insert at the range's start index s is moved to s+1, placing the new row
				// after the area's first row.
				excuteinfo.getOperationdata().clear();
				excuteinfo.getOperationdata().add(start + 1);
			}
		}
	}

	/**
	 * 有浮动维的拓展区域，粘贴处理逻辑
	 *
	 * @param modelId
	 * @param spread
	 * @param mulevt
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<LinkedHashMap<String, Object>> pasteExtFloatMember(long modelId, SpreadManager spread, NotifyEvent mulevt) {
		// The first pasted cell decides which area is checked; all pasted cells are validated
		// against that area's extension info.
		SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
		LinkedHashMap<String, Object> first = data.getValues().get(0);
		Integer pasterow = (Integer) first.get("r");
		Integer pastecol = (Integer) first.get("c");
		boolean hasvalue = false;
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if (map.get("v") != null) {
				hasvalue = true;
				break;
			}
		}
		// A paste of only empty values returns null and leaves the post data untouched.
		if (!hasvalue) {
			return null;
		}
		PositionInfo posInfo = spread.getInAreaPositionByRow(pasterow, pastecol);
		// Also returns null when the first cell is outside any extension area.
		if (posInfo == null || posInfo.getExtendInfo() == null) {
			return null;
		}
		List<LinkedHashMap<String, Object>> values = new ArrayList<>(16);
		List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			new QFilter("model", "=", modelId);
			Integer r = (Integer) map.get("r");
			Integer c = (Integer) map.get("c");
			// The extension column code in the header above this cell names the dimension to
			// validate against.
			String col_headDim = spread.getExtHeadCol(r, c);
			// 需要填写的单元格是不是浮动维度
			List<DynaMembScopeInfo> scopeInfos = posInfo.getExtendInfo().getFloatMemberScope(col_headDim);
			// Only columns with a float member scope are checked; the others pass through
			// unchanged.
			if (scopeInfos != null && !scopeInfos.isEmpty()) {
				// Allowed member numbers per original range and column are computed once per
				// thread by expanding each scope item with MembRangeItem.
				Set<String> numbers = BcmThreadCache.get("extscope", posInfo.getOriginalAreaRange(), col_headDim, () -> {
					Set<String> ns = new HashSet<>();
					for (DynaMembScopeInfo scinfo : scopeInfos) {
						MembRangeItem membRangeItem = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), ((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelId);
						membRangeItem.matchItems(m -> {
							ns.add(m.number);
						});
					}
					return ns;
				});
				// 按名称显示
				Set<String> name_nums = new HashSet<>(16);
				// For name display the allowed names are collected too, and for name-and-number
				// display strings of number|name, so pasted text in the shown format is accepted;
				// this set is cached per dimension and model rather than per area.
				if (posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim) == PositionInfo.FloatMemDisplayPattern.NAME) {
					name_nums = ThreadCache.get(col_headDim + modelId, () -> {
						Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(col_headDim), modelId);
						return allNodeFromCache.values().stream().filter(f -> numbers.contains(f.getNumber())).map(d -> d.getName()).collect(Collectors.toSet());
					});
				} else if (posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim) == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
					name_nums = ThreadCache.get(col_headDim + modelId, () -> {
						Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(col_headDim), modelId);
						return allNodeFromCache.values().stream().filter(f -> numbers.contains(f.getNumber())).map(d -> d.getNumber() + "|" + d.getName()).collect(Collectors.toSet());
					});

				}
				// Values matching neither set are nulled and returned to the caller; accepted ones
				// stay in the post data.
				if (!numbers.contains(map.get("v")) && !name_nums.contains(map.get("v"))) {
					// 不在成员范围内的值清空
					map.put("v", null);
					clearvalues.add(map);
					continue;
				}
				values.add(map);
				continue;
			}
			values.add(map);
		}
		// The post data is rewritten to hold only the accepted cells, in their original order.
		data.getValues().clear();
		data.getValues().addAll(values);
		return clearvalues;
	}

	public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
		return floatDisplayPattern;
	}

	public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
		this.floatDisplayPattern = floatDisplayPattern;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Keeps, per template and main organization, which cached data set serves each original area
	 * range and its cursor, persisted as JSON in the page cache so paging state outlives a single
	 * request.
	 */
	public class ExtReportModelCacheManager {

		//原始区域标记-本地缓存的dataSetCashId
		Map<String, String> originRange2CacheId = new HashMap<>(16);
		//原始区域标记-当前指针位置
		Map<String, Integer> originRange2Cursors = new HashMap<>(16);

		//模板id + 当前用户所属组织  - 数据模型编码 - 本地缓存的dataSetCashId
		Map<String,Map<String, String>> orgtemp2ModelNum2CacheId = new HashMap<>(16);
		//模板id + 当前用户所属组织  -原始区域标记-当前指针位置
		Map<String,Map<String, Integer>> orgtemp2originRange2Cursors = new HashMap<>(16);

		IPageCache pageCache;
		OrgRelaMembSupplier orgSupplier;
		public ExtReportModelCacheManager(IPageCache pageCache,OrgRelaMembSupplier orgSupplier) {
			this.pageCache = pageCache;
			this.orgSupplier = orgSupplier;
		}

		@SuppressWarnings("unchecked")
		private void initCache(){
			// Must run before the other methods: it restores both nested maps, so entries stored
			// under other template and organization keys are kept when the maps are written back.
			String seriaStr1 = pageCache.get(DATAMODEL2DATASETCACHEID);
			String seriaStr2 = pageCache.get(ORIGINRANGE2CURSORS);
			if(StringUtils.isNotEmpty(seriaStr1)) {
				orgtemp2ModelNum2CacheId = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(seriaStr1,
						Map.class);
				// The key is the template id followed by the main organization id; when it is
				// absent the map becomes null, which cacheDataModelDataSetInfo handles by
				// replacing it.
				originRange2CacheId = orgtemp2ModelNum2CacheId.get(templateModel.getId() + "" + orgSupplier.get_mainOrgId());
				if(originRange2CacheId!=null) {
					// The current key's maps are also shared through the thread cache.
					ThreadCache.put(DATAMODEL2DATASETCACHEID, originRange2CacheId);
				}
			}
			if(StringUtils.isNotEmpty(seriaStr2)) {
				orgtemp2originRange2Cursors = (Map<String, Map<String, Integer>>) SerializationUtils.fromJsonString(seriaStr2, Map.class);
				originRange2Cursors = orgtemp2originRange2Cursors.get(templateModel.getId() + "" + orgSupplier.get_mainOrgId());
				if(originRange2Cursors!=null) {
					ThreadCache.put(ORIGINRANGE2CURSORS, originRange2Cursors);
				}
			}
		}
		/**
		 * Merges the new ids and cursors over the existing ones, so areas not in this query keep
		 * their entries, then persists both maps.
		 */
		public void cacheDataModelDataSetInfo(List<ExtDataHandleService.DataModelDataSetInfo> dataSetInfos){
			if(originRange2CacheId!=null) {
				originRange2CacheId.putAll(ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos));
			}else {
				originRange2CacheId= ExtDataHandleService.transDataSetInfo2DataModelNumCacheId(dataSetInfos);
			}
			if(originRange2Cursors!=null) {
				originRange2Cursors.putAll(ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos));
			}else {
				originRange2Cursors=ExtDataHandleService.transDataSetInfo2OriginRange2Cursors(dataSetInfos);
			}
			cacheDataSetCacheIdAndCursor();
		}
		/**
		 * Closes the area's data set and drops its id and cursor; the maps must be non-null, which
		 * holds after cacheDataModelDataSetInfo.
		 */
		public void closeRangeDataSet(String originRange){
			DataSetUtil.close(originRange2CacheId.get(originRange));
			originRange2CacheId.remove(originRange);
			originRange2Cursors.remove(originRange);
		}
		/**
		 * Writes the whole nested maps back, so the page cache holds the current maps for every
		 * key loaded.
		 */
		public void cacheDataSetCacheIdAndCursor(){
			orgtemp2ModelNum2CacheId.put(templateModel.getId() + "" + orgSupplier.get_mainOrgId(),originRange2CacheId);
			orgtemp2originRange2Cursors.put(templateModel.getId() + "" + orgSupplier.get_mainOrgId(),originRange2Cursors);
			pageCache.put(DATAMODEL2DATASETCACHEID, SerializationUtils.toJsonString(orgtemp2ModelNum2CacheId));
			pageCache.put(ORIGINRANGE2CURSORS,SerializationUtils.toJsonString(orgtemp2originRange2Cursors));
		}
	}
	
}
