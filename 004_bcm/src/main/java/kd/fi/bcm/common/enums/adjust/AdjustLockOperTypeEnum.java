/*
 * Describes the kinds of lock taken on adjustment entry data. Each constant carries an int
 * operation type, the entity key it locks against, a strict flag and a localized operation name.
 * All three constants are declared strict.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 分录锁操作类型
 *
 */
public enum AdjustLockOperTypeEnum {
    CommonLocker(0, "bcm_rptadjust", true, new MultiLangEnumBridge("分录数据修改",
        "AdjustLockOperTypeEnum_1", "fi-bcm-common")),
    RecomputeLocker(1, "bcm_rptadjustdata", true, new MultiLangEnumBridge("分录数据重算",
        "AdjustLockOperTypeEnum_2", "fi-bcm-common")),
    OrgEntryDataLocker(2, "bcm_entitymembertree", true, new MultiLangEnumBridge("分录数据组织锁",
        "AdjustLockOperTypeEnum_3", "fi-bcm-common")),
    ;

    private final int opType;
    private final MultiLangEnumBridge opName;
    private final String entityKey;
    private final boolean isStrict;


    AdjustLockOperTypeEnum(int opType, String entityKey, boolean isStrict, MultiLangEnumBridge opName) {
        this.opType = opType;
        this.opName = opName;
        this.entityKey = entityKey;
        this.isStrict = isStrict;
    }

    public int opType() {
        return opType;
    }

    /**
     * Resolves the localized label through the bridge on each call instead of caching it.
     */
    public String opName() {
        return opName.loadKDString();
    }

    public String entityKey() {
        return entityKey;
    }

    public boolean isStrict() {
        return isStrict;
    }
}
