/*
 * Marks an import row as waiting for the member named as its control organisation when that member
 * is in the same import. The row data gets the member id and the depended number, and the row
 * joins the context list kept under that number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.ArrayList;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;

/**
 * Rows whose control organisation is itself in the same import: the row waits for that member to be
 * saved before its control organisation is set.
 */
public class CtrlOrgImportSuccessSubscriber {

    public static final String DEPEND_CTRL_ORG = "dependCtrlOrgNumber";

    private CtrlOrgImportSuccessSubscriber() {
    }

    public static void addDependCtrlOrgListener(long memberId, String ctrlOrgNumber, ImportBillData bill) {
        bill.getData().put(RowDataExtUtil.ROW_ID, memberId);
        // The key written here differs from the associated-storage case, so the row itself records
        // which kind of dependency it has.
        bill.getData().put(DEPEND_CTRL_ORG, ctrlOrgNumber);
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // Uses the same dependedNumbers map as AssoImportSuccessSubscriber, keyed only by number.
        // It needs a context on this thread, or this line throws NullPointerException.
        context.getDependedNumbers().computeIfAbsent(ctrlOrgNumber, k -> new ArrayList<>(4)).add(bill);
    }
}
