/*
 * Collects lock keys for adjustment documents and acquires or releases them on the platform
 * DataMutex in batches. Keys are added with addPreparedLockKey, each wrapped in a LockerInfo
 * stored under its encrypted lock string, and that encrypted string is what is sent to the mutex.
 * batchRequest must run before batchRelease: it records on each LockerInfo whether its lock was
 * granted, and batchRelease releases only those marked locked, then empties the map. Both batch
 * methods map the encrypted keys in the mutex results back to the original keys before returning
 * them.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * 调整单锁类
 */
public class AdjustApplicationLocker {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustApplicationLocker.class);

    protected static final Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * 锁组ID
     */
    private static final String DEFAULTGROUPID = "bcm_adjust";
    /**
     * 一次锁的键数
     */
    private static final int MAX_LOCKNUM = 800;
    /**
     * 分割的rule单据ID+数据库行id
     */
    protected static final String SPILTER = "&adjust&";
    /**
     * 加锁操作类型
     **/
    private final AdjustLockOperTypeEnum lockerTypeEnum;
    /**
     * 已经设置好的key
     */
    private final Map<String, LockerInfo> lockKeyHasMap = new HashMap<>();

    /**
     * constructor for ClassName. 必须传入一个枚举，用于确定加锁操作类型，接着解锁逻辑
     *
     * @param lockerTypeEnum lockerTypeEnum
     */
    public AdjustApplicationLocker(AdjustLockOperTypeEnum lockerTypeEnum) {
        this.lockerTypeEnum = lockerTypeEnum;
    }

    /**
     * 设置预备加锁的key，使用默认组
     *
     * @param lockKey lockKey
     */
    public void addPreparedLockKey(String lockKey) {
        addPreparedLockKey(DEFAULTGROUPID, lockKey);
    }

    /**
     * 设置预备加锁的key，使用指定组
     *
     * @param groupId groupId
     * @param lockKey lockKey
     */
    public void addPreparedLockKey(String groupId, String lockKey) {
        // The LockerInfo comes from BcmThreadCache under the parts addPreparedLockKey, groupId and
        // lockKey. A new one with this locker's operation type is built only when the supplier
        // runs.
        LockerInfo lockerInfo = BcmThreadCache.get("addPreparedLockKey", groupId, lockKey, () -> new LockerInfo(groupId, lockKey, lockerTypeEnum));
        // computeIfAbsent keeps the first LockerInfo for an encrypted key, so adding the same
        // group and key twice gives one mutex entry.
        lockKeyHasMap.computeIfAbsent(lockerInfo.encryptLockStr(), (key) -> lockerInfo);
    }

    /**
     * 批量加锁
     *
     * @return batch result.
     */
    public Map<String, Boolean> batchRequest() {
        LOG.resetWatch();
        LOG.startWatch();
        Map<String, Boolean> resultMap = new HashMap<>(MAX_LOCKNUM);
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(MAX_LOCKNUM);
            // Keys are sent in chunks. With 1,700 keys the list is flushed at 800 and again at
            // 1,600, and the remaining 100 are sent after the loop.
            lockKeyHasMap.forEach((ecodeLockKey, lockerInfo) -> {
                mutexRequireList.add(createDataMutexLockInfo(lockerInfo.groupId(), ecodeLockKey));
                if (mutexRequireList.size() >= MAX_LOCKNUM) {
                    resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
                    mutexRequireList.clear();
                }
            });
            if (!CollectionUtils.isEmpty(mutexRequireList)) {
                resultMap.putAll(dataMutex.batchrequire(mutexRequireList));
            }
        } catch (IOException e) {
            // An IOException, including one raised when try-with-resources closes the mutex, is
            // turned into a KDBizException that carries the exception text.
            throw new KDBizException("accure IOException when closing data mutex!"
                    .concat(AdjustmentServiceHelper.toString_Adj(e)));
        }
        LOG.errorEnd("request mutex adjustLockKey");
        if (WatchLoggerUtil.isDebug()) {
            LOG.error("request key - " + lockKeyHasMap.size() + " - " + lockKeyHasMap.values());
        }
        // A key missing from the mutex result defaults to TRUE, so it is marked locked and
        // batchRelease will later try to release it.
        lockKeyHasMap.forEach((lockKey, locker) ->
                locker.setLocked(resultMap.getOrDefault(lockKey, Boolean.TRUE)));
        return unEncryptResultMap(resultMap);
    }

    /**
     * 批量释放锁
     *
     * @return result for lock key.
     */
    public Map<String, Boolean> batchRelease() {
        Map<String, Boolean> resultMap = new HashMap<>(MAX_LOCKNUM);
        LOG.resetWatch();
        LOG.startWatch();
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            List<Map<String, Object>> mutexReleaseList = new ArrayList<>(MAX_LOCKNUM);
            lockKeyHasMap.forEach((ecodeLockKey, lockerInfo) -> {
                // Only keys that batchRequest marked as locked are released. The same 800-key
                // chunking as in batchRequest applies.
                if (lockerInfo.isLocked()) {
                    mutexReleaseList.add(createDataMutexLockInfo(lockerInfo.groupId(), ecodeLockKey));
                    if (mutexReleaseList.size() >= MAX_LOCKNUM) {
                        resultMap.putAll(dataMutex.batchRelease(mutexReleaseList));
                        mutexReleaseList.clear();
                    }
                }
            });
            if (!CollectionUtils.isEmpty(mutexReleaseList)) {
                resultMap.putAll(dataMutex.batchRelease(mutexReleaseList));
            }
        } catch (IOException e) {
            throw new KDBizException("accure IOException when closing data mutex!"
                    .concat(AdjustmentServiceHelper.toString_Adj(e)));
        }
        LOG.errorEnd("release mutex adjustLockKey");
        if (WatchLoggerUtil.isDebug()) {
            LOG.error("release key - " + lockKeyHasMap.size() + " - " + lockKeyHasMap.values());
        }
        // The result is decoded before the clear below, because unEncryptResultMap looks each key
        // up in lockKeyHasMap.
        Map<String, Boolean> newResultMap = unEncryptResultMap(resultMap);
        // 清理加锁信息
        lockKeyHasMap.clear();
        return newResultMap;
    }

    // 解密结果集
    private Map<String, Boolean> unEncryptResultMap(Map<String, Boolean> resultMap) {
        Map<String, Boolean> newResultMap = new HashMap<>(resultMap.size());
        // Each encrypted result key is looked up in lockKeyHasMap and replaced by its LockerInfo's
        // original lock string. A result key absent from the map would make get return null and
        // throw a NullPointerException here.
        resultMap.forEach((encryptKey, success) -> newResultMap.put(lockKeyHasMap.get(encryptKey).originLockStr(), success));
        return newResultMap;
    }

    // 创建锁对象
    private Map<String, Object> createDataMutexLockInfo(String groupId, String ecodeLockKey) {
        // This builds the map form that the DataMutex batch calls take. It holds the encrypted key
        // as dataObjId and the group, plus the entity key, strictness and enum name taken from the
        // operation type.
        return MapInitHelper.ofMap(
                "dataObjId", ecodeLockKey,
                "groupId", groupId,
                "entityKey", lockerTypeEnum.entityKey(),
                "isStrict", lockerTypeEnum.isStrict(),
                "operationKey", lockerTypeEnum.name());
    }
}
