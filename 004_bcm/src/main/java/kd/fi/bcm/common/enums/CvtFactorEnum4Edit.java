/*
 * Lists the ways a conversion factor takes its value, each with a fixed string number and a
 * display name from ResManager.loadKDString. Callers turn a stored number back into a constant
 * with getCvtFactorEnum4EditByNumber, which throws if nothing matches. getName looks the localized
 * text up again on each call instead of returning the string stored when the enum was first
 * initialized. getCurrentUsage gives a fixed subset of five in a set order.
 */
package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 取值方式的枚举
 **/
public enum CvtFactorEnum4Edit {
    CurrPeriodSumAmount("CurrPeriodSumAmount", getCurrPeriodSumAmount()), // 折算前数
    PeriodSumAmount("PeriodSumAmount", getPeriodSumAmount()),            // 折算前本期发生数
    PeriodYDTSumAmount("PeriodYDTSumAmount", getPeriodYDTSumAmount()),  // 折算前本年累计数
    PreYDTSumCvtAmount("PreYDTSumCvtAmount", getPreYDTSumCvtAmount()),    // 上期折算后本年累计
    PrePeriodSumAmount("PrePeriodSumAmount", getPrePeriodSumAmount()),       // 上期折算前数
    PrePeriodSumCvtAmount("PrePeriodSumCvtAmount", getPrePeriodSumCvtAmount()), //上期折算后数
    BeginYSumAmount("BeginYSumAmount",getBeginYSumAmount()),
    BeginYSumCvtAmount("BeginYSumCvtAmount",getBeginYSumCvtAmount()); //年初折算后数

    private String number;
    /**
     * Filled in once, when the enum class is initialized; getName only falls back to it when the
     * switch does not match.
     */
    private String name;

    CvtFactorEnum4Edit(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Linear scan over values(). equals is called on the constant's number, which is never null,
     * so a null argument finds no match and ends in the exception below rather than a
     * NullPointerException.
     */
    public static CvtFactorEnum4Edit getCvtFactorEnum4EditByNumber(String number) {
        for (CvtFactorEnum4Edit factor : CvtFactorEnum4Edit.values()) {
            if (factor.number.equals(number)) {
                return factor;
            }
        }
        // Thrown for any number that is not spelled exactly like a constant (case-sensitive), e.g.
        // "currperiodsumamount".
        throw new RuntimeException(String.format("not fount dataType %s", number));
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // All eight numbers are listed here, so each current constant gets freshly loaded text and
        // the return of name below is not reached for any of them.
        switch(number){
            case "CurrPeriodSumAmount":return getCurrPeriodSumAmount();
            case "PeriodSumAmount":return getPeriodSumAmount();
            case "PeriodYDTSumAmount":return getPeriodYDTSumAmount();
            case "PreYDTSumCvtAmount":return getPreYDTSumCvtAmount();
            case "PrePeriodSumCvtAmount":return getPrePeriodSumCvtAmount();
            case "BeginYSumAmount":return getBeginYSumAmount();
            case "BeginYSumCvtAmount": return getBeginYSumCvtAmount();
            case "PrePeriodSumAmount":return getPrePeriodSumAmount();
        }
        // Reached only by a constant whose number has no case above; a new constant needs a case
        // there, or it keeps the text captured at initialization.
        return name;
    }

    private static String getCurrPeriodSumAmount() {
        return ResManager.loadKDString("折算前数", "CvtFactorEnum4Edit_0", "fi-bcm-common", new Object[0]);
    }

    private static String getPeriodSumAmount() {
        return ResManager.loadKDString("折算前本期发生数", "CvtFactorEnum4Edit_1", "fi-bcm-common", new Object[0]);
    }

    private static String getPeriodYDTSumAmount() {
        return ResManager.loadKDString("折算前本年累计数", "CvtFactorEnum4Edit_2", "fi-bcm-common", new Object[0]);
    }

    private static String getPreYDTSumCvtAmount() {
        return ResManager.loadKDString("上期折算后本年累计数", "CvtFactorEnum4Edit_3", "fi-bcm-common", new Object[0]);
    }

    private static String getPrePeriodSumCvtAmount() {
        return ResManager.loadKDString("上期折算后数", "CvtFactorEnum4Edit_4", "fi-bcm-common", new Object[0]);
    }

    private static String getBeginYSumAmount() {
        return ResManager.loadKDString("年初折算前数", "CvtFactorEnum4Edit_7", "fi-bcm-common", new Object[0]);
    }

    private static String getBeginYSumCvtAmount() {
        return ResManager.loadKDString("年初折算后数", "CvtFactorEnum4Edit_5", "fi-bcm-common", new Object[0]);
    }

    private static String getPrePeriodSumAmount() {
        return ResManager.loadKDString("上期折算前数", "CvtFactorEnum4Edit_6", "fi-bcm-common", new Object[0]);
    }

    /**
     * Builds a new list on every call, so callers may change it freely. PeriodSumAmount,
     * PeriodYDTSumAmount and PreYDTSumCvtAmount are left out.
     */
    public static List<CvtFactorEnum4Edit> getCurrentUsage(){
        List<CvtFactorEnum4Edit> currentUsage = new ArrayList<>();
        currentUsage.add(CvtFactorEnum4Edit.CurrPeriodSumAmount);
        currentUsage.add(CvtFactorEnum4Edit.PrePeriodSumAmount);
        currentUsage.add(CvtFactorEnum4Edit.PrePeriodSumCvtAmount);
        currentUsage.add(CvtFactorEnum4Edit.BeginYSumAmount);
        currentUsage.add(CvtFactorEnum4Edit.BeginYSumCvtAmount);
        return currentUsage;
    }
}
