/*
 * Base plug-in for pages with one spread control. The server-side SpreadManager is deserialized
 * from the page cache on first use and held in the spread field, while the selection and picker
 * cell live only in the cache. Client events arrive through the SpreadDataModel service registered
 * in initialize, and doBeforeNotify and doAfterNotify dispatch them to the listeners registered in
 * eventChain. mergeInvokeUpdateValueCommands changes the model before sending values to the
 * client, and pushCache writes the held model back.
 */
package kd.fi.bcm.formplugin.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.common.FormConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.IRegisterEvent;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.event.SpreadEventChain;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * Base of pages holding a spread: the spread model is kept in the page cache, the selection under
 * "spread_selector", and spread events go through the before and after listeners registered here.
 */
public abstract class SpreadBasePlugin extends AbstractBaseFormPlugin implements ISpreadListener, IRegisterEvent, IAfterEventHandle {

    protected static final String KEY_SPREAD_MODEL = FormConstant.KEY_SPREAD_MODEL;
    protected static final String KEY_SPREAD_SELECTOR = "spread_selector";
    private static final String KEY_F7_SELECT = "f7select";
    /**
     * Held model: null until first read or set, and changes to it reach the cache only through
     * cacheSpreadModel or pushCache.
     */
    protected SpreadManager spread;
    private final SpreadEventChain eventChain = new SpreadEventChain();

    public String getSpreadKey() {
        // Every client call in this class targets this key, so subclasses whose control has
        // another key must override it.
        return "report";
    }

    public SpreadManager getSpreadModel() {
        // The cache is deserialized only while the field is null; afterwards the held instance is
        // returned even if the cache entry changes.
        if (spread == null) {
            String serial = getPageCache().get(KEY_SPREAD_MODEL);
            if (!StringUtils.isEmpty(serial)) {
                spread = JsonSerializerUtil.toSpreadManager(serial);
            }
        }
        return spread;
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    public void cacheSpreadModel(SpreadManager sm) {
        // The field is set before serializing, so later getSpreadModel calls return this very
        // instance.
        spread = sm;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(sm));
    }

    public String toSerialSpreadModel(SpreadManager sm) {
        return JsonSerializerUtil.toJson(sm);
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    protected Sheet getEffectiveSheet() {
        // Only sheet 0 is the working sheet, and a null model makes this throw.
        return getSpreadModel().getBook().getSheet(0);
    }

    public SpreadSelector getSpreadSelector() {
        String serial = getPageCache().get(KEY_SPREAD_SELECTOR);
        // The selector goes through ObjectSerialUtil rather than JsonSerializerUtil, unlike the
        // spread model.
        return StringUtils.isEmpty(serial) ? null : (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void cacheSpreadSelector(SpreadSelector selector) {
        getPageCache().put(KEY_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
    }

    public int getSelectorStartRow() {
        SpreadSelector selector = getSpreadSelector();
        // -1 marks that no selection was cached, so callers must test for it before using it as an
        // index.
        return selector == null ? -1 : selector.getStartRow();
    }

    public int getSelectorStartCol() {
        SpreadSelector selector = getSpreadSelector();
        return selector == null ? -1 : selector.getStartCol();
    }

    public Map<String, Object> packedUpdateCellMap(int r, int c, Object v) {
        return SpreadEasyInvoker.packedUpdateCellMap(r, c, v);
    }

    public Map<String, Object> packedSetFormulaCellMap(int r, int c, Object f) {
        return SpreadEasyInvoker.packedFormulaCellMap(r, c, f);
    }

    /** Sends the row or column inserts and deletes of the info to the spread of the key. */
    public static void updateRowAndCol2View(IClientViewProxy proxy, String spreadKey, AskExcuteInfo info) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(proxy, spreadKey);
        invoker.setBatch(true);
        invoker.updateRowAndCol(info);
        invoker.startToInvoke();
    }

    protected void updateRowAndCol(AskExcuteInfo info) {
        updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), info);
    }

    @Override
    public void registerBeforeEvent(ActionName name, NotifyListener ls) {
        eventChain.registerBeforeEvent(name, ls);
    }

    @Override
    public void registerAfterEvent(ActionName name, NotifyListener ls) {
        eventChain.registerAfterEvent(name, ls);
    }

    @Override
    public NotifyListener unregisterBeforeEvent(ActionName name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    @Override
    public NotifyListener unregisterAfterEvent(ActionName name) {
        return eventChain.unregisterAfterEvent(name);
    }

    @Override
    public void doBeforeNotify(NotifyEvent e) {
        // There is no cancel check on this side; the before listener always runs if registered.
        NotifyListener ls = eventChain.getListener(true, e.getActionName());
        if (ls != null) {
            ls.doNotify(e);
        }
    }

    /** Runs the after listener of the action unless the event was cancelled, then the after hook. */
    @Override
    public void doAfterNotify(NotifyEvent e) {
        NotifyListener ls = eventChain.getListener(false, e.getActionName());
        if (ls != null && !e.isCancel()) {
            ls.doNotify(e);
        }
        // The hook runs for every event, cancelled or not, and whether or not a listener was
        // registered.
        afterSpreadEventHandle(e.getActionName());
    }

    @Override
    public void afterSpreadEventHandle(ActionName actionName) {
    }

    /** Keeps the cell whose member picker was opened, as "row,col" under "f7select". */
    public void spreadF7Click(int row, int col) {
        // For row 4, col 7 the cache holds "4,7", and a new click replaces the previous entry.
        getPageCache().put(KEY_F7_SELECT, row + "," + col);
    }

    private int f7Select(int index) {
        String select = getPageCache().get(KEY_F7_SELECT);
        // "4,7" splits into "4" and "7", so index 0 gives 4 and index 1 gives 7; with nothing
        // cached both give -1.
        return StringUtils.isEmpty(select) ? -1 : Integer.parseInt(select.split(",")[index]);
    }

    protected int getF7SelectRow() {
        return f7Select(0);
    }

    protected int getF7SelectCol() {
        return f7Select(1);
    }

    protected void removeF7SelectCache() {
        // The entry persists until removed, so later reads would otherwise return the old cell.
        getPageCache().remove(KEY_F7_SELECT);
    }

    protected String getSelectorRect() {
        SpreadSelector selector = getSpreadSelector();
        return selector == null ? null : selector.getRect();
    }

    /** Writes the values into the spread model and sends them to the client. */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> cellValues) {
        // Each map's R and C entries must be Integers or the cast fails. The model is updated
        // first so the server copy matches what the client is sent.
        for (Map<String, Object> value : cellValues) {
            getEffectiveSheet().getCell((Integer) value.get(UpdataValueMethod.R.k()), (Integer) value.get(UpdataValueMethod.C.k()))
                    .setValue(value.get(UpdataValueMethod.V.k()));
        }
        // The whole list goes to the client in one call after the model loop.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    protected void mergeInvokeUpdateValueCommands(Map<String, Object> cellValue) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(cellValue);
        mergeInvokeUpdateValueCommands(list);
    }

    /** Sends the value the model holds for the cell to the client. */
    protected void invokeJsupdateCellValues(int r, int c) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        // The value is read from the model, so this resends whatever the server holds for that
        // cell.
        list.add(packedUpdateCellMap(r, c, getEffectiveSheet().getCell(r, c).getValue()));
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), list);
    }

    /** Writes the spread model held by the plug-in to the page cache. */
    public void pushCache() {
        // Nothing is written when the model was never read or set through this instance, so an
        // untouched cache entry is not rewritten.
        if (spread != null) {
            cacheSpreadModel(spread);
        }
    }

    protected boolean isTemplatePlugin() {
        return false;
    }

    /** Called by the spread when a cell's formula panel is asked for. */
    public void showFormulaPanel(int row, int col) {
    }

    /** Called by the spread when a locked cell is double-clicked. */
    public void doubleClickLockedCell(int row, int col) {
    }

    /** Whether the spread reports its zoom changes to zoomChange. */
    public boolean isOpenZoomChange() {
        return false;
    }

    public void zoomChange(BigDecimal zoom) {
    }

    /** Rows of the selected cells in order, each once; the rows of the selected rectangle when no cell list came. */
    protected List<Integer> getSelectRows() {
        SpreadSelector selector = getSpreadSelector();
        TreeSet<Integer> rows = new TreeSet<>();
        if (selector == null) {
            // With no selector cached the result is an empty list, never null.
            return new ArrayList<>(rows);
        }
        if (selector.getSelections() == null || selector.getSelections().isEmpty()) {
            // Rectangle rows are inclusive: start 2 and end 4 give rows 2, 3 and 4.
            for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
                rows.add(r);
            }
        } else {
            for (Map<String, Integer> sel : selector.getSelections()) {
                Integer count = sel.get("rowCount");
                // A selection at row 5 with rowCount 3 adds rows 5, 6 and 7, and a missing
                // rowCount counts as one row. The TreeSet merges overlapping selections and keeps
                // the rows sorted.
                for (int r = sel.get("row"); r < sel.get("row") + (count == null ? 1 : count); r++) {
                    rows.add(r);
                }
            }
        }
        return new ArrayList<>(rows);
    }

    /** The spread action service of the page, passing spread events to this plug-in's listeners. */
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    /** Registers the spread action service of the page. */
    protected void bcmInit() {
        // Registers under ISpreadAction so the view routes spread actions to the service from
        // getSpreadDataModelService, which subclasses can replace.
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
    }

    /** Every spread page registers its spread action service, so the spread's client events reach its listeners. */
    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
    }
}
