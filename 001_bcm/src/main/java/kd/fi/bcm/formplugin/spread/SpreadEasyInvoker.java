/*
 * Binds one proxy and control key so form code can send commands by cell coordinates instead of
 * hand-built maps. Each command builds a map with SpreadProperties keys and passes it to add. In
 * batch mode add appends the map to the queue under its method name; otherwise it sends the map at
 * once as a one-element list. Because the queue groups entries by method, startToInvoke sends one
 * call per method, in the order each method was first queued, not in the order of the individual
 * calls. The static packers and visibility helpers need no instance, and the visibility helpers
 * bypass the queue.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;

/**
 * Sends spread commands for one control. Without batch each command goes out at once; in batch
 * mode commands are queued by method and sent, in first-queued order, by startToInvoke.
 */
public class SpreadEasyInvoker {

    private final IClientViewProxy proxy;
    private final String spreadKey;
    private boolean batch;
    /**
     * Holds the queued maps of each method in arrival order. The LinkedHashMap keeps the methods
     * in the order of their first insertion.
     */
    private final Map<String, List<Object>> queue = new LinkedHashMap<>(16);

    public SpreadEasyInvoker(IClientViewProxy proxy, String spreadKey) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
    }

    /**
     * Turning batch off sends nothing; maps already queued wait for startToInvoke.
     */
    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    private void add(String method, Object data) {
        if (batch) {
            // Example with batch on: updataValue(0,0,"a"), then setStyle(...), then
            // updataValue(1,1,"b") give {UPDATAVALUE: [a, b], SETCELLSTYLE: [style]}.
            // startToInvoke then sends both updates as one list before the style, so the
            // interleaved call order is not kept.
            queue.computeIfAbsent(method, k -> new ArrayList<>(16)).add(data);
        } else {
            // Even a single map is wrapped in a list, so the client gets the same list shape as a
            // batched command.
            List<Object> list = new ArrayList<>(1);
            list.add(data);
            SpreadClientInvoker.invokeMethod(proxy, method, spreadKey, list);
        }
    }

    public void startToInvoke() {
        // Each method is sent once, with its whole list as the single argument. An empty queue
        // sends nothing.
        queue.forEach((method, list) -> SpreadClientInvoker.invokeMethod(proxy, method, spreadKey, list));
        // Clearing after the sends keeps a second call from sending the same entries again.
        queue.clear();
    }

    /**
     * A static map of row, column and value under UpdataValueMethod's R, C and V keys. No instance
     * state is used, so callers can build update lists without an invoker.
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object v) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        map.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        map.put(SpreadProperties.UpdataValueMethod.V.k(), v);
        return map;
    }

    /**
     * Same shape as the update map but with a formula under SetFormulaMethod's F key. No method of
     * this class sends it.
     */
    public static Map<String, Object> packedFormulaCellMap(int r, int c, Object f) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        map.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        map.put(SpreadProperties.SetFormulaMethod.F.k(), f);
        return map;
    }

    /**
     * Puts r, c, rc and cc under SetCellStyleMethod's R, C, RC and CC keys. Span, lock, unlock and
     * F7 commands reuse this map, so they all send these same key names.
     */
    private static Map<String, Object> range(int r, int c, int rc, int cc) {
        Map<String, Object> map = new HashMap<>(8);
        map.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        map.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        map.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        map.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
        return map;
    }

    /**
     * An instance method, though it reads no instance state.
     */
    public Map<String, Object> packedStyleCellMap(int r, int c, int rc, int cc, Map<String, Object> style) {
        Map<String, Object> map = range(r, c, rc, cc);
        map.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        return map;
    }

    public void updataValue(int r, int c, Object v) {
        add(SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), packedUpdateCellMap(r, c, v));
    }

    public void setStyle(int r, int c, int rc, int cc, Map<String, Object> style) {
        add(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), packedStyleCellMap(r, c, rc, cc, style));
    }

    public void setDataStyle(int r, int c, int rc, int cc, Map<String, Object> style) {
        // Identical to setStyle: same command and same map.
        setStyle(r, c, rc, cc, style);
    }

    public void setSpan(int r, int c, int rc, int cc) {
        add(SpreadProperties.SetSpanMethod.SETSPAN.k(), range(r, c, rc, cc));
    }

    public void lockCell(int r, int c, int rc, int cc) {
        add(SpreadProperties.LockCellMethod.LOACKCELL.k(), range(r, c, rc, cc));
    }

    public void unlockCell(int r, int c, int rc, int cc) {
        add(SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), range(r, c, rc, cc));
    }

    public void setF7TypeCell(int r, int c, int rc, int cc, int selectType, int displayStyle) {
        // The range map is extended with the select type and the display style.
        Map<String, Object> map = range(r, c, rc, cc);
        map.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        map.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), displayStyle);
        add(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), map);
    }

    /**
     * One column per call. Several calls in batch mode go out as one list of index/width maps.
     */
    public void setColumnsWidth(int index, int width) {
        Map<String, Object> map = new HashMap<>(2);
        map.put(SpreadProperties.SetColumnsWidthMethod.INDEX.k(), index);
        map.put(SpreadProperties.SetColumnsWidthMethod.NUM.k(), width);
        add(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), map);
    }

    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        Map<String, Object> map = new HashMap<>(8);
        map.put(SpreadProperties.SetFrozenSheetMethod.R.k(), r);
        map.put(SpreadProperties.SetFrozenSheetMethod.C.k(), c);
        map.put(SpreadProperties.SetFrozenSheetMethod.TR.k(), tr);
        map.put(SpreadProperties.SetFrozenSheetMethod.TC.k(), tc);
        map.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), flc);
        map.put(SpreadProperties.SetFrozenSheetMethod.SI.k(), si);
        add(SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), map);
    }

    public void setWorksheetOptions(String option, int value) {
        Map<String, Object> map = new HashMap<>(2);
        // The caller's option string is used directly as the map key, so it must be the client's
        // option name. Each call carries one option.
        map.put(option, value);
        add(SpreadProperties.SetWorkSheetOptions.SETWORKSHEETOPTIONS.k(), map);
    }

    public void addContextMenuItem(String name, String text, String[] workArea) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(SpreadProperties.AddContextMenuItemsMethod.NAME.k(), name);
        map.put(SpreadProperties.AddContextMenuItemsMethod.TEXT.k(), text);
        map.put(SpreadProperties.AddContextMenuItemsMethod.WORKAREA.k(), workArea);
        add(SpreadProperties.AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), map);
    }

    /**
     * Unlike SpreadClientInvoker.invokeLockToolbarItems, which sends the whole list as one
     * argument, each item is added on its own. Immediate mode therefore sends one command per
     * item. Batch mode gathers all items under LOCKTOOLBARITEMS into one list.
     */
    public void lockAllToolbarItems(boolean lock, ToolbarItemNamesEnum... items) {
        for (Map<String, Object> item : SpreadClientInvoker.toolbarItems(lock, items)) {
            add(SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), item);
        }
    }

    /**
     * Uses the same FieldInsertMethod INDEX and COUNT keys as SpreadClientInvoker.appendRows,
     * whatever the method.
     */
    private void rowCol(String method, int index, int count) {
        Map<String, Object> map = new HashMap<>(2);
        map.put(SpreadProperties.FieldInsertMethod.INDEX.k(), index);
        map.put(SpreadProperties.FieldInsertMethod.COUNT.k(), count);
        add(method, map);
    }

    public void batchDelRow(int index, int count) {
        rowCol(SpreadProperties.DelMethod.DELROW.k(), index, count);
    }

    public void batchDelCol(int index, int count) {
        rowCol(SpreadProperties.DelMethod.DELCOL.k(), index, count);
    }

    /**
     * The method name comes from info. Each single index is sent with count 1, followed by the
     * batch operations with their own position and size. For example, operationdata [3, 5] and a
     * batch op (10, 4) give {3,1}, {5,1}, {10,4}, in that order. Indexes are sent as given and are
     * not shifted for earlier entries.
     */
    public void updateRowAndCol(AskExcuteInfo info) {
        String method = info.getMethod().getMethod();
        for (Integer index : info.getOperationdata()) {
            rowCol(method, index, 1);
        }
        for (AskExcuteInfo.BatchOperationInfo op : info.getBatchOperationData()) {
            rowCol(method, op.getOprtPosition(), op.getSize());
        }
    }

    /**
     * Sent at once through SpreadClientInvoker, ignoring batch mode, and the map is not wrapped in
     * a list. The sheet index is always 0. Both rows and columns use SetColumnsVisible's VALUE and
     * SI keys; only the index key differs.
     */
    private static void visible(IClientViewProxy proxy, String key, String method, String indexKey, int[] indexes, boolean value) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(indexKey, indexes);
        map.put(SpreadProperties.SetColumnsVisible.VALUE.k(), value);
        map.put(SpreadProperties.SetColumnsVisible.SI.k(), 0);
        SpreadClientInvoker.invokeMethod(proxy, method, key, map);
    }

    public static void setColumnVisble(IClientViewProxy proxy, String key, int[] cols, boolean value) {
        visible(proxy, key, SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), SpreadProperties.SetColumnsVisible.COLS.k(), cols, value);
    }

    public static void setRowsVisble(IClientViewProxy proxy, String key, int[] rows, boolean value) {
        visible(proxy, key, SpreadProperties.SetRowsVisible.SETROWSVISIBLE.k(), SpreadProperties.SetRowsVisible.ROWS.k(), rows, value);
    }
}
