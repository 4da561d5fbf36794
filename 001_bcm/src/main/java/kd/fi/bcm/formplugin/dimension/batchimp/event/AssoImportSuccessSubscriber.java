/*
 * Marks an import row as waiting for an associated storage member that the same import brings in.
 * The row data gets the member id and the number it depends on, and the row joins the context's
 * list kept under that number.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import java.util.ArrayList;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;

/**
 * Rows whose associated storage member is itself in the same import: the row waits for that member
 * to be saved before the link is set.
 */
public class AssoImportSuccessSubscriber {

    public static final String DEPEND_ASSO = "dependAssoNumber";

    private AssoImportSuccessSubscriber() {
    }

    public static void addDependCtrlOrgListener(long memberId, String assoStorageNumber, ImportBillData bill) {
        bill.getData().put(RowDataExtUtil.ROW_ID, memberId);
        bill.getData().put(DEPEND_ASSO, assoStorageNumber);
        // Needs a context set on this thread through ImportContextHolder; without one, the next
        // line throws NullPointerException.
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // Several rows depending on one number share a single list, created on first use.
        context.getDependedNumbers().computeIfAbsent(assoStorageNumber, k -> new ArrayList<>(4)).add(bill);
    }
}
