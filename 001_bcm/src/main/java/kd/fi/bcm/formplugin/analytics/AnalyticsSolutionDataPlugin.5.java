package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    // 分析方案默认取值时不取的维度
    private static final List<String> doNotSaveDim = Collections.unmodifiableList(Arrays.asList("Account", "ChangeType"));

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        // Clicks on the extra rows or columns reported by getMoreRowOrMoreCol do not open a member
        // selector.
        if (pair.p2.contains(col) || pair.p1.contains(row)) {
            return;
        }
        // 空白区域 不能点开成员
        if (getEffectiveSheet().getMaxColumnCount() <= col
                || getEffectiveSheet().getMaxRowCount() <= row) {
            return;
        }

        // The dimension comes from the header position of the clicked cell, not from the cell
        // value.
        String dimName = this.getDinNumberByCell(row, col);
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimName);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel", new QFilter[] { filter });

        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                this.getModel(), getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        f7.setCustomData(customParam);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayAllFyOrPeriodMemb(false);
        f7.click();
    }

    private String getDinNumberByCell(int row, int col) {
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        String dimNumber;
        // The dimension number list holds the row dimensions first, then the column dimensions.
        // Rows from colDimSize down are below the column header, so the column index picks a row
        // dimension. Rows above it are header rows, so the index is offset by rowDimSize. With 2
        // row and 3 column dimensions, cell (4,1) maps to entry 1 and cell (1,5) maps to entry 3.
        if (row >= colDimSize) {
            dimNumber = rowColDimNumberList.get(col);
        } else {
            dimNumber = rowColDimNumberList.get(rowDimSize + row);
        }
        return dimNumber;
    }

    private String getDinNameByCell(int row, int col) {
        List<String> rowColDimNameList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNameList(getView(), getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        String dimName;
        // Uses the same mapping as getDinNumberByCell, but reads the name list instead of the
        // number list.
        if (row >= colDimSize) {
            dimName = rowColDimNameList.get(col);
        } else {
            dimName = rowColDimNameList.get(rowDimSize + row);
        }

        return dimName;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {
        String dimName = getDinNumberByCell(args.getR(), args.getC());
        long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimName);
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "report", entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = getEffectiveSheet();
        String dimName = getDinNumberByCell(arg.getR(), arg.getC());
        long modelId = this.getModelId();
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // This uses a strict greater-than, unlike the >= used in getDinNumberByCell.
        boolean isRow = arg.getR() > colDimSize;
        long memberId = arg.getId();

        // 单成员选择器
        showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimName, isRow);

        // 单成员选择器返回检查
        AnalyticsCheckService.getCheckService().checkRowColDimension(getPageCache(), sheet, isRow, arg.getR(), arg.getC(), rowDimSize, colDimSize);
    }


    private void buildAllData() {
        showLoading();
        try {
            ThreadCache.put("buildAllData", true);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", getInitSpreadJson());

            // 取分析方案动态对象
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
            // Each axis is sorted by its own order-index field before anything is built, so
            // headers and page fields follow the saved order.
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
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
            getView().showErrorNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        } finally {
            // Runs in finally so the loading mask is removed even when a build step fails.
            hideLoading();
        }
    }

    private void initParam() {
        String solutionSerial = (String) getFormCustomParam("solutionSerial");
        // Without a solution passed in, this loads the model's entry with turnstatus '1' and scope
        // '0'. If there is none, it falls back to the default solution and caches a null
        // solutionId.
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = this.getModelId();
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", '1');
            qfilter.and("scope", "=", '0');
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_analyticssoluentry", "id", new QFilter[] { qfilter });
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
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
        // The data unit is reset to 0 each time the parameters are initialised.
        getEffectiveSheet().putUserObject("dataunit", 0);
    }

    /**
     * 获取默认方案
     */
    public DynamicObject getDefaultSolution() {
        // The dimensions in doNotSaveDim are passed on so the default solution does not take
        // values for them.
        return AnalyticsSolutionService.getAnalyticsSolutionService().getDefaultSolution(getView(), getModelId(), doNotSaveDim);
    }

    /**
     * 主组织币别缓存入pageCache
     */
    private void putOrgCurrencyMapToCache(Map<Long, String> orgCurrencyMap) {
        // An empty map does not replace the cached one, so an earlier mapping stays in the page
        // cache.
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
        if (orgCurrencyMapSerial != null) {
            return (Map<Long, String>) deSerializedBytes(orgCurrencyMapSerial);
        }
        // A missing cache entry gives an empty mutable map, never null.
        return new HashMap<>(16);
    }

    private void buildPageDim(DynamicObjectCollection pageDimList, long modelId) {
        List<String> dimNumberList = new ArrayList<>(10);

        Page oldPage = getPage(getView());
        if (oldPage != null) {
            // Values from the previous page are cleared before the page is replaced.
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        String areaPanel = "pagedimpanel";
        Area area = new Area(areaPanel);

        Style sl = SearchHelper.getStyleForData();

        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject("dimid");
            if (dim == null) {
                continue;
            }
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new BaseEditElement(dim.getString("name"), number.toLowerCase(Locale.ENGLISH),
                    DimEntityNumEnum.getEntieyNumByNumber(number));

            // 页面维度的成员列表, 默认取第一个成员
            String mem = obj.getString("menberid");
            // The first entry of the comma-separated list becomes the default member in
            // setPageDimValue.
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

        this.getModel().getDataEntity(true);
        // The page must be registered before updatePage, setPageDimValue and registerTreeF7,
        // because they all read it back through getPage.
        setPage(getView(), page);
        page.updatePage(getView());
        setPageDimValue();
        getView().updateView();
        registerTreeF7();

        SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);
    }

    private void setPageDimValue() {
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            String[] memList = (String[]) e.getUserObject("memList");
            // Splitting an empty member string gives one empty element. The length check leaves
            // that field without a value.
            if (memList[0].length() > 0) {
                setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        List<String> f7List = new ArrayList<>(10);
        for (Element ele : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            f7List.add(ele.getSign());
        }
        // Every page dimension field is registered as a single-member selector of type ROOT.
        asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        initSingleMemberF7(map);
    }

    private void clearSpreadModel() {
        getSpreadModel().getBook().getSheet(0).getTable().clear();
        cacheSpreadModel();
    }

    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList, long modelId) {
        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        SearchHelper.clearSheet(sheet, "report", getClientViewProxy());
        SearchHelper.setSheetBackColor(getClientViewProxy(), "report", "#FFFFFF", "#000000");

        // 构建主榜左侧
        int rowSize = buildTableLeft(rowDimList, colDimSize, sheet, cellValues, "rowdimid", "rowmenberid", modelId);

        // An empty row or column header means there is nothing to query. The sheet model is
        // cleared and menus, styles and data are skipped.
        if (rowSize == 0) {
            clearSpreadModel();
            return;
        }

        // 构建主榜顶部
        int colSize = buildTableTop(colDimList, rowDimSize, sheet, cellValues, "columndimid", "columnmenberid", modelId);

        if (colSize == 0) {
            clearSpreadModel();
            return;
        }

        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));

        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), "report");
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), "report");
        // 初始化报表右键菜单
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        // 报表计算、智能合并菜单按权限过滤
        if (ConfigServiceHelper.isHwApp()) {
            // The calculate and merge menu items are added only in this app mode, and only for
            // users with the matching operation permission.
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
        // The extended data trace item is added only when isCM() is true.
        if (this.isCM()) {
            spreadEasyInvoker.addContextMenuItem("openExtDataTrace", ResManager.loadKDString("联查拓展数据",
                    "AnalyticsSolutionDataPlugin_30", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" });
        }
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
        SearchHelper.setRowsHeight(getClientViewProxy(), "report", colDimSize + 1, sheet.getMaxRowCount(), 18);

        // Merges the top-left corner where the column-header rows meet the row-header columns.
        SearchHelper.mergeLeftTop(getClientViewProxy(), "report", 0, 0, colDimSize, rowDimSize);

        // 设置列宽
        AnalyticsSheetService.getService().setColumnWidth(getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);

        // 设置冻结
        AnalyticsSheetService.getService().setFrozen(getClientViewProxy(), "report", this.getView(), this.getPageCache());

        // 锁定表头
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", 0, 0, rowSize, rowDimSize);
        // colSize includes the row-header columns, so the top header locks colSize - rowDimSize
        // columns from rowDimSize on. With 2 row dimensions and colSize 7, that is 5 columns.
        AnalyticsSheetService.getService().lockTableHead(getClientViewProxy(), "report", 0, rowDimSize, colDimSize, colSize - rowDimSize);

        // 设置表头字段显示格式
        AnalyticsSheetService.getService().setTableHeadDisplay(getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet, true);

        // 设置表头自动换行
        AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), sheet);

        // 更新报表上的主组织=>币别 映射
        buildOrgCurrencyMap(sheet);

        loadSpreadData(sheet, true);
    }

    private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // Size of the data area below and to the right of the headers. With 10 sheet rows and 3
        // column dimensions, rc is 7.
        int rc = sheet.getMaxRowCount() - colDimSize;
        int cc = sheet.getMaxColumnCount() - rowDimSize;

        // 检查页面维度是否都已选择成员
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
            // 设置数据单元格锁定状态
            AnalyticsSheetService.getService().setDataCellLockStatus(getClientViewProxy(), "report", getModelId(), colDimSize,
                    rowDimSize, rc, cc);
            // Only MDQueryException is turned into a tip here. Other exceptions go up to
            // buildAllData, which shows them as an error notification.
            try {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, isControlLocked);
            } catch (MDQueryException exception) {
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg
                        .indexOf(ResManager.loadKDString("在", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(
                        ResManager.loadKDString("元素", "AnalyticsSolutionDataPlugin_34", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if (strStartIndex != -1 && strEndIndex != -1) {
                    // Cuts from the first marker through the end marker; the +2 keeps the
                    // two-character end marker in the text. If either marker is missing, the raw
                    // exception message is shown instead.
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                getView().showTipNotification(result);
            }
        } else {
            // When a page dimension has no member selected, no query runs. The data cells are
            // locked and the model is cached as it is.
            AnalyticsSheetService.getService().lockOrUnlockDataCell(getClientViewProxy(), "report", true, colDimSize,
                    rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    public void setSpreadInitValue(Sheet sheet) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());

        List<Map<String, Object>> cellDataValues = new ArrayList<>(10);
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell cell = sheet.getCell(i, j);
                // A data cell gets a dimMember only when both its row header cell and its column
                // header cell have one. The value joins the last row-header column's member and
                // the last column-header row's member with a comma.
                if (rowCell.getUserObject("dimMember") != null && colCell.getUserObject("dimMember") != null) {
                    cell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                    // A null value goes to the client for every data cell that has members, so
                    // values left from the previous build are cleared.
                    cellDataValues.add(packedUpdateCellMap(i, j, null));
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellDataValues));
    }

}
