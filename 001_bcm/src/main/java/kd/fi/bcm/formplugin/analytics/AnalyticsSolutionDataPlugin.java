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

/**
 * 多维查询分析方案数据界面插件。
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private static final String spreadKey = "report";

	private static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays.asList("Account", "ChangeType"));

	private static final String CONFIRM_SAVE = "confirm_save";

	public static final String PAGE_DIM_PANEL = "pagedimpanel";

	private static final String BTN_QUERY = "btn_query";

	private static final String DESIGNER = "designer";
	private static final String POV = "POV";

	private static final String QUERY_DATE = "queryData";



	private static final String BTN_HIDE = "btn_hide";

	private static final String BTN_FLOAT = "btn_float";



	public static final String SOLUTION_SERIAL = "solution_serial";

	public static final String ROW_DIM_SIZE = "rowDimSize";

	public static final String COL_DIM_SIZE = "colDimSize";

	public static final String ROW_COL_DIM_NUMBER_LIST = "rowColDimNumberList";

	public static final String ROW_COL_DIM_NAME_LIST = "rowColDimNameList";

	public static final String INSERTROW = "insertrow";
	public static final String SRCDATACOL = "srcdatacol";

	private static final List<String> hideDim = Arrays.asList("Currency", "ChangeType", "Process", "Scenario", "AuditTrail");

	private static final int initMaxRowCount = 10000;

	private static final int initMaxColumnCount = 200;

	private boolean unNumTip = false;

	private boolean isDoubleClick;

	private boolean isModified;

	private Map<String, String> definedDimMap;

	private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

	@Override
    public void initialize() {
        super.initialize();
        // 注册工具栏的监听
        addItemClickListeners("toolbarap");
        // Control mapping is bound only when a page exists for this view.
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
		// These keys need at least one row in the effective sheet. isEmptySheet(true) shows the
		// tip itself, so this method only returns true.
		if (Lists.newArrayList("btn_export", "btn_linkdata", "btn_name", "btn_number", "btn_numname", "btn_hidenodata", "btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8","btn_querysrcdata").contains(key) && this.isEmptySheet(true)) {
			return true;
		}
		// Unfolding is refused while the no-data member filter is on, even when the sheet has
		// rows.
		if (Lists.newArrayList("btn_unfolddescendant","btn_unfoldtox","doubleclicklockcell").contains(key) && isOpenFliterNoDataMmeber() ){
			this.getView().showTipNotification(ResManager.loadKDString("已经打开过滤无数据的行列维成员选项，不支持再展开下级。如需要展开下级，请先关闭过滤无数据行列维成员选项后，再操作。", "AnalyticsSolutionDataPlugin_55", "fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

    /**
     * Returns true when no model is chosen. A double click gets no tip.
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
		// The analysis helper skips the item permission check and goes to the base handler first.
		// The switch below still reaches its own case and opens the helper view too.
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
				// The save is blocked while the "checkTableHeadCount" flag is set in the page
				// cache.
				if ("true".equals(getPageCache().get("checkTableHeadCount"))) {
					getView().showTipNotification(ResManager.loadKDString("请减少成员，再保存方案。", "AnalyticsSolutionDataPlugin_1", "fi-bcm-formplugin"));
					break;
				}
				// 保存方案
				AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(this);
				// Data is rebuilt after the save and before caching, so the cached spread model
				// holds the rebuilt data.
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
				List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), getPageCache());
				Sheet sheet = getEffectiveSheet();
				// changeDisplay runs once for each row/column dimension index. With an empty
				// number list nothing is relabelled, but "showtype" is still set.
				for (int i = 0; i < rowColDimNumberList.size(); i++) {
					AnalyticsSheetService.getService().changeDisplay(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), key, i, sheet);
				}
				this.getModel().setValue("showtype", key);
				// A non-zero "dataunit" on the sheet means a unit is applied, so it is applied
				// again with the cached unit key (default "btn_unit0") after the labels change.
				// With zero, only the style status is refreshed.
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
				// This flag makes invokeHideRC hide the no-data rows and columns again after an
				// unfold. Restore removes it.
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
				Map<String, Object> updateMap = getUpdateMapFromCache();
				// Every page dimension must be selected before the change count matters. Without a
				// change, no confirmation is shown.
				if (!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
					break;
				}
				if (updateMap.size() < 1) {
					this.getView().showTipNotification(ResManager.loadKDString(" 没有改变任何值，不需要保存。", "AnalyticsSolutionDataPlugin_5", "fi-bcm-formplugin"));
					break;
				}
				this.getView().showConfirm(ResManager.loadKDString("是否保存已修改的数据？", "AnalyticsSolutionDataPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CONFIRM_SAVE, this));
				break;
			case BTN_QUERY:
				this.showPageDim(true);
				break;
			case "btn_refresh":
				showToolBtn(getModelId());
				// With unsaved changes, the refresh waits for the "refresh_cf" confirmation
				// instead of reloading at once.
				if(isModified()){
					this.getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AnalyticsSolutionDataPlugin_7", "fi-bcm-formplugin"),
							MessageBoxOptions.YesNo,new ConfirmCallBackListener("refresh_cf", this));
				}else{
					refreshData(true,true);
				}
				break;

			case "btn_querysrcdata":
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
				AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), key, getEffectiveSheet(), getSpreadModel(), getTemplateModel(), true);
				cacheSpreadModel();
				new AnalyticsSolutionStyleHandle(this).statusControl();
				// Stored so that a later name/number switch can apply this unit again.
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
				// The unit digit comes from the key after its 8-character prefix, e.g.
				// "btn_unit8".substring(8) gives "8", which is parsed to 8 for getUnitName.
				this.writeLog(String.format(ResManager.loadKDString("%s元表", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin"), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))),
						String.format(ResManager.loadKDString("切换%s元表成功", "AnalyticsSolutionDataPlugin_12", "fi-bcm-formplugin"), AnalyticsSheetService.getService().getUnitName(Integer.parseInt(key.substring(8)))));
				break;
			default:
				break;
		}

	}





	public boolean isEmptySheet(boolean needTips) {
		// A maximum row count of 0 counts as an empty sheet.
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
		boolean isHide = "true".equals(getPageCache().get("ishide")) ? true : false;
		if (isHide) {
			AnalyticsSheetService.getService().clearNoDataRowCol(this.getClientViewProxy(), spreadKey, this.getView(), getPageCache(), getEffectiveSheet());
		}
	}

	private void showDimDesigner() {
		// Any open POV view is closed first, and sendFormAction pushes that close to the client,
		// even when the designer is already open.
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


	public void unfoldToX() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_unfoldtox");
		param.setCustomParam("operationKey", "btn_unfoldtox");
		param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin"));
		// Opens a modal confirmation. The unfold itself runs from the "unfoldtox" close callback.
		param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);

	}

	public void unfoldAllDescendants() {
		// 当sheet为空或已过滤无数据成员时，禁止展开
		if (beforeCheckEmptySheet("btn_unfoldtox")) {
			return;
		}
		// The fixed value -9999 goes to unfoid. The overload below passes the caller's level
		// instead.
		this.unfoid(-9999);
	}

	public void unfoldAllDescendants(int x) {
		this.unfoid(x);
	}

}
