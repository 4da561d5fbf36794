package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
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
 * Data page of an analysis solution. It handles model and filter changes and expands or collapses
 * row and column headers on double-click.
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    private boolean isDoubleClick = false;

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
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
        // A cleared field gets the old value's id written back, so it can't be left empty. No
        // refresh runs for the clearing.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject object = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (object != null) {
                this.setValue(e.getProperty().toString(), object.getLong("id"));
            }
            return;
        }
        if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            // Marks a rebuild in progress. It is removed after showDimDesigner, so nested changes
            // skip the generic refresh below.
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
            // An open analysis helper page is closed on model switch. sendFormAction pushes the
            // close to the client, and the key is dropped so it isn't closed twice.
            String aHPageId = getPageCache().get("AnalysisHelperPageId");
            if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(getView().getView(aHPageId))) {
                IFormView view = getView().getView(aHPageId);
                view.close();
                getView().sendFormAction(view);
                getPageCache().remove("AnalysisHelperPageId");
            }
            return;
        }

        if (("filteragg".equalsIgnoreCase(e.getProperty().getName()))
            || "filternodatamember".equals(e.getProperty().getName())) {//筛选器组改变属性
            // A true result stops the filter refresh before any data is rebuilt.
            if (checkModel( false)) {
                return;
            }
            getPageCache().put("queryData", "queryData");
            buildAllData();
            getPageCache().remove("queryData");
            forcePushCache();
            return;
        }

        forcePushCache();

        // The model and filter branches set queryData while they rebuild, so property changes
        // raised during that rebuild stop here after pushing the cache.
        if (getPageCache().get("queryData") != null) {
            return;
        }

        // Changes raised by an entity refresh don't reload data here.
        if (ThreadCache.get("from_entity_refresh") != null) {
            return;
        }

        if(!AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)){
            return;
        }

        // In no-data filter mode the whole spread is rebuilt from the saved solution, not just the
        // data area.
        if (isOpenFliterNoDataMmeber()) {
            clearSpreadModel();

            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report",
                    getInitSpreadJson());
            // A button refresh stops after the spread is reset to its initial JSON.
            if (ThreadCache.get("from_btn_refresh") != null) {
                return;
            }

            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
            // Dims are sorted by their order index before the number list is built, so list
            // positions line up with spread positions.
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
        Sheet sheet = getEffectiveSheet();
        // The org/currency map is rebuilt from the current sheet before the data reload.
        this.buildOrgCurrencyMap(sheet);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // 清空数据区数据
        AnalyticsSheetService.getService().clearDataAreaData(getClientViewProxy(),"report",getView(),getPageCache(),sheet);
        buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
    }


    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber) {
        if (checkModel( true)
            || beforeCheckEmptySheet("doubleclicklockcell")) {
            return;
        }
        // cellSelectRow = 1 makes addNewRow put new rows directly under the clicked row.
        ThreadCache.put("isDoubleClick",true);
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        showLoading();
        // The finally block hides the loading mask and resets isDoubleClick on every early return
        // too.
        try {
            if (AnalyticsCheckService.getCheckService().checkIsIntegrateCell(getPageCache(), rowNumber, colNumber)) {
                return;
            }

            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Sheet sheet = getEffectiveSheet();
            Cell cell = sheet.getCell(rowNumber, colNumber);

            if (cell.isMdDataDomain()) {// 双击的是数据区的格子
                AnalyticsSolutionStyleHandle analyticsSolutionStyleHandle = new AnalyticsSolutionStyleHandle(this);
                String msg = analyticsSolutionStyleHandle.getLockMsg(cell);
                Object object = getEffectiveSheet().getUserObject("dataunit");
                // Any non-zero data unit replaces the lock message.
                if ((Integer) object != 0) {
                    msg = ResManager.loadKDString("请切换元表再录入数据。",
                            "AnalyticsSolutionDataPlugin_37", "fi-bcm-formplugin", new Object[0]);
                }

                getView().showTipNotification(msg);
                return;
            }
            // Hidden no-data rows and columns are restored before the sheet is changed.
            // invokeHideRC hides them again afterwards.
            AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), "report",
                    getPageCache());
            Integer isMerge = (Integer) cell.getUserObject("isMerge");
            Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
            if(mergeCount==null){
                mergeCount=0;
            }
            if (cell.getUserObject("isleaf") == null) {
                // 判断选择的是无效单元格的问题
                if (cell.getValue() == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                            "AnalyticsSolutionDataPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                isDoubleClick = true;

                // Spread layout: rows 0..colDimSize-1 hold the column headers and columns
                // 0..rowDimSize-1 hold the row headers. With 2 column dims and 3 row dims, cell
                // (5,1) is a row header and cell (1,4) is a column header.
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
                    // For a merged column header, colNumber moves to the last column of the merge
                    // so new columns go after the whole block. A merge over columns 4..6 has
                    // mergeCount 2, which gives colNumber 6.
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
                // Inserted rows or columns change the org/currency pairs, so the map is rebuilt
                // before the data loads.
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
                // A pending cell-lock map in the page cache is applied once and then removed.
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
            isDoubleClick = false;
        }
    }

    // 增加列
    private int addNewCol(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta,
                          boolean updateParent, int x) {
        // 判断是否可以新增列
        for (int i = 0; i < colDimSize; i++) {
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
        int mergeCount = cell.getUserObject("mergeCount") == null ? 0
                : (int) cell.getUserObject("mergeCount");

        // Undoes the shift made by the caller, so the selected values point back at the first
        // column of the merge.
        SearchHelper.updateSelectCellValues(rowNumber, colNumber - mergeCount, cell, cellValues);
        // 判断是否为多选
        boolean isMoreCell = (int) cell.getUserObject("solution_currentcell", 0) != 0;
        // Column dim i sits at index i + rowDimSize of the row/col number list (see
        // getAddColDimMember). With 3 row dims, a click on header row 1 reads index 4.
        List<IDNumberTreeNode> col = getSonDataBySelectRow(cell, rowNumber + rowDimSize, false);
        // With no children, openCount is reset and the spread model cached, and nothing is
        // inserted.
        if (col.isEmpty()) {
            cell.setUserObject("openCount", 0);
            this.cacheSpreadModel();
            return 0;
        }
        List<IDNumberTreeNode>[] colDimMember = getAddColDimMember(rowNumber,rowDimSize,colDimSize,sheet,cell,col,colNumber);
        // solution_currentcell 0 means a single selection, so flag is true. Any other value means
        // a multi-cell selection.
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
        SearchHelper.setCellBackColor(getClientViewProxy(), "report", 0, colNumber + 1, colDimSize,
                insertCount, "#D9D9D9", false);
        // 设置数据区格子的状态
        setNewColDataCellStatus(colNumber + 1, rowDimSize, colDimSize, sheet, insertCount);
        // 填充模板
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                Lists.newArrayList(cellValues));
        // Without a level the parent open counts are not updated.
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
            // Data loads only when every page dimension has a member.
            if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
                // 多选格子单独锁定
                if(!flag){
                    lockMoreCell(cell,insertCount,sheet,false);
                }
            }

        }
        // A multi-cell selection is removed after the insert.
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
        Integer isMerge = (Integer) cell.getUserObject("isMerge");
        Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
        // 获取表头部分成员
        for (int i = 0; i < result.length; i++) {
            if (i == cell.getRow()) {// 选择格子所在的那一行使用新增的成员
                result[i] = col;
            } else {
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList
                        (getView(), getPageCache());
                String dimName = rowColDimNumberList.get(i + rowDimSize);
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimName);
                List<IDNumberTreeNode> nodeList = new ArrayList<>();
                if (isMerge != null && isMerge.equals(1)) {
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
        return result;

    }

    // 增加行
    private int addNewRow(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta,
                          boolean updateParent, int x, int insertRowCountSum) {
        // Every row-header column of this row needs a member. A return of 0 means nothing was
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
        // Null means nothing to insert: openCount goes to 0. Unlike addNewCol, the spread model is
        // not cached here.
        if (dimAndMember == null) {
            cell.setUserObject("openCount", 0);
            return 0;
        }
        int cuurentRow = (int)cell.getUserObject("solution_currentcell",0);
        boolean flag = cuurentRow==0;
        // 增加行数，得到插入个数
        int insertCount = AnalyticsSheetService.getService().insertSpaceRow(getClientViewProxy(), "report", getView(),
                getPageCache(), rowNumber, dimAndMember, sheet, getEffectiveSheet().getMaxColumnCount(),flag);
        // 设置新增行行头的数据
        setNewRowDim(rowNumber, colNumber, sheet, cell, dimAndMember, cellValues);
        // 多选格子填充
        if(!flag) {
            fillMoreCell(sheet,cell,insertCount,dimAndMember.length,cellValues,true);
        }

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
                // Data is built only for the inserted rows. Row 7 with jumpCount 3 gives beginRow
                // 10, up to 10 + insertCount.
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
        if (isMoreCell) {
            deleteMoreCell(true,rowNumber,colNumber,sheet);
        }
        return insertCount;
    }

}
