/*
 * Binds one DimensionImportContext to the current thread, so static helpers reached during an
 * import can find it without it being passed along. The convenience readers return null, an empty
 * list or false when no context is set, rather than throwing.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * Holds the member import context of the current thread.
 */
public class ImportContextHolder {

    private static final ThreadLocal<DimensionImportContext> HOLDER = new ThreadLocal<>();

    private ImportContextHolder() {
    }

    public static void setImportContext(DimensionImportContext context) {
        // Replaces any context already set on this thread.
        HOLDER.set(context);
    }

    public static void clear() {
        // remove drops the thread's entry entirely. Without it, a reused thread would still see
        // the previous import's context.
        HOLDER.remove();
    }

    public static DimensionImportContext getImportContext() {
        return HOLDER.get();
    }

    public static ImportOperateType getImportType() {
        DimensionImportContext context = HOLDER.get();
        return context == null ? null : context.getImportType();
    }

    public static String getEntityName() {
        DimensionImportContext context = HOLDER.get();
        return context == null ? null : context.getEntityName();
    }

    public static List<ImportBillData> getAllWaitingImportData() {
        DimensionImportContext context = HOLDER.get();
        // Collections.emptyList is immutable, so adding to the result works only while a context
        // is set.
        return context == null ? Collections.emptyList() : context.getWaitingImportData();
    }

    /** Whether a waiting row depends on the member of this number. */
    public static boolean checkNumberIsDepended(String number) {
        DimensionImportContext context = HOLDER.get();
        if (context == null) {
            return false;
        }
        List<ImportBillData> rows = context.getDependedNumbers().get(number);
        // A number whose list exists but is empty counts as not depended on.
        return rows != null && !rows.isEmpty();
    }
}
