/*
 * Builds distributed-lock keys for reports and solutions, runs an operation under a report lock,
 * and keeps an open-report flag in the application cache.
 */
package kd.fi.bcm.business.util;

import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

public class BcmDLockUtil {
    /**
     * Time in milliseconds that lockReportEntity waits for the lock: 5000.
     */
    public static long reportEntityWaitTime = 5 * 1000;

    public static void lockReportEntity(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId, Object entityId, Consumer<DLock> operation) {
        String reportLock = getReportLockKey(modelId, sceneId, yearId, periodId, currencyId, entityId);
        DLock lock = DLock.create(reportLock).fastMode();
        // If the lock is not obtained within the wait, the operation is not run and the method
        // returns with no error.
        if (lock.tryLock(reportEntityWaitTime)) {
            try {
                operation.accept(lock);
            }catch (Exception e) {
                // Any exception from the operation is rethrown as a business exception carrying
                // only its message; the finally block still releases the lock.
                throw new KDBizException(e.getMessage());
            }
            finally {
                lock.unlock();
            }
        }
    }

    public static String getReportLockKey(Object modelId, Object sceneId, Object yearId, Object periodId, Object currencyId, Object entityId){
        return String.format("bcm/reportLock/%s/%s/%s/%s/%s/%s", modelId, sceneId, yearId, periodId, currencyId, entityId);
    }
    public static String getSolutionLockKey(Object modelId, Object solution){
        return String.format("bcm/solutionLock/%s/%s ", modelId, solution);
    }

    public static void lockOpenReport(String key) {
        AppCacheServiceHelper.put(key, Boolean.valueOf(true));
    }
    /**
     * True when no flag is stored under the key, meaning lockOpenReport was not called or
     * unLockOpenReport removed the flag.
     */
    public static boolean tryOpenReport(String key) {
        return AppCacheServiceHelper.get(key) == null;
    }
    public static void unLockOpenReport(String key) {
        AppCacheServiceHelper.remove(key);
    }

}
