/*
 * Runs a task while holding a distributed lock keyed by dimension id, so that updates or imports
 * on one dimension do not overlap. executeWithDimensionLock builds the key, waits up to the given
 * timeout for the lock, and throws a business exception when the lock is busy. Otherwise it runs
 * the callable and always closes the lock afterwards. getWorkingLockInfo treats any lock older
 * than 30 minutes as abandoned and clears it by force.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 *  维度锁帮助类
 * 
 **/
public class DimensionLockHelper {

    private static final Log LOG = LogFactory.getLog(DimensionLockHelper.class);
    /**
     * Resource application id used to look up the localized "dimension busy" message.
     */
    private static final String CUR_APP = "fi-bcm-business";

    /**
     * Builds the lock key shared by every method here, e.g. id 42 gives "fi/bcm/dimension/42". Ids
     * of zero or below are rejected.
     */
    public static  String  dimensionLockKey(long dimensionId){
        if (dimensionId <= 0) {
            throw new IllegalArgumentException("invalid dimension id:" + dimensionId);
        }
        return String.format("fi/bcm/dimension/%s", dimensionId);
    }

    /**
     * lock dimension execute with DLock, will check repeatedly trigger and report busy
     * @param dimensionId
     * @param tryLockTimeout
     * @param timeUnit
     * @param lockDesc
     * @param callable
     * @param <R>
     * @return
     */
    public static <R> R executeWithDimensionLock(long dimensionId, int tryLockTimeout, TimeUnit timeUnit,
                                                 String lockDesc, Callable<R> callable) {
        DLock dLock = null;
        R r;
        try {
            // The key is built inside the try block, so an invalid id throws before any lock
            // exists; dLock stays null and the finally block skips close.
            String key = dimensionLockKey(dimensionId);
            dLock = DLock.create(key, lockDesc).fastMode();
            // The timeout is converted to milliseconds, e.g. 5 with TimeUnit.SECONDS waits 5000
            // ms.
            boolean success = dLock.tryLock(timeUnit.toMillis(tryLockTimeout));
            if (!success) {
                LOG.info("bcm_dimension_lock had been locked on key: " + key);
                // The message depends on whether lock info can still be read for the key. When it
                // can, the message is formatted with the current request's user name; when it
                // cannot, a generic "try again later" message is used.
                Optional<DLockInfo> lockingInfo = getLockInfo(dimensionId);
                if(lockingInfo.isPresent()){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("%s正在执行数据导入",
                                    "BcmBatchImportPlugin_4", "fi-bcm-formplugin"), RequestContext.get().getUserName()));
                }else{
                    throw new KDBizException(
                            ResManager.loadKDString("当前维度正在执行更新或导入操作，请稍后再试。", "DimensionLockHelper_0", CUR_APP));
                }
            }
            // getWorkingLockInfo runs its 30-minute expiry check here as well, but the lock was
            // just taken, so it is normally reported as present.
            LOG.info("bcm_dimension_lock got lock success: " + key+", detail info: "+ getWorkingLockInfo(dimensionId).toString());
            try {
                r = callable.call();
            } catch (Exception e) {
                LOG.error("failed_lock_dimension_execute on locking dimension: " + dimensionId, e);
                // Any failure in the callable, checked or not, is logged and rethrown as a
                // KDBizException carrying a system error code. The lock is still released in
                // finally.
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
            }
        }finally {
            if(dLock !=null){
                dLock.close();
            }
        }

        return r;

    }

    private static Optional<DLockInfo> getLockInfo(long dimensionId) {
        String key = dimensionLockKey(dimensionId);
        return Optional.ofNullable(DLock.getLockInfo(key));
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long dimensionId) {
        Optional<DLockInfo> lockInfo = getLockInfo(dimensionId);
        if (lockInfo.isPresent()) {
            // A lock created 31 minutes ago makes createTime plus 30 minutes earlier than now, so
            // it is force-cleared and reported as empty; one created 29 minutes ago is returned
            // unchanged.
            if (DateUtils.addMinutes(lockInfo.get().getCreateTime(), 30).compareTo(new Date()) < 0) {
                forceUnlock(lockInfo.get().getKey());
                return Optional.empty();
            } else {
                return lockInfo;
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Clears the lock for the given key by force, without any ownership check.
     */
    public static void forceUnlock(String key) {
        DLock.forceClear(key);
    }

}
