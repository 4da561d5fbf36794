/*
 * Declares a single operation that takes no arguments and returns no value.
 */
package kd.fi.bcm.service;

public interface EntityCurrencyRecordService {
    /**
     * 维度循环更新币种记录到历史主体中币种记录
     */
    void addCurencyRecordToHisEntity();
}
