package kd.fi.bcm.formplugin.template.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo.BatchOperationInfo;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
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

    /** Applies the inserts or deletes of the info to the first sheet; deletes go from the last index down. */
    public static void adjustSheet(AskExcuteInfo info, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        RowColExcuteEnum method = info.getMethod();
        boolean delete = method == RowColExcuteEnum.DELETEROW || method == RowColExcuteEnum.DELETECOL;
        List<Integer> indexes = new ArrayList<>(info.getOperationdata());
        if (delete) {
            indexes.sort(Collections.reverseOrder());
        }
        for (Integer index : indexes) {
            apply(sheet, method, index);
        }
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
            default:
                sheet.delColumn(index);
        }
    }
}
