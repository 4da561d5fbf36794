/*
 * Static helpers for a search form that keeps a server-side Sheet model and a client spreadsheet
 * control in step. Most methods build maps keyed by SpreadProperties constants and pass them to
 * SpreadClientInvoker to set values, styles, spans, row heights or deletions on the client.
 * Several also change the Sheet or its cells' user objects ("openParent", "cellFlag",
 * "parentCell", "openCount", "mergeCount", "ti"), which track expand and collapse counts and
 * indent levels. Objects are stored in a page cache as serialized strings, always through
 * getCache. dealNewDim appends to the page dimension list every model dimension that none of the
 * page, row or column lists holds yet.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * @Description 检索帮助类
 */
public class SearchHelper {

    /**
     * Builds a margin of 10px on the left and zero on the other three sides.
     */
    public static Style getStyle() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * All four margins are zero; the result is the same as getStyleForQueryPanel.
     */
    public static Style getStyleForData() {

        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("0");
        sl.setMargin(mg);
        return sl;
    }

    public static Style getStyleForQueryPanel() {
        final Style style = new Style();
        final Margin margin = new Margin();
        margin.setTop("0");
        margin.setBottom("0");
        margin.setRight("0");
        margin.setLeft("0");
        style.setMargin(margin);
        return style;
    }

    /**
     * 获取pagecache中的对象
     *
     * @param curview
     * @param cacheKey
     * @return
     */
    public static Object getObjectCache(final IFormView curview, final String cacheKey) {
        // getCache is resolved again on each call, so the plugin lookup runs twice when a cache
        // exists.
        if (SearchHelper.getCache(curview) == null) {
            return null;
        }
        final String cac = SearchHelper.getCache(curview).get(cacheKey);
        if (cac != null) {
            // Values are stored as the serialized strings written by setObjectCache, so they must
            // be read back through here and not read from the cache directly.
            return ObjectSerialUtil.deSerializedBytes(cac);
        } else {
            return null;
        }
    }

    /**
     * 设置pagecache中的对象
     *
     * @param curview
     * @param cacheKey
     * @param obj
     */
    public static void setObjectCache(final IFormView curview, final String cacheKey, final Object obj) {
        // Without a cache the object is silently dropped, and later reads return null.
        if (SearchHelper.getCache(curview) == null) {
            return;
        }
        SearchHelper.getCache(curview).put(cacheKey, ObjectSerialUtil.toByteSerialized(obj));
    }

    /**
     * 移除pagecache中的对象
     *
     * @param curview
     * @param cacheKey
     */
    public static void removeObjectCache(final IFormView curview, final String cacheKey) {
        if (SearchHelper.getCache(curview) == null) {
            return;
        }
        SearchHelper.getCache(curview).remove(cacheKey);
    }

    /**
     * Picks the page cache: the plugin's own cache only when the view has exactly one plugin and
     * that plugin implements ISupportPageCacheProxy. With two or more plugins, the view's cache is
     * used even if one of them supports the proxy.
     */
    private static IPageCache getCache(final IFormView curview) {
        final FormViewPluginProxy pluginProxy = curview.getService(FormViewPluginProxy.class);
        final List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        if (plugins.size() == 1) {
            final IFormPlugin plugin = plugins.get(0);
            if (plugin instanceof ISupportPageCacheProxy) {
                return ((ISupportPageCacheProxy) plugin).getPageCache();
            }
        }
        return curview.getPageCache();
    }

    /**
     * Orders ascending by the int field orderName, using comparisons rather than subtraction, so
     * extreme values cannot overflow; for example 3 against 5 gives -1 and 5 against 5 gives 0.
     */
    public static Comparator<DynamicObject> getCompareMethod(final String orderName) {
        return new Comparator<DynamicObject>() {
            @Override
            public int compare(final DynamicObject obj1, final DynamicObject obj2) {
                if (obj1.getInt(orderName) > obj2.getInt(orderName)) {
                    return 1;
                } else if (obj1.getInt(orderName) == obj2.getInt(orderName)) {
                    return 0;
                } else {
                    return -1;
                }
            }
        };
    }

    //处理新增的维度
    public static void dealNewDim(final DynamicObjectCollection pageDimList, final DynamicObjectCollection rowDimList, final DynamicObjectCollection colDimList, final long modelId) {
        // Reads every dimension of the model, newest number first because of "number desc", to
        // compare them with the three lists.
        final QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
        final DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,name,issysdimension", new QFilter[]{qFilter}, "number desc");
        // The scan runs only when the model has more dimensions than the three lists hold
        // together; for example 8 dimensions against 3+2+2 entries triggers it, while 7 does not.
        if (col.size() > pageDimList.size() + rowDimList.size() + colDimList.size()) {
            for (final DynamicObject obj : col) {
                // Each list keeps its dimension reference under its own field ("dimid",
                // "rowdimid", "columndimid"), and a match on "number" in any of them counts as
                // already present.
                if (SearchHelper.checkDimIsInclude(pageDimList, obj, "dimid") || SearchHelper.checkDimIsInclude(rowDimList, obj, "rowdimid") || SearchHelper.checkDimIsInclude(colDimList, obj, "columndimid")) {
                    continue;
                }
                // The last entry is read again on each pass, so appended dimensions get
                // consecutive order indexes; pageDimList must not be empty.
                final DynamicObject lastPageDim = pageDimList.get(pageDimList.size() - 1);
                final DynamicObject tempPageDim = pageDimList.addNew();
                final String dimNumber = obj.getString("number");
                // User-defined dimensions default to the member whose number is the short number
                // followed by "None", for example "C1None" for short number "C1"; other dimensions
                // get an empty member id.
                if (DimensionUtil.isUserDefinedDim(dimNumber)) {
                    final String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNumber);
                    final long dimMemberId = DimensionUtil.getIdByNum(entity, modelId, obj.getString("shortnumber") + "None");
                    tempPageDim.set("menberid", dimMemberId);
                } else {
                    tempPageDim.set("menberid", "");
                }
                tempPageDim.set("orderindex", lastPageDim.getInt("orderindex") + 1);
                tempPageDim.set("dimid", obj);
            }
        }
    }

    /**
     * Does a linear scan of the list, reading the dimension object under field dimId in each entry
     * and comparing its "number" with that of obj; each entry must hold a non-null dimension under
     * that field.
     */
    private static boolean checkDimIsInclude(final DynamicObjectCollection pageDimList, final DynamicObject obj, final String dimId) {
        boolean result = false;
        for (final DynamicObject tempDim : pageDimList) {
            final DynamicObject dim = tempDim.getDynamicObject(dimId);
            final String number = dim.getString("number");
            if (obj.getString("number").equals(number)) {
                result = true;
                break;
            }
        }
        return result;
    }

    //锁定或解锁单元格
    public static void lockOrUnlockCell(final IClientViewProxy view, final String spreadKey, final boolean isLock, final int r, final int c, final int rc, final int cc) {
        // Sends a single range built from r, c, rc and cc; isLock chooses between the lock and
        // unlock client calls.
        final List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> cel = new HashMap<String, Object>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), (Object) r);
        cel.put(SpreadProperties.LockCellMethod.C.k(), (Object) c);
        cel.put(SpreadProperties.LockCellMethod.RC.k(), (Object) rc);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), (Object) cc);
        cells.add(cel);
        if (isLock) {
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        } else {
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }

    //跟新选择单元格数据
    public static void updateSelectCellValues(final int rowNumber, final int colNumber, final Cell cell, final List<Map<String, Object>> cellValues) {
        // Turns the "+  " marker (plus sign and two spaces) into "-  " everywhere in the text and
        // updates the server cell. The client update is only queued in cellValues, so the caller
        // must send it.
        final String newCellValue = cell.getValue().toString().replace("+  ", "-  ");
        cell.setValue((Object) newCellValue);
        cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }

    //跟新选择单元格数据（全角字符）
    public static void updateSelectCellValue(final int rowNumber, final int colNumber, final Cell cell, final List<Map<String, Object>> cellValues) {
        // Full-width form of the method above: the marker is a full-width plus with one space.
        // packUpRowOrCol reverses it when isCN is true.
        final String newCellValue = cell.getValue().toString().replace("＋ ", "－ ");
        cell.setValue((Object) newCellValue);
        cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
    }

    /**
     * value may be null; clearSheet uses that to blank cells.
     */
    private static Map<String, Object> packedUpdateCellMap(final int r, final int c, final Object value) {
        final Map<String, Object> valMap = new HashMap<String, Object>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Sets the background over one range; horizontal alignment 1 is added only when isCenter is
     * true, while directional alignment 1 is always set.
     */
    public static void setCellBackColor(final IClientViewProxy view, final String spreadKey, final int r, final int c, final int rc, final int cc, final String color, final boolean isCenter) {
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        final Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        if (isCenter) {
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        final Map<String, Object> features = new HashMap<String, Object>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(new Map[]{features}));
    }

    /**
     * Same payload shape as setCellBackColor, but it sets the font color and never touches
     * horizontal alignment.
     */
    public static void setCellFontColor(final IClientViewProxy view, final String spreadKey, final int r, final int c, final int rc, final int cc, final String color) {
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        final Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), color);
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        final Map<String, Object> features = new HashMap<String, Object>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(new Map[]{features}));
    }

    /**
     * Propagates a change of newOpenCount up the expand tree. Every cell in the half-open block
     * [beginRow,endRow) x [beginCol,endCol) whose "cellFlag" equals this cell's "openParent" has
     * its "openCount" adjusted. Such a cell that has its own "openParent" is then walked upward in
     * turn. Example: adding 2 to a parent at 3 gives 5, and its own parent is raised by 2 as well.
     */
    public static void updateParenOpenRowCount(final Sheet sheet, final Cell cell, final int newOpenCount, final boolean isAdd, final int beginRow, final int endRow, final int beginCol, final int endCol) {
        final String openParent = (String) cell.getUserObject("openParent");
        if (openParent != null) {
            for (int i = beginRow; i < endRow; ++i) {
                for (int j = beginCol; j < endCol; ++j) {
                    final Cell tempCell = sheet.getCell(i, j);
                    // Every matching cell in the block is updated, not only the first, and each
                    // cell in the block must be non-null for getUserObject.
                    if (openParent.equals(tempCell.getUserObject("cellFlag"))) {
                        if (tempCell.getUserObject("openParent") != null) {
                            SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                            SearchHelper.updateDataTraceParenOpenRowCount(sheet, tempCell, newOpenCount, isAdd, beginRow, endRow, beginCol, endCol);
                        } else {
                            SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same block scan as updateParenOpenRowCount and it recurses into itself; the end bounds are
     * exclusive, so the block must include every ancestor for the counts to stay consistent.
     */
    public static void updateDataTraceParenOpenRowCount(final Sheet sheet, final Cell cell, final int newOpenCount, final boolean isAdd, final int beginRow, final int endRow, final int beginCol, final int endCol) {
        final String openParent = (String) cell.getUserObject("openParent");
        if (openParent != null) {
            for (int i = beginRow; i < endRow; ++i) {
                for (int j = beginCol; j < endCol; ++j) {
                    final Cell tempCell = sheet.getCell(i, j);
                    if (openParent.equals(tempCell.getUserObject("cellFlag"))) {
                        if (tempCell.getUserObject("openParent") != null) {
                            SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                            SearchHelper.updateDataTraceParenOpenRowCount(sheet, tempCell, newOpenCount, isAdd, beginRow, endRow, beginCol, endCol);
                        } else {
                            SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the chain through the "parentCell" user object instead of scanning a block. It stops
     * at a missing parent, or after updating a parent that has no "openParent" of its own.
     */
    public static void updateDataTraceParenOpenRowCount(final Sheet sheet, final Cell cell, final int newOpenCount, final boolean isAdd) {
        final String openParent = (String) cell.getUserObject("openParent");
        if (openParent != null) {
            final Cell tempCell = (Cell) cell.getUserObject("parentCell");
            if (tempCell != null) {
                if (tempCell.getUserObject("openParent") != null) {
                    SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                    SearchHelper.updateDataTraceParenOpenRowCount(sheet, tempCell, newOpenCount, isAdd);
                } else {
                    SearchHelper.updateSingleParentOpenRowCount(newOpenCount, tempCell, isAdd);
                }
            }
        }
    }

    /**
     * A missing "openCount" counts as 0, and the result is not clamped: removing 2 from an absent
     * count stores -2.
     */
    private static void updateSingleParentOpenRowCount(final int newOpenCount, final Cell tempCell, final boolean isAdd) {
        int oldOpenRowCount = 0;
        if (tempCell.getUserObject("openCount") != null) {
            oldOpenRowCount = (int) tempCell.getUserObject("openCount");
        }
        if (isAdd) {
            tempCell.setUserObject("openCount", (Object) (oldOpenRowCount + newOpenCount));
        } else {
            tempCell.setUserObject("openCount", (Object) (oldOpenRowCount - newOpenCount));
        }
    }

    /**
     * Collapses an expanded cell. It removes the openCount rows or columns that follow the cell
     * from both the Sheet and the client, turns the minus marker back to plus and returns
     * openCount. It returns 0 when the cell has no "openCount", and it leaves the cell's own
     * "openCount" unchanged.
     */
    public static int packUpRowOrCol(final IClientViewProxy view, final String spreadKey, final int rowNumber, final int colNumber, final Sheet sheet, final Cell cell, final boolean isH, final boolean isCN) {
        if (cell.getUserObject("openCount") != null) {
            final int openCount = (int) cell.getUserObject("openCount");
            // Opened entries start one past the clicked row or column.
            final int jumpCount = 1;
            if (openCount > 0) {
                final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
                map.put("status", true);
                final List<Integer> delNumberList = new ArrayList<Integer>(10);
                final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
                if (isH) {
                    // Deletes at the same index on each pass because each deletion shifts the
                    // later columns left; the client receives that index repeated openCount times,
                    // for example [6,6,6] for column 5 with three opened.
                    for (int i = 0; i < openCount; ++i) {
                        delNumberList.add(colNumber + jumpCount);
                        sheet.delColumn(colNumber + jumpCount);
                    }
                    map.put("data", delNumberList);
                    SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
                } else {
                    // The client receives rows as one range of index and count, for example index
                    // 11 and count 3 for row 10, while the Sheet deletes them one at a time at the
                    // same index.
                    final Map<String, Object> data = new HashMap<String, Object>();
                    data.put("index", rowNumber + jumpCount);
                    data.put("count", openCount);
                    rangeList.add(data);
                    for (int i = 0; i < openCount; ++i) {
                        sheet.delRow(rowNumber + jumpCount);
                    }
                    map.put("data", rangeList);
                    SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
                }
            }
            final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
            String newCellValue = cell.getValue().toString().replace("-  ", "+  ");
            // When isCN is true, the half-width result above is discarded and the full-width
            // marker is replaced on the original value instead.
            if (isCN) {
                newCellValue = cell.getValue().toString().replace("－ ", "＋ ");
            }
            // The client update is moved back by mergeCount along the expand direction; for
            // example row 10 with a mergeCount of 2 sends the new text to row 8 when isH is false.
            final int mergeCount = (cell.getUserObject("mergeCount") == null) ? 0 : ((int) cell.getUserObject("mergeCount"));
            if (isH) {
                cellValues.add(packedUpdateCellMap(rowNumber, colNumber - mergeCount, newCellValue));
            } else {
                cellValues.add(packedUpdateCellMap(rowNumber - mergeCount, colNumber, newCellValue));
            }
            cell.setValue((Object) newCellValue);
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
            return openCount;
        }
        return 0;
    }

    /**
     * Blanks every value on the client, paints the whole range white and clears its styles.
     * sheet.clear runs last because the earlier steps read the row and column counts from the
     * Sheet.
     */
    public static void clearSheet(final Sheet sheet, final String spreadKey, final IClientViewProxy view) {
        final List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
        for (int i = 0; i < sheet.getMaxRowCount(); ++i) {
            for (int j = 0; j < sheet.getMaxColumnCount(); ++j) {
                cellValues.add(packedUpdateCellMap(i, j, null));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
        SearchHelper.setCellBackColor(view, spreadKey, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.clearCellsStyle(view, spreadKey, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        sheet.clear();
    }

    /**
     * Maps entity number to currency. A non-zero orgId looks up that one entity. An orgId of 0
     * scans the "Entity" column from row 1, because row 0 is the header read by createColumnIndex.
     * The sheet must then have a header cell numbered "Entity", and the column index is rebuilt
     * for each row.
     */
    public static Map<String, String> getCurrencyByOrg(final Sheet sheet, final long orgId, final long modelId) {
        final Map<String, String> result = new HashMap<String, String>(16);
        if (orgId == 0L) {
            final Set<Long> orgSet = new HashSet<Long>(16);
            for (int i = 1; i < sheet.getMaxRowCount(); ++i) {
                final Cell orgCell = sheet.getCell(i, createColumnIndex(sheet).get("Entity"));
                if (orgCell.getUserObject("id") != null) {
                    final Long id = Long.valueOf(orgCell.getUserObject("id").toString());
                    // Set.add returns false for an id already seen, so each entity is looked up
                    // only once.
                    if (orgSet.add(id)) {
                        final IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), id);
                        // Entities that resolve to NotFoundTreeNode are left out, so the map can
                        // be empty.
                        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                            result.put(treeNode.getNumber(), treeNode.getCurrency());
                        }
                    }
                }
            }
        } else {
            final IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
            if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                result.put(treeNode.getNumber(), treeNode.getCurrency());
            }
        }
        return result;
    }

    /**
     * Returns a minimal spread JSON with a single sheet "sheet1", writing the row and column
     * counts as quoted strings.
     */
    public static String getEmptyJson(final int maxrow, final int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * Keeps a running int counter under cacheKey, where a missing value counts as 0; for example 5
     * with insertCount 3 becomes 8 when adding and 2 when not. Without a page cache the result is
     * dropped, so the counter stays at 0.
     */
    public static void dealAllInsertCountCache(final IFormView curview, final String cacheKey, final int insertCount, final boolean isAdd) {
        int oldCount = 0;
        if (SearchHelper.getObjectCache(curview, cacheKey) != null) {
            oldCount = (int) SearchHelper.getObjectCache(curview, cacheKey);
        }
        int newInsertCount = oldCount + insertCount;
        if (!isAdd) {
            newInsertCount = oldCount - insertCount;
        }
        SearchHelper.setObjectCache(curview, cacheKey, newInsertCount);
    }

    /**
     * Sets text indent ti over one range and changes no other style.
     */
    public static void setIndent(final IClientViewProxy viewProxy, final String spreadKey, final int r, final int c, final int rc, final int cc, final int ti) {
        final Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        rangeList.add(rangeMap);
        final Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.TI.k(), ti);
        final Map<String, Object> features = new HashMap<String, Object>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(new Map[]{features}));
    }

    /**
     * Clears cell styles over one range through the dedicated client call rather than through
     * invokeSetCellStyleMethod.
     */
    public static void clearCellsStyle(final IClientViewProxy viewProxy, final String spreadKey, final int r, final int c, final int rc, final int cc) {
        final List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.ClearCellsStyleMethod.CC.k(), cc);
        cells.add(rangeMap);
        SpreadClientInvoker.clearCellsStyle(viewProxy, spreadKey, cells);
    }

    //设置右对齐
    public static void setCellRight(final IClientViewProxy view, final String spreadKey, final int r, final int c, final int rc, final int cc) {
        // Alignment value 2 is used here, while the centering path in setCellBackColor uses 1.
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> rangeMap = new HashMap<String, Object>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        final Map<String, Object> styleMap = new HashMap<String, Object>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
        final Map<String, Object> features = new HashMap<String, Object>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(new Map[]{features}));
    }

    /**
     * A child cell is indented 2 more than the clicked cell, starting from 2 when the clicked cell
     * has none; for example 4 becomes 6. The level is stored on the cell so that deeper children
     * keep nesting.
     */
    public static void setCellIndent(final IClientViewProxy view, final String spreadKey, final Cell clickCell, final Cell cell) {
        int ti = 2;
        if (clickCell.getUserObject("ti") != null) {
            ti = (int) clickCell.getUserObject("ti") + 2;
        }
        cell.setUserObject("ti", (Object) ti);
        setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    /**
     * Copies the old cell's indent level, which defaults to 0, and applies it to the single target
     * cell.
     */
    public static void copyCellIndent(final IClientViewProxy view, final String spreadKey, final Cell oldCell, final Cell cell) {
        int ti = 0;
        if (oldCell.getUserObject("ti") != null) {
            ti = (int) oldCell.getUserObject("ti");
        }
        cell.setUserObject("ti", (Object) ti);
        setIndent(view, spreadKey, cell.getRow(), cell.getCol(), 1, 1, ti);
    }

    /**
     * The colSize parameter is used as the row count: rows 0 to colSize-1 get the height, for
     * example [0,1,2] for 3.
     */
    public static void setRowsHeight(final IClientViewProxy view, final String spreadKey, final int colSize, final int height) {
        final Map<String, Object> setRowHeight = new HashMap<String, Object>(16);
        final int[] rowIndex = new int[colSize];
        for (int i = 0; i < rowIndex.length; ++i) {
            rowIndex[i] = i;
        }
        setRowHeight.put("index", rowIndex);
        setRowHeight.put("num", height);
        SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, setRowHeight);
    }

    public static void setRowsHeight(final IClientViewProxy view, final String spreadKey, final int startRow, final int endRow, final int height) {
        final Map<String, Object> setRowHeight = new HashMap<String, Object>(16);
        // endRow is inclusive, so 5 to 7 gives [5,6,7]; endRow one less than startRow gives an
        // empty array, and any smaller value throws NegativeArraySizeException.
        final int[] rowIndex = new int[endRow - startRow + 1];
        for (int i = 0; i < rowIndex.length; ++i) {
            rowIndex[i] = startRow + i;
        }
        setRowHeight.put("index", rowIndex);
        setRowHeight.put("num", height);
        SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, setRowHeight);
    }

    /**
     * Draws a thin #CCCCCC border over one range. The feature list is wrapped in a map under the
     * DATA key, so this uses the map overload of invokeSetCellStyleMethod rather than the list
     * form used elsewhere.
     */
    public static void setSpreadBorder(final IClientViewProxy view, final String spreadKey, final int r, final int c, final int rc, final int cc) {
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> range = new HashMap<String, Object>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        rangeList.add(range);
        final Map<String, Object> style = new HashMap<String, Object>(16);
        final List<Object> borderColor = new ArrayList<Object>(10);
        borderColor.add("#CCCCCC");
        final List<Object> borderStyle = new ArrayList<Object>(10);
        borderStyle.add("thin");
        final HashMap<Object, Object> border = new HashMap<Object, Object>(16);
        border.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        border.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), border);
        final List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> dataMap = new HashMap<String, Object>(16);
        dataMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        dataMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        dataList.add(dataMap);
        final Map<String, Object> data = new HashMap<String, Object>(16);
        data.put(SpreadProperties.SetCellStyleMethod.DATA.k(), dataList);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, data);
    }

    /**
     * Merges the range starting at r, c with extents rc and cc through SpreadEasyInvoker rather
     * than a hand-built map.
     */
    public static void mergeLeftTop(final IClientViewProxy view, final String spreadKey, final int r, final int c, final int rc, final int cc) {
        final SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(view, spreadKey);
        spreadEasyInvoker.setSpan(r, c, rc, cc);
    }

    public static void setSheetBackColor(final IClientViewProxy view, final String spreadKey, final String backColor, final String foreColor) {
        final List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> range = new HashMap<String, Object>(16);
        // The range is given as -1 for r and c with counts of 1; both the back color and the fore
        // color are set in one style.
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), -1);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), -1);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        rangeList.add(range);
        final Map<String, Object> style = new HashMap<String, Object>(16);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), backColor);
        style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), foreColor);
        final List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(10);
        final Map<String, Object> dataMap = new HashMap<String, Object>(16);
        dataMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        dataMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        dataList.add(dataMap);
        final Map<String, Object> data = new HashMap<String, Object>(16);
        data.put(SpreadProperties.SetCellStyleMethod.DATA.k(), dataList);
        SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, data);
    }

    /**
     * Same border as the other overload, but with a caller-chosen color and the list-style
     * payload.
     */
    public static void setSpreadBorder(final IClientViewProxy viewProxy, final String spreadKey, final int r, final int c, final int rc, final int cc, final String color) {
        final Map<String, Object> range = new HashMap<String, Object>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        final List<Map<String, Object>> ranges = new ArrayList<Map<String, Object>>(10);
        ranges.add(range);
        final Map<String, Object> style = new HashMap<String, Object>(16);
        final List<Object> borderColor = new ArrayList<Object>(10);
        borderColor.add(color);
        final List<Object> borderStyle = new ArrayList<Object>(10);
        borderStyle.add("thin");
        final HashMap<Object, Object> hash = new HashMap<Object, Object>(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);
        final Map<String, Object> featureMap = new HashMap<String, Object>(16);
        featureMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), ranges);
        featureMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(new Map[]{featureMap}));
    }

    /**
     * Maps each "number" user object in header row 0 to its column index; columns without one are
     * skipped, and a duplicate number keeps the last column.
     */
    public static Map<String, Integer> createColumnIndex(final Sheet sheet) {
        final Map<String, Integer> indexMap = new HashMap<String, Integer>(16);
        for (int i = 0; i < sheet.getMaxColumnCount(); ++i) {
            final Cell cell = sheet.getCell(0, i);
            if (cell.getUserObject("number") != null) {
                indexMap.put((String) cell.getUserObject("number"), i);
            }
        }
        return indexMap;
    }
}
