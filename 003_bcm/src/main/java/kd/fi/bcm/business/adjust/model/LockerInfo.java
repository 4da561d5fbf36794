/*
 * Carries one adjustment lock: an encoded group id, the raw lock string and whether locking
 * succeeded. AdjustApplicationLocker.encrypt.ecode builds both the group id and the full lock
 * string from these parts.
 */
package kd.fi.bcm.business.adjust.model;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;

/**
 * 锁信息
 */
class LockerInfo {
    /**
     * 加密锁标识
     */
    private String groupId;
    /**
     * 源始锁字符串
     */
    private String originLockStr;
    /**
     * true: 加锁成功
     */
    private boolean isLocked = false;

    public LockerInfo(String groupId, String originLockStr, AdjustLockOperTypeEnum lockerTypeEnum) {
        this.originLockStr = originLockStr;
        // 锁标识由操作类型 + id 组成
        this.groupId =  ThreadCache.get(groupId, () ->  AdjustApplicationLocker.encrypt.ecode(lockerTypeEnum.opType()+"_" +  groupId));
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public String groupId() {
        return groupId;
    }

    public String originLockStr() {
        return originLockStr;
    }

    public String encryptLockStr() {
        // For example, group id G and lock string S are encoded together as G&adjust&S.
        return AdjustApplicationLocker.encrypt.ecode(groupId + "&adjust&" + originLockStr);
    }

    @Override
    public String toString() {
        return originLockStr();
    }
}
