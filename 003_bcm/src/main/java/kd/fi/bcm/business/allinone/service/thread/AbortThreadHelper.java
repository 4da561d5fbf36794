/*
 * Marks merge processes for abort through the application cache. Each id gets an entry under
 * "process$" plus the id. isAbortMergerProcess treats any cached value as an abort request until
 * removeMergerProcessAbortFlag clears it.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

public class AbortThreadHelper {
    public static final String KEY_PROCESS = "process$";

    public static void setMergerProcessAbortFlag(List<Long> ids) {
        for (Long id : ids) {
            AppCacheServiceHelper.put(packKey(id), id);
        }
    }
    private static String packKey(long id){
        return KEY_PROCESS + id;
    }

    public static boolean isAbortMergerProcess(Long id) {
        Object v = AppCacheServiceHelper.get(packKey(id));
        return v != null;
    }

    public static void removeMergerProcessAbortFlag(Long id) {
        AppCacheServiceHelper.remove(packKey(id));
    }

}
