/*
 * Common view over adjustment headers and their dimension entries. getMultiplecurrency and
 * getMergeId default to "0" and 0, so implementers without those values need not override them.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.List;

/**
 * 抽象调整单头公共属性、分录公共维度属性，适配过账接口对象差异
 */
public interface IAdjustDynaEntityObject {
    String getBussnesstype();
    int getJournaltype();
    int getBalanceType();
    long getId();
    List<CommDimensionEntry> getCommDimensionEntries();
    List<SpreadDimensionEntry> getSpreadDimensionEntries();


    /**
     * 币别转换动态对象才有
     */
    default String getMultiplecurrency(){
        return "0";
    }

    /**
     * 关联集团动态对象才有
     */
    default long getMergeId(){
        return 0;
    }
}
