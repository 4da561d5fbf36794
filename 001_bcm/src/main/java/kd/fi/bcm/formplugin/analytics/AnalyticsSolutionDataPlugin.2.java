package kd.fi.bcm.formplugin.analytics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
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
import kd.fi.bcm.spread.domain.view.SpreadSelector;

/**
 * Form plugin for the analytics solution data page. It expands and collapses row and column header
 * members in the spread, handles save and close confirmations, and reloads the sheet after dialogs
 * return.
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /**
     * 展开下级方法
     *
     * @param x
     */
    private void unfoid(int x) {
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
        // The query is sorted by level descending, so the first row holds the deepest level of the
        // dimension. A requested depth at or beyond it becomes -9999, which the unfold loops treat
        // as expanding every level.
        if(x >= Integer.parseInt(array.get(0).getString("level"))){
            x = -9999;
        }
        //计算x
        Object level = selectCell.getUserObject().get("level");
        // Turns the relative depth x into an absolute target level by adding the selected cell's
        // level. For example, a cell at level 2 with x = 3 gives 5, so descendants keep expanding
        // while their level is below 5. The -9999 sentinel, meaning no depth limit, is left
        // unchanged.
        if((level instanceof Integer) && x!=-9999){
            x += Integer.parseInt(level.toString());
        }

        //选中的行或列属于特殊行列时直接返回
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        // Special rows and columns are never expanded; this check runs after validation and before
        // any cache or sheet change.
        if (pair.p1.contains(rowNumber) || pair.p2.contains(colNumber)) {
            return;
        }

        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());

        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);

        // 判断行列、展开条件
        if ((colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount()) && colNumber < rowDimSize) {
            // 行展开下列
            // 判断行展开条件是否可展开
            String values = selectCell.getValue().toString().replaceAll("^[　 ]+", "");
            if (values.startsWith("+  ")) {
                unfoldAllRow(sheet, rowNumber, colNumber, selectCell, rowDimSize, colDimSize, x);
            } else if (values.startsWith("-  ")) {
                // 折叠
                int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, selectCell, false, false);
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
        // The selected cell must carry a numeric level here; the column path checks for a missing
        // level and returns instead.
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        int insertRowCount = addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true , x ,0);
        int insertRowCountSum = insertRowCount;
        Cell x_cell = selectCell;

        if (insertRowCount > 0) { // 有记录的展开
            int maxOpeRowCount = rowNumber + insertRowCount;
            // The upper bound grows as nested inserts happen, so rows inserted under a child are
            // visited in the same pass. For example, 3 rows inserted under row 10 give rows 11 to
            // 13; if row 11 then inserts 2 more, the bound moves to 15.
            for (int i = rowNumber + 1; i < maxOpeRowCount + 1; i++) {
                Cell cell = sheet.getCell(i, colNumber);
                // 判断展开条件是否满足展开
                String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
                // 如果记录下面下级满足展开，需要重复调用展开，直到下级不满足
                if (tempValues.startsWith("+  ") && (x == -9999 || Integer.parseInt(cell.getUserObject().get("level").toString()) < x)) { // 判断是否有下级，因为新插入的父节点有+
                    int insertCount = addNewRow(i, colNumber, rowDimSize, colDimSize, sheet, cell, false, false , x ,insertRowCountSum);
                    // Remembers the last cell expanded; the cumulative insert count is propagated
                    // to the parents starting from this cell.
                    x_cell = cell;
                    if (insertCount > 0) {
                        maxOpeRowCount += insertCount;
                        // 累计记录下层所有展开,包含展开后还可以展开的下层（有+的）
                        insertRowCountSum += insertCount;
                    }
                }
            }
        }
        // openCount bookkeeping runs only for a finite target depth; both sentinel values skip it.
        if(x!=-9999 && x!=-8888) {
            //更新到最高层成员的上一级成员 openCount
            SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertRowCountSum, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            // When the selected level is x - 1, only its direct children were requested, so its
            // openCount is just the first insert count; otherwise it covers all nested inserts.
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
        if (mergeCount == null) {
            mergeCount = 0;
        }
        if (isMerge != null && isMerge.equals(1)) {
            // 如果右键单元格是合并单元格，从合并单元格右边第一列开始展开，找到合并单元格右边第一列
            colNumber = colNumber + mergeCount;
        }

        // A header cell without a level is not expanded; this returns before inserting columns or
        // redrawing headers.
        if(selectCell.getUserObject().get("level") == null) {
            return;
        }
        int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
        // 调用新增列的方法
        int insertColCount = addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x);
        int insertColCountSum = insertColCount;
        Cell x_cell = selectCell;

        if (insertColCount > 0) {
            // 在右键单元格之后进行遍历。影响展开最后一个列
            int maxOpeColCount = colNumber + insertColCount;
            // Steps by mergeCount + 1, so each visited column is the first column of a group as
            // wide as the selected merged cell.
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
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "confirm_save":
                // 判断是否有保存权限
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    RequestContext.getOrCreate().getUserId();
                    // Saving is gated by the model's CM008 parameter; when it is off, the save is
                    // abandoned with a tip.
                    boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
                    if(!canSaveData){
                        this.getView().showTipNotification(ResManager.loadKDString("当前用户没有权限，无法修改数据",
                                "AnalyticsSolutionDataPlugin_17", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    this.saveDataEvent();
                }
                break;
            case "refresh_cf":
                // 重新取值的弹出框的回调事件
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 立即调用一次保存按钮的校验
                    checkPerm("btn_savedata");
                    saveDataEvent();
                } else {
                    // 点击重新取值按钮
                    refreshData(true, true);
                }
                // The page is marked unmodified whichever button was pressed.
                setModified(false);
                break;
            case "btn_close_cf":
                // Cleared before either branch, so both saving and closing proceed from an
                // unmodified state.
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
        boolean isRefresh = saveData();
        // The refresh after saving uses saveData's result, and the spread model is cached only
        // after the refresh.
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
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("orgnumber", "in", orgIdList);
        qFilter.and("year", "in", yearIdList);
        qFilter.and("period", "in", periodIdList);
        // Only records with status "A" match, and all four conditions must hold together.
        qFilter.and(statusField, "=", "A");
        return new QFilter[]{qFilter};
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cellf7callback".equals(actionId)) {
            // F7单元格选择维度成员回调
            int row = getF7SelectRow();
            int col = getF7SelectCol();
            // 移除F7单元格选择缓存信息
            removeF7SelectCache();
            Sheet sheet = getEffectiveSheet();
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
            if (closedCallBackEvent.getReturnData() != null) {
                DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
                if (coll == null) {
                    return;
                }
                Long memberId = coll.getLong("id");
                String dimName;
                boolean isRow = true;
                // Rows at or below colDimSize are row-header cells whose dimension is indexed by
                // column. Above that, column dimensions follow the rowDimSize row dimensions in
                // the list. For example, rowDimSize 2 and row 1 give index 3.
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
                long newModelId = 0L;
                if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))){
                    newModelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
                }

                // KEY_MODEL_ID must already be in the page cache. The model is switched only when
                // the dialog passed a valid model id that differs from it.
                long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
                //另存为方案事件除了更换方案还可以 更换模型
                if(newModelId != 0L  && newModelId != modelid){
                    //设置新的模型
                    this.getModel().setValue("model" , newModelId);
                    //更新缓存
                    String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
                    this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
                    //生成全局工具栏
                    showToolBtn(newModelId);
                }
                Long solutionId = (Long) closedCallBackEvent.getReturnData();
                // The id and action are kept in the page cache because the reload runs in a later
                // round trip, after the client sends the spread JSON to selectNewSolution.
                getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
                getPageCache().put("selectNewSolutionCallbackActionId", actionId);
                // 目的在客户端回调后调用后台刷新事件
                invokeselectNewSolutionEvent();
            }
        } else if ("save_other_info".equals(actionId)) {
            //另存方案信息
            Long solutionId = (Long) closedCallBackEvent.getReturnData();
            changeAnalytisSolutionScheme(solutionId);
        } else if ("openPageDim".equals(actionId)) {
            getPageCache().remove("POV");
            //打开页签维度
            showPageDim(false);
        } else if ("unfoldtox".equals(actionId)) {
            //打开a到n层级展开方式返回事件
            if (closedCallBackEvent.getReturnData() != null) {
                int x = (Integer) closedCallBackEvent.getReturnData();
                // Same pattern: unfoldtox reads the depth back from the cache once the client
                // returns the spread JSON.
                getPageCache().put("unfoldtox", String.valueOf(x));
                invokeSaveEvent();
            }
        }
    }

    /**
     * 触发selectNewSolutionEvent事件，先同步数据取到最新值
     */
    private void invokeselectNewSolutionEvent() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "selectNewSolution");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    /**
     * unfoldtox触发保存事件
     */
    private void invokeSaveEvent() {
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
            Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
            String actionId = getPageCache().get("selectNewSolutionCallbackActionId");
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            //缓存方案序列化
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(),solution);
            buildAllData();
            getPageCache().remove("designer");
            showDimDesigner();
            getPageCache().remove("queryData");
            cacheSpreadModel();

            // Only the save-as path reports success; choosing an existing solution reloads without
            // a message.
            if ("save_other".equals(actionId)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AnalyticsSolutionDataPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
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
        // A null id leaves the page unchanged.
        if (solutionId != null) {
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            try {
                // A business error here is shown, but the designer is still rebuilt and the
                // queryData flag cleared.
                buildAllData();
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
            }
            getPageCache().remove("designer");
            showDimDesigner();
            getPageCache().remove("queryData");
        }
    }
}
