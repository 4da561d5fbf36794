/*
 * Translation-formula choices, grouped by two-digit index: 1x, 2x and 3x per the group comments.
 * Each carries a display formula text and a cvtFactor expression prefix. The private getters
 * produce the display text through ResManager.loadKDString. getFormula calls them again on each
 * use rather than returning the text captured at class load. getConvertFormulaByIndex maps an int
 * index back to its constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Description 折算公式
 */
public enum ConvertFormulaEnum {

    /* 余额类 */
    BALANCE1(getBALANCE1(), 11, "CVT(\"cvtfactor@CurrPeriodSumAmount\")*"),

    /* 损益类 */
    PROFITLOSS1(getPROFITLOSS1(), 21, "CVT(\"cvtfactor@PeriodYDTSumAmount\")*"),
    PROFITLOSS2(getPROFITLOSS2(), 22, "CVT(\"cvtfactor@PreYDTSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
    PROFITLOSS3(getPROFITLOSS3(), 23, "CVT(\"cvtfactor@PeriodSumAmount\")*"),

    /* 权益类 */
    RIGHTS1(getRIGHTS1(), 31, "CVT(\"cvtfactor@PrePeriodSumCvtAmount\")+CVT(\"cvtfactor@PeriodSumAmount\")*"),
    RIGHTS2(getRIGHTS2(), 32, "CVT(\"cvtfactor@BeginYSumCvtAmount\")+CVT(\"cvtfactor@PeriodYDTSumAmount\")*");

    /**
     * Loaded once when the enum class initialises. It is read only by getFormula's default branch,
     * which none of the six current indexes reaches.
     */
    private String formula;
    public final int index;
    /**
     * Each prefix ends with "*", so the appended text becomes the right-hand operand of the last
     * multiplication. In RIGHTS1, because * binds tighter than +, that operand multiplies only the
     * PeriodSumAmount term, not the prior-period term.
     */
    public final String cvtFactor;

    ConvertFormulaEnum(String formula, int number, String cvtFactor) {
        this.formula = formula;
        this.index = number;
        this.cvtFactor = cvtFactor;
    }

    public String getFormula() {
        // Reloads the text through the getter that matches index on each call. A new constant with
        // an index not listed here would get its class-load formula instead.
        switch (index) {
            case 11:
                return getBALANCE1();
            case 21:
                return getPROFITLOSS1();
            case 22:
                return getPROFITLOSS2();
            case 23:
                return getPROFITLOSS3();
            case 31:
                return getRIGHTS1();
            case 32:
                return getRIGHTS2();
            default:
                return formula;
        }
    }

    public int getIndex(){
        return index;
    }

    public String getCvtFactor() {
        return cvtFactor;
    }

    /**
     * Scans values() for an equal index. For example, 22 returns PROFITLOSS2, while 12 matches
     * nothing and raises KDBizException with the index formatted into the loaded message.
     */
    public static ConvertFormulaEnum getConvertFormulaByIndex(int index) {
        for (ConvertFormulaEnum convertFormulaEnum : ConvertFormulaEnum.values()) {
            if (convertFormulaEnum.getIndex() == index) return convertFormulaEnum;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("错误的ConvertFormulaEnum索引: %s","ConvertFormulaEnum_6","fi-bcm-common"), index));
    }
    private static String getBALANCE1(){
        return ResManager.loadKDString("折算后金额=折算前数*适用汇率","ConvertFormulaEnum_0","fi-bcm-common");
    }
    private static String getPROFITLOSS1(){
        return ResManager.loadKDString("折算后本年累计金额=折算前本年累计数*适用汇率","ConvertFormulaEnum_1","fi-bcm-common");
    }
    private static String getPROFITLOSS2(){
        return ResManager.loadKDString("折算后本年累计金额=上期折算后本年累计数+折算前本期发生数*适用汇率","ConvertFormulaEnum_2","fi-bcm-common");
    }
    private static String getPROFITLOSS3(){
        return ResManager.loadKDString("折算后本期金额=折算前本期发生数*适用汇率","ConvertFormulaEnum_3","fi-bcm-common");
    }
    private static String getRIGHTS1(){
        return ResManager.loadKDString("折算后金额=上期折算后数+折算前本期发生数*适用汇率","ConvertFormulaEnum_4","fi-bcm-common");
    }
    private static String getRIGHTS2(){
        return ResManager.loadKDString("折算后金额=年初折算后数+折算前本年累计数*适用汇率","ConvertFormulaEnum_5","fi-bcm-common");
    }
}
