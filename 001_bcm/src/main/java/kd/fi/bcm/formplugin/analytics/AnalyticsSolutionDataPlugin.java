/*
 * Drives an editable multidimensional query sheet built from a saved analysis solution. The
 * solution supplies page, row and column dimensions. buildAllData lays out header cells from their
 * members, then buildSpreadData queries OLAP and writes amounts to the client spread through
 * SpreadClientInvoker. Each cell carries user objects such as dimMember (comma-joined member
 * numbers), selfDimMem, id, level and openCount; drill-down, F7 picking, saving, data trace and
 * source-data lookup all read them back. State is shared through the page cache, serialized object
 * caches and ThreadCache, where initSQLBuilder must store positions before getDataFromOLAP reads
 * them.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import java.util.EventObject;
import java.util.Locale;
import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.FixedDimension;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.Style;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import java.util.Set;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import java.util.Objects;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import java.util.Comparator;
import java.util.stream.Collectors;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;
import java.util.LinkedHashSet;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import java.util.LinkedHashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import com.google.common.collect.Maps;
import kd.bos.form.FloatingDirection;
import kd.bos.form.OpenStyle;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import org.apache.commons.collections.CollectionUtils;

/**
 * 多维查询分析方案数据界面插件。
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	/**
	 * Key of the spread control returned by getSpreadKey and used by the export and display
	 * handlers; most other methods pass the same literal "report" directly, so both must stay
	 * equal.
	 */
	private static final String spreadKey = "report";

	/**
	 * List handed to AnalyticsSolutionService.getDefaultSolution when no stored default solution
	 * exists; it is wrapped unmodifiable, so any attempt by the service to change it throws.
	 */
	private static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays.asList("Account", "ChangeType"));

	/**
	 * Callback id for the save-data confirmation; confirmCallBack matches the same text as a
	 * literal, so renaming one requires renaming the other.
	 */
	private static final String CONFIRM_SAVE = "confirm_save";

	/**
	 * Sign of the Area that holds the page-dimension F7 elements; buildPageDim creates it and many
	 * lookups use the literal "pagedimpanel".
	 */
	public static final String PAGE_DIM_PANEL = "pagedimpanel";

	private static final String BTN_QUERY = "btn_query";

	/**
	 * Page-cache key holding the page id of the embedded query designer; while it is set,
	 * showDimDesigner returns early and showPageDim does not show the filter panel.
	 */
	private static final String DESIGNER = "designer";
	/**
	 * Page-cache key holding the page id of a page-dimension child view; showDimDesigner closes
	 * that view before opening the designer.
	 */
	private static final String POV = "POV";

	/**
	 * Same text as the "queryData" page-cache flag that marks a bulk rebuild in progress, during
	 * which propertyChanged skips its per-field data reload.
	 */
	private static final String QUERY_DATE = "queryData";



	/**
	 * Control keys registered as click listeners in registerListener and handled in click.
	 */
	private static final String BTN_HIDE = "btn_hide";

	private static final String BTN_FLOAT = "btn_float";



	/**
	 * Public key texts; none of them is read inside this class, so their meaning is set by the
	 * code that uses them.
	 */
	public static final String SOLUTION_SERIAL = "solution_serial";

	public static final String ROW_DIM_SIZE = "rowDimSize";

	public static final String COL_DIM_SIZE = "colDimSize";

	public static final String ROW_COL_DIM_NUMBER_LIST = "rowColDimNumberList";

	public static final String ROW_COL_DIM_NAME_LIST = "rowColDimNameList";

	/**
	 * Page-cache keys under which querySrcData stores, as JSON, the inserted source-data row
	 * numbers and the columns holding source dimension values.
	 */
	public static final String INSERTROW = "insertrow";
	public static final String SRCDATACOL = "srcdatacol";

	/**
	 * Dimensions whose source-data columns are left out; addSrcDimensionInfo and packedSrcDimInfo
	 * both test this list, which keeps header labels and values in the same columns.
	 */
	private static final List<String> hideDim = Arrays.asList("Currency", "ChangeType", "Process", "Scenario", "AuditTrail");

	/**
	 * Same numbers as the row and column capacity written into getInitSpreadJson.
	 */
	private static final int initMaxRowCount = 10000;

	private static final int initMaxColumnCount = 200;

	/**
	 * Set the first time a non-numeric value is rejected in a data cell, so the warning appears
	 * only once for this plugin instance.
	 */
	private boolean unNumTip = false;

	/**
	 * True only while doubleClickLockedCell expands or collapses a header; getSonDataBySelectRow
	 * then pages the children instead of counting all descendants into openCount.
	 */
	private boolean isDoubleClick;

	/**
	 * Set by the after-update listener when a data cell value changes; afterSpreadEventHandle
	 * turns it into the cached "is_modify" flag through setModified.
	 */
	private boolean isModified;

	/**
	 * Lazily built by translateDimNumber, mapping user-defined dimension numbers to compare-table
	 * field names dim1, dim2 and so on in the order the model returns them.
	 */
	private Map<String, String> definedDimMap;

	/**
	 * Read once when the plugin is created; when true, openDataTrace tries the single-cell trace
	 * path before opening the generic trace form.
	 */
	private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

	@Override
    public void initialize() {
        super.initialize();
        // 注册工具栏的监听
        addItemClickListeners("toolbarap");
        // The page object does not exist until buildPageDim stores one, so on the first request
        // there is nothing to bind; afterwards its elements are mapped to the view's controls.
        if(getPage(getView())!= null) {
        	getPage(getView()).bindCtrlMapping(this.getView());
        }
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

	// 判断报表中sheet是否为空，以及是否已打开过滤无数据成员选项
	private boolean beforeCheckEmptySheet(String key) {
		// These toolbar keys need data cells; when the sheet has no rows, isEmptySheet(true) shows
		// a tip and the action is stopped.
		if (Lists.newArrayList("btn_export", "btn_linkdata", "btn_name", "btn_number", "btn_numname", "btn_hidenodata", "btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8","btn_querysrcdata").contains(key) && this.isEmptySheet(true)) {
			return true;
		}
		// Expanding members is refused while the no-data member filter is on, because the filtered
		// layout would be rebuilt without the new members.
		if (Lists.newArrayList("btn_unfolddescendant","btn_unfoldtox","doubleclicklockcell").contains(key) && isOpenFliterNoDataMmeber() ){
			this.getView().showTipNotification(ResManager.loadKDString("已经打开过滤无数据的行列维成员选项，不支持再展开下级。如需要展开下级，请先关闭过滤无数据行列维成员选项后，再操作。", "AnalyticsSolutionDataPlugin_55", "fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

    /**
     * Returns true when no model is selected; the tip is suppressed for double-clicks, which can
     * arrive without any explicit user command (afterCreateNewData calls doubleClickLockedCell
     * itself).
     */
    public boolean checkModel(boolean isDoubleClick){
	    Object model = getModel().getValue("model");
	    boolean flag = false;
	    if (model == null || StringUtils.isEmpty(model.toString())){
	        if (!isDoubleClick){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin"));
            }
	        flag = true;
        }
	    return flag;
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// 关闭按钮不处理；体系为空时禁止使用
		if ("btn_close".equals(key) || checkModel(false)) {
		    return;
        }
		// Every key other than the analysis-helper button goes through
		// QueryAnalysisPermHelper.checkItemPerm before the empty-sheet check; the helper button is
		// first passed to the superclass and handled again in the switch.
		if ("btn_analysishelper".equals(key)){
		    super.itemClick(evt);
        }else{
            QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, getBizAppId());
        }
		// 当sheet为空时，禁止操作
		if (beforeCheckEmptySheet(key)) {
			return;
		}

		switch (key) {
			case "btn_save":
				// showMoreThanTips sets this flag when the header grew past the cell limit; saving
				// the solution is refused until the member selection is reduced.
				if ("true".equals(getPageCache().get("checkTableHeadCount"))) {
					getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。", "AnalyticsSolutionDataPlugin_1", "fi-bcm-formplugin"));
					break;
				}
				// 保存方案
				AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(this);
				// After saving, the whole sheet is rebuilt from the stored solution and the spread
				// model is flagged for caching.
				buildAllData();

				// 缓存spread模型
                cacheSpreadModel();
				break;
			case "btn_dimcfg":
				// 展示查询设计器
				this.showDimDesigner();
				// 隐藏查询条件面板
				this.hidePageDim();
				break;
			case "btn_list":
				// 打开方案列表
				AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(this);
				break;
			case "btn_export":
				// 导出
				Map<String, Object> map = new HashMap<>(16);
				map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("多维查询分析", "AnalyticsSolutionDataPlugin_2", "fi-bcm-formplugin"));
				SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), spreadKey, map);
				this.writeLog(ResManager.loadKDString("导出", "AnalyticsSolutionDataPlugin_3", "fi-bcm-formplugin"), ResManager.loadKDString("导出成功", "AnalyticsSolutionDataPlugin_4", "fi-bcm-formplugin"));
				break;
			case "btn_unfolddescendant":
				// 展开所有下级
				this.unfoldAllDescendants();
				invokeHideRC();
				break;
			case "btn_unfoldtox":
				this.unfoldToX();
				break;
			case "btn_linkdata":
				// 穿透
				this.openDataTrace();
				break;
			case "btn_name":
			case "btn_number":
			case "btn_numname":
				// The display change is applied once per row and column dimension index, then
				// "showtype" is stored in the model so buildTableHead and buildSingleCellData use
				// it for later cells.
				List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), getPageCache());
				Sheet sheet = getEffectiveSheet();
				for (int i = 0; i < rowColDimNumberList.size(); i++) {
					AnalyticsSheetService.getService().changeDisplay(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), key, i, sheet);
				}
				this.getModel().setValue("showtype", key);
				// A nonzero "dataunit" on the sheet means a scaled unit view is active, so the
				// stored unit key is reapplied to redraw the relabeled values; otherwise only the
				// lock styles are refreshed.
				if ((int) sheet.getUserObject("dataunit") != 0) {
					String dataunit = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
					AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), dataunit, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), false);
				} else {
					new AnalyticsSolutionStyleHandle(this).statusControl();
				}
				cacheSpreadModel();
				break;

			case "btn_hidenodata":
				// 隐藏无数据的行、列
				AnalyticsSheetService.getService().clearNoDataRowCol(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), getEffectiveSheet());
				// invokeHideRC reads this flag after later expansions and hides empty rows and
				// columns again; btn_restore removes it.
				getPageCache().put("ishide", "true");
				break;
			case "btn_restore":
				// 恢复隐藏的行、列
				AnalyticsSheetService.getService().restoreNoDataRowCol(this.getClientViewProxy(), spreadKey, getPageCache());
				getPageCache().remove("ishide");
				break;
			case "btn_saveother":
			case "btn_add":
			case "bar_info":
				AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(this, key);
				// 缓存spread模型
				cacheSpreadModel();
				break;
			case "btn_savedata":
				// Edited cells are read before the page-dimension check so that the count test
				// below sees the current edits.
				Map<String, Object> updateMap = getUpdateMapFromCache();
				if (!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
					break;
				}
				if (updateMap.size() < 1) {
					this.getView().showTipNotification(ResManager.loadKDString(" 没有改变任何值，不需要保存。", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin"));
					break;
				}
				// Saving itself happens only in confirmCallBack under "confirm_save", after the
				// user answers Yes.
				this.getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "AnalyticsSolutionDataPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CONFIRM_SAVE, this));
				break;
			case BTN_QUERY:
				this.showPageDim(true);
				break;
			case "btn_refresh":
				// Save-button visibility is re-evaluated first; with unsaved edits the user is
				// asked, and the answer is handled under "refresh_cf", otherwise data is reloaded
				// at once with tips and unit reapplied.
				showToolBtn(getModelId());
				if(isModified()){
					this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin"),
							MessageBoxOptions.YesNo,new ConfirmCallBackListener("refresh_cf", this));
				}else{
					refreshData(true,true);
				}
				break;

			case "btn_querysrcdata":
				// The loading mask is hidden in finally so a failing querySrcData does not leave
				// the view blocked.
				this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "AnalyticsSolutionDataPlugin_8", "fi-bcm-formplugin")));
				try {
					querySrcData();
				} finally {
					this.getView().hideLoading();
				}
				break;
			case "btn_analysishelper":
				this.openAnalysisHelperView(false);
				break;
			case "btn_unit0":
				// Switching to the base unit stores the key in "dataunit" so that later reloads in
				// buildSpreadData and refreshData restore the same unit.
				AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
				cacheSpreadModel();
				new AnalyticsSolutionStyleHandle(this).statusControl();
				getPageCache().put("dataunit", key);
				this.writeLog(ResManager.loadKDString("元表", "AnalyticsSolutionDataPlugin_9", "fi-bcm-formplugin"), ResManager.loadKDString("切换元表成功", "AnalyticsSolutionDataPlugin_10", "fi-bcm-formplugin"));
				break;
			case "btn_unit3":
			case "btn_unit4":
			case "btn_unit6":
			case "btn_unit8":
				AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
				new AnalyticsSolutionStyleHandle(this).UnitDataControl();
				cacheSpreadModel();
				getPageCache().put("dataunit", key);
				// key.substring(8) takes the digits after "btn_unit", for example "btn_unit6"
				// gives 6, which getUnitName turns into the unit label for the log.
				this.writeLog(String.format(ResManager.loadKDString("%s元表", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin"), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))),
						String.format(ResManager.loadKDString("切换%s元表成功", "AnalyticsSolutionDataPlugin_12", "fi-bcm-formplugin"), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))));
				break;
			default:
				break;
		}

	}





	/**
	 * A maximum row count of zero means the table was cleared, for example when buildTableLeft or
	 * buildTableTop returned zero and clearSpreadModel ran.
	 */
	public boolean isEmptySheet(boolean needTips) {
		if (getEffectiveSheet().getMaxRowCount() == 0) {
			if (needTips) {
				this.getView().showTipNotification(ResManager.loadKDString("当前方案表格无数据，请调整页面或行列维后再重试。", "AnalyticsSolutionDataPlugin_54", "fi-bcm-formplugin"));
			}
			return true;
		}
		return false;
	}

	/**
	 * 隐藏行列
	 */
	private void invokeHideRC() {
		// Re-hides empty rows and columns after a structure change, but only when btn_hidenodata
		// was used earlier and not undone by btn_restore.
		boolean isHide = "true".equals(getPageCache().get("ishide")) ? true : false;
		if (isHide) {
			AnalyticsSheetService.getService().clearNoDataRowCol(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), getEffectiveSheet());
		}
	}

	private void showDimDesigner() {
		// A page-dimension child view recorded under POV is closed first; a designer already
		// recorded under DESIGNER makes the method return, so callers wanting a fresh designer
		// remove that key beforehand.
		if(getPageCache().get(POV) != null){
			String pageId  = getPageCache().get(POV);
			IFormView childFormView = getView().getMainView().getView(pageId);
			childFormView.close();
			getView().sendFormAction(childFormView);
		}
		//viewid不为空说明已经打开过查询设计器了，直接返回
		if (getPageCache().get(DESIGNER) != null){
			return;
		}
		//构造表单参数
		FormShowParameter showParameter = new FormShowParameter();
		//参数的内容自定义
		showParameter.setCustomParam("model", getModelId());
		showParameter.setCustomParam("modelNumber", getModelNumber());
		showParameter.setFormId("bcm_analyticsdimdesign");
		showParameter.setCloseCallBack(new CloseCallBack(this,"dimcfgcallback"));
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		// 设置展示到哪个容器中
		showParameter.getOpenStyle().setTargetKey(DESIGNER);
		// The generated page id is cached so the designer view can be found and closed later by
		// btn_hide, btn_float and showPageDim.
		String pageId = getPageIdAndCache(getPageCache(),"bcm_analyticsdimdesign");
		showParameter.setPageId(pageId);
		showParameter.setCaption(ResManager.loadKDString("查询设计器", "AnalyticsSolutionDataPlugin_13", "fi-bcm-formplugin"));
		//设置界面可见
		getView().setVisible(Boolean.TRUE, "designerpanel");
		// 直接show form
		getView().showForm(showParameter);
		//浮动/定制页面只允许打开一个
		getPageCache().put(DESIGNER,pageId);
		hidePageDim();
	}


	/**
	 * Opens a modal that asks for a depth; the chosen number comes back through the "unfoldtox"
	 * close callback and is routed via the client before unfoldtox(json) runs.
	 */
	public void unfoldToX() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_unfoldtox");
		param.setCustomParam("operationKey", "btn_unfoldtox");
		param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin"));
		param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);

	}

	/**
	 * The -9999 argument means no depth limit: in unfoldAllRow and unfoldAllCol the test x ==
	 * -9999 lets every child marked "+" expand.
	 */
	public void unfoldAllDescendants() {
		// 当sheet为空或已过滤无数据成员时，禁止展开
		if (beforeCheckEmptySheet("btn_unfoldtox")) {
			return;
		}
		this.unfoid(-9999);
	}

	/**
	 * Entry for a bounded depth; unlike the no-argument form it does not recheck the empty sheet
	 * or the no-data filter, which itemClick already did for the toolbar key.
	 */
	public void unfoldAllDescendants(int x) {
		this.unfoid(x);
	}


    /**
     * 展开下级方法
     *
     * @param x
     */
    private void unfoid(int x) {
        // Expands from the top-left cell of the current selection; checkCellAndX validates the
        // cell and depth before anything changes.
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // 合法校验
        if (!AnalyticsCheckService.getCheckService().checkCellAndX(this.getView(), this.getModelId(), selectCell, x, rowNumber, colNumber)) {
           return;
        }

        //校验x的范围
        QFBuilder qfBuilder = new QFBuilder("model", "=",this.getModelId());
        String dimName = (String) selectCell.getUserObject("dimNum");
        DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimName), "id,number,name,level", qfBuilder.toArray(), "level desc");
        if(x >= Integer.parseInt(array.get(0).getString("level"))){
            x = -9999;
        }
        //计算x
        Object level = selectCell.getUserObject().get("level");
        if((level instanceof Integer) && x!=-9999){
            x += Integer.parseInt(level.toString());
        }

        //选中的行或列属于特殊行列时直接返回
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        if (pair.p1.contains(rowNumber) || pair.p2.contains(colNumber)) {
            return;
        }

        // Header sizes decide the regions: rows from colDimSize down with columns below rowDimSize
        // are row headers, and rows below colDimSize with columns from rowDimSize are column
        // headers.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());

        // Forces the jump count to one so addNewRow inserts directly after the clicked row even if
        // several rows were selected.
        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);

        // 判断行列、展开条件
        if ((colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount()) && colNumber < rowDimSize) {
            // 行展开下列
            // 判断行展开条件是否可展开
            String values = selectCell.getValue().toString().replaceAll("^[　 ]+", "");
            // Leading full-width and ASCII spaces used for indentation are stripped before the "+
            // " (collapsed) or "-  " (expanded) marker is checked.
            if (values.startsWith("+  ")) {
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {
                // 折叠
                int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, selectCell, false, false);
                // An open member is collapsed first and its parents' openCount reduced, then it is
                // expanded again, so the requested depth replaces whatever was open.
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                // 重新展开
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                //如果没有下级，直接提示
                this.getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else if ((rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount()) && rowNumber < colDimSize) {
            // 列展开右行
            // 判断列展开条件是否满足展开
            String values = selectCell.getValue().toString().replaceAll("^[　 ]+", "");
            // Same marker test for a column header; collapsing and re-expanding works along
            // columns instead of rows.
            if (values.startsWith("+  ")) {
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {
                // 折叠
                int opencount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, selectCell, true, false);
                SearchHelper.updateParenOpenRowCount(sheet, selectCell, opencount, false, 0, rowDimSize, rowDimSize, sheet.getMaxColumnCount());
                //展开维度值功能
                unfoldAllCol(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else {
                //如果没有下级，直接提示
                this.getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsSolutionDataPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        //更新货币
        buildOrgCurrencyMap(sheet);
        // Data is reloaded only when every page dimension has a member; the organization-currency
        // map above is rebuilt first because new organization members may now be visible.
        boolean poVisible = AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false);
        if(poVisible){
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
        }
    }

    private void showLoading() {
        this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "AnalyticsSolutionDataPlugin_16", "fi-bcm-formplugin"));
    }

    private void hideLoading() {
        this.getView().hideLoading();
    }

    /**
     * 展开行方法
     *
     * @param sheet
     * @param rowNumber
     * @param colNumber
     * @param selectCell
     * @param rowDimSize
     * @param colDimSize
     */
    private void unfoldAllRow(Sheet sheet, int rowNumber, int colNumber, Cell selectCell, int rowDimSize, int colDimSize , int x) {
        // Reads the selected member's level before inserting, since the insertion rewrites cell
        // user objects; a missing level would throw here.
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        // The first call inserts the direct children below the selected row and updates parents
        // only for the unlimited and double-click sentinels; insertRowCountSum then collects every
        // nested insert.
        int insertRowCount = addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true , x ,0);
        int insertRowCountSum = insertRowCount;
        Cell x_cell = selectCell;

        if (insertRowCount > 0) { // 有记录的展开
            // The scan bound grows as nested inserts push rows down: selecting row 5 with 3
            // children scans rows 6 to 8, and if row 6 adds 2 more the bound becomes 10.
            int maxOpeRowCount = rowNumber + insertRowCount;
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                // 判断展开条件是否满足展开
                String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
                // 如果记录下面下级满足展开，需要重复调用展开，直到下级不满足
                if (tempValues.startsWith("+  ") && (x == -9999 || Integer.parseInt(cell.getUserObject().get("level").toString()) < x)) { // 判断是否有下级，因为新插入的父节点有+
                    // A child marked "+" is expanded again while its level is below x or x is
                    // unlimited; x_cell remembers the last member expanded, whose parents receive
                    // the total count below.
                    int insertCount = addNewRow(i, colNumber, rowDimSize, colDimSize, sheet, cell, false, false , x ,insertRowCountSum);
                    x_cell = cell;
                    if (insertCount > 0) {
                        maxOpeRowCount += insertCount;
                        // 累计记录下层所有展开,包含展开后还可以展开的下层（有+的）
                        insertRowCountSum += insertCount;
                    }
                }
            }
        }
        // For a bounded depth the parents' and the selected cell's openCount are set here from the
        // totals; the two sentinel values had their counts handled inside addNewRow.
        if(x!=-9999 && x!=-8888) {
            //更新到最高层成员的上一级成员 openCount
            SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertRowCountSum, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            // When the selected member is exactly one level above x, only its direct children were
            // inserted, so openCount takes the first insert count instead of the running sum.
            if((x_selectCell == x-1)){ //正好展开到x
                //更新当前节点的opencount
                selectCell.setUserObject("openCount", insertRowCount);
            }else{
                //更新当前节点的opencount
                selectCell.setUserObject("openCount", insertRowCountSum);
            }
        }
    }


    /**
     * 展开列
     *
     * @param sheet      报表
     * @param rowNumber  右键单元格所在行号
     * @param colNumber  右键单元格所在列号
     * @param selectCell 右键单元格
     * @param rowDimSize 列头所在行位置
     * @param colDimSize 行头所在列位置
     */
    private void unfoldAllCol(Sheet sheet, int rowNumber, int colNumber, Cell selectCell, int rowDimSize, int colDimSize , int x) {
        // 列头之间相邻的两列之间可以展开，展开之间就是新添加的列的位置。如果选中列是合并单元格第一列，要找到合并区域的最后一列，从最后一列的下一列开始展开
        // 选中单元格是否为合并单元格
        Integer isMerge = (Integer) selectCell.getUserObject("isMerge");
        // 合并单元格数量
        Integer mergeCount = (Integer) selectCell.getUserObject("mergeCount");
        // Cells without a merge record count as a single column.
        if (mergeCount == null) {
            mergeCount = 0;
        }
        // For a merged column header the children go after the last merged column, so colNumber
        // moves right by mergeCount.
        if (isMerge != null && isMerge.equals(1)) {
            // 如果右键单元格是合并单元格，从合并单元格右边第一列开始展开，找到合并单元格右边第一列
            colNumber = colNumber + mergeCount;
        }

        // A header cell without a level cannot be compared with x, so nothing is expanded.
        if(selectCell.getUserObject().get("level") == null) {
            return;
        }
        // The selected level is compared with x below in the same way as for rows.
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        // 调用新增列的方法
        int insertColCount = addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x);
        int insertColCountSum = insertColCount;
        Cell x_cell = selectCell;

        // The scan steps past merged spans: with mergeCount 1 it visits every second column, and
        // each nested insert widens the bound.
        if (insertColCount > 0) {
            // 在右键单元格之后进行遍历。影响展开最后一个列
            int maxOpeColCount = colNumber + insertColCount;
            for (int i = colNumber + 1; i < maxOpeColCount + 1; i = i + mergeCount + 1) {
                // 获得当前遍历的单元格
                Cell cell = sheet.getCell(rowNumber, i);
                String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
                // 展开条件
                // 向右遍历找到可以展开的且位于展开过的层级后增加的列
                if (tempValues.startsWith("+  ") && (x == -9999 || Integer.parseInt(cell.getUserObject().get("level").toString()) < x)){
                    // 遍历每一列，在当前单元格基础上插入一列
                    int insertCount = addNewCol(rowNumber, i + mergeCount, rowDimSize, colDimSize, sheet, cell, false,
                            false , x);
                    x_cell = cell;
                    if (insertCount > 0) {
                        // 更新最大展开参数
                        maxOpeColCount += insertCount;
                        insertColCountSum += insertCount;
                    }
                }

            }
        }
        // Same openCount bookkeeping as for rows, applied over the column header region.
        if(x!=-9999 && x!=-8888){
            //更新到最高层成员的上一级成员 openCount
            SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertColCountSum, true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
            if((x_selectCell == x-1)){ //正好展开到x
                //更新当前节点的opencount
                selectCell.setUserObject("openCount", insertColCount);
            }else{
                //更新当前节点的opencount
                selectCell.setUserObject("openCount", insertColCountSum);
            }
        }
        //设置表头
        AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet, false);
        //设置自动换行
        AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);
        //设置表格边框
        SearchHelper.setSpreadBorder(this.getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    /**
     * 监听消息框回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The superclass handles its own callbacks first; the ids below belong to confirmations
        // opened by this plugin.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_save":
                // 判断是否有保存权限
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    RequestContext.getOrCreate().getUserId();
                    // Model parameter CM008 decides whether data may be saved; showToolBtn and
                    // isModified read the same parameter.
                    boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
                    if(!canSaveData){
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据",
                                "AnalyticsSolutionDataPlugin_17", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // saveDataEvent also rejects the organization root before writing.
                    this.saveDataEvent();
                }
                break;
            case "refresh_cf":
                // 重新取值的弹出框的回调事件
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 立即调用一次保存按钮的校验
                    checkPerm("btn_savedata");
                    // A Yes on the refresh prompt saves, and saveDataEvent then reloads the data
                    // itself.
                    saveDataEvent();
                } else {
                    // 点击重新取值按钮
                    refreshData(true, true);
                }
                // The modified flag is cleared whichever answer was given, so the closing prompt
                // does not repeat the question.
                setModified(false);
                break;
            case "btn_close_cf":
                // Cleared before saving so that beforeClosed, reached through getView().close() on
                // No, no longer cancels the close.
                setModified(false);
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata");
                    saveDataEvent();
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 保存数据
     */
    private void saveDataEvent() {
        // A page Entity whose number is "Entity" is the root of the organization tree, and data on
        // it is refused before anything is written.
        for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if ("Entity".equalsIgnoreCase(e.getSign())) {
                DynamicObject col = (DynamicObject) this.getValue(e.getSign());
                // 判断选中的是否为组织根节点
                if ("Entity".equalsIgnoreCase(col.getString("number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(" 组织根节点不能修改数据。", "AnalyticsSolutionDataPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // saveData returns false only when checkDimComplete fails; refreshData(false, isRefresh)
        // then reloads quietly, reapplying the unit when true.
        boolean isRefresh = saveData();
        refreshData(false, isRefresh);
        cacheSpreadModel();
    }

    /**
     * 期间查询条件
     *
     * @param model
     * @param orgIdList
     * @param yearIdList
     * @param periodIdList
     * @return
     */
    public QFilter[] getPeriodQFilter(long model, List<String> orgIdList, List<Long> yearIdList, List<Long> periodIdList, String statusField) {
        // Builds one filter for model, organization numbers, years, periods and the given status
        // field equal to "A".
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("orgnumber", "in", orgIdList);
        qFilter.and("year", "in", yearIdList);
        qFilter.and("period", "in", periodIdList);
        qFilter.and(statusField, "=", "A");
        return new QFilter[]{qFilter};
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The F7 opened from a header cell by spreadF7Click returns here; the selected cell
        // position was stored when it opened and is cleared before use.
        if ("cellf7callback".equals(actionId)) {
            // F7单元格选择维度成员回调
            int row = getF7SelectRow();
            int col = getF7SelectCol();
            // 移除F7单元格选择缓存信息
            removeF7SelectCache();
            // Dimension sizes and the number list are read before the return data so that the
            // index arithmetic below uses the current layout.
            Sheet sheet = getEffectiveSheet();
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
            if (closedCallBackEvent.getReturnData() != null) {
                DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
                if (coll == null) {
                    return;
                }
                // The chosen member comes back as a DynamicObject carrying its id.
                Long memberId = coll.getLong("id");
                String dimName;
                boolean isRow = true;
                // A row-header cell's dimension index equals its column, while a column header
                // uses rowDimSize plus its row; with two row and one column dimension, cell (0,3)
                // maps to index 2.
                if (row >= colDimSize) {
                    dimName = rowColDimNumberList.get(col);
                } else {
                    dimName = rowColDimNumberList.get(rowDimSize + row);
                    isRow = false;
                }
                showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, memberId, dimName, isRow);
                // 构建货币符号
                buildOrgCurrencyMap(sheet);
                cacheSpreadModel();
                AnalyticsCheckService.getCheckService().checkRowColDimension(this.getPageCache(), sheet, isRow, row, col, rowDimSize, colDimSize);
            }
        } else if ("selectNewSolutionCallback".equals(actionId) || "save_other".equals(actionId)) {// 刷新方案和 另存为方案回调
            if (closedCallBackEvent.getReturnData() != null) {
                // Save-as can switch to another model; the new id comes from the form's custom
                // parameter and is compared with the cached KEY_MODEL_ID.
                long newModelId = 0L;
                if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))){
                    newModelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
                }

                long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
                //另存为方案事件除了更换方案还可以 更换模型
                if(newModelId != 0L  && newModelId != modelid){
                    //设置新的模型
                    this.getModel().setValue("model" , newModelId);
                    //更新缓存
                    String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
                    // The cached model id and number are replaced and the save button re-evaluated
                    // for the new model.
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
                    this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
                    //生成全局工具栏
                    showToolBtn(newModelId);
                }
                // The page cache carries the solution id and action id across the client round
                // trip that follows.
                Long solutionId = (Long) closedCallBackEvent.getReturnData();
                getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
                getPageCache().put("selectNewSolutionCallbackActionId", actionId);
                // 目的在客户端回调后调用后台刷新事件
                invokeselectNewSolutionEvent();
            }
        } else if ("save_other_info".equals(actionId)) {
            //另存方案信息
            Long solutionId = (Long) closedCallBackEvent.getReturnData();
            // The returned id may be null, which changeAnalytisSolutionScheme ignores.
            changeAnalytisSolutionScheme(solutionId);
        } else if ("openPageDim".equals(actionId)) {
            // The POV entry is dropped so that showPageDim does not treat a page-dimension view as
            // still open.
            getPageCache().remove("POV");
            //打开页签维度
            showPageDim(false);
        } else if ("unfoldtox".equals(actionId)) {
            //打开a到n层级展开方式返回事件
            if (closedCallBackEvent.getReturnData() != null) {
                // The depth is kept in the page cache because invokeSaveEvent first fetches the
                // spread JSON from the client, and unfoldtox(json) reads the depth afterwards.
                int x = (Integer) closedCallBackEvent.getReturnData();
                getPageCache().put("unfoldtox", String.valueOf(x));
                invokeSaveEvent();
            }
        }
    }

    /**
     * 触发selectNewSolutionEvent事件，先同步数据取到最新值
     */
    private void invokeselectNewSolutionEvent() {
        // Asks the client for the current spread JSON; its callback invokes selectNewSolution with
        // that JSON, so edits made on the client are synced before rebuilding.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "selectNewSolution");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * unfoldtox触发保存事件
     */
    private void invokeSaveEvent() {
        // Same round trip as above, but the callback runs unfoldtox(json).
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }


    /**
     * 选择新的分析方案触发后台重新取数
     *
     * @param json
     */
    public void selectNewSolution(String json) {
        try {
            // Reads what closedCallBack stored before the client round trip.
            Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
            String actionId = getPageCache().get("selectNewSolutionCallbackActionId");
            // The queryData flag keeps propertyChanged from reloading data while page dimensions
            // are reset during the rebuild.
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            //缓存方案序列化
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(),solution);
            // Rebuilds the sheet from the newly cached solution serial; the designer key is
            // removed next so showDimDesigner opens the designer for the new solution.
            buildAllData();
            getPageCache().remove("designer");
            showDimDesigner();
            getPageCache().remove("queryData");
            cacheSpreadModel();

            // Only the save-as path announces success; a plain solution switch stays silent.
            if ("save_other".equals(actionId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            // On a business error the client receives back the JSON it sent, so the sheet returns
            // to its previous state.
            this.getView().showErrorNotification(e.getMessage());
            //向前台回传原始 spreadjson
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
        }
    }

    /**
     * 逐层展开到x
     * @param json
     */
    public void unfoldtox(String json) {
        try {
            // The depth stored by closedCallBack drives a bounded expansion; empty rows and
            // columns are hidden again when that mode is on.
            int x = Integer.parseInt(getPageCache().get("unfoldtox"));
            unfoldAllDescendants(x);
            invokeHideRC();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            //向前台回传原始 spreadjson
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", json);
        }
    }


    /**
     * 另存方案信息
     *
     * @param solutionId
     */
    private void changeAnalytisSolutionScheme(Long solutionId) {
        // A null id leaves the sheet untouched.
        if (solutionId != null) {
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            // An error while building is shown as a notification, yet the designer is still
            // reopened and the queryData flag removed.
            try {
                buildAllData();
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
            }
            getPageCache().remove("designer");
            showDimDesigner();
            getPageCache().remove("queryData");
        }
    }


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
		// Loads the chosen member of the dimension that owns the cell; when it does not exist in
		// this model nothing changes.
		QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
		qFilter.and("id", "=", memberId);
		DynamicObject memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimName),
				"id,name,number,isleaf,level,copyfrom",
				new QFilter[] { qFilter });
		if(memDim != null) {
            // 成员为复制成员时，取源成员回填
            long copyFrom = memDim.getLong("copyfrom");
            // A copied member is replaced by the member it was copied from, and when that source
            // cannot be loaded the method stops.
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
			// Cells without a merge record count as a single cell.
			Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
			if (mergeCount == null) {
				mergeCount = 0;
			}
			// A row header fills just the clicked cell, a column header fills the whole merged
			// span, for example mergeCount 2 writes columns col to col+2.
			if (isRow) {
				buildSingleCellData(cellValues, row, memDim, col, sheet, dimName);
			} else {
				for (int i = 0; i <= mergeCount; i++) {
					buildSingleCellData(cellValues, row, memDim, col + i, sheet, dimName);
				}
			}
			// After the header text is written, the data cells of the affected row or columns get
			// their combined dimMember rebuilt.
			if (isRow) {
				setF7NewRowShowDimMember(sheet, row, 1, cellValues);
			} else {
				setF7NewColShowDimMember(sheet, col, 1 + mergeCount, cellValues);
			}
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			if (isRow) {
				// Header cells are locked again after the client update so they stay read-only.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1);
			} else {
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1 + mergeCount);
			}
			buildOrgCurrencyMap(sheet);
			// Data is queried only when every page dimension has a member; otherwise a tip is
			// shown.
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
		// With a single row dimension there is no combined path to build, so setSpreadInitValue
		// recomputes every data cell from the header cells.
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		if (rowDimSize == 1) {
			setSpreadInitValue(sheet);
			return;
		}
		// Walks the row's header cells left to right, joining selfDimMem values; members A, B and
		// C give column 1 "A,B" and column 2 "A,B,C", while column 0 keeps its own number.
		for (int j = rowNumber; j < rowNumber + inserCount; j++) {
			StringBuilder dimMember = new StringBuilder();
			boolean isFullMem = true;
			for (int i = 0; i < rowDimSize; i++) {
				Cell cell = sheet.getCell(j, i);
				// A header cell without a member means the combination is incomplete, and the data
				// cells of that row are locked below.
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				if (i == 0) {
					dimMember.append(cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append(cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}
			// A complete row unlocks its data cells, then each column is checked for a complete
			// column path before its data cell receives one.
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
						// The column path must have one part per column dimension, for example two
						// column dimensions need "X,Y".
						if (colDimSize == colDimMems.length) {
							Cell dataCell = sheet.getCell(j, col);
							// 保存行维度成员和列维度成员
							dataCell.setUserObject("dimMember",
									rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							// Data cells with a new path are cleared on the client by sending an
							// empty value.
							cellValues.add(packedUpdateCellMap(j, col, ""));
						} else {
							isFullCol = false;
						}
					} else {
						isFullCol = false;
					}
					// Cells whose column path is incomplete stay locked.
					if (!isFullCol) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, col, 1, 1);
					}
				}
			} else {
				// When the row path is incomplete the whole data part of the row is locked.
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
		// Column counterpart of setF7NewRowShowDimMember: it walks down the column header rows and
		// pairs the column path with each row path.
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		if (colDimSize == 1) {
			setSpreadInitValue(sheet);
			return;
		}
		// Loops over the column and, for a merged header, the columns that follow it.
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
					dimMember.append(cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append(cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}
			// A complete column unlocks its data cells down to the last row before checking each
			// row path.
			if (isFullMem) {
				Cell colDimCell = sheet.getCell(colDimSize - 1, j);
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", colDimSize, j,
						sheet.getMaxRowCount() - colDimSize, 1);
				// Each data cell whose row path has rowDimSize parts receives "rowpath,colpath"
				// and is cleared on the client; the others are locked.
				for (int row = colDimSize; row < sheet.getMaxRowCount(); row++) {
					boolean isFullRow = true;
					Cell rowDimCell = sheet.getCell(row, rowDimSize - 1);
					if (rowDimCell.getUserObject("dimMember") != null) {
						String rowDimMem = rowDimCell.getUserObject("dimMember").toString();
						String[] rowDimMems = rowDimMem.split(",");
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
				// An incomplete column path locks the whole data part of the column.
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
		// The label follows the current "showtype": name by default, number for btn_number, and
		// number plus name for btn_numname.
		String showType = getModel().getValue("showtype").toString();
		Cell cell = sheet.getCell(rowNum, colNum);
		String displayContent = dim.getString("name");
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number");
		} else if ("btn_numname".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number") + " " + dim.getString("name");
		}
		// Leaves are marked with isleaf 1; other members get the "+  " prefix that the expand code
		// looks for.
		if (dim.getBoolean("isleaf")) {
			cell.setUserObject("isleaf", 1);
		} else {
			displayContent = "+  " + displayContent;
			cell.setUserObject("isleaf", null);
		}
		// 无值单元格先设置单元格标识
		if (cell.getValue() == null) {
			// A cell that had no value gets a fresh cellFlag and isData 0, marking it as a header
			// rather than a data cell.
			cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
			cell.setUserObject("isData", 0);
		}
		cell.setValue(displayContent);
		cell.setUserObject("number", dim.getString("number"));
		cell.setUserObject("id", dim.getLong("id"));
		cell.setUserObject("level", dim.getInt("level"));
		// selfDimMem and dimMember both start as the member's own number; the row or column path
		// is built afterwards by the F7 layout methods.
		cell.setUserObject("selfDimMem", dim.getString("number"));
		cell.setUserObject("memName", dim.getString("name"));
		cell.setUserObject("dimMember",dim.getString("number"));
		cell.setUserObject("dimNum",dimName);
		// The update is queued in cellValues; showF7CellValue sends the whole list in one client
		// call.
		cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
	}
	/**
	 * 判断期间是否都是打开的
	 * @param updateMap
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 **/
	private Map<String ,Object> periodIsOpen(Map<String ,Object> updateMap){
		// Returns only the edits whose organization, scenario, year and period are open; when
		// CM012 is off the map stays empty, so callers check CM012 themselves.
		Map<String ,Object> isOpenMap = new HashMap<>(10);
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
		// Finds where each of the four dimensions sits in the row/column list; -1 means its member
		// comes from the page dimension instead.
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
		// The four lists below are filled by buildYearOrPeriodInfoList; entity passes orgList
		// where the others pass a throwaway list and a throwaway where they pass their id list.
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
		// The period statuses come from one batch lookup on "datastatus"; each edited cell is then
		// keyed by its row and column, taken from its "row,col" map key.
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
			// The key joins element 0 of the organization info with element 1 of the scenario,
			// year and period infos, separated by underscores, and must match the keys built by
			// batchCheckPeriodStatus.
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

	/**
	 * Returns false only when checkDimComplete fails; every other path returns true so the caller
	 * reloads data.
	 */
	private boolean saveData() {
		if (!AnalyticsCheckService.getCheckService().checkDimComplete(getView(), getPageCache())) {
			return false;
		}
		final SaveCommandInfo info = new SaveCommandInfo();
		// Only the money measure is written.
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });// 来自数据库字段
		// Page dimensions in the model's own casing; dealCommonDim turns them into fixed
		// dimensions.
		final List<String> dimNumberList = getDimNumberList(true);// 当次保存的单元格中覆盖的维度集合
		final Map<String, Object> updateMap = getUpdateMapFromCache();
		Sheet sheet = this.getEffectiveSheet();
		// 校验更新数据是否空
		Map<String ,Object> saveMap = updateMap;
		Iterator<Map.Entry<String, Object>> it = saveMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> item = it.next();
			String[] rowcol = item.getKey().split(",");
			int row = Integer.parseInt(rowcol[0]);
			int col = Integer.parseInt(rowcol[1]);
			// 脏数据校验
			Cell cell = sheet.getCell(row, col);
			// Cells outside the data domain or without user objects are dropped before anything is
			// written.
			if (!cell.isMdDataDomain() || cell.getUserObject().size() == 0) {
				it.remove();
			}
		}
		// With nothing left to save the method reports success without a message.
		if (saveMap.size() == 0) {
			return true;
		}
		// 只保存期间打开的数据
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),"CM012")) {
			// periodIsOpen reads the already pruned map and returns a new map holding only edits
			// in open periods; if none remain nothing is saved.
			saveMap = periodIsOpen(updateMap);
			if (saveMap.size() == 0){
				return true;
			}
		}
		final StringBuilder dimMemberInfo = new StringBuilder();
		// One log slot per entry to save; buildSaveCellSet fills them in iteration order.
		final DynamicObject[] logInfoList = new DynamicObject[saveMap.size()];
		// 处理公共维度
		dealCommonDim(dimNumberList, info, dimMemberInfo);
		// 获取行列展示的维度
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
		// The row and column dimension order set here is also the order of each cell's dimMember
		// parts.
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
		// Currency and Entity are appended when they are not on rows or columns, matching the
		// extra members appended by modifySheet and dealSpecialEntitySava.
		if (curPos == -1) {
			rowColDimNumberList.add("Currency");
		}
		if (orgPos == -1) {
			rowColDimNumberList.add("Entity");
		}
		// The cell set is keyed by the extended dimension list and marked as save input, not query
		// output.
		final CellSet cellSet = new CellSet(rowColDimNumberList.toArray(new String[0]),
				new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSet.setFromQuery(false);// 不是查询数据

		Map<String ,Object> updateBeforeValueMap = this.getUpdateBeforeValueFromCache();
		buildSaveCellSet(saveMap,dimMemberInfo,logInfoList,
				rowColDimNumberList,orgPos,proPos,curPos,cellSet,sheet,
				updateBeforeValueMap,
				info);
		// Values are written to OLAP first and the log rows stored afterwards.
		OlapServiceHelper.saveData(info, cellSet, getModelNumber(),true);


		// 流水落库
		SaveServiceHelper.save(logInfoList);
		// The saved values become the new before-values, so the next save logs changes from them.
		SearchHelper.setObjectCache(getView(),"updateBeforeValueMap",updateBeforeValueMap);
		getView().showSuccessNotification(ResManager
				.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]));

		// 把更改的单元格清空
		saveMap.clear();
		// The save map is cleared and stored as the empty pending-edit map.
		SearchHelper.setObjectCache(getView(),"updateDataMap",saveMap);
		writeLog(ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_20", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_21", "fi-bcm-formplugin", new Object[0]));

		return true;
	}


	
	@Override
	public Object getValue(String sign) {
		
		// Memoized in ThreadCache per sign for the current request; setValue removes the entry so
		// a changed value is read afresh.
		return ThreadCache.get("asdgv" + sign, () -> {
			Object value = super.getValue(sign);
			if (value != null) {
				DynamicObject object = (DynamicObject) value;
				// Entity tree members are returned with the part after the first underscore as
				// number, for example "P01_E02" becomes "E02"; a number without an underscore is
				// kept.
				if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
					String number = object.getString("number");
					String[] codes = number.split("_");
					if(codes.length>1) {
						number = codes[1];
					}
					// The loaded object itself is modified, so every later reader in the request
					// sees the shortened number.
					object.set("number", number);
				}
				return object;
			}else {
				return null;
			}
			
		});
		
	}

	@Override
	public void setValue(String sign, Object value,boolean hasDefaultValue) {
		// Clears the memo after setting, so getValue reloads this sign.
		super.setValue(sign, value, hasDefaultValue);

		ThreadCache.remove("asdgv" + sign);
	}

	
	private  List<String> buildSaveCellSet(Map<String, Object> saveMap,StringBuilder dimMemberInfo,
			DynamicObject[] logInfoList,List<String> rowColDimNumberList,int orgPos,int proPos,int curPos,CellSet cellSet,Sheet sheet,Map<String, Object> updateBeforeValueMap,SaveCommandInfo info) {
		// Returns the "row,col" keys that were added to the cell set; cells failing the checks
		// below add nothing.
		List<String> updateCellInfo = new ArrayList<String>(10);
		int pos = 0;
		for (Map.Entry entry : saveMap.entrySet()) {
			String k = (String) entry.getKey();
			String[] rowcol = k.split(",");
			int row = Integer.parseInt(rowcol[0]);
			int col = Integer.parseInt(rowcol[1]);

			Cell cell = sheet.getCell(row, col);
			Object obj = cell.getUserObject("isData");
			// Only cells without an isData marker and with a non-empty dimMember are saved; header
			// cells carry isData 0 and are therefore skipped.
			if (obj == null && cell.getUserObject("dimMember") != null && StringUtils.isNotEmpty(cell.getUserObject("dimMember").toString())) {
				String[] dimMenber = cell.getUserObject("dimMember").toString().split(",");
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache());
				String proNum = "";
				String actualCurNum = "";
				Long orgId = 0l;
				// The organization id comes from the row or column header of the cell when Entity
				// is on an axis, otherwise from the page Entity.
				if (orgPos >= 0) {
					Cell orgCell;
					// An Entity position at or beyond rowDimSize lies in the column header, on row
					// orgPos minus rowDimSize.
					if (orgPos >= AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache())) {
						orgCell = sheet.getCell(orgPos - rowDimSize, cell.getCol());
					} else {
						orgCell = sheet.getCell(cell.getRow(), orgPos);
					}
					orgId = (Long)orgCell.getUserObject("id");
				} else {
					DynamicObject org =(DynamicObject)getValue("entity");
					orgId = org.getLong("id");
				}
				// Process and currency numbers come from the cell's path at their position, or
				// from the page when not on an axis.
				if (proPos >= 0) {
					proNum = dimMenber[proPos];
				} else {
					DynamicObject process =(DynamicObject)getValue("process");
					proNum = process.getString("number");
				}

				if (curPos >= 0) {
					actualCurNum = dimMenber[curPos];
				} else {
					DynamicObject process =(DynamicObject)getValue("currency");
					actualCurNum = process.getString("number");
				}

				// 获取被穿透的币种和组织
				Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, proNum,
						actualCurNum, 0L, 0L);
				// The pair from transOrgAndCurbyOrgId supplies the entity in p1 and the currency
				// in p2; both replace or extend the member array.
				dimMenber = dealSpecialCurrencySave(pair, curPos, dimMenber, info);
				dimMenber = dealSpecialEntitySava(pair, orgPos, dimMenber, info);
				// Only these three processes are remapped before writing.
				if ("ERpt".equalsIgnoreCase(proNum) || "EIRpt".equalsIgnoreCase(proNum)
						|| "ERAdj".equalsIgnoreCase(proNum)) {
					dimMenber = dealSpecialProcessSava(proNum, proPos, dimMenber, info);
				}
			

				// The member array order matches the extended dimension list given to the CellSet
				// constructor.
				cellSet.set(dimMenber, FacTabFieldDefEnum.FIELD_MONEY.getField(), entry.getValue());

				// Log text lists each dimension as "Dim(member)-" with the last dash removed,
				// prefixed by the page-dimension text built in dealCommonDim.
				StringBuilder tempInfo = new StringBuilder();
				for (int i = 0; i < dimMenber.length; i++) {
					tempInfo.append(rowColDimNumberList.get(i)).append('(').append(dimMenber[i]).append(")-");
				}
				logInfoList[pos] = AnalyticsSolutionService.getAnalyticsSolutionService()
						.buildSingleSaveLog(updateBeforeValueMap, entry, row, col,
								String.format("%s%s", dimMemberInfo, tempInfo.deleteCharAt(tempInfo.length() - 1)),
								getUserId(), getModelId());
				// Records the saved value, with null stored as an empty string, as the
				// before-value for the next save.
				updateBeforeValueMap.put(row + "," + col, entry.getValue() == null ? "" : entry.getValue());
				updateCellInfo.add(row + "," + col);
				pos++;
			}

		}
		return updateCellInfo;
	}


	private String[] dealSpecialCurrencySave(Pair<String, String> pair, int curPos, String[] dimMenber,
			SaveCommandInfo info) {
		// Currency on an axis is replaced in place with the resolved currency.
		if (curPos >= 0) {
			dimMenber[curPos] = pair.p2;
		} else {
			// Otherwise the fixed Currency is removed from the command, so currency comes from
			// each cell's key instead.
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Currency".equalsIgnoreCase(next.getName())) {
					iterator.remove();
				}

			}
			// When isNeedAddCurrency is true, modifySheet already appended a currency to
			// dimMember, so only otherwise is the resolved currency appended here.
			if (!isNeedAddCurrency()) {
				String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
				temDimMember[dimMenber.length] = pair.p2;
				dimMenber = temDimMember;
			}
		}
		return dimMenber;
	}


	private String[] dealSpecialEntitySava(Pair<String, String> pair,int orgPos,String[] dimMenber,
			SaveCommandInfo info) {
		// Entity on an axis is replaced in place; otherwise the fixed Entity is removed and the
		// resolved entity always appended, matching the "Entity" added to the dimension list.
		if (orgPos>=0) {
			dimMenber[orgPos] = pair.p1;
		} else {
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Entity".equalsIgnoreCase(next.getName())) {
					iterator.remove();
				}

			}
			String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
			temDimMember[dimMenber.length] = pair.p1;
			dimMenber = temDimMember;
		}
		return dimMenber;
	}
	
	private String[] dealSpecialProcessSava(String processNum,int proPos,String[] dimMember,
			SaveCommandInfo info) {
		// ERpt becomes Rpt, EIRpt becomes IRpt and ERAdj becomes RAdj; any other number gives an
		// empty target.
		String tarProNum= "";
		if("ERpt".equalsIgnoreCase(processNum)) {
			tarProNum = "Rpt";
		}else if("EIRpt".equalsIgnoreCase(processNum)) {
			tarProNum = "IRpt";
		}else if("ERAdj".equalsIgnoreCase(processNum)) {
			tarProNum = "RAdj";
		}
		// On an axis the member is replaced in the array; otherwise the fixed Process dimension is
		// swapped for one with the target number.
		if (proPos>=0) {
			dimMember[proPos] =tarProNum;
		} else {
			Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
			FixedDimension fixedDimension =null;
			while (iterator.hasNext()) {
				FixedDimension next = iterator.next();
				if ("Process".equalsIgnoreCase(next.getName())) {
					iterator.remove();
					fixedDimension = new FixedDimension("Process", tarProNum);
				}
			}
			if(fixedDimension!=null) {
				info.getFixedDimensions().add(fixedDimension);
			}
		}
		return dimMember;
	}
	
	
	private void dealCommonDim(List<String> dimNumberList,SaveCommandInfo info,StringBuilder dimMemberInfo) {
		// Page values are read by the lowercase sign because buildPageDim names its elements with
		// lowercase dimension numbers.
		for (String dimNumber:dimNumberList) {
			DynamicObject obj =(DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
			// Each page dimension becomes a fixed dimension of the save command, and
			// "Dim(member)-" is appended to the log prefix.
			info.addfixedDimension(new String[]{dimNumber,obj.getString("number")});
			dimMemberInfo.append(dimNumber).append('(').append(obj.getString("number")).append(")-");
		}
	}
	

	@Override
	public void afterCreateNewData(EventObject e){
		
		// The context menu is hidden before setup; buildSpreadAndData adds this page's own menu
		// items later.
		AnalyticsSheetService.getService().hideContextMenu(this.getClientViewProxy(), "report");
		super.afterCreateNewData(e);

		String bizAppId = getBizAppId();
		// The analysis helper button is hidden when the business app is the RPT application type.
		if (StringUtil.equals(bizAppId, ApplicationTypeEnum.RPT.getAppnum())) {
			getView().setVisible(false, "btn_analysishelper");
		}
		// Stores this page id so other pages can reach the main page.
		getPageCache().put("mainpageid", this.getView().getPageId());
		// A solution id passed by the caller means the model is already known; otherwise the
		// user's model selection is used.
		Long solutionId = (Long) this.getView().getFormShowParameter().getCustomParam("key_analyid");
		Long modelId;
		if (solutionId != null) {
			modelId = getModelId();
		} else {
			// Without a selectable model a tip is shown, the filter panel hidden and setup stops.
			String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
			if (StringUtil.isEmptyString(modelIdStr)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "AnalyticsSolutionDataPlugin_22",
						"fi-bcm-formplugin", new Object[0]));
				hidePageDim();
				return;
			}
			// An explicit "model" parameter wins over the stored user selection.
			modelId = (Long) this.getFormCustomParam("model");
			if (modelId == null) {
				modelId = Long.parseLong(modelIdStr);
			}
		}

		// 锁定前景色/背景色工具栏项
		lockToolbarItems();

		// Model value and cached id and number are set before anything reads getModelId or
		// getModelNumber.
		this.getModel().setValue("model", modelId);
		updateModelCache(modelId);

		showToolBtn(modelId);

		// Defaults to showing number and name; the no-data member filter starts on unless the page
		// was opened from a report.
		this.getModel().setValue("showtype", "btn_numname");
		this.getModel().setValue("filternodatamember", !getFormCustomParam("open_from_report", false));
		// initParam caches the solution serial, buildAllData builds the sheet from it, and the
		// designer is then shown.
		initParam();
		buildAllData();
		showDimDesigner();
		this.settingControlIsVisibleByConfigParam();
		// With openFirstOrg the first row header cell (row colDimSize, column 0) is expanded as if
		// double-clicked; the flag steers buildTableHead and getInsertDimMemberInfo and is cleared
		// right after.
		Object openFirstOrg = getFormCustomParam("openFirstOrg");
		if (openFirstOrg != null) {
			getPageCache().put("openFirstOrg", "open");
			SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
			AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(),getPageCache());
			doubleClickLockedCell(colDimSize, 0);
			getPageCache().put("openFirstOrg", null);
		}

		// A solution passed in replaces the default built above.
		if (solutionId != null) {
			changeAnalytisSolutionScheme(solutionId);
		}
		this.getView().setVisible(false, "btn_savelog");
		this.writeLog(ResManager.loadKDString("查询", "AnalyticsSolutionDataPlugin_23", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("查询成功", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0]));

	
		
	}

	private void lockToolbarItems() {
		// Locks the spread toolbar's fore and back color item so users cannot recolor cells.
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(),SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor,
				SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(),true));
		SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
	}

	private void updateModelCache(long modelId)
	{
		// Looks up the model number for the id and stores both under KEY_MODEL_ID and
		// KEY_MODEL_NUMBER; other code reads these keys when the model changes.
		QFilter qfilter = new QFilter("id", "=", modelId);
		DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
		getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
		getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
	}

	private void settingControlIsVisibleByConfigParam() {	
		// The source-data query button is shown only when ConfigServiceHelper.isHwApp returns
		// true.
		if(!ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, "btn_querysrcdata");	
		}
	
	}

	


	/**
	 * 获取当前选择单元格维度成员的信息
	 */
	public void fetchCellInfo() {
		// getCellInfo already showed a tip when the cell is not a data cell.
		Map<String, Object> cellInfo = this.getCellInfo();
		if (cellInfo == null) {
			return;
		}
		// Shows the collected dimension text in a modal form.
		FormShowParameter formparam = new FormShowParameter();
		formparam.setFormId("bcm_crossdiminfo");
		formparam.setParentPageId(this.getView().getPageId());
		formparam.getOpenStyle().setShowType(ShowType.Modal);
		formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
		this.getView().showForm(formparam);
	}

	/**
	 * 获取当前选择单元格的信息
	 * 
	 * @return
	 */
	private Map<String, Object> getCellInfo() {
		// Uses the top-left selected cell; for a data cell it lists page members, then row and
		// column members via getSelectCellMessage.
		SpreadSelector selector = getSpreadSelector();
		int rowNumber = selector.getStartRow();
		int colNumber = selector.getStartCol();
		Sheet sheet = this.getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// 如果是数据区域
		if (cell.isMdDataDomain()) {
			// dimNumber2MembNumber collects dimension number to member number for page, row and
			// column dimensions; execcalculate and onekeymerge use it.
			Map<String, String> dimNumber2MembNumber = new HashMap<>();
			StringBuilder info = new StringBuilder();
			for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
				DynamicObject mem = (DynamicObject) getValue(e.getSign());
				if (mem != null) {
					DynamicObject dim = (DynamicObject) mem.get("dimension");
					dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
					info.append(dim.getString("name")).append("|").append(mem.getString("number"))
							.append("  ").append(mem.getString("name")).append(";\n");
					// 找到上级
					if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
						// For a page member of the entity tree, the parent organization is added
						// when MemberReader finds the node and its id is not -1.
						IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(),
								"bcm_entitymembertree", mem.getLong("id"));
						if (numberTreeNode != null && numberTreeNode.getId().longValue() != -1) {
							IDNumberTreeNode parent = numberTreeNode.getParent();
							if (parent != null) {
								info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_26",
										"fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ")
										.append(parent.getName()).append(";\n");
							}
						}
					}
				}
			}
			// Row and column members of the selected cell follow the page members, one per line.
			info.append(getSelectCellMessage(true, dimNumber2MembNumber, "|"));
			Map<String, Object> cellInfo = new HashMap<>();
			cellInfo.put("infoText", info);
			cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
			return cellInfo;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * Same content as getCellInfo but for an explicit cell, used when walking several selected
	 * cells for the analysis helper.
	 */
	private Map<String, Object> getCellInfo(int rowNumber, int colNumber) {
		Sheet sheet = this.getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// 如果是数据区域
		if (cell.isMdDataDomain()) {
			Map<String, String> dimNumber2MembNumber = new HashMap<>();
			StringBuilder info = new StringBuilder();
			for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
				DynamicObject mem = (DynamicObject) getValue(e.getSign());
				if (mem != null) {
					DynamicObject dim = (DynamicObject) mem.get("dimension");
					dimNumber2MembNumber.put(dim.getString("number"), mem.getString("number"));
					info.append(dim.getString("name")).append("|").append(mem.getString("number"))
							.append("  ").append(mem.getString("name")).append(";\n");
					// 找到上级
					if ("bcm_entitymembertree".equalsIgnoreCase(dim.getString("membermodel"))) {
						IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(this.getModelId(),
								"bcm_entitymembertree", mem.getLong("id"));
						if (numberTreeNode != null && numberTreeNode.getId().longValue() != -1) {
							IDNumberTreeNode parent = numberTreeNode.getParent();
							if (parent != null) {
								info.append(ResManager.loadKDString("上级组织|", "AnalyticsSolutionDataPlugin_26",
										"fi-bcm-formplugin", new Object[0])).append(parent.getNumber()).append("  ")
										.append(parent.getName()).append(";\n");
							}
						}
					}
				}
			}
			// The positional variant of getSelectCellMessage still requires a selection to exist.
			info.append(getSelectCellMessage(true, dimNumber2MembNumber, "|", rowNumber, colNumber));
			Map<String, Object> cellInfo = new HashMap<>();
			cellInfo.put("infoText", info);
			cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
			return cellInfo;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25",
					"fi-bcm-formplugin", new Object[0]));
			return null;
		}
	}

	/**
	 * 
	 * 绑定行列维度单元格F7
	 * 
	 */
	private void bindCellF7Mapping() {
		// F7 is bound on header cells beyond the current size, so rows and columns inserted later
		// already open a member picker.
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
				.getRowColDimNumberList(this.getView(), getPageCache());
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(),getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(),getPageCache());
		// Without row or column dimensions there is nothing to bind.
		if (rowColDimNumberList.isEmpty()) {
			return;
		}
		// 1. 绑定行维度区域F7
		Sheet sheet = this.getEffectiveSheet();
		// 绑定 从 维度行结束 到 sheet结束行+2000 ，行维 从0开始到 ，维度列 结束列+50 的F7
		int maxRow = 2000;
		// Row headers are bound from row colDimSize to 2000 rows past the sheet end and column
		// headers to 50 columns past it; with 2 row dimensions, 1 column dimension and 100 rows
		// that makes 2198 row-header entries.
		int maxCol = 50;

		Map<String, Object> features = new HashMap<>(16);
		List<Map<String, Object>> items = new ArrayList<>(10);
		for (int r = colDimSize; r < maxRow + sheet.getMaxRowCount(); r++) {
			for (int c = 0; c < rowDimSize; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items.add(feature);
			}
		}
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		// Both groups use select type 0 and stay clickable while locked, so locked header cells
		// still open the F7.
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features);

		// 2. 绑定列维度区域F7
		Map<String, Object> features2 = new HashMap<>(16);
		List<Map<String, Object>> items2 = new ArrayList<>(10);
		// Column-header entries cover rows 0 to colDimSize-1 from column rowDimSize on.
		for (int r = 0; r < colDimSize; r++) {
			for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
				Map<String, Object> feature = new HashMap<>(16);
				feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
				feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
				items2.add(feature);
			}
		}
		features2.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items2);
		features2.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		features2.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "report", features2);

	}


    @Override
    public void spreadF7Click(int row, int col) {
        // Placeholder rows and columns and cells past the sheet edge do not open a picker.
        super.spreadF7Click(row, col);
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        if (pair.p2.contains(col) || pair.p1.contains(row)) {
            return;
        }
        // 空白区域 不能点开成员
        if (getEffectiveSheet().getMaxColumnCount() <= col
                || getEffectiveSheet().getMaxRowCount() <= row) {
            return;
        }

        // The cell position decides the dimension, which is then loaded with its membermodel for
        // the F7.
        String dimName = this.getDinNumberByCell(row, col);
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimName);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel", new QFilter[] { filter });

        // The picker returns through "cellf7callback" in closedCallBack, where the cell position
        // stored for it is used.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                this.getModel(), getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        f7.setCustomData(customParam);
        f7.setCallBackClassName(this.getClass().getName());
        // The F7 does not list every fiscal year or period member.
        f7.setDisplayAllFyOrPeriodMemb(false);
        f7.click();
    }

    /**
     * Row-header cells map by column, column-header cells by rowDimSize plus row; for a data cell
     * the row rule applies and the column is used.
     */
    private String getDinNumberByCell(int row, int col) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        String dimNumber;
        if (row >= colDimSize) {
            dimNumber = rowColDimNumberList.get(col);
        } else {
            dimNumber = rowColDimNumberList.get(rowDimSize + row);
        }
        return dimNumber;
    }

    /**
     * Same position rule as getDinNumberByCell, returning the display name from the cached name
     * list.
     */
    private String getDinNameByCell(int row, int col) {
        List<String> rowColDimNameList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNameList(getView(), getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        String dimName;
        if (row >= colDimSize) {
            dimName = rowColDimNameList.get(col);
        } else {
            dimName = rowColDimNameList.get(rowDimSize + row);
        }

        return dimName;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Typed lookups in a header cell search members of that cell's dimension within the
        // current model.
        String dimName = getDinNumberByCell(args.getR(), args.getC());
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // A member chosen from the inline list is written like an F7 selection, then the row or
        // column layout is checked.
        Sheet sheet = getEffectiveSheet();
        String dimName = getDinNumberByCell(arg.getR(), arg.getC());
        long modelId = this.getModelId();
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // This uses the same >= rule as getDinNumberByCell.
        boolean isRow = arg.getR() >= colDimSize;
        // The member id comes straight from the fill-back arguments.
        long memberId = arg.getId();

        // 单成员选择器
        showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimName, isRow);

        // 单成员选择器返回检查
        AnalyticsCheckService.getCheckService().checkRowColDimension(getPageCache(), sheet, isRow, arg.getR(), arg.getC(), rowDimSize, colDimSize);
    }


    private void buildAllData() {
        // Shows the loading mask; finally hides it even when building fails.
        showLoading();
        try {
            // showMoreThanTips checks this ThreadCache flag to clear the table when the limit is
            // hit during a full build.
            ThreadCache.put("buildAllData", true);
            // Replaces the client workbook with an empty sheet before any header is written.
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", getInitSpreadJson());

            // 取分析方案动态对象
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            // The solution object holds page, row and column dimension collections, each sorted by
            // its order index before use.
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            // The remaining steps keep their order: page dimensions are built first, the
            // row/column number list is cached before headers read it, members are pre-filtered,
            // then headers and data are built and F7 bound; "from_btn_refresh" makes
            // propertyChanged skip its filtered rebuild.
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));

            // 获取modelId
            long modelId = this.getModelId();

            // 给方案名称赋值
            this.getModel().setValue("solutionname", so.getString("solutionname"));

            // 维度成员可能会发生变化, 需更新
            SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);

            // 按钮刷新要更新下member
            ThreadCache.put("from_btn_refresh", true);

            // 构建页面维度
            buildPageDim(pageDimList, modelId);

            // 缓存行列维度编码
            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);

            // 预先过滤行列维度成员
            firstFilterRCMember(rowDimList, colDimList);

            // 构建表头, 设置样式, 锁定表头, 构建数据
            buildSpreadAndData(rowDimList, colDimList, modelId);

            // 绑定单元格F7选择器
            bindCellF7Mapping();

            // 设置Sheet名称
            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", so.getString("solutionname"));
        } catch (Exception e) {
            // Any failure is shown with the first cause message, limited to 20 entries.
            getView().showErrorNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            hideLoading();
        }
    }

    private void initParam() {
        // A serial passed by the caller wins; otherwise the model's solution with turnstatus '1'
        // and scope '0' is loaded, or a default is built when none exists.
        String solutionSerial = (String) getFormCustomParam("solutionSerial");
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = this.getModelId();
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[] { qfilter });
            // With the default solution no id is cached, so later steps treat the solution as
            // unsaved.
            if (obj == null) {
                DynamicObject newObj = getDefaultSolution();
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(getView(), "solutionId", null);
            } else {
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        // The serial is cached for every service call that reads the solution, and the data unit
        // resets to 0, the base unit.
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
        getEffectiveSheet().putUserObject("dataunit", 0);
    }

    /**
     * 获取默认方案
     */
    public DynamicObject getDefaultSolution() {
        return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(), getModelId(), doNotSaveDim);
    }

    /**
     * 主组织币别缓存入pageCache
     */
    private void putOrgCurrencyMapToCache(Map<Long, String> orgCurrencyMap) {
        // An empty map is not stored, so any previously cached map stays in place.
        if (orgCurrencyMap.isEmpty()) {
            return;
        }
        getView().getPageCache().put("orgCurrencyMap", toByteSerialized(orgCurrencyMap));
    }

    /**
     * 从pageCache取主组织币别的缓存
     */
    @SuppressWarnings("unchecked")
    private Map<Long, String> getOrgCurrencyMapFromCache() {
        String orgCurrencyMapSerial = getView().getPageCache().get("orgCurrencyMap");
        // Returns a fresh empty map when nothing was cached.
        if (orgCurrencyMapSerial != null) {
            return (Map<Long, String>) deSerializedBytes(orgCurrencyMapSerial);
        }
        return new HashMap<>(16);
    }

    private void buildPageDim(DynamicObjectCollection pageDimList, long modelId) {
        // Collects page dimension numbers for the "dimNumberList" cache written at the end.
        List<String> dimNumberList = new ArrayList<>(10);

        // Clears values held by the previous page before replacing it.
        Page oldPage = getPage(getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        String areaPanel = "pagedimpanel";
        Area area = new Area(areaPanel);

        Style sl = SearchHelper.getStyleForData();

        // Solution rows without a dimension are skipped.
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            if (dim == null) {
                continue;
            }
            String number = dim.getString("number");
            dimNumberList.add(number);
            // Each page dimension becomes an F7 element whose sign is the lowercase dimension
            // number, bound to that dimension's member entity.
            BaseEditElement f7 = new BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH),
                    DimEntityNumEnum.getEntieyNumByNumber(number));

            // 页面维度的成员列表, 默认取第一个成员
            String mem = obj.getString("menberid");
            // menberid holds a comma-separated member id list; setPageDimValue takes the first id
            // as the default.
            String[] memList = mem.split(",");
            f7.addUserObject("id", dim.getLong("id"));
            f7.addUserObject("memList", memList);
            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);
        }
        page.addArea(area);

        // The data entity is fetched before the new page is stored and rendered.
        this.getModel().getDataEntity(true);
        setPage(getView(), page);
        page.updatePage(getView());
        // Default values are set after updatePage, so the fields already exist; the view update
        // then pushes them.
        setPageDimValue();
        getView().updateView();
        // Registers the page F7s as single-member pickers starting at the root.
        registerTreeF7();

        SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);
    }

    private void setPageDimValue() {
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[]) e.getUserObject("memList");
            // An empty first entry, as from splitting an empty string, leaves the field without a
            // default.
            if (memList[0].length() > 0) {
                setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    private void registerTreeF7() {
        // Every page-dimension element is registered as a ROOT-type single-member F7.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        List<String> f7List = new ArrayList<>(10);
        for (Element ele : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }
        asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        initSingleMemberF7(map);
    }

    private void clearSpreadModel() {
        // Empties the server-side table of sheet 0 and flags the model for caching.
        getSpreadModel().getBook().getSheet(0).getTable().clear();
        cacheSpreadModel();
    }

    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList, long modelId) {
        // Header sizes come from the solution collections here, while most other methods ask
        // AnalyticsSolutionService.
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // The sheet is cleared on both sides and the background reset before headers are written.
        SearchHelper.clearSheet(sheet, "report", getClientViewProxy());
        SearchHelper.setSheetBackColor(getClientViewProxy(), "report", "#FFFFFF", "#000000");

        // 构建主榜左侧
        int rowSize = buildTableLeft(rowDimList, colDimSize, sheet, cellValues, "rowdimid", "rowmenberid", modelId);

        // A left header of size zero means buildTableLeft failed; the table is cleared and the
        // build stops.
        if (rowSize == 0) {
            clearSpreadModel();
            return;
        }

        // 构建主榜顶部
        int colSize = buildTableTop(colDimList, rowDimSize, sheet, cellValues, "columndimid", "columnmenberid", modelId);

        // Same stop for the top header.
        if (colSize == 0) {
            clearSpreadModel();
            return;
        }

        // All header values collected in cellValues go to the client in one update.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

        // Closes the spread toolbar and locks or hides its menu items, view switching and file
        // upload.
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), "report");
        // 初始化报表右键菜单
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        // 报表计算、智能合并菜单按权限过滤
        if (ConfigServiceHelper.isHwApp()) {
            boolean fctmergerule = this.checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae");
            if (fctmergerule) {
                spreadEasyInvoker.addContextMenuItem("execcalculate",
                        ResManager.loadKDString("报表计算", "AnalyticsSolutionDataPlugin_27", "fi-bcm-formplugin", new Object[0]),
                        new String[] { "viewport" });
            }
            boolean fctMergeSubtotal = this.checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF");
            if (fctMergeSubtotal) {
                spreadEasyInvoker.addContextMenuItem("onekeymerge",
                        ResManager.loadKDString("智能合并", "AnalyticsSolutionDataPlugin_28", "fi-bcm-formplugin", new Object[0]),
                        new String[] { "viewport" });
            }
        }
        spreadEasyInvoker.addContextMenuItem("openDataTrace", ResManager.loadKDString("联查",
                        "AnalyticsSolutionDataPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
        // The extended-data trace item appears only when isCM returns true.
        if (this.isCM()) {
            spreadEasyInvoker.addContextMenuItem("openExtDataTrace", ResManager.loadKDString("联查拓展数据",
                    "AnalyticsSolutionDataPlugin_30", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
        }
        // Menu keys match public method names: unfoldAllDescendants, fetchCellInfo, openDataTrace,
        // openExtDataTrace, execcalculate and onekeymerge.
        spreadEasyInvoker.addContextMenuItem("unfoldAllDescendants",
                ResManager.loadKDString("展开所有下级", "AnalyticsSolutionDataPlugin_31", "fi-bcm-formplugin", new Object[0]),
                new String[] { "viewport" });
        spreadEasyInvoker.addContextMenuItem("fetchCellInfo",
                ResManager.loadKDString("维度及字段信息", "AnalyticsSolutionDataPlugin_32", "fi-bcm-formplugin", new Object[0]),
                new String[] { "viewport" });

        // 设置数据区初始值
        setSpreadInitValue(sheet);

        // 设置行高
        SearchHelper.setRowsHeight(getClientViewProxy(), "report", colDimSize, 34);
        // Header rows get height 34 and data rows from colDimSize+1 get height 18.
        SearchHelper.setRowsHeight(getClientViewProxy(), "report", colDimSize + 1, sheet.getMaxRowCount(), 18);

        // The top-left block above the row headers and left of the column headers is merged.
        SearchHelper.mergeLeftTop(getClientViewProxy(), "report", 0, 0, colDimSize, rowDimSize);

        // 设置列宽
        AnalyticsSheetService.getService().setColumnWidth(getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);

        // 设置冻结
        AnalyticsSheetService.getService().setFrozen(getClientViewProxy(), "report", this.getView(), this.getPageCache());

        // 锁定表头
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", 0, 0, rowSize, rowDimSize);
        // colSize counts from column 0, so the column header lock width is colSize minus
        // rowDimSize; with 2 row dimensions and 5 column combinations colSize is 7 and 5 columns
        // are locked.
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", 0, rowDimSize, colDimSize, colSize - rowDimSize);

        // 设置表头字段显示格式
        AnalyticsSheetService.getService().setTableHeadDisplay(getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet, true);

        // 设置表头自动换行
        AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);

        // 更新报表上的主组织=>币别 映射
        buildOrgCurrencyMap(sheet);

        // Data loads last, after the organization-currency map used for currency substitution is
        // rebuilt.
        loadSpreadData(sheet, true);
    }

    private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
        // rc and cc are the data area height and width below and right of the headers.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        int rc = sheet.getMaxRowCount() - colDimSize;
        int cc = sheet.getMaxColumnCount() - rowDimSize;

        // 检查页面维度是否都已选择成员
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
            // 设置数据单元格锁定状态
            AnalyticsSheetService.getService().setDataCellLockStatus(getClientViewProxy(), "report", getModelId(), colDimSize,
                    rowDimSize, rc, cc);
            // Data cells are locked or unlocked per model setting first, then filled.
            try {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, isControlLocked);
            } catch (MDQueryException exception) {
                // A query error tip shows the text starting at the first localized marker through
                // two characters past the start of the second; when either marker is missing the
                // plain message is used.
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg
                        .indexOf(ResManager.loadKDString("在", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(
                        ResManager.loadKDString("元素", "AnalyticsSolutionDataPlugin_34", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if (strStartIndex != -1 && strEndIndex != -1) {
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                getView().showTipNotification(result);
            }
        } else {
            // With page dimensions incomplete the data area is locked and left empty.
            AnalyticsSheetService.getService().lockOrUnlockDataCell(getClientViewProxy(), "report", true, colDimSize,
                    rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    public void setSpreadInitValue(Sheet sheet) {
        // Every data cell gets "rowpath,colpath" from the last row-header cell of its row and the
        // last column-header cell of its column, and is cleared on the client; for example "A,B"
        // and "X" give "A,B,X".
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());

        List<Map<String, Object>> cellDataValues = new ArrayList<>(10);
        // Cells whose row or column path is missing keep their old dimMember.
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell cell = sheet.getCell(i, j);
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    cell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                    cellDataValues.add(packedUpdateCellMap(i, j, null));
                }
            }
        }
        // All clears go to the client in one call.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellDataValues));
    }



	/**
	 * Queries OLAP for the whole sheet but writes values only to rows from beginRow up to
	 * maxRowCount, so an expansion can refresh just the inserted rows.
	 */
	private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
	    // 设置Sheet初始值
	    setSpreadInitValue(sheet);
	    // 查询数据
	    Map<String, Object> cellValueMap = getDataFromOLAP();
	    // 获取单元格的数据更新信息
	    List<Map<String, Object>> cellValues = new ArrayList<>(10);
	    // Sizes and the dimension list are read after the query; initSQLBuilder, called inside it,
	    // may have stored positions in ThreadCache.
	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
	    List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
	    // Existing before-values are kept and extended with the loaded values for save logging.
	    Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
	    // 修改Sheet行列数
	    modifySheet(sheet, rowDimSize, colDimSize, sheet.getMaxRowCount());
	    // 当多列数据时获取哪些列多列
	    Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
	    
	    // Columns run from the first data column; placeholder columns and rows are skipped.
	    for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
	        if (pair.p2.contains(i)) {
	            continue;
	        }
	        for (int j = beginRow; j < maxRowCount; j++) {
	            if (pair.p1.contains(j)) {
	                continue;
	            }
	            // 单元格数据赋值
	            Cell cell = sheet.getCell(j, i);
	            // Every visited cell is marked as data domain, which save, trace and double-click
	            // checks rely on.
	            cell.setMdDataDomain(true);
	            // Header paths carry entities as "parent_child"; OLAP keys may not, so the path is
	            // adjusted below before lookup.
	            String userObject = (String) cell.getUserObject("dimMember");
	            if (userObject != null) {
	                // 关联组织时 添加单体与关联的判断
	                if (rowColDims.contains(PresetConstant.ENTITY_DIM) && rowColDims.contains(PresetConstant.PROCESS_DIM)) {
	                    // When Entity and Process are both on axes and the process is not a
	                    // relationship process, the parent prefix is dropped, for example
	                    // "P01_E02,Rpt" becomes "E02,Rpt".
	                    String[] split = userObject.split(",");
	                    if (split.length > 1) {
	                        int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
	                        int index1 = rowColDims.indexOf(PresetConstant.PROCESS_DIM);
	                        // Positions beyond the path length are left alone.
	                        if (split.length > index && split.length > index1) {
	                            String proess = split[index1];
	                            if (!OrgRelaProcessMembPool.isRelaProcess(proess)) {
	                                if (split[index].split("_").length == 2) {
	                                    split[index] = split[index].split("_")[1];
	                                }
	                                userObject = String.join(",", split);
	                            }
	                        }
	                    }
	                }
	                // Lookup uses the possibly adjusted path.
	                Object value = cellValueMap.get(userObject);
	                // On a miss, the parent prefix is stripped from the entity part and the lookup
	                // retried.
	                if (value == null) {
	                    if (rowColDims.contains(PresetConstant.ENTITY_DIM)) {
	                        String[] split = userObject.split(",");
	                        int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
	                        if (split.length > 1 && split.length > index) {
	                            if (split[index].split("_").length == 2) {
	                                split[index] = split[index].split("_")[1];
	                            }
	                            userObject = String.join(",", split);
	                        }
	                    }
	                    value = cellValueMap.get(userObject);
	                }
	                // Found values and misses both update client, server cell and before-value, so
	                // stale numbers are cleared.
	                if (value != null) {
	                    cellValues.add(packedUpdateCellMap(j, i, value));
	                    updateBeforeValueMap.put(j + "," + i, value);
	                    cell.setValue(value);
	                } else {
	                    cellValues.add(packedUpdateCellMap(j, i, null));
	                    updateBeforeValueMap.put(j + "," + i, null);
	                    cell.setValue(null);
	                }
	            }
	        }
	    }
	    // 缓存聚合数据到PageCache和调用客户端更新表格单元格数据方法
	    SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
	    // The values go to the client in one call.
	    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

	    // 缓存单元格更新后的数据到PageCache
	    Map<String, Object> updateMap = new HashMap<>(16);
	    // Pending edits are replaced by an empty map, so unsaved edits are discarded by a reload.
	    SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
	    
	    // setTwoPoint receives the current sheet bounds.
	    AnalyticsSheetService.getService().setTwoPoint(getClientViewProxy(), "report", getView(), getPageCache(),sheet.getMaxRowCount(),sheet.getMaxColumnCount());
	    
	    // 清除Sheet单元格样式
	    for (Map<String, Object> cellValue : cellValues) {
	        // Clears styles only on non-empty string values, not on numbers.
	        Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
	        /**
	         * 1.自定义值才加清除样式
	         * 2.value值为string类型才加清除样式
	         */
	        if (value != null && value.toString().length() > 0 && value instanceof String) {
	            int r = (int) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
	            int c = (int) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
	            SearchHelper.clearCellsStyle(getClientViewProxy(), "report", r, c, 1, 1);
	        }
	    }
	    SearchHelper.setSpreadBorder(getClientViewProxy(), "report",0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		// When locking is controlled here, lock styles are applied and a non-base data unit
		// reapplied to the fresh values.
		if (isControlLocked) {
	      // 批量处理收集单元格锁定样式
	      new AnalyticsSolutionStyleHandle(this).statusControl();
	      String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
	      if (!"btn_unit0".equals(key)) {
	        AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report", getView(), getPageCache(),
	            key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), false);
	      }
	    }
	    // 全量缓存Spread数据
	    cacheSpreadModel();
	  }
	
	private Pair<List<Integer>, List<Integer>> getMoreRowOrMoreCol() {
        // Collects rows in the row header area and columns in the column header area whose cell
        // has a nonzero solution_currentcell, the marker of a paging placeholder.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<Integer> rows = new ArrayList<>(16);
        List<Integer> cols = new ArrayList<>(16);
        // Row scan covers rows colDimSize to the last row and columns 0 to rowDimSize-1,
        // inclusive.
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowCount() - 1, 0 , rowDimSize - 1, cell -> {
            if (cell.getUserObject("solution_currentcell", 0) != 0) {
                rows.add(cell.getRow());
            }
        });

        // Column scan covers rows 0 to colDimSize-1 and columns rowDimSize to the last column,
        // inclusive.
        sheet.iteratorRangeCells(0, colDimSize - 1, rowDimSize , sheet.getMaxColumnCount() -1, cell -> {
            if (cell.getUserObject("solution_currentcell", 0) != 0) {
                cols.add(cell.getCol());
            }
        });
        // p1 holds placeholder rows and p2 placeholder columns.
        Pair<List<Integer>, List<Integer>> pair = Pair.onePair(rows,cols);
        return pair;
    }

	  private Map<String, Object> getDataFromOLAP() {
	    // initSQLBuilder stores the positions in ThreadCache that are read right after the query;
	    // calling them in another order would read stale or missing values.
	    Map<String, Object> cellValues = new HashMap<>(16);
	    // 初始化SQlBuilder
	    MDResultSet set = OlapServiceHelper.queryData(initSQLBuilder(true,null,null));
	    // 结果集不为空，获取结果集信息
	    if (set != null) {
	      // The key uses the metadata columns except the last one.
	      int columnSize = set.getMetaData().getMetaDatas().size() - 1;
	      dealOlapDataForSpread(cellValues, (Boolean)ThreadCache.get("isNeedCurrency"),  (Integer)ThreadCache.get("orgPos"),  (Integer)ThreadCache.get("processPos"), set, columnSize,  (Boolean)ThreadCache.get("isRemoveEntity"));
	    }
	    return cellValues;
	  }

	  private boolean isOpenFliterNoDataMmeber() {
	    // Only a Boolean true counts; null or other types mean off.
	    Object value = getModel().getValue("filternodatamember");
	    return ((value instanceof Boolean)) && ((boolean)value);
	  }

	  private void firstFilterRCMember(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
	    // Runs only with the filter on; queries with filters from the solution members (flag
	    // false) rather than from sheet cells.
	    if (isOpenFliterNoDataMmeber()) {
	      SQLBuilder sqlBuilder = initSQLBuilder(false,rowDimList,colDimList);
	      MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
	      Map<String, List<String>> exitDataMap = new HashMap<>(16);
	      if (set != null) {
	        // getRCDimMemberMap turns the result into dimension to member list for the selected
	        // fields.
	        exitDataMap = set.getRCDimMemberMap(Arrays.asList(sqlBuilder.getSelectField()));
	      }
	      AnalyticsDimMemService service = AnalyticsDimMemService.getAnalyticsDimMemService();
	      // Fresh member lists are built and passed with the data map to filterNoDataRCMember,
	      // rows with true and columns with false.
	      List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList, "rowdimid",
	          "rowmenberid", getModelId(), this);
	      List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList, "columndimid",
	          "columnmenberid", getModelId(), this);
	      service.filterNoDataRCMember(exitDataMap, rowDimAndMember, true);
	      service.filterNoDataRCMember(exitDataMap, colDimAndMember, false);
	    }
	  }

	  /**
	   * 初始化SQLBuilder
	   */
	  private SQLBuilder initSQLBuilder(boolean flag ,DynamicObjectCollection rowDimList , DynamicObjectCollection colDimList) {
	    // With flag true filters come from the sheet's header cells; with false they come from the
	    // solution member lists loaded here.
	    List<IDNumberTreeNode>[] rowDimAndMember = new List[0];
	    List<IDNumberTreeNode>[] colDimAndMember = new List[0];
	    if(!flag){
	        rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(rowDimList, "rowdimid",
	                "rowmenberid", getModelId(), this);
	        colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(colDimList, "columndimid",
	                "columnmenberid", getModelId(), this);
	    }
	    // Page dimensions become filters through isNeedCurrency, which also reports whether
	    // Currency must be selected.
	    List<String> dimNumberList = getDimNumberList(true);
	    // 初始化SQLBuilder
	    SQLBuilder sql = new SQLBuilder(getModelNumber());
	    sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
	    boolean isNeedCurrency = isNeedCurrency(sql, dimNumberList);

	    // 取行列上所有维度编码，并添加到查询字段中
	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
	    // Row and column dimensions are selected in the same order as the cached list, so result
	    // keys match dimMember order.
	    sql.addSelectField(rowColDimNumberList.toArray(new String[] {}));
	    
	    // Positions stay -1 for dimensions not on an axis.
	    int orgPos = -1, processPos = -1, currencyPos = -1;
	    for (int i = 0; i < rowColDimNumberList.size(); i++) {
	      if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        orgPos = i;
	      } else if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        processPos = i;
	      } else if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(rowColDimNumberList.get(i))) {
	        currencyPos = i;
	      }
	    }

	    boolean isRemoveEntity = false;

	    // 行列上没选组织维度
	    if (orgPos == -1) {
	      // Entity not on an axis: the page entity decides the filter.
	      DynamicObject entity = (DynamicObject) getValue("entity");
	      String entityNum = entity.getString("number");
	      String newEntityNum = entityNum;
	      // The root member "entity" is used without conversion.
	      if ("entity".equalsIgnoreCase(entityNum)) {
	        sql.addFilter("Entity", new String[]{newEntityNum});
	      } else {
	        // 正常过滤 判断组织 关联 模式添加 1-关联科目单元编码
	        if (processPos == -1) {
	          // With process on the page and a relationship process, the entity number is
	          // converted through OrgRelaMembSupplier.
	          DynamicObject process = (DynamicObject) getValue("process");
	          if (process != null && OrgRelaProcessMembPool.isRelaProcess(process.getString("number"))) {
	            OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum, getModelId());
	            newEntityNum = supplier.access(entityNum);
	          }
	          sql.addFilter("Entity", new String[]{newEntityNum});
	        } else {
	          // 关联组织取消 单体 关联体母关联关系成员过滤
	          Set<String> set = new HashSet<>(16);
	          // With process on an axis both the plain and the converted entity numbers are
	          // filtered, and Entity is selected as an extra field.
	          set.add(entityNum);
	          OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum, getModelId());
	          newEntityNum = supplier.access(entityNum);
	          set.add(newEntityNum);
	          sql.addFilter("Entity", set.toArray(new String[]{}));
	          sql.addSelectField(new String[] { "Entity" });
	          // isRemoveEntity makes dealOlapDataForSpread leave that extra Entity column out of
	          // the keys.
	          isRemoveEntity = true;
	        }
	      }

	    } else {
	      /**
	       * When you select a single column dimension is not an entity, you need
	       * to get the columns on the current, but if you select both the entity
	       * and process of the columns, or is selected as the process entities
	       * columns need to judge correctness.
	       */
	      if(flag){
	          // Entity on an axis with flag true: the entity filter is built from the sheet; with
	          // flag false the service builds it.
	          setRowOrColOrgFilter(sql, orgPos, processPos);
	      }
	    }
	    // Currency is selected when a page EC, PC or DC could not be resolved to one filter.
	    if (isNeedCurrency) {
	      sql.addSelectField(new String[] { "Currency" });
	    }
	    if(flag){
	        setRowColFilter(sql);
	    }else{
	        AnalyticsDimMemService.getAnalyticsDimMemService().setRowColFilter(sql, rowDimAndMember, colDimAndMember, orgPos, processPos, currencyPos, this);
	    }
	    
	    // These four values are read by getDataFromOLAP in the same request.
	    ThreadCache.put("isNeedCurrency", isNeedCurrency);
	    ThreadCache.put("isRemoveEntity", isRemoveEntity);
	    ThreadCache.put("orgPos", orgPos);
	    ThreadCache.put("processPos", processPos);
	    
	    return sql;
	  }

	  /**
	   * 行列上的维度成员转为Filter
	   */
	  private void setRowColFilter(SQLBuilder sql) {
	    // Dimensions that already have a filter, such as page dimensions, are not filtered again.
	    List<Pair<String, String[]>> filters = sql.getFilters();
	    // 已存在的维度或维度成员key集合，用于去重
	    Set<String> hasKey = new HashSet<>(16);
	    for (Pair<String, String[]> filter : filters) {
	      hasKey.add(filter.p1);
	    }

	    Map<String, Set<String>> rowColFilterMap = getRowColDimFilter();

	    // Currency is skipped because page handling or modifySheet resolves it; empty sets are
	    // skipped so no dimension is filtered to nothing.
	    for (Map.Entry<String, Set<String>> entry : rowColFilterMap.entrySet()) {
	      String dimNumber = entry.getKey();
	      if ("Currency".equals(dimNumber))
	        continue;
	      Set<String> filter = entry.getValue();
	      if (filter == null || filter.isEmpty())
	        continue;
	      // 行列上的维度取sheet数据设置filter
	      if (!hasKey.contains(dimNumber))
	        sql.addFilter(dimNumber, filter.toArray(new String[] {}));
	    }
	  }
	  
	  /**
	   * 获取行列上维度允许的维度成员Filter
	   */
	  private Map<String, Set<String>> getRowColDimFilter() {
	    // Collects the distinct selfDimMem values of each row and column dimension from header
	    // cells.
	    Map<String, Set<String>> rowColFilterMap = new HashMap<>(16);
	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());

	    Sheet sheet = getEffectiveSheet();
	    List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
	                                                             .getRowColDimNumberList(getView(), getPageCache());
	    Cell cell;
	    // 获取所有数据单元格所对应的维度成员集合
	    for (int i = 0; i < rowColDimNumberList.size(); i++) {
	      String dimNumber = rowColDimNumberList.get(i);
	      // Entity is left out because setRowOrColOrgFilter builds its filter.
	      if ("Entity".equals(dimNumber)) continue;
	      Set<String> set = new HashSet<>(16);
	      // 行维度成员集合
	      if (i < rowDimSize) {
	        // A row dimension at index i is read down column i; a column dimension at index i is
	        // read across row i minus rowDimSize.
	        for (int rowIndex = colDimSize; rowIndex < sheet.getMaxRowCount(); rowIndex++) {
	          cell = sheet.getCell(rowIndex, i);
	          if (cell.getUserObject("selfDimMem") != null) {
	            set.add(cell.getUserObject("selfDimMem").toString());
	          }
	        }
	        rowColFilterMap.put(dimNumber, set);
	      } else {
	        // 纵维度成员集合
	        for (int colIndex = rowDimSize; colIndex < sheet.getMaxColumnCount(); colIndex++) {
	          cell = sheet.getCell(i - rowDimSize, colIndex);
	          if (cell.getUserObject("selfDimMem") != null) {
	            set.add(cell.getUserObject("selfDimMem").toString());
	          }
	        }
	        rowColFilterMap.put(dimNumber, set);
	      }
	    }
	    return rowColFilterMap;
	  }

	  private void setRowOrColOrgFilter(SQLBuilder sql, int orgPos, int processPos) {

	    // Gathers every entity number shown on the axis, converted per process, into one Entity
	    // filter.
	    int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
	    int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
	      
	    Sheet sheet = getEffectiveSheet();

	      Set<String> orgNumberSet = new HashSet<>(16);

	      // 行列上没选过程维度
	      if (processPos == -1) {
	          // 取表头上选的过程
	    	  DynamicObject process = (DynamicObject) getValue("process");
	    	  // With process only on the page, its number decides the conversion for every entity
	    	  // on the axis.
	    	  if(orgPos < rowDimSize){
	                 setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), colDimSize, sheet.getMaxRowCount(), orgPos, true);
	    	  }else{
	                 setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), rowDimSize, sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
	    	  }
	      } else {
	          // 行列上选了过程维度 取多个过程
	          Set<String> processNumberSet;
	          // With process on an axis, every process shown is applied and the entity sets are
	          // merged.
	          if(processPos < rowDimSize){
	        	  processNumberSet = getProcessNumberForRowOrColDim(sheet, colDimSize, sheet.getMaxRowCount(), processPos, true);
	          }else{
	        	  processNumberSet = getProcessNumberForRowOrColDim(sheet, rowDimSize, sheet.getMaxColumnCount(), processPos - rowDimSize, false);
	          }
	        // 取行列上选择的过程（多个）
	        for (String processNumber : processNumberSet) {
	          if(orgPos < rowDimSize){
	        	  setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, colDimSize, sheet.getMaxRowCount(), orgPos, true);
	          }else{
	        	  setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, rowDimSize, sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
	          }
	        }
	      }
	      // "Entity_RateEntity" is removed before the filter is added.
	      orgNumberSet.remove("Entity_RateEntity");
	      sql.addFilter("Entity", orgNumberSet.toArray(new String[] {}));
	    }
	  
	  private Set<String> getProcessNumberForRowOrColDim(Sheet sheet,int beginCount,int endCount,int processPos,boolean isRow){
		  // Collects the distinct non-empty process numbers shown along one axis.
		  Set<String> processNumberSet = new HashSet<>(16);
		  for (int i = beginCount; i < endCount; i++) {
		      Cell cell;
			  if(isRow){
			      cell = sheet.getCell(i, processPos);
			  }else{
				  cell = sheet.getCell(processPos, i);
			  }
		      String processNumber = (String) cell.getUserObject("selfDimMem");
		      if (!StringUtil.isEmptyString(processNumber)) {
		        processNumberSet.add(processNumber);
		      }
		    }
		  return processNumberSet;
	  }
	  
	  /**
	   * 行列组织维度时，如果行列中存在过程维度，则与行列上选择的过程关联取值，若存在多个过程，则会存在多个组织。
	   * 若行列上不存在过程维度，则对表头选择的过程取多个组织
	   */
	  private void setOLAPOrgFilterForRowOrColDim(Set<String> orgNumberSet,Sheet sheet,String processNumber,int beginCount,int endCount, int orgPos,boolean isRow){
		  // Relationship processes convert each entity number through OrgRelaMembSupplier; the
		  // root "Entity" and other processes keep the plain number.
		  Set<String> set = new HashSet<>(16);
		  for (int i = beginCount; i < endCount; i++) {
			  Cell cell;
			  if(isRow){
				  cell = sheet.getCell(i, orgPos);
			  }else{
				  cell = sheet.getCell(orgPos, i);
			  }
	          if (cell.getUserObject("selfDimMem") != null) {
	            String entityNum = cell.getUserObject("selfDimMem").toString();
	            String newEntityNum = entityNum;
	            if (!"Entity".equals(entityNum)) {
	              if (OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
	                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier((Long) cell.getUserObject("id"), entityNum, getModelId());
	                newEntityNum = supplier.access(entityNum);
	              }
	            }
	            set.add(newEntityNum);
	          }
	        }
		  // Results are merged into the shared set, so several processes add up.
		  orgNumberSet.addAll(set);
	  }
	  
	  private void dealOlapDataForSpread(Map<String, Object> cellValues, boolean isNeedCurrency, int orgPos, int processPos, MDResultSet set, int columnSize, boolean isRemoveEntity) {
	    // Column indexes of Entity and Process in the result decide key skipping and the
	    // relationship check.
	    int entityIndex = set.getMetaData().getColIndex(PresetConstant.ENTITY_DIM);
	    int processindex = set.getMetaData().getColIndex(PresetConstant.PROCESS_DIM);
	    while (set.next()) {
	      Row row = set.getRow();
	      Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
	      // Rows without a money value add nothing.
	      if (value != null) {
	        StringBuilder key = new StringBuilder();
	        for (int i = 0; i < columnSize; i++) {
	          // With isRemoveEntity the selected Entity column is left out; columns Account,
	          // Process and Entity become "A1,Rpt".
	          if (isRemoveEntity && entityIndex == i) continue;
	          String rowVal = row.getValue(i).toString();
	          key.append(rowVal).append(",");
	        }
	        if (key.length() > 0) {
	          // The trailing comma is removed.
	          key = new StringBuilder(key.substring(0, key.length() - 1));
	          if (row.getValue(processindex) != null && row.getValue(entityIndex) != null) {
	            String rowProVal = row.getValue(processindex).toString();
	            String rowEnVal = row.getValue(entityIndex).toString();
	            // When Entity was selected extra and the process is a relationship process, rows
	            // whose entity lacks "_" are dropped; all other rows are kept.
	            if (!(OrgRelaProcessMembPool.isRelaProcess(rowProVal) && isRemoveEntity && !rowEnVal.contains("_"))) {
	              cellValues.put(key.toString(), value);
	            }
	          } else {
	            cellValues.put(key.toString(), value);
	          }
	        }
	      }
	    }
	  }


    /**
     * 组织币种币需加上 组织维度，流程是Rpt
     */
    private boolean isNeedCurrency(SQLBuilder sql, List<String> dimNumberList) {
        boolean isNeedCurrency = false;
        // 同一个组织和币种,前面执行用了就不需要再执行了
        Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
        // Each page dimension with a member adds an equality filter, except Entity and the
        // currency cases below.
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                continue;
            }
            // Currency EC, PC or DC is resolved to a real currency only when Entity and Process
            // are both page dimensions.
            if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                || "PC".equalsIgnoreCase(mem.getString("number")) || "DC".equalsIgnoreCase(mem.getString("number")))) {
                if (dimNumberList.contains("Entity") && dimNumberList.contains("Process")) {
                    DynamicObject org = (DynamicObject) getValue("entity");
                    // The cached currency for the page organization is used when present;
                    // otherwise the EC, PC or DC member itself is filtered.
                    if (orgCurrencyMap.get(org.getLong("id")) == null) {
                        sql.addFilter(dimNumber, new String[] {mem.getString("number")});
                    } else {
                        sql.addFilter(dimNumber, new String[] {orgCurrencyMap.get(org.getLong("id"))});
                    }
                } else {
                    // Without Entity or Process on the page no single currency applies, so the
                    // caller selects Currency per row instead.
                    isNeedCurrency = true;
                }
            } else {
                // 组织维度不加过滤
                if ("Entity".equalsIgnoreCase(dimNumber)) {
                    continue;
                }
                // Entity is filtered elsewhere in initSQLBuilder.
                sql.addFilter(dimNumber, new String[] {mem.getString("number")});
            }
        }
        return isNeedCurrency;
    }

    /**
     * 判断是否需要根据币种添加组织维度查询数据：1、有币种维度 2、币种的值为 EC,PC,DC 3、没有组织或者流程维度
     */
    public boolean isNeedAddCurrency() {
        // Uses the same EC, PC and DC test as isNeedCurrency but only reports the flag;
        // dealSpecialCurrencySave and modifySheet read it to decide whether dimMember needs an
        // appended currency.
        boolean isNeedCurrency = false;
        List<String> dimNumberList = getDimNumberList(true);
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                continue;
            }
            if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                || "PC".equalsIgnoreCase(mem.getString("number")) || "DC".equalsIgnoreCase(mem.getString("number")))) {
                // Missing Entity or missing Process on the page makes the flag true.
                if (!dimNumberList.contains("Entity") || !dimNumberList.contains("Process")) {
                    isNeedCurrency = true;
                }
            }
        }
        return isNeedCurrency;
    }

    private List<String> getDimNumberList(boolean isCase) {
        // With isCase true, lowercase element signs are mapped back to the model's dimension
        // numbers, and signs matching none are dropped; with false the raw signs are returned.
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
            // 加载该模型下的全部维度号码和名称
            Map<Object, DynamicObject> dcs =
                BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[] {qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        // Order follows the page-dimension elements.
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    /**
     * 获取所有币种为PC，EC对应的组织币种map,如果在页面维度中，则直接获取 否则在行列维度中获取
     */
    private Map<Long, String> buildOrgCurrencyMap(Sheet sheet) {
        // Only the page Currency is processed; the loop stops right after handling it, and a
        // missing member leaves the map empty.
        Map<Long, String> orgCurrencyMap = new HashMap<>(16);
        List<String> rowColDimNumberList =
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        // Raw lowercase signs are used, so all comparisons below ignore case.
        List<String> dimNumberList = getDimNumberList(false);
        for (String dimNumber : dimNumberList) {
            if (!"Currency".equalsIgnoreCase(dimNumber)) {
                continue;
            }
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                break;
            }
            // 当如果币种维度的值为DC,需要根据流程维度值确定取PC还是EC
            String dimMenNumber = dealDCCurrencyByProcess(mem, dimNumberList, rowColDimNumberList, sheet);
            // Only EC and PC, after DC is resolved, have organization-specific currencies;
            // anything else stops.
            if (!"EC".equalsIgnoreCase(dimMenNumber) && !"PC".equalsIgnoreCase(dimMenNumber)) {
                break;
            }
            // 判断组织维度是否在页面维度中
            boolean isOrgInPageDim = false;
            // With Entity on the page, only that organization's currency is looked up.
            for (String dimNum : dimNumberList) {
                if (!"Entity".equalsIgnoreCase(dimNum)) {
                    continue;
                }
                DynamicObject entity = (DynamicObject) getValue(dimNum.toLowerCase(Locale.ENGLISH));
                if (entity != null) {
                    Set<Long> orgIdSet = new HashSet<>(16);
                    orgIdSet.add(entity.getLong("id"));
                    if ("EC".equalsIgnoreCase(dimMenNumber)) {
                        orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelNumber());
                    } else {
                        orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelNumber());
                    }
                }
                // The page Entity was found, so the axis scan below is skipped even if its value
                // was empty.
                isOrgInPageDim = true;
                break;
            }
            if (!isOrgInPageDim) {
                int rowDimSize =
                    AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
                int colDimSize =
                    AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                // 行列维度中
                int pos = 0;
                // Finds Entity among the axis dimensions; when absent, position 0 is used.
                for (int i = 0; i < rowColDimNumberList.size(); i++) {
                    if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                        pos = i;
                        break;
                    }
                }
                Set<Long> orgIdSet = new HashSet<>(16);
                // 组织在行维度中
                if (pos < rowDimSize) {
                    // Entity in the row header: ids are read down its column from the first data
                    // row.
                    for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                        Cell cell = sheet.getCell(i, pos);
                        Object idObj = cell.getUserObject("id");
                        if (idObj != null) {
                            orgIdSet.add((Long)idObj);
                        }
                    }
                } else {
                    // 组织在列维中
                    int rowPos = pos - rowDimSize;
                    // Entity in the column header: ids are read across its header row from the
                    // first data column.
                    for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                        Cell cell = sheet.getCell(rowPos, i);
                        Object idObj = cell.getUserObject("id");
                        if (idObj != null) {
                            orgIdSet.add((Long)idObj);
                        }
                    }
                }
                if ("EC".equalsIgnoreCase(dimMenNumber)) {
                    orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelNumber());
                } else {
                    orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelNumber());
                }
            }

            break;
        }
        // The result is cached for isNeedCurrency, openDataTrace and openExtDataTrace; an empty
        // result is not cached.
        putOrgCurrencyMapToCache(orgCurrencyMap);
        return orgCurrencyMap;
    }

    /**
     * 当如果币种维度的值为DC,需要根据页面维度中的流程维度值确定取PC还是EC
     */
    private String dealDCCurrencyByProcess(DynamicObject mem, List<String> dimNumberList,
        List<String> rowColDimNumberList, Sheet sheet) {
        // DC becomes PC when the page process says PC and EC otherwise; without a page process the
        // result is empty and the caller stops.
        String result = "";
        if ("DC".equalsIgnoreCase(mem.getString("number"))) {
            DynamicObject process = null;
            // 在页面维度中
            for (String dimNumber : dimNumberList) {
                if ("Process".equalsIgnoreCase(dimNumber)) {
                    process = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                    break;
                }
            }
            if (process != null) {
                if (TransMemberUtil.isPCByProcess(process.getString("number"))) {
                    result = "PC";
                    return result;
                }
                result = "EC";
            }
        } else {
            result = mem.getString("number");
        }
        return result;
    }

    /**
     * 构建顶部
     * 
     * @param dimList 维度成员对象DynamicObject
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     */
    private int buildTableTop(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
        List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        // Loads member lists per column dimension; a null list ends silently with zero.
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
            .getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        for (int i = 0; i < dimAndMember.length; i++) {
            if (dimAndMember[i] == null) {
                return 0;
            }
            // An empty list gets a tip naming the dimension and returns zero.
            if (dimAndMember[i].isEmpty() || isExistUnvalidMember(dimAndMember[i])) {
                getView()
                    .showTipNotification(String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                        "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        dimList.get(i).getDynamicObject("columndimid").getString("name")));
                return 0;
            }
        }
        try {
            // Any exception from buildTableHead, including the limit exception of
            // showMoreThanTips, becomes the cell-limit tip and a zero size.
            return buildTableHead(dimAndMember, dimSize, sheet, cellValues, true, 0, null, null, null);
        } catch (Exception e) {
            getView().showTipNotification(
                ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        return 0;
    }

    /**
     * 构建左侧
     * 
     * @param dimList 维度和成员信息
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     * @param dimIdName 维度Id名称，用来确定获取维度成员中维度字段Id名称
     * @param memIdName 维度成员Id名称，用来确定获取成员字段名称
     */
    private int buildTableLeft(DynamicObjectCollection dimList, int dimSize, Sheet sheet, List<Map<String, Object>> cellValues,
        String dimIdName, String memIdName, long modelId) {
        // Same as buildTableTop for row dimensions, except a null list shows a tip about missing
        // data.
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
            .getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        for (int i = 0; i < dimAndMember.length; i++) {
            if (dimAndMember[i] == null) {
                getView().showTipNotification(ResManager.loadKDString("本次查询无多维数据，请切换方案或修改维度成员后重试。",
                    "AnalyticsSolutionDataPlugin_56", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
            if (dimAndMember[i].isEmpty() || isExistUnvalidMember(dimAndMember[i])) {
                getView()
                    .showTipNotification(String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                        "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        dimList.get(i).getDynamicObject("rowdimid").getString("name")));
                return 0;
            }
        }
        // The left header starts at row colDimSize (dimSize) in column 0.
        try {
            return buildTableHead(dimAndMember, dimSize, sheet, cellValues, false, 0, null, null, null);
        } catch (Exception e) {
            getView().showTipNotification(
                ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        return 0;
    }

    private boolean isExistUnvalidMember(List<IDNumberTreeNode> idNumberTreeNodes) {
        // 暂不校验成员有效性
        return false;
    }

    /**
     * 构建左侧或顶部
     * 
     * @param dimAndMember 维度成员树
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     * @param isH 是否为水平维度成员，true：顶部维度 false：左侧维度
     * @param oldColNumber 左侧维度的起始列号
     * @param openParent 下钻展开的父成员
     * @param parentDimMember 父级维度成员组合
     * @param clickCell 下钻点击的单元格
     */
    private int buildTableHead(List<IDNumberTreeNode>[] dimAndMember, int dimSize, Sheet sheet,
        List<Map<String, Object>> cellValues, boolean isH, int oldColNumber, String openParent,
        String parentDimMember, Cell clickCell) {
        // Checks the projected size before writing; showMoreThanTips throws, ending the build.
        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, sheet, isH)) {
            showMoreThanTips();
        }

        // When year and period are page dimensions, organization names follow their versioned
        // names.
        Map<String, String> orgNameByFYAndPeriod = getOrgName(dimAndMember);
        String showType = getModel().getValue("showtype").toString();
        Object openFirstOrg = getPageCache().get("openFirstOrg");
        boolean isFirstLoadSetAuditTrail = false;
        IDNumberTreeNode ATTotal = null;
        IDNumberTreeNode Rpt = null;
        // During the openFirstOrg drill-down, the AuditTrail dimension is forced to ATTotal.
        if (openFirstOrg != null && openParent != null) {
            isFirstLoadSetAuditTrail = true;
            ATTotal = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                "ATTotal");
            Rpt = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.PROCESS.getNumber(),
                "Rpt");
        }
        // 行列维度编码列表
        List<String> rowColDimNumberList =
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        int rowDimSize =
            AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        // elem holds one current member index per dimension; the tool steps through every
        // combination and returns its offset.
        int dimAndMemSize = dimAndMember.length;
        int[] elem = new int[dimAndMemSize];
        // 树形构建工具；按行递归重新创建
        AnalyticsSolutionTool tool = new AnalyticsSolutionTool(dimAndMember, elem);
        // 使用SpreadEasyInvoker
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        // Batch mode on the invoker before header writes.
        spreadEasyInvoker.setBatch(true);
        int rowNumber = dimSize;
        while (tool.hasNext()) {
            // The offset is shifted by dimSize; for a top header rowNumber is in effect the
            // column.
            rowNumber = tool.next() + dimSize;
            // 维度成员组合；获取数据计算值时用
            String dimMenber = "";
            for (int i = 0; i < elem.length; i++) {
                int colNumber = i;
                // 赋值到sheet上；sheet下标从0开始
                Cell cell;
                String dimName;
                // Horizontal headers put dimension i on row i; vertical ones put it on column
                // oldColNumber plus i.
                if (isH) {
                    cell = sheet.getCell(colNumber, rowNumber);
                    dimName = rowColDimNumberList.get(colNumber + rowDimSize);
                } else {
                    colNumber += oldColNumber;
                    cell = sheet.getCell(rowNumber, colNumber);
                    dimName = rowColDimNumberList.get(colNumber);
                }
                IDNumberTreeNode member;
                if (isFirstLoadSetAuditTrail && "AuditTrail".equals(dimName) && ATTotal != null) {
                    member = ATTotal;
                } else {
                    member = dimAndMember[i].get(elem[i]);
                }
                // memberNumber may get a parent prefix, while selfDimMem below keeps the plain
                // number.
                String memberNumber = member.getNumber();
                // Entity members get "parent_child" in the path, which buildSpreadData strips when
                // looking up values.
                if (PresetConstant.ENTITY_DIM.equals(dimName)) {
                    // 组织成员编码前加父组织编码
                    IDNumberTreeNode parent = member.getParent();
                    if (parent != null && parent.getNumber() != null) {
                        memberNumber = parent.getNumber() + "_" + memberNumber;
                    }
                }
                // The path grows across dimensions and, when given, starts with parentDimMember.
                if (dimMenber.length() == 0) {
                    if (parentDimMember != null) {
                        dimMenber = parentDimMember + "," + memberNumber;
                    } else {
                        dimMenber = memberNumber;
                    }
                } else {
                    dimMenber = dimMenber + "," + memberNumber;
                }
                String realName = member.getName();
                // A versioned organization name replaces the tree name.
                if (orgNameByFYAndPeriod.get(member.getNumber()) != null) {
                    realName = orgNameByFYAndPeriod.get(member.getNumber());
                }
                String diplayContent = realName;
                if ("btn_number".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber;
                } else if ("btn_numname".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber + " " + diplayContent;
                }
                // Non-leaf members get the "+  " prefix the expand code checks; leaves get isleaf
                // 1.
                if (!member.isLeaf()) {
                    diplayContent = "+  " + diplayContent;
                } else {
                    cell.setUserObject("isleaf", 1);
                }
                // Cells created by a drill-down remember the clicked cell's flag as openParent.
                if (openParent != null) {
                    // 下钻展开的点
                    cell.setUserObject("openParent", openParent);
                }
                // 设置唯一标识；当删行时用
                cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                // These user objects are what save, trace, expand and filter code later read.
                cell.setUserObject("id", member.getId());
                // 0：表示不是数据区域的，1：表示数据区域；用来判断查询数据用
                cell.setUserObject("isData", 0);
                // 成员层级
                cell.setUserObject("level", member.getLevel());
                // 成员编码
                cell.setUserObject("selfDimMem", member.getNumber());
                // 用来判断维度，以获取成员的层级
                cell.setUserObject("dimNum", member.getDimNumber());
                cell.setUserObject("memName", realName);
                // 维度成员组合；获取数据计算值时用
                cell.setUserObject("dimMember", dimMenber);
                // 下钻初始化样式
                if (clickCell != null && !isH) {
                    // During a vertical drill-down the clicked column gets the drill indent and
                    // other columns copy the clicked row's indent.
                    if (cell.getCol() == clickCell.getCol()) {
                        SearchHelper.setCellIndent(getClientViewProxy(), "report", clickCell, cell);
                    } else {
                        Cell oldCell = sheet.getCell(clickCell.getRow(), i);
                        SearchHelper.copyCellIndent(getClientViewProxy(), "report", oldCell, cell);
                    }
                }
                // 设置值
                cell.setValue(diplayContent);
                // 记录待更新的单元格值
                if (isH) {
                    // Horizontal cells swap row and column in the update.
                    cellValues.add(packedUpdateCellMap(colNumber, rowNumber, diplayContent));
                } else {
                    cellValues.add(packedUpdateCellMap(rowNumber, colNumber, diplayContent));
                }
            }
        }
        // 校验一下，防止超出20w
        if (AnalyticsSolutionHelper.checkSize(getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount())) {
            // The final product of rows and columns is checked again, since a drill-down may have
            // grown the sheet.
            showMoreThanTips();
        }
        getPageCache().remove("checkTableHeadCount");
        // Returns last offset plus one; dimSize 1 with three combinations fills rows 1 to 3 and
        // returns 4.
        return rowNumber + 1;

    }

    private void showMoreThanTips() {
        // 设置标识位，后续页面加载的时候使用
        getPageCache().put("checkTableHeadCount", "true");
        // The flag is set before throwing so that btn_save and dealMsg see it; the loading mask is
        // hidden because the caller's handler may not run.
        this.hideLoading();
        // 由于在构建数据的时候，就已经缓存一次了，需要清掉
        if (ThreadCache.exists("buildAllData")) {
            // During a full build the half-built table was already cached, so it is cleared and
            // recached.
            getEffectiveSheet().getTable().clear();
            cacheSpreadModel();
        }
        throw new KDBizException(
            ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_36", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 如果会计年、期间在页面维度中，则根据会计年、期间、情景获取组织版本名称
     * 
     * @param dimAndMember 维度成员树
     */
    private Map<String, String> getOrgName(List<IDNumberTreeNode>[] dimAndMember) {
        // Returns an empty map unless year and period are page dimensions.
        Map<String, String> orgNameByFYAndPeriod = new HashMap<>(16);
        Map<String, Object> yearPeriodMap =
            AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(getView(), getPageCache(), getModelId(), null);
        if ((Boolean)yearPeriodMap.get("isInPageDim")) {
            orgNameByFYAndPeriod = getOrgNameByFYAndPeriod(dimAndMember, yearPeriodMap);
        }
        return orgNameByFYAndPeriod;
    }

    /**
     * 根据会计年、期间和情景获取组织名称
     * 
     * @param dimAndMember 维度成员树
     * @param yearPeriodMap 会计年、期间、情景信息
     */
    private Map<String, String> getOrgNameByFYAndPeriod(List<IDNumberTreeNode>[] dimAndMember,
        Map<String, Object> yearPeriodMap) {
        // Collects entity numbers from every member list and resolves names by model, year, period
        // and scenario.
        List<String> orgnums = new ArrayList<>(16);
        for (List<IDNumberTreeNode> list : dimAndMember) {
            for (IDNumberTreeNode node : list) {
                if (PresetConstant.ENTITY_DIM.equals(node.getDimNumber())) {
                    orgnums.add(node.getNumber());
                }
            }
        }
        return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()), orgnums,
            yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
            LongUtil.toLong(yearPeriodMap.get("sceneId")));
    }

    /**
     * The result replaces the client workbook in buildAllData and propertyChanged; it declares
     * 10000 rows and 200 columns.
     */
    private String getInitSpreadJson() {
        // sheet容量设置大一些，防止出现sheet不够用的情况
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"" + null
            + "\":{\"name\":\"" + null + "\",\"rowCount\":\"" + 10000 + "\",\"columnCount\":\"" + 200
            + "\",\"data\": {\"dataTable\": {}}}}}";
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Hands the model a clone of the original entity type, so changes made through this page's
        // type do not reach the original instance.
        try {
            MainEntityType mainEntity = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(mainEntity);
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new RuntimeException(cloneNotSupportedException);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A page field cannot be cleared; the old member is restored by id and no reload follows.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject object = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (object != null) {
                this.setValue(e.getProperty().toString(), object.getLong("id"));
            }
            return;
        }
        // A model change re-caches model id and number, re-evaluates the save button, drops any
        // solution serial and rebuilds everything under the queryData flag.
        if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            getPageCache().put("queryData", "queryData");
            DynamicObject newModel = (DynamicObject) this.getModel().getValue("model");
            long modelId = newModel.getLong("id");
            // 切换模型时更新缓存
            updateModelCache(modelId);
            showToolBtn(modelId);

            getView().getFormShowParameter().setCustomParam("solutionSerial", null);
            initParam();
            buildAllData();
            getPageCache().remove("designer");
            showDimDesigner();
            getPageCache().remove("queryData");

            forcePushCache();
            // An open analysis helper belongs to the old model, so it is closed and its page id
            // forgotten.
            String aHPageId = getPageCache().get("AnalysisHelperPageId");
            if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(getView().getView(aHPageId))) {
                IFormView view = getView().getView(aHPageId);
                view.close();
                getView().sendFormAction(view);
                getPageCache().remove("AnalysisHelperPageId");
            }
            return;
        }

        // Changing the aggregate filter or the no-data member filter changes which members appear,
        // so the whole sheet is rebuilt.
        if (("filteragg".equalsIgnoreCase(e.getProperty().getName()))
            || "filternodatamember".equals(e.getProperty().getName())) {//筛选器组改变属性
            if (checkModel( false)) {
                return;
            }
            getPageCache().put("queryData", "queryData");
            buildAllData();
            getPageCache().remove("queryData");
            forcePushCache();
            return;
        }

        // Pushes the cache before the early returns below.
        forcePushCache();

        // During bulk rebuilds or message handling, individual field changes do not reload data.
        if (getPageCache().get("queryData") != null) {
            return;
        }

        if (ThreadCache.get("from_entity_refresh") != null) {
            return;
        }

        // Nothing is queried until every page dimension has a member.
        if(!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)){
            return;
        }

        // With the no-data filter on, member lists depend on page values, so headers are rebuilt;
        // after "from_btn_refresh" only the clear happens.
        if (isOpenFliterNoDataMmeber()) {
            clearSpreadModel();

            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report",
                    getInitSpreadJson());
            if (ThreadCache.get("from_btn_refresh") != null) {
                return;
            }

            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
            AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(getPageCache(), rowDimList, colDimList);
            // 调用首次过滤非末级成员的方法
            firstFilterRCMember(rowDimList, colDimList);
            // 初始化分析方案的表头部分和汇总数据
            buildSpreadAndData(rowDimList, colDimList, this.getModelId());
            bindCellF7Mapping();
            cacheSpreadModel();
            return;
        }

        // 任何改变页面数据的情况下判断是否空表
        if (isEmptySheet(false)) {
            return;
        }
        // Otherwise headers stay, the currency map is rebuilt, data cells are emptied and the data
        // reloaded.
        Sheet sheet = getEffectiveSheet();
        this.buildOrgCurrencyMap(sheet);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // 清空数据区数据
        AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(),"report",getView(),getPageCache(),sheet);
        buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
    }


    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber) {
        // Double-clicks without a model, on an empty sheet or with the no-data filter on are
        // ignored.
        if (checkModel( true)
            || beforeCheckEmptySheet("doubleclicklockcell")) {
            return;
        }
        // Marks the request as a double-click and sets the jump count to one so insertion follows
        // the clicked row.
        ThreadCache.put("isDoubleClick",true);
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        showLoading();
        try {
            // Source-data rows inserted by querySrcData are not expanded.
            if (AnalyticsCheckService.getCheckService().checkIsIntegrateCell(getPageCache(), rowNumber, colNumber)) {
                return;
            }

            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Sheet sheet = getEffectiveSheet();
            Cell cell = sheet.getCell(rowNumber, colNumber);

            // Data cells cannot be expanded; the tip explains why the cell is locked, or asks for
            // the base unit when a scaled unit is active.
            if (cell.isMdDataDomain()) {// 双击的是数据区的格子
                AnalyticsSolutionStyleHandle analyticsSolutionStyleHandle = new AnalyticsSolutionStyleHandle(this);
                String msg = analyticsSolutionStyleHandle.getLockMsg(cell);
                Object dataUnit = getEffectiveSheet().getUserObject("dataunit");
                if ((Integer) dataUnit != 0) {
                    msg = ResManager.loadKDString("请切换元表再录入数据。",
                            "AnalyticsSolutionDataPlugin_37", "fi-bcm-formplugin", new Object[0]);
                }

                getView().showTipNotification(msg);
                return;
            }
            // Hidden empty rows and columns are restored before the structure changes;
            // invokeHideRC hides them again at the end.
            AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), "report",
                    getPageCache());
            Integer isMerge = (Integer) cell.getUserObject("isMerge");
            Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
            if(mergeCount==null){
                mergeCount=0;
            }
            // Only cells without isleaf, non-leaf headers, can expand or collapse; a cell without
            // value gets a tip.
            if (cell.getUserObject("isleaf") == null) {
                // 判断选择的是无效单元格的问题
                if (cell.getValue() == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                            "AnalyticsSolutionDataPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // The field switches getSonDataBySelectRow to paged children; finally resets it.
                isDoubleClick = true;

                // In a row header, "+  " expands with -8888, so addNewRow updates parents from the
                // cell's own openCount; otherwise the member collapses and its parents shrink.
                if (colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber < rowDimSize) {// 选择的是行维度
                    // 未展开的节点新增行，已展开的节点收起
                    if (cell.getValue().toString().startsWith("+  ")) {
                        addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true, -8888, 0);
                    } else {
                        int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), "report", rowNumber,
                                colNumber, sheet, cell, false, false);
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                    }
                } else if (rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount() && rowNumber < colDimSize) {// 选择的是列维度
                    // A merged column header expands after its last merged column.
                    if (isMerge != null && isMerge.equals(1)) {
                        colNumber += mergeCount;
                    }
                    // 未展开的节点新增列，已展开的节点收起
                    if (cell.getValue().toString().startsWith("+  ")) {
                        addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true,
                                -8888);
                    } else {
                        int openCount = SearchHelper.packUpRowOrCol(getClientViewProxy(), "report", rowNumber,
                                colNumber, sheet, cell, true, false);
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                    }
                }
                // New rows or columns may show new organizations, so the currency map is rebuilt
                // before borders, header display, locks and data.
                this.buildOrgCurrencyMap(sheet);// 新增行、列之后重新构建组织币种映射
                SearchHelper.setSpreadBorder(getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(),
                        sheet.getMaxColumnCount());
                // 设置表头显示
                AnalyticsSheetService.getService().setTableHeadDisplay(getClientViewProxy(), "report", getView(),
                        getPageCache(), sheet, false);
                AnalyticsSheetService.getService().setTableHeadAutoWordWrap(getClientViewProxy(),"report",getView(),getPageCache(),sheet);
                // 锁定表格数据区
                AnalyticsSheetService.getService().lockSpreadData(getClientViewProxy(), "report", getView(),
                        getPageCache(), sheet, getModelId());
                // 加载表格数据
                loadSpreadData(sheet, true);
                // lockMoreCell stores the placeholder range during loading; it is locked on the
                // client after data load and removed from the page cache.
                if(getPageCache().get("lock_more_cell")!=null){
                    Map<String,String> cellMap = (Map<String,String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("lock_more_cell"));
                    SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(),"report",
                            Collections.singletonList(cellMap));
                    getPageCache().remove("lock_more_cell");
                }
            }
            invokeHideRC();
        } finally {
            hideLoading();
            // The field resets even when an exception leaves the method.
            isDoubleClick = false;
        }
    }

    // 增加列
    private int addNewCol(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta,
                          boolean updateParent, int x) {
        // 判断是否可以新增列
        for (int i = 0; i < colDimSize; i++) {
            // Every column header cell of the column needs a path, otherwise a tip is shown and
            // nothing is inserted.
            Cell dimCell = sheet.getCell(i, colNumber);
            // 判断多维度是不是都已经选择了值
            if (dimCell.getUserObject("dimMember") == null) {
                getView().showTipNotification(ResManager.loadKDString("本列有部分维度没有设置成员，请先给所有维度设置成员。",
                        "AnalyticsSolutionDataPlugin_39", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }
        // 填充模板时需要的数据
        List<Map<String,Object>> cellValues = new ArrayList<>(10);
        // Merged headers report their extra width in mergeCount, and the selected cell update uses
        // the merge's first column.
        int mergeCount = cell.getUserObject("mergeCount") == null ? 0
                : (int) cell.getUserObject("mergeCount");

        SearchHelper.updateSelectCellValues(rowNumber, colNumber - mergeCount, cell, cellValues);
        // 判断是否为多选
        boolean isMoreCell = (int) cell.getUserObject("solution_currentcell", 0) != 0;
        // rowNumber plus rowDimSize is the dimension index of this column header row.
        List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, rowNumber + rowDimSize, false);
        // Without children, openCount is set to zero, the model flagged for caching and nothing
        // inserted.
        if (col.isEmpty()) {
            cell.setUserObject("openCount", 0);
            this.cacheSpreadModel();
            return 0;
        }
        List<IDNumberTreeNode>[] colDimMember = getAddColDimMember(rowNumber,rowDimSize,colDimSize,sheet,cell,col,colNumber);
        // A zero solution_currentcell marks the first page of children; later pages fill the
        // placeholder instead.
        int currentCol = (int) cell.getUserObject("solution_currentcell", 0);
        boolean flag = currentCol == 0;
        // 增加列数，得到插入个数
        int insertCount = AnalyticsSheetService.getService().insertSpaceCol(getClientViewProxy(), "report",
                colNumber, col.size(), sheet, mergeCount, flag);
        // 合并单元格情况下不填充表头
        if (mergeCount <= 0) {
            // 构建表头
            buildTableHead(colDimMember, 1 + colNumber, sheet, cellValues, true, 0,
                    (String) cell.getUserObject("cellFlag"), null, cell);
        }
        // Later pages move the "more" placeholder to the end of the new columns.
        if(!flag) {
            // 多选格子填充
            fillMoreCell(sheet,cell,insertCount,colDimMember.length,cellValues,false);
        }
        // 设置新增列的列宽
        AnalyticsSheetService.getService().setNewColWidth(getClientViewProxy(), "report",
                colNumber, insertCount);
        // 设置新增列的表头锁定与颜色
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", 0, colNumber + 1,
                colDimSize, insertCount);
        // New header cells are locked and shaded grey, and their data cells get combined paths.
        SearchHelper.setCellBackColor(getClientViewProxy(), "report", 0, colNumber + 1, colDimSize,
                insertCount, "#D9D9D9", false);
        // 设置数据区格子的状态
        setNewColDataCellStatus(colNumber + 1, rowDimSize, colDimSize, sheet, insertCount);
        // 填充模板
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                Lists.newArrayList(cellValues));
        // Parent counts are updated only when the cell has a level; the sentinels propagate the
        // cell's own openCount, and a cell one level above x propagates the insert count.
        if(cell.getUserObject().get("level")!=null){
            // 获取当前列的展开层级
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            if (updateParent) {
                // 更新父节点的展开数
                if (x == -9999 || x== -8888) {
                    SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, 0,
                            colDimSize, rowDimSize, sheet.getMaxColumnCount());
                }
                if (x_cell == x - 1) {
                    SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, 0, colDimSize, rowDimSize,
                            sheet.getMaxColumnCount());
                }
            }
        }
        // 判断是否加载数据
        if (isNeedLoadDta) {
            // Data is loaded only when requested and all page dimensions are set; later pages lock
            // their placeholder column.
            if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
                // 多选格子单独锁定
                if(!flag){
                    lockMoreCell(cell,insertCount,sheet,false);
                }
            }

        }
        // The old placeholder column is deleted after its role moved to the new one.
        if (isMoreCell) {
            deleteMoreCell(false,rowNumber,colNumber,sheet);
        }

        return insertCount;
    }

    /**
     * 分析方案获取列维度新增列时的成员
     */
    private List<IDNumberTreeNode>[] getAddColDimMember(int rowNumber, int rowDimSize, int colDimSize,Sheet sheet,Cell cell,
                                                        List<IDNumberTreeNode> col, int colNumber){
        // 构建表头部分维度成员list
        List<IDNumberTreeNode>[] result = new List[colDimSize];
        // Builds one member list per column dimension: the clicked row gets the children, other
        // rows keep their current members.
        Integer isMerge = (Integer) cell.getUserObject("isMerge");
        Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
        // 获取表头部分成员
        for (int i = 0; i < result.length; i++) {
            // The clicked cell's row index equals its dimension index within the column header.
            if (i == cell.getRow()) {// 选择格子所在的那一行使用新增的成员
                result[i] = col;
            } else {
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList
                        (getView(), getPageCache());
                String dimName = rowColDimNumberList.get(i + rowDimSize);
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimName);
                List<IDNumberTreeNode> nodeList = new ArrayList<>();
                if (isMerge != null && isMerge.equals(1)) {
                    // A merged cell spans several members in the other rows, so each is added;
                    // three merged columns give three members there and the combinations multiply.
                    for (int j = cell.getCol(); j <= cell.getCol() + mergeCount; j++) {
                        Cell tempCell = sheet.getCell(i, j);
                        nodeList
                                .add(MemberReader.findMemberById(this.getModelId(), entityNumber,
                                        (Long) tempCell.getUserObject("id")));
                    }
                } else {
                    Cell tempCell = sheet.getCell(i, colNumber);
                    nodeList.add(MemberReader.findMemberById(this.getModelId(), entityNumber, (Long) tempCell.getUserObject("id")));
                }
                result[i] = nodeList;
            }
        }
        // The array feeds buildTableHead, which builds every combination.
        return result;

    }

    // 增加行
    private int addNewRow(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta,
                          boolean updateParent, int x, int insertRowCountSum) {
        // Every row header cell of the row needs a path, otherwise a tip is shown and nothing is
        // inserted.
        for (int i = 0; i < rowDimSize; i++) {
            Cell dimCell = sheet.getCell(rowNumber, i);
            if (dimCell.getUserObject("dimMember") == null) {
                getView().showTipNotification(ResManager.loadKDString("本行有部分维度没有设置成员，请先给所有维度设置成员。",
                        "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }
        // 填充模板时需要的数据
        List<Map<String,Object>> cellValues = new ArrayList<>(10);
        SearchHelper.updateSelectCellValues(rowNumber, colNumber, cell, cellValues);
        // 判断是否为多选
        boolean isMoreCell = (int) cell.getUserObject("solution_currentcell", 0) != 0;
        // 获取插入的维度成员
        List<IDNumberTreeNode>[] dimAndMember = getInsertDimMemberInfo(colNumber, cell, sheet);
        // Null means no children; openCount becomes zero and nothing is inserted.
        if (dimAndMember == null) {
            cell.setUserObject("openCount", 0);
            return 0;
        }
        // Zero marks the first page of children, as in addNewCol.
        int cuurentRow = (int)cell.getUserObject("solution_currentcell",0);
        boolean flag = cuurentRow==0;
        // 增加行数，得到插入个数
        int insertCount = AnalyticsSheetService.getService().insertSpaceRow(getClientViewProxy(), "report", getView(),
                getPageCache(), rowNumber, dimAndMember, sheet, getEffectiveSheet().getMaxColumnCount(),flag);
        // 设置新增行行头的数据
        setNewRowDim(rowNumber, colNumber, sheet, cell, dimAndMember, cellValues);
        // 多选格子填充
        if(!flag) {
            // Later pages move the placeholder below the new rows.
            fillMoreCell(sheet,cell,insertCount,dimAndMember.length,cellValues,true);
        }

        // Same parent bookkeeping as addNewCol; here the level is read without a null check.
        if (updateParent) {
            // 获取当前行的展开层级
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            // 更新父节点的展开数
            if (x == -9999 || x== -8888) {
                SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, colDimSize,
                        sheet.getMaxRowCount(), 0, rowDimSize);
            }
            if (x_cell == x - 1) {
                SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            }
        }
        // 设置新增行的表头锁定与颜色
        int jumpCount = (Integer) SearchHelper.getObjectCache(getView(), "cellSelectRow");
        // New rows start after the selected rows counted in "cellSelectRow"; they are locked and
        // shaded grey in the header area.
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", rowNumber + jumpCount, 0,
                insertCount, rowDimSize);
        SearchHelper.setCellBackColor(getClientViewProxy(), "report", rowNumber + jumpCount, 0, insertCount,
                rowDimSize, "#D9D9D9", false);
        // 设置数据区格子的状态
        setNewRowDataCellStatus(rowNumber + jumpCount, rowDimSize, colDimSize, sheet, cellValues, insertCount);
        // 填充模板
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                Lists.newArrayList(cellValues));
        // 判断是否加载数据
        if (isNeedLoadDta) {
            if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                // Data loads from the first new row; with three selected rows it starts two rows
                // later and spans insertCount rows.
                int beginRow = rowNumber + 1;
                if(jumpCount > 1){
                    beginRow = beginRow + jumpCount - 1;
                }
                buildSpreadData(beginRow, insertCount + beginRow, sheet, true);
                // 多选格子单独锁定
                if(!flag){
                    lockMoreCell(cell,insertCount,sheet,true);
                }
            }
        }
        // The old placeholder row is deleted after its role moved to the new one.
        if (isMoreCell) {
            deleteMoreCell(true,rowNumber,colNumber,sheet);
        }
        return insertCount;
    }


	/**
	 * Moves the "more" placeholder to the row or column just past the inserted ones; clicked row
	 * 10, column 1 with 5 inserted rows gives placeholder cell (15,1).
	 */
	private void fillMoreCell(Sheet sheet, Cell cell, int insertCount, int dimSize, List<Map<String, Object>> cellValues, boolean isRow) {
		int colNumber = cell.getCol();
		int rowNumber = cell.getRow();
		// r and c point to the placeholder cell on the clicked dimension.
		int r = isRow ? rowNumber + insertCount : rowNumber;
		int c = isRow ? colNumber : colNumber + insertCount;
		for (int j = 0; j < dimSize; j++) {
			String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
			Cell moreCell = sheet.getCell(isRow ? r : j, isRow ? j : c);
			// On the clicked dimension the placeholder text and paging state move to the new cell
			// and are removed from the clicked cell.
			if (j == rowNumber && !isRow || isRow && j == colNumber) {
				moreCell.setValue(value);
				cellValues.add(packedUpdateCellMap(r, c, value));
				Integer curCol = (Integer) cell.getUserObject("solution_currentcell");
				cell.removeUserObject("solution_currentcell");
				moreCell.setUserObject("solution_currentcell", curCol);
				moreCell.setUserObject("dimMember", cell.getUserObject("dimMember"));
				moreCell.setUserObject("id", cell.getUserObject("id"));
				moreCell.setUserObject("level", cell.getUserObject("level"));
				moreCell.setUserObject("ti", cell.getUserObject("ti"));
				moreCell.setUserObject("cellFlag", cell.getUserObject("cellFlag"));
				moreCell.setUserObject("openParent", cell.getUserObject("openParent"));
				moreCell.setUserObject("openCount", cell.getUserObject("openCount"));
			} else {
				// Other dimensions copy path, id, level and indent from the clicked row or column.
				Cell tabCell = sheet.getCell(isRow ? rowNumber : j, isRow ? j : colNumber);
				moreCell.setUserObject("dimMember", tabCell.getUserObject("dimMember"));
				moreCell.setUserObject("id", tabCell.getUserObject("id"));
				moreCell.setUserObject("level", tabCell.getUserObject("level"));
				moreCell.setUserObject("ti", tabCell.getUserObject("ti"));
			}
		}
	}

	private void lockMoreCell(Cell cell, int insertCount, Sheet sheet, boolean isRow) {
		int rowNumber = cell.getRow();
		int colNumber = cell.getCol();
		Map<String, Object> map = new HashMap<>(16);
		// Covers the whole placeholder row, or the whole placeholder column from row 0.
		int r = isRow ? rowNumber + insertCount : 0;
		int c = isRow ? 0 : colNumber + insertCount;
		int rc = isRow ? 1 : sheet.getMaxRowCount();
		int cc = isRow ? sheet.getMaxColumnCount() : 1;
		map.put(SpreadProperties.UnlockCellMethod.R.k(), r);
		map.put(SpreadProperties.UnlockCellMethod.C.k(), c);
		map.put(SpreadProperties.UnlockCellMethod.RC.k(), rc);
		map.put(SpreadProperties.UnlockCellMethod.CC.k(), cc);
		// Serialized so doubleClickLockedCell can lock the range after data load.
		getPageCache().put("lock_more_cell", ObjectSerialUtil.toByteSerialized(map));
		// 设置缩进
		if (isRow) {
			// A row placeholder is indented two more than the clicked cell, then the range is
			// shaded.
			SearchHelper.setIndent(this.getClientViewProxy(), "report", r, colNumber, 1, 1,
					cell.getUserObject("ti", 0) + 2);
		}
		SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", r, c, rc, cc, "#8594f0", false);
	}

	/**
	 * 方法功能描述: 删除“更多”所在的行或列
	 * 
	 */
	private void deleteMoreCell(boolean isRow, int rowNumber, int colNumber, Sheet sheet) {
		// Deletes on client and server so both sheets keep the same layout.
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		if (isRow) {
			easyInvoker.batchDelRow(rowNumber, 1);
			sheet.delRow(rowNumber);
		} else {
			easyInvoker.batchDelCol(colNumber, 1);
			sheet.delColumn(colNumber);
		}
	}

	/**
	 * 方法功能描述：获取选中单元格成员的下级成员
	 * 
	 */
	private List<IDNumberTreeNode> getSonDataBySelectRow(Cell cell, int colNumber, boolean isShowRow) {
		// 获取当前所点击单元格的成员id
		long memberId = (Long) cell.getUserObject("id");
		// colNumber here is the index into the row/column dimension list, not a sheet column.
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(),
				getPageCache());
		String dimNum = rowColDimNumberList.get(colNumber);
		// 按id查找当前成员
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
				DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
		// A node without children is looked up again by the cell's member number, and its children
		// read from that node.
		if (node.getChildren().isEmpty()) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			// 无下级时以成员编码重查成员
			String dimMenNum = cell.getUserObject("selfDimMem").toString();
			node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
		}
		List<IDNumberTreeNode> childs = node.getChildren();
		List<IDNumberTreeNode> allchilds = node.getAllChildren();
		// 是否过滤汇总数据
		Object filteragg = getView().getModel().getValue("filteragg");
		// "filteragg" true removes children whose aggregation is SKIP.
		boolean filterAgg = filteragg != null ? Boolean.parseBoolean(filteragg.toString()) : false;

		// 过滤当前年和上一年
		if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
			// Year and Period drop the relative members LastYear, CurrentYear, LastPeriod and
			// CurrentPeriod.
			childs = childs.stream().filter(
					child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
					.collect(Collectors.toList());
			allchilds = allchilds.stream().filter(
					child -> !StringUtil.equals(child.getNumber(), "LastYear") && !StringUtil.equals(child.getNumber(), "CurrentYear"))
					.collect(Collectors.toList());
		} else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			childs = childs.stream()
					.filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")
							&& !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
					.collect(Collectors.toList());
			allchilds = allchilds.stream()
					.filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")
							&& !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
					.collect(Collectors.toList());
		} else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			// Entity drops disabled organizations and RateEntity, after clearing organization
			// cache entries.
			AnalyticsDimMemService.removeOrgCache(this, isDoubleClick ? childs : allchilds);
			List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(getView(), getPageCache(), getModelId(), null, filterAgg);
			childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
			allchilds = allchilds.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId())).collect(Collectors.toList());
		}
		if (filterAgg) {
			// 选中过滤汇总时，不显示聚合方式为忽略的成员
			childs = childs.stream()
					.filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt()))
					.collect(Collectors.toList());
		}
		// 排序
		childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		// Double-clicks page the children; other expansions count all descendants into openCount.
		if (isDoubleClick) {
			// 设置阈值,每次最多只能取20000/列数（行数）个
			childs = filterThresholdChilds(cell, isShowRow, childs);
		} else {
			cell.setUserObject("openCount", allchilds.size());
		}
		// An empty result shows a tip; callers then insert nothing.
		if (childs.isEmpty()) {
			this.getView().showTipNotification(ResManager
					.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。", "AnalyticsSolutionDataPlugin_53", "fi-bcm-formplugin"));
		}
		return childs;
	}

	/**
	 * 设置阈值，展开时每次最多取20000/列数（行数）个下级，其余从上次读取的位置继续
	 */
	private List<IDNumberTreeNode> filterThresholdChilds(Cell cell, boolean isShowRow, List<IDNumberTreeNode> childs) {
		// Returns at most 20000 divided by the other axis's size per call, at least one, and
		// records progress in solution_currentcell.
		Sheet sheet = getEffectiveSheet();
		AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int exitRowOrColSize = isShowRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
		int row = cell.getUserObject("solution_currentcell", 0);
		// With 100 columns the page size is 200; with more than 20000 columns it becomes 1.
		int size = (int) Math.floor(20000 / exitRowOrColSize);
		if (size == 0) {
			size = 1;
		}
		// 是否首次展开
		boolean isFirst = row == 0;
		// solution_currentcell holds the count taken so far plus one, so reading resumes at that
		// value minus one.
		int count = row;// 已展开的节点数量
		int rowNum = cell.getRow();
		int colNum = cell.getCol();
		List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
		int start = row;// 开始读取的节点数
		if (row != 0) {
			start = row - 1;
		}
		// 450 children in 200-sized pages: the first call takes 0 to 199 and stores 201, the
		// second takes 200 to 399 and stores 401, the third takes the rest and removes the marker.
		if (childs.size() > start + size) {
			for (int i = start; i < start + size; i++) {
				nodeList.add(childs.get(i));
			}
			childs = nodeList;
			count = isFirst ? childs.size() + 1 : count + childs.size();
			cell.setUserObject("solution_currentcell", count);
		} else {
			cell.removeUserObject("solution_currentcell");
			count = childs.size();
			if (!isFirst) {
				for (int i = start; i < count; i++) {
					nodeList.add(childs.get(i));
				}
				childs = nodeList;
			}
		}
		// The first page records openCount on the clicked cell; later ones reach back row
		// positions to the original member.
		if (isFirst) {
			cell.setUserObject("openCount", count);
		} else if (isShowRow) {
			sheet.getCell(rowNum - row, colNum).setUserObject("openCount", count);
		} else {
			sheet.getCell(rowNum, colNum - row).setUserObject("openCount", count);
		}
		return childs;
	}

	/**
	 * 方法功能描述: 获取插入行的每一个维度的成员
	 * 
	 */
	private List<IDNumberTreeNode>[] getInsertDimMemberInfo(int colNumber, Cell cell, Sheet sheet) {
		// Builds one member list per row dimension: the clicked column gets the children and other
		// columns keep the row's members.
		List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, colNumber, true);
		if (col.isEmpty()) {
			return null;
		}
		DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService()
				.getAnalyticsSolutionDynamicObject(getView(), getPageCache());
		DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
		// Row dimensions are sorted by order index so array positions match header columns.
		Collections.sort(rowDimList, SearchHelper.getCompareMethod("roworderindex_id"));
		List<IDNumberTreeNode>[] result = new List[rowDimList.size()];
		// True when more than one child was found.
		boolean isleaf = col.size() > 1;
		for (int i = 0; i < result.length; i++) {
			if (i == cell.getCol()) {
				result[i] = col;
			} else {
				DynamicObject dimObj = rowDimList.get(i);
				DynamicObject dim = dimObj.getDynamicObject("rowdimid");
				// During openFirstOrg, Process becomes Rpt when there is just one child and
				// AuditTrail becomes ATTotal.
				if (getFormCustomParam("openFirstOrg") != null
						&& "process".equalsIgnoreCase(dim.getString("number")) && !isleaf) {
					IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				} else if (getFormCustomParam("openFirstOrg") != null
						&& "audittrail".equalsIgnoreCase(dim.getString("number"))) {
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(),
							DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				} else {
					// Otherwise the member in the clicked row's cell is reused; a member not found
					// leaves a null slot.
					Cell tempCell = sheet.getCell(cell.getRow(), i);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
							DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")),
							(Long) tempCell.getUserObject("id"));
					if (node != null) {
						result[i] = Collections.singletonList(node);
					}
				}
			}
		}
		return result;
	}

	private void setNewRowDataCellStatus(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet, List<Map<String, Object>> cellValues, int insertCount) {
		// Each new data cell gets "rowpath,colpath", then the block's styles are cleared.
		for (int i = rowNumber; i < rowNumber + insertCount; i++) {
			for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
				Cell rowCell = sheet.getCell(i, rowDimSize - 1);
				Cell colCell = sheet.getCell(colDimSize - 1, j);
				Cell dataCell = sheet.getCell(i, j);
				if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
					dataCell.setUserObject("dimMember",
							rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
				}
			}
		}
		SearchHelper.clearCellsStyle(this.getClientViewProxy(), "report", rowNumber, rowDimSize, insertCount,
				sheet.getMaxColumnCount() - rowDimSize);
	}

	private void setNewColDataCellStatus(int colNumber, int rowDimSize, int colDimSize, Sheet sheet, int insertCount) {
		// Column counterpart: new data columns get combined paths down to the last row.
		for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
			for (int j = colNumber; j < colNumber + insertCount; j++) {
				Cell rowCell = sheet.getCell(i, rowDimSize - 1);
				Cell colCell = sheet.getCell(colDimSize - 1, j);
				Cell dataCell = sheet.getCell(i, j);
				if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
					dataCell.setUserObject("dimMember",
							rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
				}
			}
		}
		SearchHelper.clearCellsStyle(this.getClientViewProxy(), "report", colDimSize, colNumber,
				sheet.getMaxRowCount() - colDimSize, insertCount);
	}

	private void setNewRowDim(int rowNumber, int colNumber, Sheet sheet, Cell cell, List<IDNumberTreeNode>[] dimAndMember,
			List<Map<String, Object>> cellValues) {
		// New header rows start after the selected rows, with the clicked cell's flag as
		// openParent.
		int jumpCount = (Integer) SearchHelper.getObjectCache(this.getView(), "cellSelectRow");
		buildTableHead(dimAndMember, jumpCount + rowNumber, sheet, cellValues, false, 0,
				(String) cell.getUserObject("cellFlag"), null, cell);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Spread listeners and the hide and float buttons are registered after the superclass.
		initSpreadListener();
		this.addClickListeners("btn_hide", "btn_float");
	}

	@Override
	protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
		super.initBasedataEditSingleMemberF7(f7Key, f7);
		Map<String, Object> customParam = new HashMap<String, Object>(16);
		customParam.put("queryExchangeRate", "true");
		customParam.put("showCurrencyPC", "true");
		// Page F7s show exchange-rate and PC currency members, with "from" set to the designer
		// plugin name.
		customParam.put("from", "DimDesignerControlPlugin");
		f7.setCustomData(customParam);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// All buttons are ignored while no model is selected.
		if (checkModel(false)) {
			return;
		}
		switch (key) {
		// Hide closes the embedded designer and shows the filter panel.
		case "btn_hide":
			this.getView().setVisible(Boolean.FALSE, new String[] { "designerpanel" });
			if (this.getPageCache().get("designer") != null) {
				String pageId = this.getPageCache().get("designer");
				this.getPageCache().remove("designer");
				IFormView childFormView = this.getView().getView(pageId);
				childFormView.close();
				this.getView().sendFormAction(childFormView);
			}
			this.showPageDim(false);
			break;
		// Float opens the designer as a 500px high floating window, then closes the embedded one.
		case "btn_float":
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("model", getModelId());
			showParameter.setCustomParam("modelNumber", getModelNumber());
			showParameter.setFormId("bcm_analyticsdimdesign");
			showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
			formConfig.setHeight(new LocaleString("500px"));
			showParameter.setFormConfig(formConfig);
			String pageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analyticsdimdesign");
			showParameter.setPageId(pageId);
			showParameter.setCaption(
					ResManager.loadKDString("设计器", "AnalyticsSolutionDataPlugin_41", "fi-bcm-formplugin"));
			this.getView().showForm(showParameter);
			this.getView().setVisible(Boolean.FALSE, new String[] { "designerpanel" });
			if (this.getPageCache().get("designer") != null) {
				String designPageId = this.getPageCache().get("designer");
				this.getPageCache().remove("designer");
				IFormView childFormView = this.getView().getMainView().getView(designPageId);
				childFormView.close();
				this.getView().sendFormAction(childFormView);
			}
			break;
		default:
			break;
		}

	}


	private void initSpreadListener() {
		// cell选择事件
		registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, event -> {
			// Caches the number of selected rows as the jump count for later insertions, updates
			// the status bar and refreshes an open helper.
			SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
			SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
			setReportStatusBar();
			checkAndSendMsgToAnalysisHelper();
		});

		// 值修改事件
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell) e.getSource();
			// Non-numeric input in a data cell is cancelled and cleared on the client.
			if (cell.isMdDataDomain()) {
				Variant val = new Variant(e.getParam());
				if (!val.isNull()) {
					if (!val.isNumber()) {
						e.setCancel(true);
						cell.setValue(null);
						this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
						if (!unNumTip) {
							unNumTip = true;
							String message = ResManager.loadKDString("不支持填入非数值内容!",
									"AnalyticsSolutionDataPlugin_42", "fi-bcm-formplugin", new Object[0]);
							this.getView().showTipNotification(message);
						}
					}
				}
			}
		});

		// 值修改事件
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
			// A typed header value is resolved to a member by display mode and written like an F7
			// choice.
			Cell cell = (Cell) event.getSource();
			//更新 F7控件展示值
			Object value = cell.getValue();
			if(value != null) {
				int row = cell.getRow();
				int col = cell.getCol();
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
				Sheet sheet = this.getEffectiveSheet();
				boolean isRow = true;
				boolean isRowOrColDim = false;
				if(colDimSize <= row && col < rowDimSize){//行维度
					isRowOrColDim = true;
				}else if(rowDimSize <= col && row < colDimSize) {//列维度
					isRow = false;
					isRowOrColDim = true;
				}
				if(isRowOrColDim){
					String dimName = getDinNumberByCell(row, col);
					Object showtype = this.getModel().getValue("showtype");
					// 维度是F7控件
					long memberId = AnalyticsSolutionService.getAnalyticsSolutionService().getMemberIdByName(showtype.toString(), dimName, value.toString(), this.getModelId());
					// Unknown text shows a tip and leaves the cell.
					if (memberId > 0L) {
						showF7CellValue(this.getModelId(), row, col, sheet, colDimSize, memberId, dimName, isRow);
						//单元格序列化到缓存
						cacheSpreadModel();
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("当前维度成员不存在。","AnalyticsSolutionDataPlugin_43", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}

			// Data cell edits are recorded under "row,col"; cacheUpdateDataMap defers writing the
			// map to beforeDestroy.
			if (isDataCell(cell.getRow(), cell.getCol())) {
				if (cell.isChangeVal()) {
					this.isModified = true;
				}
				Map<String, Object> updateMap = this.getUpdateMapFromCache();
				updateMap.put(cell.getRow() + "," + cell.getCol(), cell.getValue());
				this.cacheUpdateDataMap();
			}
		});
	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
		// The superclass runs first; then a change seen in this request is pushed to the modified
		// flag.
		super.afterSpreadEventHandle(actionName);
		if (this.isModified) {
			setModified(true);
		}
	}

	private void setModified(boolean isModified) {
		// Caches the flag and sends it to the designer page.
		this.cacheTrueOrFalseFlag("is_modify", isModified);
		CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
				"setModified", isModified);
		this.sendMsg(this.getView(), commandParam);
	}

	private boolean isModified() {
		// Unsaved changes count only when the model allows saving.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
		return canSaveData && this.isTrueFlagInCache("is_modify");
	}

	private void setReportStatusBar() {
		// The status bar shows the selected cell's members separated by " , ".
		StatusBarModel statusBarModel = new StatusBarModel();
		statusBarModel.setCellNameStr(this.getSelectCellMessage(false, null, ":"));
		SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
	}


	/**
	 * 获取选中单元格的信息,不是选中的多个维度,而是选中的某个单元格
	 *
	 * @param needLineFeed      是否需要换行
	 * @param dimNumber2MembNumber  维度和成员编码的map
	 * @param str               维度成员连接符
	 * @return 单元格信息
	 */
	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String str) {
		// For data cells, lists row then column members; otherwise a header's number and name, or
		// nothing.
		if (this.getSpreadSelector().getStartRow() != -1 && this.getSpreadSelector().getStartCol() != -1) {
			int rowNumber = this.getSpreadSelector().getStartRow();
			int colNumber = this.getSpreadSelector().getStartCol();
			Sheet sheet = this.getEffectiveSheet();
			Cell cell = sheet.getCell(rowNumber, colNumber);
			if (cell.isMdDataDomain() && Objects.nonNull(cell.getUserObject("dimMember"))) {
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
				StringBuilder sb = new StringBuilder();
				Cell rowCell;
				Cell colCell;
				// The separator is " , " for the status bar and a semicolon with newline for the
				// info form.
				String connector = " , ";
				if(needLineFeed) {
					connector = ";\n";
				}
				for (int i = 0; i < rowDimSize; i++) {
					rowCell = sheet.getCell(rowNumber, i);
					sb.append(getDinNameByCell(rowNumber, i)).append(str).append(rowCell.getUserObject("selfDimMem")).append("  ").append(rowCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						// In line mode parent organization info is added after each member.
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(rowCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && (rowCell.getUserObject("selfDimMem") != null)) {
						String dimNumber = getDinNumberByCell(rowNumber, i);
						dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
					}
				}
				for (int i = 0; i < colDimSize; i++) {
					colCell = sheet.getCell(i, colNumber);
					sb.append(getDinNameByCell(i, colNumber)).append(str).append(colCell.getUserObject("selfDimMem")).append("  ").append(colCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(colCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && colCell.getUserObject("selfDimMem") != null) {
						String dimNumber = getDinNumberByCell(i, colNumber);
						dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
					}
				}
				// Line mode drops the final newline; status mode deletes the second-to-last
				// character, the comma of " , ".
				return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString()
						: sb.deleteCharAt(sb.length() - 2).toString();
			} else {
				String number = (String) cell.getUserObject("selfDimMem");
				String name = (String) cell.getUserObject("memName");
				if (Objects.nonNull(number) && Objects.nonNull(name)) {
						return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
				} else {
					return "";
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * Same text as the selection-based variant for an explicit cell.
	 */
	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String str,int rowNumber, int colNumber) {
		if (this.getSpreadSelector().getStartRow() != -1 && this.getSpreadSelector().getStartCol() != -1) {
			Sheet sheet = this.getEffectiveSheet();
			Cell cell = sheet.getCell(rowNumber, colNumber);
			if (cell.isMdDataDomain() && Objects.nonNull(cell.getUserObject("dimMember"))) {
				int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
				int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
				StringBuilder sb = new StringBuilder();
				Cell rowCell;
				Cell colCell;
				String connector = " , ";
				if(needLineFeed) {
					connector = ";\n";
				}
				for (int i = 0; i < rowDimSize; i++) {
					rowCell = sheet.getCell(rowNumber, i);
					sb.append(getDinNameByCell(rowNumber, i)).append(str).append(rowCell.getUserObject("selfDimMem")).append("  ").append(rowCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(rowCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && (rowCell.getUserObject("selfDimMem") != null)) {
						String dimNumber = getDinNumberByCell(rowNumber, i);
						dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
					}
				}
				for (int i = 0; i < colDimSize; i++) {
					colCell = sheet.getCell(i, colNumber);
					sb.append(getDinNameByCell(i, colNumber)).append(str).append(colCell.getUserObject("selfDimMem")).append("  ").append(colCell.getUserObject("memName")).append(connector);
					if (needLineFeed) {
						AnalyticsSolutionService.getAnalyticsSolutionService().addParentEntityInfo(colCell, sb, str, this.getModelId());
					}
					if (Objects.nonNull(dimNumber2MembNumber) && colCell.getUserObject("selfDimMem") != null) {
						String dimNumber = getDinNumberByCell(i, colNumber);
						dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
					}
				}
				return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString()
						: sb.deleteCharAt(sb.length() - 2).toString();
			} else {
				String number = (String) cell.getUserObject("selfDimMem");
				String name = (String) cell.getUserObject("memName");
				if (Objects.nonNull(number) && Objects.nonNull(name)) {
					return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
				} else {
					return "";
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * True only inside the data area below and right of the headers.
	 */
	private boolean isDataCell(int rowNumber, int colNumber) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), this.getPageCache());
		Sheet sheet = this.getEffectiveSheet();
		return colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber >= rowDimSize && colNumber < sheet.getMaxColumnCount();
	}

	/**
	 * 获取需要更新的单元格
	 *
	 * @return
	 */
	private Map<String, Object> getUpdateMapFromCache() {
		// Memoized in ThreadCache so every handler in a request changes the same map;
		// beforeDestroy writes it back.
		return ThreadCache.get("updateDataMap", () -> {
			@SuppressWarnings({"unchecked"})
			Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateDataMap");
			if (updateMap == null) {
				updateMap = new HashMap<>(16);
			}
			return updateMap;
		});
	}

	/**
	 * 获取更新前的值
	 *
	 * @return
	 */
	private Map<String, Object> getUpdateBeforeValueFromCache() {
		@SuppressWarnings({"unchecked"})
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateBeforeValueMap");
		// Not memoized; each call reads the stored map, or an empty one when none is cached.
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}

	@Override
	public void showFormulaPanel(int row, int col) {
		this.getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。","AnalyticsSolutionDataPlugin_44", "fi-bcm-formplugin", new Object[0]));
	}

	private void modifySheet(Sheet sheet, int rowDimSize, int beginRow, int maxRowCount) {
		// Scans data cells from row beginRow, the column header height at the call in
		// buildSpreadData, and rewrites their currency path parts.
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), this.getPageCache());
		int orgIndex = -1;
		int currencyIndex = -1;
		int processIndex = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			if("Currency".equals(rowColDimNumberList.get(i))) {
				currencyIndex = i;
			}

			if("Entity".equals(rowColDimNumberList.get(i))) {
				orgIndex = i;
			}

			if("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				processIndex = i;
			}
		}

		// With Entity only on the page, its EC and PC currencies are loaded once.
		Map<Long, String> orgECMap = new HashMap<>(16);
		Map<Long, String> orgPCMap = new HashMap<>(16);
		boolean orgInRowCol = (orgIndex != -1);

		Long orgId = 0L;
		if(!orgInRowCol){
			DynamicObject entityObj = (DynamicObject) this.getValue("entity");
			orgId = entityObj.getLong("id");
			Set<Long> orgIdSet = new HashSet<Long>(16);
			orgIdSet.add(orgId);
			orgECMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber());
			orgPCMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber());
		}

		// Currency on an axis: EC, PC and DC in a complete path are replaced with the
		// organization's actual currency.
		if(currencyIndex != -1) {

			String processNum = "";
			if(processIndex == -1){
				DynamicObject processObj = (DynamicObject) this.getValue("process");
				processNum = processObj.getString("number");
			}

			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						//获取单元格维度成员编码
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						// Paths shorter than rowDimSize plus colDimSize get "notcomb"; complete
						// ones lose it.
						if (dimMembers.length != 0) {
							// 不是完整组合
							if (dimMembers.length < (AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(
									getView(), this.getPageCache()) + AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), this.getPageCache()))) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								//取币种维度成员
								String currencyMemberNumber = dimMembers[currencyIndex];
								if (currencyMemberNumber.equals("EC") || currencyMemberNumber.equals("PC") || currencyMemberNumber.equals("DC")) {

									if(orgInRowCol) {
										String orgNumber = dimMembers[orgIndex];
										Cell orgCell;
										if (orgIndex >= rowDimSize) {
											orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
										} else {
											orgCell = sheet.getCell(cell.getRow(), orgIndex);
										}
										// With Entity on an axis, the id comes from the cell's
										// entity header and its currencies are added to the maps.
										orgId = (Long) orgCell.getUserObject("id");

										Set<Long> orgIdSet = new HashSet<Long>(16);
										orgIdSet.add(orgId);

										orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber()));
										orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber()));
									}

									StringBuilder sb = new StringBuilder();
									boolean isUpdate = false;
									Map<Long, String> currencyMap = new HashMap<>(16);

									if (currencyMemberNumber.equals("EC")) {
										currencyMap = orgECMap;
									}else if(currencyMemberNumber.equals("PC")) {
										currencyMap = orgPCMap;
									}else if(currencyMemberNumber.equals("DC")) {
										// DC resolves via the process on the axis or the page: PC
										// when isPCByProcess is true, else EC.
										if(processIndex != -1){
											Cell proCell;
											if (processIndex >= rowDimSize) {
												proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
											} else {
												proCell = sheet.getCell(cell.getRow(), processIndex);
											}
											processNum = (String) proCell.getUserObject("selfDimMem");
										}
										if (TransMemberUtil.isPCByProcess(processNum)) {
											currencyMap = orgPCMap;
										}else {
											currencyMap = orgECMap;
										}
									}

									// "E02,EC,A1" with EC currency C1 becomes "E02,C1,A1"; without
									// a mapped currency the path is unchanged.
									for (int m = 0; m < dimMembers.length; m++) {
										if (m == currencyIndex && currencyMap.get(orgId) != null) {
											sb.append(currencyMap.get(orgId));
											sb.append(',');
											isUpdate = true;
										} else {
											sb.append(dimMembers[m]);
											sb.append(',');
										}
									}
									if (isUpdate) {
										cell.setUserObject("dimMember", sb.substring(0,sb.length()-1));
									}
								}
							}
						}
					}
				}
			}
		} else if (this.isNeedAddCurrency()) {

			// Currency only on the page: each complete path gets a currency appended, resolved as
			// above.
			String processNum = "";
			if(processIndex == -1){
				DynamicObject processObj = (DynamicObject) this.getValue("process");
				processNum = processObj.getString("number");
			}

			String currencyMemberNumber = ((DynamicObject) this.getValue("currency")).getString("number");
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							if (dimMembers.length
									< (AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache()))) {
								cell.setUserObject("notcomb", true);
							} else {
								//取模型上的币种维度成员
								cell.removeUserObject("notcomb");
								if(orgInRowCol) {
									Cell orgCell;
									if (orgIndex >= rowDimSize) {
										orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
									} else {
										orgCell = sheet.getCell(cell.getRow(), orgIndex);
									}
									orgId = (Long) orgCell.getUserObject("id");

									Set<Long> orgIdSet = new HashSet<Long>(16);
									orgIdSet.add(orgId);

									orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet,this.getModelNumber()));
									orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet,this.getModelNumber()));
								}

								Map<Long, String> currencyMap = new HashMap<>(16);

								if (currencyMemberNumber.equals("EC")) {
									currencyMap = orgECMap;
								}else if(currencyMemberNumber.equals("PC")) {
									currencyMap = orgPCMap;
								}else if(currencyMemberNumber.equals("DC")) {
									if(processIndex != -1){
										Cell proCell;
										if (processIndex >= rowDimSize) {
											proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
										} else {
											proCell = sheet.getCell(cell.getRow(), processIndex);
										}
										processNum = (String) proCell.getUserObject("selfDimMem");
									}
									if (TransMemberUtil.isPCByProcess(processNum)) {
										currencyMap = orgPCMap;
									}else {
										currencyMap = orgECMap;
									}
								}

								// Without a mapped currency the page member itself is appended;
								// buildSpreadData resets paths first, so the append happens once.
								if (currencyMap.get(orgId) != null) {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMap.get(orgId)));
								} else {
									cell.setUserObject("dimMember",dimMember.concat(",").concat(currencyMemberNumber));
								}

							}
						}
					}
				}
			}
		}
	}

	
	/** 获取页面维度下的成员，并封装成维度编码-成员编码的对应 */
	private Map<String, String> getPageDimValueNumberMap() {
		Map<String, String> dimValueNumberMap = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		// Maps page signs to model dimension numbers, with members keyed by those numbers.
		Map<String,String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for(Element e:pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) getValue(sign);
			if(col!=null) {
				String memberNumber = col.getString("number");
				dimValueNumberMap.put(dimMap.get(sign), memberNumber);
			}
		}
		return dimValueNumberMap;
	}
	
	/** 隐藏页面维度 */
	private void hidePageDim() {
		// Collapses the upper panel of the split container.
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		splitContainer.hidePanel(SplitDirection.up, true);
	}
	
	/** 显示页面维度  并且打开页面维度则需要关闭被view面板*/
	private void showPageDim(boolean Width) {
		// Width true closes the embedded designer first.
		if(Width) {
			if (getPageCache().get("designer")!=null){
				getView().setVisible(false,"designerpanel");
				if (getPageCache().get("designer")!=null) {
					String pageId = getPageCache().get("designer");
					IFormView childFormView = getView().getMainView()==null ?
							getView().getView(pageId) : getView().getMainView().getView(pageId);
					childFormView.close();

					getView().sendFormAction(childFormView);
					getPageCache().remove("designer");
				}
			}
		}
		// The panel opens only with no POV or designer view; widths are 270 or 150 pixels.
		if (getPageCache().get("POV")==null && getPageCache().get("designer")==null) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.up, false);
			Map<String, Object> prop = new HashMap<>(16);
			prop.put("k", "pagedimpanel");
			prop.put("floatDrag", true);
			if (Width) {
				prop.put("isFlexDragFloat", true);
			}
			prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "AnalyticsSolutionDataPlugin_45", "fi-bcm-formplugin", new Object[0]));
			Map<String, Integer> winStyle = new HashMap<>(16);
			winStyle.put("h", 5);
			prop.put("docWinStyle", winStyle);
			IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
			proxy.addAction("u", prop);
			if (Width){
				setPageDimF7Width("pagedimpanel",270);
			}else {
				setPageDimF7Width("pagedimpanel",150);
			}
		}
	}

	/**
	 * 处理其他页面发来的消息
	 * @param com 消息参数
	 */
	@Override
	public void dealMsg(CommandParam com) {
		// queryData sets members from a dimension-id map under the flag, then rebuilds or reloads.
		if ("queryData".equals(com.getOperation())) {
			getPageCache().put("queryData","queryData");
			List<Object> param = com.getParam();
			if(param !=null && !param.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<Long,Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for(Element e:pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if(memberValue!=null) {
						setValue(e.getSign(),memberValue);
					}
					
				}
			}
			getPageCache().remove("queryData");
			boolean isOpenFliterNoDataMmeber =  isOpenFliterNoDataMmeber();
			if(isOpenFliterNoDataMmeber) {
				clearSpreadModel();
				buildAllData();
			}else {
				refreshData(false,true);
			}
			
		}else if ("dimdesigner".equals(com.getOperation())) {
			// A designer serial rebuilds on structure change, header limit or filter; otherwise
			// page values update and data reloads.
			String solutionSerial = (String) com.getParam().get(0);
			if(StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData","queryData");
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial,oldSolution);
				String checkTableCount = getPageCache().get("checkTableHeadCount");
		        //布局方案或表头维改变时重建报表
				if(isChange || "true".equals(checkTableCount) || isOpenFliterNoDataMmeber()) {
				    AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(),solutionSerial);
       			    clearSpreadModel();
       			    buildAllData();	
				}else {
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long,Long> pageDimMember = new HashMap<Long,Long>(16);
					for(DynamicObject dy:pageDimList) {
						pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for(Element e:pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if(memberValue!=null) {
							setValue(e.getSign(),memberValue,false);
						}
					}
					setPage(getView(),getPage(getView()));
					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(),solutionSerial);

					refreshData(true,true);
				}
				cacheSpreadModel();
				getPageCache().remove("queryData");
			}
			
		}else if("setModified".equals(com.getOperation())) {
			// Stores the modified flag sent by another page.
			List<Object> param = com.getParam();
			cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
		}else if("savedataAndRefresh".equals(com.getOperation())) {
			// Saves, then tells the designer to refresh.
			saveDataEvent();
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(getView(), commandParam);
		}
	}
	/** 根据页面维度所选成员进行刷新 */
	private void refreshData(boolean isShowMsg,boolean isRefresh) {
		// An empty sheet gets a full build; otherwise data reloads when page and axis members are
		// complete.
		showLoading();
		try {
			if(isEmptySheet(false)) {
				buildAllData();
		     }else {
		    	 AnalyticsCheckService analyticsCheckService = AnalyticsCheckService.getCheckService();
				 boolean isPageDim = analyticsCheckService.checkPageDimAllSelect(this,isShowMsg);
				 boolean isRowColDim = isPageDim && analyticsCheckService.checkRowColDimHasMember(this);
				 if (isPageDim  && isRowColDim) {
					Sheet sheet = getEffectiveSheet();
				    buildOrgCurrencyMap(sheet);
				    AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(), "report",getView(), getPageCache(), sheet);
					// With isRefresh the unit and lock styles are applied after loading.
					loadSpreadData(sheet,isRefresh?false:true);
					if (isRefresh) {
						getPageCache().remove("saveDataFlag");
						String key = getPageCache().get("dataunit") == null?
								"btn_unit0" : getPageCache().get("dataunit");
						AnalyticsSheetService.getService().changeDataUnit(getClientViewProxy(), "report",
								getView(), getPageCache(), key ,getEffectiveSheet(),getSpreadModel(),getTemplateModel(), false);
						if ("btn_unit0".equals(key)) {
							new AnalyticsSolutionStyleHandle(this).statusControl();
						}else {
							new AnalyticsSolutionStyleHandle(this).UnitDataControl();
						}
					}
					cacheSpreadModel();
			    }
		      }
		} catch(Exception e) {
			// Errors are shown; the mask is hidden in finally.
			getView().showErrorNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
		}finally {
			hideLoading();
		}
		
	}
	
	@Override
	public void customEvent(CustomEventArgs e) {
		String key = e.getKey();
		String eventName = e.getEventName();
		
		// 拖动时加宽页面维度F7
		if("flexpanelDrag".equals(eventName))
		{
			// Dragging the filter panel widens its F7s to 290 pixels; dropping or closing narrows
			// them to 150.
			setPageDimF7Width(key,290);
		}
		if("flexpanelDrop".equals(eventName)|| "flexpanelClose".equals(eventName)) {
			setPageDimF7Width(key,150);
		}
	}

	/**
	 * 设置页面维度面板中各F7控件的宽度。
	 */
	private void setPageDimF7Width(String key,int width) {
		// Applies the query-panel style and width to each element, then re-renders.
		Page page = getPage(getView());
		Area area = (Area) page.seaechSign(key);
		List<Element> elementList = area.getElementListList();
		for (Element element : elementList) {
			BaseEditElement baseEditElement = (BaseEditElement)element;
			baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
			baseEditElement.setWidth(new LocaleString(width + "px"));
		}
		page.updatePage(getView());
	}
	

	public void openDataTrace() {
		// Collects one member map per selected data cell for the trace form.
		Sheet sheet = this.getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		List<Map<String, Object>> selectDimCell = new ArrayList<Map<String, Object>>(10);
		String realCurrency = null;
		String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache()).toArray(new String[0]);
		Set<String> noPermMembers = new LinkedHashSet<String>(16);
		Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
		for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
			for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
				Cell cell = sheet.getCell(i, j);
				// Placeholder rows and columns are skipped.
				if (pair.p1.contains(i) || pair.p2.contains(j)) {
					continue;
				}
				if (cell.getUserObject("dimMember") != null) {
					Map<String, Object> map = new HashMap<String, Object>(16);
					String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
					// Paths shorter than the axis list are skipped; a longer path's last part is
					// the real currency.
					if (dimMemberKeyArray.length > dimMemberValueArray.length) {
						// 单元格自带维度不全则不支持数据追溯
						continue;
					}
					if (dimMemberKeyArray.length != dimMemberValueArray.length) {
						realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
						map.put("Currency", realCurrency);
					}
					for (int k = 0; k < dimMemberKeyArray.length; k++) {
						map.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
					}
					
					// Non-admin users skip cells with any member they lack rights to.
					boolean modelManage = MemberPermHelper.isModelAdmin(getModelId());
					if(modelManage) {
						map.put("cellValue", cell.getValue());
						selectDimCell.add(map);
					} else {
					    //过滤无权限的数据追溯
						Boolean noPermCellflag = Boolean.TRUE;
						for (Map.Entry<String, Object> entry: map.entrySet()) {
							if(PermEnum.NOPERM == IntegrationUtil.getMemePerm(getModelId(), entry.getKey(), entry.getValue().toString())) {
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
							if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(getModelId(), entry.getKey(), entry.getValue().toString())){
								noPermMembers.add(entry.getValue().toString());
								noPermCellflag = false;
							}
						}
						map.put("cellValue", cell.getValue());
						 if (noPermCellflag) {
				          selectDimCell.add(map);
				       }
					}
				}
			}
		}
		
		// No cells left but blocked members shows the first blocked member.
		int size = selectDimCell.size();
		// 没有数据追溯权限时，若选中范围内无可追溯数据，则提示无权限
		if (size < 1 && !noPermMembers.isEmpty()) {
			String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
					"AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[0]),
					noPermMembers.iterator().next());
			getView().showTipNotification(message);
			return;
		}
		
		if (size < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_38",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		// 将页面维度和通用维度转化为联查要求的成员数
		Map<String, String> commonMemberMap = this.getPageDimValueNumberMap();
		// Organization numbers map to ids from the page or from each cell.
		Map<String, Long> orgNumberIdMap = new HashMap<String, Long>();
		this.buildOrgIdNumberMap(commonMemberMap, selectDimCell, orgNumberIdMap);

		// A cell currency replaces the page currency; EC or DC on the page becomes the cached
		// organization currency.
		if (realCurrency != null) {
			commonMemberMap.remove("Currency");
		}
		// 当币种是EC或DC时，需将其转换为具体的组织币种
		if (commonMemberMap.get("Currency") != null && ("EC".equalsIgnoreCase(commonMemberMap.get("Currency"))
				|| "DC".equalsIgnoreCase(commonMemberMap.get("Currency"))) && commonMemberMap.get("Entity") != null) {
			Map<Long, String> orgCurrencyMap = this.getOrgCurrencyMapFromCache();
			DynamicObject org = (DynamicObject) this.getValue("Entity");
			if (orgCurrencyMap.get(org.getLong("id")) != null) {

				commonMemberMap.put("Currency", orgCurrencyMap.get(org.getLong("id")));
			}
		}

		// 通用维度成员都有权限才能够进行数据追溯
		boolean modelManage = MemberPermHelper.isModelAdmin(getModelId());
		// Non-admins need rights on every page member.
		if (!modelManage) {
			String commonDimNoPerm = null;
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(getModelId(), entry.getKey(), entry.getValue())) {
					commonDimNoPerm = entry.getValue();
					break;
				}
				if (PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(getModelId(), entry.getKey(), entry.getValue())){
					commonDimNoPerm = entry.getValue();
					break;
				}
			}
			if (commonDimNoPerm != null) {
				String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。",
						"AnalyticsSolutionDataPlugin_46", "fi-bcm-formplugin", new Object[0]),
						commonDimNoPerm);
				getView().showTipNotification(message);
				return;
			}
		}
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", this.getModelId());
		// Scheme id of the organization from getSchemeId.
		long schemeId = this.getSchemeId();
		showParameter.setCustomParam("schemeId", schemeId);
		// 处理年
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year");
		// 处理期间
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period");
		// 处理场景
		this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario");
		

		// Cells, page members and organizations are passed to bcm_datatrace.
		showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		showParameter.setCustomParam("commonMemberList", commonMemberMap);
		showParameter.setCaption(ResManager.loadKDString("多维查询分析：数据追溯", "AnalyticsSolutionDataPlugin_47",
				"fi-bcm-formplugin", new Object[0]));
		showParameter.setFormId("bcm_datatrace");
		// 打开一个标签页
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		
		// With supportNewLink and one all-leaf cell, a found trace source opens directly.
		if (supportNewLink && size == 1){//新版数据追溯 仅查询单个单元格
		    Map<String, String> memberMap = new HashMap<>(commonMemberMap);
		    selectDimCell.get(0).forEach((k,v) -> {if(!"cellValue".equals(k)){ memberMap.put(k, v.toString()); }});
			if(MemberReader.isAllLeaf4DataTrace(getModelNumber(), memberMap)){
				DataTrace2FromService service = new DataTrace2FromService(this.getModelId());
				DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
				if(dtf != null) {
					if(DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())){
						new LinkQueryService(this.getModelId(), getView()).linkByDataTrace(dtf, memberMap);
					}else{
						Map<String, Object> commonParamId = getCommonParamId(getModelNumber(), memberMap);
					    showParameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), 
						memberMap.get("Period"), commonParamId);
					    getView().showForm(showParameter);
					}
					return;
				}
			}
		}
		getView().showForm(showParameter);
	}


    /**
     * 打开外部数据追溯
     */
    public void openExtDataTrace() {
        // Extended-data trace needs exactly one cell.
        SpreadSelector selector = getSpreadSelector();
        if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "AnalyticsSolutionDataPlugin_50", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取行列维度
        Sheet sheet = getEffectiveSheet();
        // 取表头维度成员， 取单元格上维度值集合
        String[] dimMemberKeyArray = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache()).toArray(new String[]{});
        // 构造单元格维度值
        Map<String, String> selectCellDimMap = new HashMap<>(16);
        Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
        // 单元偶上配置了维度值
        if (cell.getUserObject("dimMember") != null) {
            // Paths shorter than the axis list are rejected; a longer one's last part is the real
            // currency.
            String[] dimMemberValueArray = cell.getUserObject("dimMember").toString().split(",");
            if (dimMemberKeyArray.length > dimMemberValueArray.length) {
                // 如果行列维度大于单元偶维度， 提示选择单元格
                getView().showTipNotification(ResManager.loadKDString("请选择有效的数据区域。", "AnalyticsSolutionDataPlugin_48", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 取真实币维度
            if (dimMemberKeyArray.length != dimMemberValueArray.length) {
                String realCurrency = dimMemberValueArray[dimMemberValueArray.length - 1];
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), realCurrency);
            }
            for (int k = 0; k < dimMemberKeyArray.length; k++) {
                selectCellDimMap.put(dimMemberKeyArray[k], dimMemberValueArray[k]);
            }
        }
        // 获取页面维度值
        Map<String, String> commonMemberMap = getPageDimValueNumberMap();

        // EC or DC on the page becomes the cached organization currency.
        if (commonMemberMap.get(SysDimensionEnum.Currency.getNumber()) != null) {
            if (CurrencyEnum.EC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))
                    || CurrencyEnum.DC.getNumber().equalsIgnoreCase(commonMemberMap.get(SysDimensionEnum.Currency.getNumber()))) {
                if (commonMemberMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
                    DynamicObject org = (DynamicObject) getValue(SysDimensionEnum.Entity.getNumber());
                    if (orgCurrencyMap.get(org.getLong("id")) != null) {
                        commonMemberMap.put(SysDimensionEnum.Currency.getNumber(), orgCurrencyMap.get(org.getLong("id")));
                    }
                }
            }
        }
        selectCellDimMap.putAll(commonMemberMap);
        // 拓展数据调整过程，特殊处理去父实体
        Long modelID = getModelId();
        // Adjustment processes in processByAdj map the page entity to its child entity.
        if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
            DynamicObject org = (DynamicObject) getValue(SysDimensionEnum.Entity.getNumber());
            selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelID, org.getLong("id")));
        }
        // 打开 拓展数据同步记录
        String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, modelID);
        // 有拓展数据
        if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
            // Opens the sync record list when extended data exists; otherwise shows a tip.
            ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
            getView().showForm(parameter);

        } else {
            getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "AnalyticsSolutionDataPlugin_49", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private Map<String, Object> getCommonParamId(String modelNum, Map<String, String> memberMap) {
        // Resolves model, entity, scenario, year, period and currency ids from member numbers.
        Map<String, Object> result = new HashMap<>();
        result.put("model", MemberReader.findModelIdByNum(modelNum));
        result.put(DimTypesEnum.ENTITY.getNumber(), MemberReader.findEntityMemberByNum(modelNum, memberMap.get(DimTypesEnum.ENTITY.getNumber())).getId());
        result.put(DimTypesEnum.SCENARIO.getNumber(), MemberReader.findScenaMemberByNum(modelNum, memberMap.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        result.put(DimTypesEnum.YEAR.getNumber(), MemberReader.findFyMemberByNum(modelNum, memberMap.get(DimTypesEnum.YEAR.getNumber())).getId());
        result.put(DimTypesEnum.PERIOD.getNumber(), MemberReader.findPeriodMemberByNum(modelNum, memberMap.get(DimTypesEnum.PERIOD.getNumber())).getId());
        result.put(DimTypesEnum.CURRENCY.getNumber(), MemberReader.findCurrencyMemberByNum(modelNum, memberMap.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        result.put("memberMap", memberMap);
        return result;
    }

    /**
     * 构造组织idNumber集合
     */
    private void buildOrgIdNumberMap(Map<String, String> commonMemberMap, List<Map<String, Object>> selectDimCell, Map<String, Long> orgNumberIdMap) {
        // Page Entity gives one organization; otherwise each cell's Entity is looked up.
        if (commonMemberMap.get("Entity") != null) {
            DynamicObject org = (DynamicObject) getValue("Entity");
            orgNumberIdMap.put(org.getString("number"), org.getLong("id"));

        } else {
            String modelNumber = getModelNumber();

            for (Map<String, Object> map : selectDimCell) {
                Object entity = map.get("Entity");
                IDNumberTreeNode entityMember = MemberReader.findMemberByNumber(modelNumber, "Entity", entity.toString());
                orgNumberIdMap.put(entityMember.getNumber(), entityMember.getId());
            }
        }
    }

    /**
     * 处理年、期间、情景维度，如果页面上存在年、期间、情景维度使用页面上的，否则取单元格中获取
     */
    private void dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName) {
        // A page value is used, else the first cell with this dimension; its id goes to the form.
        String yearNum = "";
        if (commonMemberMap.get(dimCellName) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                if (dimCell.get(dimCellName) != null && yearNum.length() == 0) {
                    yearNum = (String) dimCell.get(dimCellName);
                    QFilter qFilter = new QFilter("model", "=", getModelId());
                    qFilter.and("number", "=", yearNum);
                    DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number", new QFilter[]{qFilter});
                    showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                }
            }
        } else {
            DynamicObject dynamicObject = (DynamicObject) getValue(dimCellName.toLowerCase(Locale.ENGLISH));
            showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), dynamicObject.getLong("id"));
        }
    }

    private void showToolBtn(long modelId) {
        // The save-data button is visible exactly when CM008 is true.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        if (canSaveData) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_savedata"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_savedata"});
        }
    }

    /**
     * 取方案id, 判断行列取选中哪个单元格的法人，如果无法法人维度则取页面维度法人组织
     */
    private long getSchemeId() {
        // Returns the cslscheme of the page Entity or of the first Entity header cell, or zero.
        Long entityId;
        int position = getDimPosition("Entity");
        if (position == -1) {
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity == null) {
                return 0;
            }
            entityId = entity.getLong("id");
        } else {
            Sheet sheet = getEffectiveSheet();
            // 原始行维度个数
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            // 原始列维度个数
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Cell orgCell;
            if (position >= rowDimSize) {
                // Column Entity reads row position minus rowDimSize at column rowDimSize; row
                // Entity reads row colDimSize at column position.
                orgCell = sheet.getCell(position - rowDimSize, rowDimSize);
            } else {
                orgCell = sheet.getCell(colDimSize, position);
            }
            entityId = (Long) orgCell.getUserObject("id");
        }

        if (entityId != null && entityId > 0) {
            QFBuilder qfBuilder = new QFBuilder("id", "=", entityId);
            DynamicObject entityAllInfo = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,cslscheme", qfBuilder.toArray());
            return entityAllInfo.getLong("cslscheme");
        }
        return 0;
    }

    private int getDimPosition(String dimNumber) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        // The last matching position wins; -1 when absent.
        int position = -1;
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if (dimNumber.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                position = i;
            }
        }
        return position;
    }

    public Map<String, Pair<Long, String>> getPageDimParam() {
        // Maps dimension number to member id and number for non-empty page fields.
        Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            DynamicObject mem = (DynamicObject) getValue(e.getSign());
            if (mem != null) {
                DynamicObject dim = (DynamicObject) mem.get("dimension");
                Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
                pageDimParamMap.put(dim.getString("number"), pair);
            }
        }

        return pageDimParamMap;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unsaved changes cancel closing and ask under "btn_close_cf".
        if (isModified()) {
            // 退出界面时提示是否保存
            getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }
    }

    /**
     * 执行合并计算
     */
    public void execcalculate() {
        // Needs a data cell with an Entity; then runs report calculation.
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = (dimNumber2MembNumber.get("Entity"));
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "AnalyticsSolutionDataPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 执行一键合并
     */
    public void onekeymerge() {

        // Same checks as execcalculate, then runs one-click merge.
        Map<String, Object> cellInfo = getCellInfo();

        if (cellInfo == null) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        String orgNumber = (dimNumber2MembNumber.get("Entity"));
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "AnalyticsSolutionDataPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 查询源数据
     */
    private void querySrcData() {
        // Inserts compare-table source rows below each leaf data cell.
        final int rowSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        final int colSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<String> rowColDim = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        List<String> colDim = new ArrayList<>(16);
        for (int index = rowSize; index < rowColDim.size(); index++) {
            colDim.add(rowColDim.get(index));
        }
        // 维度对应叶子节点
        Map<String, Set<String>> leafMember = new HashMap<>();
        // 插入行号集合
        Map<String, Pair<Integer, Integer>> memberIndex = new LinkedHashMap<>();
        Map<Integer, List<Integer>> indentMap = new HashMap<>();
        // Builds leaf members and a "path to cell" map; stops when no cell qualifies.
        buildData4QueryIntegrate(rowSize, colSize, rowColDim, leafMember, memberIndex, indentMap);
        if (memberIndex.isEmpty()) {
            return;
        }
        Map<String, String> pageDim = getPageDimValueNumberMap();
        DynamicObjectCollection srcData = queryDataFromCompareTable(pageDim, leafMember);
        // Stops when the compare table has no rows.
        if (srcData == null || srcData.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> memberRow = new HashMap<>();
        // Groups source rows by their member values in axis order.
        srcData.forEach(dot -> {
            StringBuilder sb = new StringBuilder();
            rowColDim.forEach(dim -> {
                sb.append(dot.getString(translateDimNumber(dim)));
                sb.append(",");
            });
            String key = sb.substring(0, sb.length() - 1);
            memberRow.computeIfAbsent(key, k -> new ArrayList<>());
            List<DynamicObject> data = memberRow.get(key);
            data.add(dot);
        });
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        LinkedHashMap<String, Object> insertRow = new LinkedHashMap<>(16);
        List<Integer> insertRowList = new ArrayList<>(10);
        insertRow.put("copyStyle", true);
        insertRow.put("data", insertRowList);
        List<Map<String, Object>> indentList = new ArrayList<>(10);
        // 文本样式
        List<Map<String, Object>> txtStyleList = new ArrayList<>(10);
        // 源数据单元格列集合
        Set<Integer> srcDataCol = new HashSet<>(10);
        Sheet sheet = getEffectiveSheet();
        addSrcDimensionInfo(pageDim, cellValues, colDim);
        // i counts every inserted row, so later cells shift by rows inserted above.
        Recorder<Integer> i = new Recorder<>(0);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        memberIndex.forEach((k, v) -> {
            if (memberRow.get(k) != null) {
                for (DynamicObject dot : memberRow.get(k)) {
                    i.setRecord(i.getRecord() + 1);
                    for (int j = 0; j < rowSize; j++) {
                        String field = "md_" + translateDimNumber(rowColDim.get(j));
                        cellValues.add(packedUpdateCellMap((v.p1 + i.getRecord()), j, dot.getString(field)));
                        indentList.add(AnalyticsSheetService.getService().packedCellIndentInfo((v.p1 + i.getRecord()), j, 2 + indentMap.get(v.p1).get(j)));
                        txtStyleList.add(invoker.packedStyleCellMap((v.p1 + i.getRecord()), j, 1, 1, styleMap));
                    }
                    // Source info columns start past the current last column: page, column and
                    // scheme.
                    Recorder<Integer> col = new Recorder<>(sheet.getMaxColumnCount());
                    for (String e : pageDim.keySet()) {
                        packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    }
                    for (String e : colDim) {
                        packedSrcDimInfo(e, v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    }
                    packedISSchemeInfo(v.p1 + i.getRecord(), col, dot, styleMap, invoker, cellValues, txtStyleList, srcDataCol);
                    // The amount goes in the original data cell's column, trailing zeros stripped.
                    cellValues.add(packedUpdateCellMap(v.p1 + i.getRecord(), v.p2, dot.getBigDecimal("amount").stripTrailingZeros()));
                    insertRowList.add(v.p1 + i.getRecord());
                    sheet.insertRow(v.p1 + i.getRecord());
                }
            }
        });

        // 插入行
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", insertRow);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", indentList);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", txtStyleList);
        // Inserted rows are locked.
        AnalyticsSheetService.getService().lockInsertIntegrateData(this.getClientViewProxy(), "report", insertRowList, pageDim.size() + colSize, this.getEffectiveSheet().getMaxColumnCount());
        // Inserted rows and source columns are cached as JSON.
        getPageCache().put("insertrow", SerializationUtils.toJsonString(insertRowList));
        // 保存源数据列号到缓存
        getPageCache().put("srcdatacol", SerializationUtils.toJsonString(srcDataCol));
        cacheSpreadModel();
    }

    private void packedISSchemeInfo(int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap, SpreadEasyInvoker invoker, List<Map<String, Object>> cellValues, List<Map<String, Object>> txtStyleList, Set<Integer> srcDataCol) {
        // The integration scheme number fills the last column as text.
        cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString("scheme.number")));
        txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
        srcDataCol.add(col.getRecord());
    }


    /**
     * 构建查询比较表的数据
     */
    private void buildData4QueryIntegrate(int rowSize, int colSize, List<String> rowColDim,
                                          Map<String, Set<String>> leafMember, Map<String, Pair<Integer, Integer>> memberIndex,
                                          Map<Integer, List<Integer>> indentMap) {
        // Considers cells whose row and column headers are all leaves and that hold a value.
        Sheet sheet = this.getEffectiveSheet();
        Set<Integer> leafColIndex = getAllLeafCol(sheet, rowSize, colSize);
        Set<Integer> leafRowIndex = getAllLeafRow(sheet, rowSize, colSize);
        int BPIndex = rowColDim.indexOf(DimTypesEnum.PROCESS.getNumber());
        leafRowIndex.forEach(row -> leafColIndex.forEach(col -> {
            Cell cell = sheet.getCell(row, col);
            if (cell.getValue() == null) {
                return;
            }
            StringBuilder key = new StringBuilder();
            String[] dimMember = cell.getUserObject("dimMember").toString().split(",");
            // 匹配比较表里的流程数据.
            if (BPIndex >= 0) {
                // EIRpt becomes IRpt and ERAdj becomes RAdj.
                if ("EIRpt".equals(dimMember[BPIndex])) {
                    dimMember[BPIndex] = "IRpt";
                } else if ("ERAdj".equals(dimMember[BPIndex])) {
                    dimMember[BPIndex] = "RAdj";
                }
            }
            for (int i = 0; i < rowColDim.size(); i++) {
                Set<String> members = leafMember.computeIfAbsent(rowColDim.get(i), k -> new HashSet<>());
                members.add(dimMember[i]);
                key.append(dimMember[i]).append(",");
            }
            // Each path maps to its cell; row indents are recorded once.
            memberIndex.put(key.substring(0, key.length() - 1), Pair.onePair(cell.getRow(), cell.getCol()));
            List<Integer> indents = indentMap.computeIfAbsent(cell.getRow(), k -> new ArrayList<>());
            if (indents.isEmpty()) {
                for (int colIndex = 0; colIndex < rowSize; colIndex++) {
                    Cell rowMember = sheet.getCell(row, colIndex);
                    if (rowMember.getUserObject("ti") != null) {
                        indents.add((int) rowMember.getUserObject("ti"));
                    } else {
                        indents.add(0);
                    }
                }
            }
        }));

    }


    /**
     * 获取所有 叶子单元格对应的列
     */
    private Set<Integer> getAllLeafCol(Sheet sheet, int rowSize, int colSize) {
        // A column qualifies when every column header is a leaf.
        Set<Integer> result = new HashSet<>();
        for (int col = rowSize; col < sheet.getMaxColumnCount(); col++) {
            int leafCount = 0;
            for (int row = 0; row < colSize; row++) {
                Cell cell = sheet.getCell(row, col);
                if (cell.getUserObject("isleaf") != null && 1 == (int) cell.getUserObject("isleaf")) {
                    leafCount++;
                }
            }

            if (leafCount == colSize) {
                result.add(col);
            }
        }
        return result;
    }


    /**
     * 获取所有 叶子单元格对应的行
     */
    private Set<Integer> getAllLeafRow(Sheet sheet, int rowSize, int colSize) {
        // A row qualifies when every row header is a leaf.
        Set<Integer> result = new HashSet<>();
        for (int row = colSize; row < sheet.getMaxRowCount(); row++) {
            int leafCount = 0;
            for (int col = 0; col < rowSize; col++) {
                Cell cell = sheet.getCell(row, col);
                if (cell.getUserObject("isleaf") != null && 1 == (int) cell.getUserObject("isleaf")) {
                    leafCount++;
                }
            }
            if (leafCount == rowSize) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 从比较表查询对应的数据
     * 页面维度和币种维度的范围控制在查询比较表的范围内
     */
    private DynamicObjectCollection queryDataFromCompareTable(Map<String, String> pageDim, Map<String, Set<String>> leafMember) {
        // Page members become equality filters; leaf members become in filters.
        QFBuilder qb = new QFBuilder("modelid", "=", getModelId());
        // 查询比较表的币种按照主体币种查询
        Recorder<String> entity = new Recorder<>("");
        Recorder<String> currency = new Recorder<>("");
        pageDim.forEach((k, v) -> {
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                entity.setRecord(v);
            }
            // EC or DC currency becomes the page entity's own currency.
            if (DimTypesEnum.CURRENCY.getNumber().equals(k) && ("DC".equals(v) || "EC".equals(v))) {
                currency.setRecord(v);
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                String process = v;
                if ("EIRpt".equals(v)) {
                    process = "IRpt";
                } else if ("ERAdj".equals(v)) {
                    process = "RAdj";
                }
                qb.add(this.translateDimNumber(k), "=", process);
            } else {
                qb.add(this.translateDimNumber(k), "=", v);
            }

        });
        if (StringUtils.isNotEmpty(currency.getRecord())) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(this.getModelNumber(), entity.getRecord());
            qb.add(this.translateDimNumber(DimTypesEnum.CURRENCY.getNumber()), "=", org.getCurrency());
        }
        leafMember.forEach((k, v) -> qb.add(this.translateDimNumber(k), "in", v));
        // Selects amount, member fields and scheme number.
        String selectFields = "amount," +
                "entity,md_entity,fy,md_fy,period,md_period,scenario,md_scenario,multigaap,md_multigaap,currency,md_currency," +
                "account,md_account,changetype,md_changetype,audittrail,md_audittrail,process,md_process,datasort,md_datasort," +
                "internalcompany,md_internalcompany,mycompany,md_mycompany,dim1,md_dim1,dim2,md_dim2,dim3,md_dim3,dim4,md_dim4," +
                "dim5,md_dim5,dim6,md_dim6,scheme.number";
        return QueryServiceHelper.query("bcm_datacomparisontable", selectFields, qb.toArray());
    }

    /**
     * 将维度编码翻译成比较表里面字段的翻译
     */
    private String translateDimNumber(String dimNum) {
        // User-defined dimensions map to dim1, dim2, ...; Year to fy; others to lowercase.
        if (this.definedDimMap==null) {
            this.definedDimMap = new HashMap<>(16);
            List<DynamicObject> defineDim = QueryDimensionServiceHelper.getUserDefineDim(this.getModelId());
            // 自定义维度按顺序对应比较表的 dim1、dim2…… 字段
            for (int i = 0; i < defineDim.size(); i++) {
                this.definedDimMap.put(defineDim.get(i).getString("number"), "dim" + (i + 1));
            }
        }
        if (this.definedDimMap.containsKey(dimNum)) {
            return this.definedDimMap.get(dimNum);
        }
        if ("Year".equals(dimNum)) {
            return "fy";
        }
        return dimNum.toLowerCase(Locale.ENGLISH);
    }


    /**
     * 添加维度列。
     */
    private void addSrcDimensionInfo(Map<String, String> pageDim, List<Map<String, Object>> cellValues, List<String> colDim) {
        // Headers go on row 0 with "-S" suffix, skipping hideDim, then the scheme label.
        int colIndex = this.getEffectiveSheet().getMaxColumnCount();
        for (String e : pageDim.keySet()) {
            if (hideDim.contains(e)) {
                continue;
            }
            cellValues.add(packedUpdateCellMap(0, colIndex, e + "-S"));
            colIndex++;
        }
        for (String e : colDim) {
            if (hideDim.contains(e)) {
                continue;
            }
            cellValues.add(packedUpdateCellMap(0, colIndex, e + "-S"));
            colIndex++;
        }
        cellValues.add(packedUpdateCellMap(0, colIndex, ResManager.loadKDString("集成方案","AnalyticsSolutionDataPlugin_52", "fi-bcm-formplugin", new Object[0])));
    }

    private void packedSrcDimInfo(String dimNum, int row, Recorder<Integer> col, DynamicObject dot, Map<String, Object> styleMap, SpreadEasyInvoker invoker,
                                  List<Map<String, Object>> cellValues, List<Map<String, Object>> txtStyleList, Set<Integer> srcDataCol) {
        // Writes md_ values as text and advances the shared column counter.
        if (hideDim.contains(dimNum)) {
            return;
        }
        String field = "md_" + this.translateDimNumber(dimNum);
        cellValues.add(packedUpdateCellMap(row, col.getRecord(), dot.getString(field)));
        txtStyleList.add(invoker.packedStyleCellMap(row, col.getRecord(), 1, 1, styleMap));
        srcDataCol.add(col.getRecord());
        col.setRecord(col.getRecord() + 1);
    }

    /**
     * Only flags; beforeDestroy writes the spread model once.
     */
    private boolean isCacheSpreadModel = false;

    @Override
    public void cacheSpreadModel() {
        isCacheSpreadModel = true;
    }

    /**
     * 缓存的更新记录
     */
    private boolean isCacheUpdateDataMap = false;

    public void cacheUpdateDataMap() {
        isCacheUpdateDataMap = true;
    }


    @Override
    protected void beforeDestroy() {
        // Writes deferred model and edit map, then resets flags.
        if (isCacheSpreadModel) {
            cacheSpreadModel(getSpreadModel());
        }
        isCacheSpreadModel = false;
        if (isCacheUpdateDataMap) {
            SearchHelper.setObjectCache(this.getView(), "updateDataMap", getUpdateMapFromCache());
            isCacheUpdateDataMap = false;
        }
    }

    @SuppressWarnings("unchecked")
    private void openAnalysisHelperView(boolean isCellSelect) {
        // Cell-select refreshes an open helper only.
        final String pageId = this.getPageCache().get("AnalysisHelperPageId");
        if (pageId == null && isCellSelect) {
            return;
        }
        IFormView helperView = this.getView().getMainView().getView(pageId);
        if (helperView == null && isCellSelect) {
            this.getPageCache().remove("AnalysisHelperPageId");
            return;
        }
        boolean isOpenAnalysisHelper = helperView == null;
        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        String errorMsg = "";
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                String processCellsInfo = processCells(isOpenAnalysisHelper, selectedCellsInfoMap, selection.get("row"), selection.get("col"));
                if(Objects.isNull(processCellsInfo)){
                    return;
                } else if(StringUtils.isNotEmpty(processCellsInfo)){
                    errorMsg = processCellsInfo;
                    break;
                }
            }
        } else {
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                if (StringUtils.isNotEmpty(errorMsg)) {
                    break;
                }
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    String processCellsInfo = processCells(isOpenAnalysisHelper, selectedCellsInfoMap, i, j);
                    if(Objects.isNull(processCellsInfo)){
                        return;
                    }else if(StringUtils.isNotEmpty(processCellsInfo)){
                        errorMsg = processCellsInfo;
                        break;
                    }
                }
            }
        }

        // EC and DC cells get their real currency.
        for (Map.Entry<String, Map<String, String>> mapEntry : selectedCellsInfoMap.entrySet()) {
            Map<String, String> dimMap = mapEntry.getValue();
            String currency = dimMap.get(DimEntityNumEnum.CURRENCY.getNumber());
            if (!(CurrencyEnum.EC.getNumber().equals(currency)) && !(CurrencyEnum.DC.getNumber().equals(currency))) {
                continue;
            }
            Long orgId = MemberReader.findMemberByNumber(this.getModelNumber(), "Entity", mapEntry.getValue().get(DimEntityNumEnum.ENTITY.getNumber())).getId();
            Long yearId = MemberReader.findMemberByNumber(this.getModelNumber(), "Year", mapEntry.getValue().get(DimEntityNumEnum.YEAR.getNumber())).getId();
            Long periodId = MemberReader.findMemberByNumber(this.getModelNumber(), "Period", mapEntry.getValue().get(DimEntityNumEnum.PERIOD.getNumber())).getId();
            currency = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), orgId, mapEntry.getValue().get(DimEntityNumEnum.PROCESS.getNumber()), currency, yearId, periodId).p2;
            if (!StringUtil.isEmptyString(currency)) {
                dimMap.put(DimEntityNumEnum.CURRENCY.getNumber(), currency);
            }
        }
        if (StringUtils.isEmpty(errorMsg)) {
            // Permission errors throw when opening and are passed when refreshing.
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(new QueryStatusCommandInfo(MemberReader.findModelNumberById(this.getModelId())), getPageDimValueNumberMap(), selectedCellsInfoMap,this.isNeedAddCurrency());
            if (StringUtils.isNotEmpty(errorMsg)) {
                this.buildExceptionMsg(isOpenAnalysisHelper, errorMsg);
            }
        }
        Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
        // Opening needs at most one changing dimension.
        if (isOpenAnalysisHelper) {
            if (!checkResult.p1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Floating);
            param.setFormId("bcm_analysis_helper");
            String newPageId = this.getPageIdAndCache(this.getPageCache(), "bcm_analysis_helper");
            this.getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);
            OpenStyle openStyle = param.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            param.setCustomParam("changeDim", checkResult.p2);
            param.setCustomParam("isMutilchangeDim",!checkResult.p1);
            param.setCustomParam("rowColDims",ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            this.getView().showForm(param);
        } else {
            CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh",isCellSelect);
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !checkResult.p1);
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
            this.sendMsg(this.getView(), com1);
        }
    }

    private String processCells(boolean isOpenAnalysisHelper, Map<String, Map<String, String>> selectedCellsInfoMap, Integer row, Integer col) {
        // Returns null when getCellInfo fails, "" on success, or a message.
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        String errorMsg = "";
        if (!cell.isMdDataDomain() && !isOpenAnalysisHelper) {
            errorMsg = ResManager.loadKDString("请选择数据区域的单元格。", "AnalyticsSolutionDataPlugin_25", "fi-bcm-formplugin", new Object[0]);
        } else {
            Map<String, Object> cellInfo = this.getCellInfo(row, col);
            if (cellInfo == null) {
                return null;
            }
            Map<String, String> dimNumberMemberNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            selectedCellsInfoMap.put(ExcelUtils.xy2Pos(col, row), dimNumberMemberNumber);
        }
        return errorMsg;
    }


    private void checkAndSendMsgToAnalysisHelper() {
        openAnalysisHelperView(true);
    }

    private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg) {
        // Throws when opening; otherwise returns the message.
        if (isOpenForm) {
            throw new KDBizException(exceptionMsg);
        }
        return exceptionMsg;
    }
}
