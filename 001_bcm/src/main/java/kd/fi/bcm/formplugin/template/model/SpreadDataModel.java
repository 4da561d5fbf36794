/*
 * Turns client spread actions into listener events and keeps the server-side first sheet in line
 * with the client. A list parameter means a row or column insert or delete, wrapped in an
 * AskExcuteInfo. Any other parameter is a SpreadPostDataInfo: a selection, a value or formula
 * update, or an event passed straight on. The row, column and update paths cast the listener to
 * SpreadBasePlugin to reach its spread model. For row and column changes and multi-cell updates,
 * cancelling in the before handler skips both the sheet change and the after handler.
 */
package kd.fi.bcm.formplugin.template.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo.BatchOperationInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * Spread action service of a page: spread events go to the page's listener, before and (unless
 * cancelled) after; row and column changes are applied to the server-side sheet.
 */
public class SpreadDataModel implements ISpreadAction {
    private final ISpreadListener listener;

    public SpreadDataModel(ISpreadListener listener) {
        this.listener = listener;
    }

    /** Runs the event through the listener; false when a before handler cancelled it. */
    public boolean notify(NotifyEvent event) {
        listener.doBeforeNotify(event);
        if (event.isCancel()) {
            return false;
        }
        listener.doAfterNotify(event);
        return true;
    }

    /**
     * A client event of the page's spread: row or column indexes come as the insert or delete asked, applied to the
     * page's sheet between the before and after listeners; a selection is
     * kept as the page's selector; typed values (formulas) are written into the page's sheet (unless the multi-cell
     * action's before-listener wrote that cell itself), each cell running UPDATE_VALUE (UPDATE_FORMULA) inside the
     * before and after of the multi-cell action.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void spreadAction(String actionName, Object param) {
        // ActionName.valueOf throws for a name the enum does not know.
        ActionName name = ActionName.valueOf(actionName);
        if (param instanceof List) {
            // ADD_ROW, ADD_COL and REMOVE_ROW map to their methods; any other list action is taken
            // as a column delete.
            RowColExcuteEnum method = name == ActionName.ADD_ROW ? RowColExcuteEnum.INSERTROW : name == ActionName.ADD_COL
                    ? RowColExcuteEnum.INSERTCOL : name == ActionName.REMOVE_ROW ? RowColExcuteEnum.DELETEROW : RowColExcuteEnum.DELETECOL;
            // Operation is 1 for column actions and 0 for row actions.
            AskExcuteInfo info = new AskExcuteInfo(name == ActionName.ADD_COL || name == ActionName.REMOVE_COL ? 1 : 0, method, (List<Integer>) param);
            // The info is both source and data, so before handlers can change it, for example by
            // adding batch runs, before adjustSheet reads it.
            NotifyEvent event = new NotifyEvent(info, name, info);
            listener.doBeforeNotify(event);
            if (!event.isCancel()) {
                adjustSheet(info, ((SpreadBasePlugin) listener).getSpreadModel());
                listener.doAfterNotify(event);
            }
            return;
        }
        SpreadPostDataInfo data = (SpreadPostDataInfo) param;
        // The selection is cached as its bounding box: rows [3, 1, 5] and columns [2, 4] give a
        // selector from (1, 2) to (5, 4).
        if (name == ActionName.CELL_SELECT && !data.getSelRows().isEmpty() && listener instanceof SpreadBasePlugin) {
            ((SpreadBasePlugin) listener).cacheSpreadSelector(new SpreadSelector(Collections.min(data.getSelRows()),
                    Collections.min(data.getSelCols()), Collections.max(data.getSelRows()), Collections.max(data.getSelCols())));
        }
        boolean formula = name == ActionName.UPDATE_FORMULA || name == ActionName.UPDATE_MULFORMULA;
        boolean mul = name == ActionName.UPDATE_MULVALUE || name == ActionName.UPDATE_MULFORMULA;
        NotifyEvent event = new NotifyEvent(data, name, data);
        // Any other action only runs through the listener, with no sheet change.
        if (!formula && !mul && name != ActionName.UPDATE_VALUE) {
            notify(event);
            return;
        }
        Sheet sheet = ((SpreadBasePlugin) listener).getSpreadModel().getBook().getSheet(0);
        // what the cells held before the multi-cell listener: a cell it wrote itself keeps what it wrote
        Map<String, Object> held = new HashMap<>();
        for (Map<String, Object> value : data.getValues()) {
            held.put(value.get("r") + "," + value.get("c"), content(cellOf(sheet, value), formula));
        }
        // Single-cell updates have no outer before and after; only the per-cell events below fire
        // for them.
        if (mul) {
            listener.doBeforeNotify(event);
            if (event.isCancel()) {
                return;
            }
        }
        for (Map<String, Object> value : data.getValues()) {
            Object v = value.get("v");
            Cell cell = cellOf(sheet, value);
            // A cell counts as untouched when it still holds its snapshot content. If cell "2,3"
            // held 5 and the before handler wrote 7, the 7 stays and the client value is not
            // written. When the same cell appears twice, the first entry's write makes the second
            // look touched, so the first value stays.
            boolean untouched = Objects.equals(held.get(value.get("r") + "," + value.get("c")), content(cell, formula));
            if (formula && untouched) {
                // A null value clears the formula.
                cell.setFormula(v == null ? null : v.toString());
            } else if (untouched) {
                cell.setValue(v);
            }
            // The per-cell event fires whether or not the cell was written, carrying the client's
            // value. Its result is ignored, so cancelling it does not undo the write.
            notify(new NotifyEvent(cell, formula ? ActionName.UPDATE_FORMULA : ActionName.UPDATE_VALUE, v));
        }
        if (mul) {
            listener.doAfterNotify(event);
        }
    }

    private static Cell cellOf(Sheet sheet, Map<String, Object> value) {
        // Row and column are parsed from their text, so both numbers and numeric strings work.
        return sheet.getCell(Integer.parseInt(value.get("r").toString()), Integer.parseInt(value.get("c").toString()));
    }

    private static Object content(Cell cell, boolean formula) {
        return formula ? cell.getFormula() : cell.getValue();
    }

    /** Applies the inserts or deletes of the info to the first sheet; deletes go from the last index down. */
    public static void adjustSheet(AskExcuteInfo info, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        RowColExcuteEnum method = info.getMethod();
        boolean delete = method == RowColExcuteEnum.DELETEROW || method == RowColExcuteEnum.DELETECOL;
        // Copied so that sorting does not reorder the info's own list.
        List<Integer> indexes = new ArrayList<>(info.getOperationdata());
        if (delete) {
            // Deletes run from the highest index down so earlier deletes don't shift later ones:
            // [2, 5] deletes 5, then 2. Inserts keep the client's order.
            indexes.sort(Collections.reverseOrder());
        }
        for (Integer index : indexes) {
            apply(sheet, method, index);
        }
        // Each batch run repeats the operation at the same index: an insert at 4 with size 3 calls
        // insertRow(4) three times, and a delete run removes consecutive rows starting at that
        // index.
        for (BatchOperationInfo op : info.getBatchOperationData()) {
            for (int i = 0; i < op.getSize(); i++) {
                apply(sheet, method, op.getOprtPosition());
            }
        }
    }

    private static void apply(Sheet sheet, RowColExcuteEnum method, int index) {
        switch (method) {
            case INSERTROW:
                sheet.insertRow(index);
                break;
            case DELETEROW:
                sheet.delRow(index);
                break;
            case INSERTCOL:
                sheet.insertColumn(index);
                break;
            // Covers DELETECOL, the only method left.
            default:
                sheet.delColumn(index);
        }
    }
}
