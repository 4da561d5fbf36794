/*
 * Keeps a server-side Sheet model and the matching spreadsheet control in the browser in step for
 * an analytics view: it locks and unlocks cells, styles and merges headers, inserts rows and
 * columns, hides empty data, switches how members are shown and rescales values by a display unit.
 * Every method treats the top colDimSize rows as the column header and the left rowDimSize columns
 * as the row header, so the data area begins at row colDimSize, column rowDimSize. Both sizes come
 * from AnalyticsSolutionService using the same view and page cache. Changes are sent to the client
 * as range or value maps through SpreadClientInvoker or SpreadEasyInvoker, and many methods also
 * apply the same change to the Sheet.
 */
package kd.fi.bcm.formplugin.analytics.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 *
 * 前端表格相关数据显示处理
 */
public class AnalyticsSheetService {
    /**
     * Single shared instance, created lazily by getService; volatile so a thread that skips the
     * lock in getService never sees a half-built object.
     */
    private volatile static AnalyticsSheetService sheetService;

    /**
     * Private so that getService is the only way to obtain an instance.
     */
    private AnalyticsSheetService() {

    }

    /**
     * Double-checked locking: the outer null check avoids the lock on every call once the instance
     * exists, and the inner check stops two threads that both passed the outer check from each
     * creating an instance.
     */
    public static AnalyticsSheetService getService() {
        if (sheetService == null) {
            synchronized (AnalyticsSheetService.class) {
                if (sheetService == null) {
                    sheetService = new AnalyticsSheetService();
                }
            }
        }
        return sheetService;
    }

    /**
     * Works out the size of the data area from the header sizes and hands it to
     * setDataCellLockStatus, which decides whether it ends up locked or unlocked.
     */
    public void lockSpreadData(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet, long modelId) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);

        // 锁定整个数据区
        int rc = sheet.getMaxRowCount() - colDimSize;
        // Example: a sheet of 20 rows and 10 columns with 2 header rows and 3 header columns gives
        // a 18 x 7 range starting at row 2, column 3.
        int cc = sheet.getMaxColumnCount() - rowDimSize;
        setDataCellLockStatus(viewProxy, spreadKey, modelId, colDimSize, rowDimSize, rc, cc);//锁
    }

    /**
     * 设置数据区单元格锁定状态
     *
     * @param viewProxy
     * @param spreadKey
     * @param modelId
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    public void setDataCellLockStatus(IClientViewProxy viewProxy, String spreadKey, long modelId, int r, int c, int rc, int cc) {
        // @1.检验是否为管理员 或者是否有写入权限
        String userId = RequestContext.getOrCreate().getUserId();
        // CM008 is a boolean model setting read by ConfigServiceHelper; when it is false the data
        // cells stay locked even for a user with root permission.
        boolean canSaveData = ConfigServiceHelper.getBoolParam((Long) modelId, "CM008");
        // Lock unless the user has root permission on the model and the model allows saving; the
        // user id is parsed as a long, so a non-numeric id throws NumberFormatException.
        boolean isLock = !(MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId), String.valueOf(modelId))) || !canSaveData;
        // @2.锁定单元格
        lockOrUnlockDataCell(viewProxy, spreadKey, isLock, r, c, rc, cc);
    }

    /**
     * r and c are the top-left cell, rc and cc the number of rows and columns in the range; isLock
     * true locks it and false unlocks it.
     */
    public void lockOrUnlockDataCell(IClientViewProxy viewProxy, String spreadKey, boolean isLock, int r, int c, int rc, int cc) {
        // 锁定
        if (isLock) {
            new SpreadEasyInvoker(viewProxy, spreadKey).lockCell(r, c, rc, cc);
        } else {
            new SpreadEasyInvoker(viewProxy, spreadKey).unlockCell(r, c, rc, cc);
        }
    }

    /**
     * 锁定表头
     *
     * @param viewProxy
     * @param spreadKey
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    public void lockTableHead(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc) {
        // Same client call as the lock branch of lockOrUnlockDataCell, with no permission check.
        new SpreadEasyInvoker(viewProxy, spreadKey).lockCell(r, c, rc, cc);
    }


    /**
     * Counterpart of lockTableHead; it takes the same start cell and row and column counts.
     */
    public void unLockTableHead(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc) {
        new SpreadEasyInvoker(viewProxy, spreadKey).unlockCell(r, c, rc, cc);
    }

    /**
     * 清除数据区数据
     *
     * @param sheet
     */
    public void clearDataAreaData(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        // The data area starts below the column header and right of the row header, so those two
        // sizes are the loop starts below.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);

        // 数据区value清空
        List<Map<String, Object>> cellDataValues = new ArrayList<>(10);

        // Visits every data cell from row colDimSize and column rowDimSize to the end of the
        // sheet; header cells are left untouched.
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                // The server model gets null while the client gets an empty string, so both sides
                // show an empty cell; clearNoDataRowCol counts null values as empty.
                cell.setValue(null);
                cellDataValues.add(packedUpdateCellMap(i, j, ""));
            }
        }
        // All cleared cells go to the client in one update call instead of one call per cell.
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, Lists.newArrayList(cellDataValues));
    }

    /**
     * Builds the row, column and value entry that the client value-update call expects;
     * clearDataAreaData, changeDisplay and updateClientValuesWhenUnitChange all use it.
     */
    private Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(4);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }


    /**
     * 锁定汇总数据（合计行）
     *
     * @param insertRowList
     * @param colSize
     */
    public void lockInsertIntegrateData(IClientViewProxy viewProxy, String spreadKey, List<Integer> insertRowList, int colSize, int maxColumnCount) {

        // One lock range per inserted summary row, each one row high, starting at column 0 and
        // covering maxColumnCount + colSize columns.
        List<Map<String, Object>> lockCells = new ArrayList<>();
        insertRowList.forEach(row -> {
            Map<String, Object> cell = new HashMap<>(16);
            cell.put(SpreadProperties.LockCellMethod.R.k(), row);
            cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
            cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
            // Example: rows [5, 9], colSize 2 and maxColumnCount 6 give the ranges (5, 0, 1, 8)
            // and (9, 0, 1, 8).
            cell.put(SpreadProperties.LockCellMethod.CC.k(), maxColumnCount + colSize);
            lockCells.add(cell);
        });

        // Also locks colSize cells of row 0 starting at column maxColumnCount; with the numbers
        // above that is (0, 6, 1, 2).
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), maxColumnCount);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), colSize);
        lockCells.add(cell);

        // All ranges go to the client in one lock call.
        SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, lockCells);
    }

    /**
     * 设置行列头显示
     *
     * @param viewProxy
     * @param spreadKey
     * @param view
     * @param pageCache
     */
    public void setTableHeadDisplay(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet, boolean setColor) {
        // The first style call covers rows 0 to colDimSize - 1 across every column; the second
        // covers the remaining rows in columns 0 to rowDimSize - 1.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);

        //MARK 行标题设置水平对齐
        Map<String, Object> rangeMap = new HashMap<>(6);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), colDimSize);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(2);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(3);
        // The grey background is added only when setColor is true; horizontal alignment is applied
        // in every case.
        if (setColor) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        Map<String, Object> features = new HashMap<>(3);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));

        //MARK 列标题设置水平对齐
        Map<String, Object> rangeMap2 = new HashMap<>(6);
        // This range begins below the first one, so the top-left corner already styled by the
        // first call is not styled twice.
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), colDimSize);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount() - colDimSize);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), rowDimSize);
        List<Map<String, Object>> rangeList2 = new ArrayList<>(2);
        rangeList2.add(rangeMap2);

        Map<String, Object> styleMap2 = new HashMap<>(3);
        if (setColor) {
            styleMap2.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#D9D9D9");
        }
        styleMap2.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        Map<String, Object> features2 = new HashMap<>(3);
        features2.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList2);
        features2.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap2);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features2));
    }

    /**
     * 行列表头自动换行
     *
     * @param viewProxy
     * @param spreadKey
     * @param view
     * @param pageCache
     * @param sheet
     */
    public void setTableHeadAutoWordWrap(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        // Sets wrap text on two ranges: every column of the top colDimSize rows, and every row of
        // the left rowDimSize columns.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);

        // 行表头自动换行
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), colDimSize);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);

        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));

        // 列表头自动换行
        Map<String, Object> rangeMap2 = new HashMap<>(16);
        // Unlike setTableHeadDisplay, this range starts at row 0, so the top-left corner is
        // included in both ranges.
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount());
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), rowDimSize);
        List<Map<String, Object>> rangeList2 = new ArrayList<>(10);
        rangeList2.add(rangeMap2);

        Map<String, Object> features2 = new HashMap<>(16);
        features2.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList2);
        // Reuses the same style map as the first range, because both ranges need only the wrap
        // flag.
        features2.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features2));
    }

    /**
     * 合并表头
     *
     * @param viewProxy
     * @param spreadKey
     * @param sheet
     */
    public void mergeTableHead(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        // For each column-header row, merges runs of adjacent data columns whose cells hold the
        // same member id in user object "id", and marks each merged cell with isMerge = 1 and
        // mergeCount = number of extra columns.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(viewProxy, spreadKey);
        // Batch mode is switched on before any spans are added, and startToInvoke is called once
        // after all rows are scanned.
        spreadEasyInvoker.setBatch(true);
        for (int i = 0; i < colDimSize; i++) {
            int count = 0;
            // Stops one column before the end because each step also reads the cell to its right.
            for (int j = rowDimSize; j < sheet.getMaxColumnCount() - 1; j++) {
                Cell cell = sheet.getCell(i, j);
                Cell nextCell = sheet.getCell(i, j + 1);

                // The cast assumes header cells store the id as a Long; a value of any other type
                // throws ClassCastException.
                Long memberId = (Long) cell.getUserObject("id");
                Long nextMemberId = (Long) nextCell.getUserObject("id");
                // 相邻单元格成员 id 相同则合并
                if (memberId != null) {
                    if (memberId.equals(nextMemberId)) {
                        count++;
                    } else {
                        if (count > 0) {
                            // Example: rowDimSize 3 with columns 3, 4 and 5 sharing an id and
                            // column 6 different: count reaches 2 at j = 4, and at j = 5 the span
                            // starts at 5 - 2 = 3 and is 3 columns wide.
                            spreadEasyInvoker.setSpan(i, j - count, 1, count + 1);
                            Cell mergeCell = sheet.getCell(i, j - count);
                            mergeCell.setUserObject("isMerge", 1);
                            mergeCell.setUserObject("mergeCount", count);
                            // Reset so the next run of equal ids is counted from zero.
                            count = 0;
                        }
                    }
                }
            }
            // A run that reaches the last column never meets a different id inside the loop, so it
            // is closed here.
            if (count > 0) {
                // The run ends at the last column, so its start is maxColumnCount - 1 - count; for
                // 10 columns and count 2 that is column 7, spanning 7 to 9.
                int colIndex = sheet.getMaxColumnCount() - 1 - count;
                spreadEasyInvoker.setSpan(i, colIndex, 1, count + 1);
                Cell mergeCell = sheet.getCell(i, colIndex);
                mergeCell.setUserObject("isMerge", 1);
                mergeCell.setUserObject("mergeCount", count);
            }
        }
        spreadEasyInvoker.startToInvoke();
    }

    /**
     * Freezes the header rows and columns so they stay in view while scrolling, and draws the
     * freeze line in the given colour.
     */
    public void setFrozen(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), colDimSize);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), rowDimSize);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#CCCCCC");

        SpreadClientInvoker.invokeSetFrozenSheetMethod(viewProxy, spreadKey, features);
    }

    /**
     * Makes two width calls: 150 px for colSize columns counted from rowDimSize, then 200 px for
     * columns 0 to rowDimSize - 1.
     */
    public void setColumnWidth(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        int colSize = sheet.getMaxColumnCount();
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        Map<String, Object> map = new HashMap<>(16);
        int[] colindex = new int[colSize];
        for (int i = 0; i < colindex.length; i++) {
            // Example: rowDimSize 2 and 5 sheet columns give the indexes 2, 3, 4, 5 and 6.
            colindex[i] = i + rowDimSize;
        }
        map.put("index", colindex);
        map.put("num", 150);//设置列宽 px为单位
        SpreadClientInvoker.invokeSetColumsWidthMethod(viewProxy, spreadKey, map);
        Map<String, Object> map2 = new HashMap<>(16);
        int[] colindex2 = new int[rowDimSize]; //前N列
        for (int i = 0; i < colindex2.length; i++) {
            colindex2[i] = i;
        }
        map2.put("index", colindex2);
        map2.put("num", 200);//设置列宽 px为单位
        SpreadClientInvoker.invokeSetColumsWidthMethod(viewProxy, spreadKey, map2);
    }

    /**
     * 设置某列之后新增列的列宽
     */
    public void setNewColWidth(IClientViewProxy viewProxy, String spreadKey, int colNumber, int addColCount) {
        // Targets the addColCount columns just right of colNumber; for colNumber 4 and addColCount
        // 3 the indexes are 5, 6 and 7.
        Map<String, Object> map = new HashMap<>(16);
        int[] colIndex = new int[addColCount];
        for (int i = 0; i < colIndex.length; i++) {
            colIndex[i] = i + colNumber + 1;
        }
        map.put("index", colIndex);
        map.put("num", 150);//设置列宽 px为单位
        SpreadClientInvoker.invokeSetColumsWidthMethod(viewProxy, spreadKey, map);
    }

    /**
     * 在某下标下面插行N
     *
     * @param viewProxy
     * @param spreadKey
     * @param view
     * @param rowNumber
     * @param dimAndMember
     * @return 插入行数
     */
    public int insertSpaceRow(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, int rowNumber, List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, int maxColumnCount, boolean flag) {
        // Builds the insert request with a status flag and a data list; the list holds one {index,
        // count} entry.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        // cellSelectRow is read from the view's object cache; when it is missing the insertion
        // point is not shifted.
        Object intRow = SearchHelper.getObjectCache(view, "cellSelectRow");
        int jumpCount = intRow == null ? 0 : (Integer) intRow;
        // The row count is the product of the member list sizes, one row per combination; the
        // array must have at least one list, and any empty list makes the product 0.
        int insertCount = dimAndMember[0].size();
        for (int i = 1; i < dimAndMember.length; i++) {
            insertCount = insertCount * dimAndMember[i].size();
        }
        // When flag is false one extra row is added to the product.
        insertCount = flag ? insertCount : insertCount + 1;
        int insertRowNumber = rowNumber + 1;
        if (jumpCount > 1) {
            // Example: rowNumber 5, cellSelectRow 3, list sizes 2 and 3, flag false: 2 * 3 + 1 = 7
            // rows inserted at row 5 + 1 + 3 - 1 = 8.
            insertRowNumber = insertRowNumber + jumpCount - 1;
        }
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("index", insertRowNumber);
        data.put("count", insertCount);
        rangeList.add(data);

        for (int j = 0; j < insertCount; j++) {
            // Inserting at the same index again and again pushes the earlier blank rows down,
            // leaving insertCount blank rows starting at insertRowNumber in the server model.
            sheet.insertRow(insertRowNumber);
        }
        map.put("data", rangeList);
        // The client gets a single request with the same index and count, so both sides end up
        // with the same rows.
        SpreadClientInvoker.invokeInsertRow(viewProxy, spreadKey, map);

        // Number formatting is applied only after the client has inserted the rows, so the style
        // reaches the new rows.
        setInsertRowStyle(viewProxy, spreadKey, view, pageCache, insertCount, insertRowNumber, maxColumnCount);
        return insertCount;
    }

    /**
     * Applies the "#,##0.00" number format to the new rows, from column rowDimSize for
     * maxColumnCount columns; the row header part of those rows is left as it is.
     */
    private void setInsertRowStyle(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, int insertCount, int insertRowNumber, int maxColumnCount) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        Map<String, Object> rangeMap0 = new HashMap<>(16);
        rangeMap0.put(SpreadProperties.SetCellStyleMethod.R.k(), insertRowNumber);
        rangeMap0.put(SpreadProperties.SetCellStyleMethod.C.k(), rowDimSize);
        rangeMap0.put(SpreadProperties.SetCellStyleMethod.RC.k(), insertCount);
        rangeMap0.put(SpreadProperties.SetCellStyleMethod.CC.k(), maxColumnCount);
        List<Map<String, Object>> rangeList0 = new ArrayList<>(10);
        rangeList0.add(rangeMap0);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00");
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList0);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));
    }


    /**
     * 在某下标下面插列N
     *
     * @param viewProxy
     * @param spreadKey
     * @param colNumber
     * @param addColSize
     * @param mergeCount 合并表头时额外合并的列数
     * @return 插入列数
     */
    public int insertSpaceCol(IClientViewProxy viewProxy, String spreadKey, int colNumber, int addColSize, Sheet sheet, int mergeCount, boolean flag) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        if (mergeCount > 0) {
            // With merged headers each added member takes mergeCount + 1 columns; example:
            // addColSize 2 and mergeCount 1 give 4.
            addColSize = addColSize * (mergeCount + 1);
        }
        // When flag is false one extra column is added, so the example above inserts 5 columns.
        addColSize = flag ? addColSize : addColSize + 1;
        List<Integer> insertRowNumbers = new ArrayList<>(addColSize);
        int insertRowNumber = colNumber + 1;
        for (int j = 0; j < addColSize; j++) {
            // The client list repeats the same index once per column, for example [4, 4, 4, 4, 4]
            // for colNumber 3, matching the repeated insertColumn calls on the server sheet.
            insertRowNumbers.add(insertRowNumber);
            sheet.insertColumn(insertRowNumber);
        }
        map.put("data", insertRowNumbers);
        SpreadClientInvoker.invokeInsertCol(viewProxy, spreadKey, map);

        // The returned count includes the merge multiplier and the extra column, so callers can
        // move their own indexes by it.
        return addColSize;
    }

    public void clearNoDataRowCol(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet) {
        // Finds data rows and columns in which every data-area cell has a null value, hides them
        // on the client and saves their indexes for restoreNoDataRowCol.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
        int rowCount = sheet.getMaxRowCount();
        int columnCount = sheet.getMaxColumnCount();
        List<Integer> hideRow = new ArrayList<>(10);
        List<Integer> hideCol = new ArrayList<>(10);
        for (int r = colDimSize; r < rowCount; r++) {
            int nodata = 0;
            for (int c = rowDimSize; c < columnCount; c++) {
                if (sheet.getRow(r, true).get(c).getValue() == null) {
                    nodata++;
                }
            }
            // A row is empty only if all columnCount - rowDimSize data cells are null; when the
            // data area has no columns both sides are 0 and every data row counts as empty.
            if (nodata == columnCount - rowDimSize) {
                hideRow.add(r);
            }
        }
        for (int c = rowDimSize; c < columnCount; c++) {
            int nodata = 0;
            List<Cell> cols = sheet.getCol(c, true);
            for (int r = colDimSize; r < rowCount; r++) {
                if (cols.get(r).getValue() == null) {
                    nodata++;
                }
            }
            // Same test per column, over the rowCount - colDimSize data rows.
            if (nodata == rowCount - colDimSize) {
                hideCol.add(c);
            }
        }
        if (!hideRow.isEmpty()) {
            // The indexes are stored as JSON under "hiderow" and "hidecol", and only when the list
            // is not empty.
            pageCache.put("hiderow", SerializationUtils.toJsonString(hideRow));
        }
        if (!hideCol.isEmpty()) {
            pageCache.put("hidecol", SerializationUtils.toJsonString(hideCol));
        }
        int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
        int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
        // The hide calls are made even when the arrays are empty.
        SpreadEasyInvoker.setRowsVisble(viewProxy, spreadKey, row, false);
        SpreadEasyInvoker.setColumnVisble(viewProxy, spreadKey, col, false);
    }

    /**
     * Reads the row and column indexes that clearNoDataRowCol saved and makes those rows and
     * columns visible again.
     */
    public void restoreNoDataRowCol(IClientViewProxy viewProxy, String spreadKey, IPageCache pageCache) {
        List<Integer> hideRow = new ArrayList<>(16);
        List<Integer> hideCol = new ArrayList<>(16);
        String row = pageCache.get("hiderow");
        if (row != null) {
            hideRow = SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(viewProxy, spreadKey, hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }
        String col = pageCache.get("hidecol");
        if (col != null) {
            hideCol = SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(viewProxy, spreadKey, hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
        }
        // The selection moves to the first restored cell only when both rows and columns were
        // restored, so an empty list is never read with get(0).
        if (!hideRow.isEmpty() && !hideCol.isEmpty()) {
            setSelections(viewProxy, spreadKey, hideRow.get(0), hideCol.get(0), 1, 1);
        }
    }

    /**
     * Selects a range with its top-left cell at (hideRow, hideCol) and size rc x cc;
     * restoreNoDataRowCol passes a 1 x 1 range.
     */
    private void setSelections(IClientViewProxy viewProxy, String spreadKey, Integer hideRow, Integer hideCol, Integer rc,
                               Integer cc) {
        Map<String, Integer> params = new HashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), hideRow);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), hideCol);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(viewProxy, spreadKey, params);
    }


    /**
     * 隐藏单元格右建弹窗中的部分功能菜单（插入复制的单元格/粘贴复制单元格/粘贴复制单元格）
     *
     * @param viewProxy
     * @param spreadKey
     */
    public void hideContextMenu(IClientViewProxy viewProxy, String spreadKey) {
        // Hides three context-menu items by name; each entry pairs a menu item name with the hide
        // flag true.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        String name = SpreadProperties.HideContextMenuItemsMethod.NAME.k();
        String ishide = SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k();
        MenuItems.add(MapInitHelper.ofMap(name, SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name, SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, ishide, true));
        MenuItems.add(MapInitHelper.ofMap(name, SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, ishide, true));
        SpreadClientInvoker.invokeHideContextMenuItems(viewProxy, spreadKey, MenuItems);
    }


    /**
     * 设置单元格缩进
     *
     * @param row
     * @param col
     * @param indent
     */
    public Map<String, Object> packedCellIndentInfo(int row, int col, int indent) {
        // Builds a one-cell style request that sets only the text indent; it sends nothing to the
        // client itself, and the caller passes the returned map to a cell-style call.
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.ResetCellMethod.R.k(), row);
        rangeMap.put(SpreadProperties.ResetCellMethod.C.k(), col);
        rangeMap.put(SpreadProperties.ResetCellMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.ResetCellMethod.CC.k(), 1);

        Map<String, Object> indentMap = new HashMap<>(16);
        indentMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), indent);
        Map<String, Object> feature = new HashMap<>(16);
        feature.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), Lists.newArrayList(rangeMap));
        feature.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), indentMap);
        return feature;
    }


    /**
     * 切换成员显示方式（编码/名称/编码名称）
     *
     * @param viewProxy
     * @param spreadKey
     * @param pageCache
     * @param type
     * @param index
     * @param sheet
     */
    public void changeDisplay(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, String type, int index, Sheet sheet) {
        // index is a sheet column when it is below rowDimSize (a row-header column) and otherwise
        // a column-header row at index - rowDimSize.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);

        boolean onRow = index < rowDimSize;
        // Example: rowDimSize 2 and index 3 scan row 1 from column 2 to the last column; index 1
        // scans column 1 from row 1 to the last row.
        int startRow = onRow ? 1 : (index - rowDimSize);
        int endRow = onRow ? sheet.getMaxRowCount() : (index - rowDimSize);
        int startCol = onRow ? index : rowDimSize;
        int endCol = onRow ? index : sheet.getMaxColumnCount();
        List<Map<String, Object>> cellValues = new ArrayList<>(10);

        sheet.iteratorRangeCells(startRow, endRow, startCol, endCol, cell -> {
            // Only cells that carry a selfDimMem user object are rewritten; memName and the cell
            // value are read with toString, so such cells must have both.
            if (cell.getUserObject("selfDimMem") != null) {
                String number = cell.getUserObject("selfDimMem").toString();
                String name = cell.getUserObject("memName").toString();
                String value = cell.getValue().toString();
                StringBuilder sb = new StringBuilder();
                // A leading "+  " or "-  " (sign plus two spaces) is kept in front of the new
                // text.
                if (value.startsWith("+  ") || value.startsWith("-  ")) {
                    sb.append(value, 0, 3);
                }
                // 按所选方式显示成员编码/名称
                switch (type) {
                    case "btn_number":
                        sb.append(number);
                        break;
                    case "btn_name":
                        sb.append(name);
                        break;
                    case "btn_numname":
                        sb.append(number);
                        sb.append(" ");
                        sb.append(name);
                        break;
                }
                // The new text is written to the server cell and queued for the client, so both
                // show the same text.
                cell.setValue(sb.toString());
                cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString()));
            }
        });
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, Lists.newArrayList(cellValues));
    }

    /**
     * 数据区设置两位小数格式
     *
     * @param viewProxy
     * @param spreadKey
     * @param view
     * @param pageCache
     * @param maxRowCount
     * @param maxColumnCount
     */
    public void setTwoPoint(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, int maxRowCount, int maxColumnCount) {
        // Applies the "#,##0.00" number format to the whole data area: from row colDimSize and
        // column rowDimSize, to maxRowCount and maxColumnCount.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), colDimSize);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), rowDimSize);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), maxRowCount - colDimSize);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), maxColumnCount - rowDimSize);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "#,##0.00");
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));

    }

    /**
     * 设置单位
     *
     * @param viewProxy   视图
     * @param spreadKey   key
     * @param view        表单
     * @param pageCache   缓存
     * @param key         单位key
     * @param sheet       sheet
     * @param spreadModel 对象
     * @param templateModel
     */
    public void changeDataUnit(IClientViewProxy viewProxy, String spreadKey, IFormView view,
                               IPageCache pageCache, String key, Sheet sheet, SpreadManager spreadModel, TemplateModel templateModel, boolean isreflesh) {
        // The unit size is the integer after the first 8 characters of key; a shorter key or
        // non-digits after them throw.
        int newUnitSize = Integer.parseInt(key.substring(8));
        // 新旧单位相同且为刷新时不做处理
        int oldUnitSize = getReportUnitInfo(sheet);
        // A refresh with an unchanged unit returns at once; any other call applies the unit even
        // if it is unchanged.
        if (newUnitSize == oldUnitSize && isreflesh) {
            return;
        }
        // The unit is stored on the sheet before updateClientValuesWhenUnitChange runs, because
        // that method reads it back to scale the values.
        sheet.putUserObject("dataunit", newUnitSize);
        // 单位为空，解锁；单位不为空，锁定单元格
        lockOrUnLockSheet(viewProxy, spreadKey, view, pageCache, sheet, newUnitSize);

        changeDataUnitDisplay(view, newUnitSize);

        // 更新前端值
        updateClientValuesWhenUnitChange(viewProxy, spreadKey, pageCache, sheet, spreadModel, templateModel);
    }

    /**
     * 获取sheet上当前的单位信息
     *
     * @param sheet spreadsheet
     * @return 当前单位
     */
    private int getReportUnitInfo(Sheet sheet) {
        // When no unit is stored yet, 0 is written to the sheet and returned, so the first read
        // also sets a default.
        if (sheet.getUserObject("dataunit") == null) {
            sheet.putUserObject("dataunit", 0);
            return 0;
        }
        return (int) sheet.getUserObject("dataunit");
    }

    /**
     * 数据区锁定/解锁
     *
     * @param viewProxy
     * @param spreadKey
     * @param view
     * @param pageCache
     * @param sheet
     * @param newUnitSize
     */
    private void lockOrUnLockSheet(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache, Sheet sheet, int newUnitSize) {
        // Sends one range that starts at the data area's top-left cell, with the sheet's full row
        // and column counts as its size.
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(view, pageCache);
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(view, pageCache);
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        cell.put(SpreadProperties.LockCellMethod.R.k(), colDimSize);
        cell.put(SpreadProperties.LockCellMethod.C.k(), rowDimSize);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), sheet.getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
        cells.add(cell);
        // A nonzero unit locks the data area, so scaled values cannot be edited; unit 0 unlocks it
        // again.
        if (newUnitSize != 0) { // 若单位不为空，锁定单元格
            SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
        } else { // 若单位为空，解锁单元格
            SpreadClientInvoker.invokeUnLockCellMethod(viewProxy, spreadKey, cells);
        }
    }

    /**
     * 更改单位显示名称
     *
     * @param view
     * @param dataUnit
     */
    private void changeDataUnitDisplay(IFormView view, int dataUnit) {
        // Turns the unit number into its localized name and puts it on the unit button.
        updateControl(view, getUnitName(dataUnit));
    }

    /**
     * 获取单位名称
     *
     * @param dataUnit 单位数字
     * @return String
     */
    public String getUnitName(int dataUnit) {
        String unitName = "";
        // The number is a power of ten, the same exponent updateClientValuesWhenUnitChange divides
        // by: 3 is thousand, 4 ten thousand, 6 million, 8 hundred million, 10 ten billion; any
        // other number, 0 included, gives an empty name.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AnalyticsSheetService_1", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:

                unitName = ResManager.loadKDString("万", "AnalyticsSheetService_2", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:

                unitName = ResManager.loadKDString("百万", "AnalyticsSheetService_3", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AnalyticsSheetService_4", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AnalyticsSheetService_5", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        return unitName;
    }

    /**
     * 更改界面按钮文本（元表）
     *
     * @param view
     * @param unitName
     */
    public void updateControl(IFormView view, String unitName) {
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        // The text map is keyed by the current language tag with "-" changed to "_" (for example
        // zh-CN becomes zh_CN); with an empty unit name the label is just the base text.
        language.put(Lang.get().getLangTag().replace("-", "_"), String.format(ResManager.loadKDString("%s元表", "AnalyticsSheetService_6", "fi-bcm-formplugin", new Object[0]), unitName));
        parm.put("text", language);
        // Only the text of the "btn_dataunit" control metadata is changed.
        view.updateControlMetadata("btn_dataunit", parm);
    }

    /**
     * 切换单位时更新前端显示值
     *
     * @param viewProxy
     * @param spreadKey
     * @param pageCache
     * @param sheet
     * @param spreadModel
     * @param templateModel
     */
    public void updateClientValuesWhenUnitChange(IClientViewProxy viewProxy, String spreadKey, IPageCache pageCache, Sheet sheet, SpreadManager spreadModel, TemplateModel templateModel) {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        // 获取当前单位信息
        int unit = getReportUnitInfo(sheet);
        sheet.iteratorCells(cell -> {
            Variant value = cell.getVariant();
            // 仅处理数据区值
            if (cell.isMdDataDomain() && !value.isNull()) {
                if (value.isNumeric()) {
                    // Dividing by a power of ten always terminates, so BigDecimal.divide without a
                    // rounding mode is exact here; example: 1234567 with unit 3 becomes 1234.567.
                    cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), value.toBigDecimal().divide(BigDecimal.TEN.pow(unit))));
                } else {
                    // Non-numeric data values are sent unchanged; the server-side cells keep their
                    // unscaled values in both branches.
                    cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), value.getValue()));
                }
            }
        });
        // No client call is made when no data cell has a value.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, Lists.newArrayList(cellValues));
        }
    }
}
