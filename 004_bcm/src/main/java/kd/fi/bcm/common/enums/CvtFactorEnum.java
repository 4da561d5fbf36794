/*
 * Lists currency-conversion factors: amounts before and after conversion for a period position and
 * data source, and the exchange rates they use, each with a localized caption. Every caption comes
 * from a private static loader that passes a Chinese default text, a CvtFactorEnum_n key and the
 * fi-bcm-common group to ResManager.loadKDString. The constructor stores the caption produced
 * while the enum class initializes. getDesc and getName run the loader again by switching on the
 * constant's identifier. getCvtFactorEnumByName turns a text token into a constant, first by exact
 * identifier and then by the longest identifier that begins the text after the first '@'.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant names either an amount or a rate. The last twenty-six constants carry a lowercase
 * pre prefix and pass the same loader as their unprefixed counterparts, so BOYRate and preBOYRate
 * get identical captions and only name() tells them apart. A new constant needs a loader, a new
 * key and a case in getDesc; without a case, getDesc falls back to the caption captured at class
 * initialization.
 */
public enum CvtFactorEnum {
    // 中文：当期(本期)(数据汇总)折算前金额
    PeriodSumAmount(getPeriodSumAmount()),
    // 中文：当期(本期)(数据汇总)折算后金额
    PeriodSumCvtAmount(getPeriodSumCvtAmount()),
    // 中文：当期(本期)(数据输入)折算后金额
    PeriodInputCvtAmount(getPeriodInputCvtAmount()),
    // 中文：当期(期末)(数据输入)折算后金额
    EndPeriodInputCvtAmount(getEndPeriodInputCvtAmount()),
    // 中文：当期(期末)(数据汇总)折算前金额
    EndPeriodSumAmount(getEndPeriodSumAmount()),
    // 中文：上期(期末)(数据汇总)折算后金额
    PreEndPeriodSumCvtAmount(getPreEndPeriodSumCvtAmount()),
    // 中文：上期(期末)(数据汇总)折算前金额
    PreEndPeriodSumAmount(getPreEndPeriodSumAmount()),
    // 中文：上期(年初)(数据汇总)折算后金额
    PreBeginYSumCvtAmount(getPreBeginYSumCvtAmount()),
    // 中文：当期(年初)(数据汇总)折算前金额
    BeginYSumAmount(getBeginYSumAmount()),
    // 中文：当期(年初)(数据汇总)折算后金额
    BeginYSumCvtAmount(getBeginYSumCvtAmount()),
    // 中文：当期(年初结转)(数据汇总)折算后金额
    BflySumCvtAmount(getBflySumCvtAmount()),
    // 中文：当期(本期)(调整)折算后金额
    PeriodAdjCvtAmount(getPeriodAdjCvtAmount()),
    // 中文：当期(本年累计)(数据汇总)折算前金额
    PeriodYDTSumAmount(getPeriodYDTSumAmount()),
    // 中文：当期(本年累计)(数据输入)折算前金额
    PeriodYDTInputAmount(getPeriodYDTInputAmount()),
    // 中文：当期(本年累计)(数据输入)折算后金额
    PeriodYDTInputCvtAmount(getPeriodYDTInputCvtAmount()),
    // 中文：当期(本年累计)(调整)折算前金额
    PeriodYDTAdjAmount(getPeriodYDTAdjAmount()),
    // 中文：当期(本年累计)(数据汇总)折算后金额
    PeriodYDTSumCvtAmount(getPeriodYDTSumCvtAmount()),
    // 中文：上期(本年累计)(数据汇总)折算后金额
    PreYDTSumCvtAmount(getPreYDTSumCvtAmount()),
    // 中文：当期(期初)(数据汇总)折算前金额
    beginPeriodSumAmount(getbeginPeriodSumAmount()),
    // 中文：当期(期初)(数据输入)折算后金额
    beginPeriodInputCvtAmount(getbeginPeriodInputCvtAmount()),
    // 中文：当期(期初)(数据汇总)折算后金额
    beginPeriodSumCvtAmount(getbeginPeriodSumCvtAmount()),
    // 中文：当期适用汇率
    Rate(getRate()),
    // 中文：上期适用汇率
    PreRate(getPreRate()),
    // 中文：上期(本年累计数)折算前金额
    PreYDTAmount(getPreYDTAmount()),
    // 中文：上期(本年累计数)折算后金额
    PreYDTCvtAmount(getPreYDTCvtAmount()),
    // 中文：当期(本年累计数)折算前金额
    PeriodYDTAmount(getPeriodYDTAmount()),
    // 中文：当期(本年累计数)折算后金额
    PeriodYDTCvtAmount(getPeriodYDTCvtAmount()),
    // 中文：当期(本期)金额
    PeriodCurrPeriodAmount(getPeriodCurrPeriodAmount()),
    // 中文：当期(本期)折算后金额
    PeriodCurrPeriodCvtAmount(getPeriodCurrPeriodCvtAmount()),
    // 中文：当期(数据汇总)折算前金额
    CurrPeriodSumAmount(getCurrPeriodSumAmount()),
    // 中文：当期(数据汇总)折算后金额
    CurrPeriodSumCvtAmount(getCurrPeriodSumCvtAmount()),
    // 中文：当期(数据输入)折算后金额
    CurrInputCvtAmount(getCurrInputCvtAmount()),
    // 中文：上期(数据汇总)折算后金额
    PrePeriodSumCvtAmount(getPrePeriodSumCvtAmount()),
    // 中文：上期(数据汇总)折算前金额
    PrePeriodSumAmount(getPrePeriodSumAmount()),
    // 中文：年初汇率
    BOYRate(getBOYRate()),
    // 中文：年初平均汇率
    BOYAverageRate(getBOYAverageRate()),
    // 中文：年初自定义汇率
    BOYUserdefinedRate(getBOYUserdefinedRate()),
    // 中文：期末汇率
    ClosingRate(getClosingRate()),
    // 中文：平均汇率
    AverageRate(getAverageRate()),
    // 中文：自定义汇率
    UserdefinedRate(getUserdefinedRate()),
    // 中文：年初自定义汇率1
    BOYUserdefinedRate1(getBOYUserdefinedRate1()),
    // 中文：自定义汇率1
    UserdefinedRate1(getUserdefinedRate1()),
    // 中文：年初自定义汇率2
    BOYUserdefinedRate2(getBOYUserdefinedRate2()),
    // 中文：自定义汇率2
    UserdefinedRate2(getUserdefinedRate2()),
    // 中文：年初自定义汇率3
    BOYUserdefinedRate3(getBOYUserdefinedRate3()),
    // 中文：自定义汇率3
    UserdefinedRate3(getUserdefinedRate3()),
    // 中文：年初自定义汇率4
    BOYUserdefinedRate4(getBOYUserdefinedRate4()),
    // 中文：自定义汇率4
    UserdefinedRate4(getUserdefinedRate4()),
    // 中文：年初自定义汇率5
    BOYUserdefinedRate5(getBOYUserdefinedRate5()),
    // 中文：自定义汇率5
    UserdefinedRate5(getUserdefinedRate5()),
    // 中文：年初自定义汇率6
    BOYUserdefinedRate6(getBOYUserdefinedRate6()),
    // 中文：自定义汇率6
    UserdefinedRate6(getUserdefinedRate6()),
    // 中文：年初自定义汇率7
    BOYUserdefinedRate7(getBOYUserdefinedRate7()),
    // 中文：自定义汇率7
    UserdefinedRate7(getUserdefinedRate7()),
    // 中文：年初自定义汇率8
    BOYUserdefinedRate8(getBOYUserdefinedRate8()),
    // 中文：自定义汇率8
    UserdefinedRate8(getUserdefinedRate8()),
    // 中文：年初自定义汇率9
    BOYUserdefinedRate9(getBOYUserdefinedRate9()),
    // 中文：自定义汇率9
    UserdefinedRate9(getUserdefinedRate9()),
    // 中文：年初自定义汇率10
    BOYUserdefinedRate10(getBOYUserdefinedRate10()),
    // 中文：自定义汇率10
    UserdefinedRate10(getUserdefinedRate10()),
    // 中文：本期的本年累计数平均汇率
    CurYearAvgRate(getCurYearAvgRate()),
    // 中文：年初汇率
    preBOYRate(getBOYRate()),
    // 中文：年初平均汇率
    preBOYAverageRate(getBOYAverageRate()),
    // 中文：年初自定义汇率
    preBOYUserdefinedRate(getBOYUserdefinedRate()),
    // 中文：期末汇率
    preClosingRate(getClosingRate()),
    // 中文：平均汇率
    preAverageRate(getAverageRate()),
    // 中文：自定义汇率
    preUserdefinedRate(getUserdefinedRate()),
    // 中文：年初自定义汇率1
    preBOYUserdefinedRate1(getBOYUserdefinedRate1()),
    // 中文：自定义汇率1
    preUserdefinedRate1(getUserdefinedRate1()),
    // 中文：年初自定义汇率2
    preBOYUserdefinedRate2(getBOYUserdefinedRate2()),
    // 中文：自定义汇率2
    preUserdefinedRate2(getUserdefinedRate2()),
    // 中文：年初自定义汇率3
    preBOYUserdefinedRate3(getBOYUserdefinedRate3()),
    // 中文：自定义汇率3
    preUserdefinedRate3(getUserdefinedRate3()),
    // 中文：年初自定义汇率4
    preBOYUserdefinedRate4(getBOYUserdefinedRate4()),
    // 中文：自定义汇率4
    preUserdefinedRate4(getUserdefinedRate4()),
    // 中文：年初自定义汇率5
    preBOYUserdefinedRate5(getBOYUserdefinedRate5()),
    // 中文：自定义汇率5
    preUserdefinedRate5(getUserdefinedRate5()),
    // 中文：年初自定义汇率6
    preBOYUserdefinedRate6(getBOYUserdefinedRate6()),
    // 中文：自定义汇率6
    preUserdefinedRate6(getUserdefinedRate6()),
    // 中文：年初自定义汇率7
    preBOYUserdefinedRate7(getBOYUserdefinedRate7()),
    // 中文：自定义汇率7
    preUserdefinedRate7(getUserdefinedRate7()),
    // 中文：年初自定义汇率8
    preBOYUserdefinedRate8(getBOYUserdefinedRate8()),
    // 中文：自定义汇率8
    preUserdefinedRate8(getUserdefinedRate8()),
    // 中文：年初自定义汇率9
    preBOYUserdefinedRate9(getBOYUserdefinedRate9()),
    // 中文：自定义汇率9
    preUserdefinedRate9(getUserdefinedRate9()),
    // 中文：年初自定义汇率10
    preBOYUserdefinedRate10(getBOYUserdefinedRate10()),
    // 中文：自定义汇率10
    preUserdefinedRate10(getUserdefinedRate10());
    /**
     * Caption evaluated once, when the enum class initializes and each constant's loader runs;
     * getDesc returns it only when no switch case matches the constant's identifier.
     */
    private String desc;


    CvtFactorEnum(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the localized caption, not the constant identifier; callers that need the
     * identifier, which getCvtFactorEnumByName compares against, must use name().
     */
    public String getName() {
        return getDesc();
    }

    /**
     * Builds the caption anew on every call by sending the constant's identifier to its loader, so
     * the text is what ResManager returns at call time rather than at class initialization. Each
     * pre-prefixed rate case calls the unprefixed loader, so preClosingRate and ClosingRate both
     * return the CvtFactorEnum_37 text.
     */
    public String getDesc() {
        // The cases compare identifier strings, so renaming a constant without updating its case
        // string sends it to the default branch, which returns the stored desc instead of a fresh
        // lookup.
        switch (this.name()) {
            // The first twenty-one cases cover the amount factors in the order they are declared,
            // each with its own loader and keys 0 to 20.
            case "PeriodSumAmount":
                return getPeriodSumAmount();
            case "PeriodSumCvtAmount":
                return getPeriodSumCvtAmount();
            case "PeriodInputCvtAmount":
                return getPeriodInputCvtAmount();
            case "EndPeriodInputCvtAmount":
                return getEndPeriodInputCvtAmount();
            case "EndPeriodSumAmount":
                return getEndPeriodSumAmount();
            case "PreEndPeriodSumCvtAmount":
                return getPreEndPeriodSumCvtAmount();
            case "PreEndPeriodSumAmount":
                return getPreEndPeriodSumAmount();
            case "PreBeginYSumCvtAmount":
                return getPreBeginYSumCvtAmount();
            case "BeginYSumAmount":
                return getBeginYSumAmount();
            case "BeginYSumCvtAmount":
                return getBeginYSumCvtAmount();
            case "BflySumCvtAmount":
                return getBflySumCvtAmount();
            case "PeriodAdjCvtAmount":
                return getPeriodAdjCvtAmount();
            case "PeriodYDTSumAmount":
                return getPeriodYDTSumAmount();
            case "PeriodYDTInputAmount":
                return getPeriodYDTInputAmount();
            case "PeriodYDTInputCvtAmount":
                return getPeriodYDTInputCvtAmount();
            case "PeriodYDTAdjAmount":
                return getPeriodYDTAdjAmount();
            case "PeriodYDTSumCvtAmount":
                return getPeriodYDTSumCvtAmount();
            case "PreYDTSumCvtAmount":
                return getPreYDTSumCvtAmount();
            case "beginPeriodSumAmount":
                return getbeginPeriodSumAmount();
            case "beginPeriodInputCvtAmount":
                return getbeginPeriodInputCvtAmount();
            case "beginPeriodSumCvtAmount":
                return getbeginPeriodSumCvtAmount();
            case "Rate":
                return getRate();
            // CurYearAvgRate is declared after UserdefinedRate10 but checked here; the order of
            // the string cases does not change the outcome, because every label is distinct.
            case "CurYearAvgRate":
                return getCurYearAvgRate();
            case "PreRate":
                return getPreRate();
            case "PreYDTAmount":
                return getPreYDTAmount();
            case "PreYDTCvtAmount":
                return getPreYDTCvtAmount();
            case "PeriodYDTAmount":
                return getPeriodYDTAmount();
            case "PeriodYDTCvtAmount":
                return getPeriodYDTCvtAmount();
            case "PeriodCurrPeriodAmount":
                return getPeriodCurrPeriodAmount();
            case "PeriodCurrPeriodCvtAmount":
                return getPeriodCurrPeriodCvtAmount();
            case "CurrPeriodSumAmount":
                return getCurrPeriodSumAmount();
            case "CurrPeriodSumCvtAmount":
                return getCurrPeriodSumCvtAmount();
            case "CurrInputCvtAmount":
                return getCurrInputCvtAmount();
            case "PrePeriodSumCvtAmount":
                return getPrePeriodSumCvtAmount();
            case "PrePeriodSumAmount":
                return getPrePeriodSumAmount();
            case "BOYRate":
                return getBOYRate();
            case "BOYAverageRate":
                return getBOYAverageRate();
            case "BOYUserdefinedRate":
                return getBOYUserdefinedRate();
            case "ClosingRate":
                return getClosingRate();
            case "AverageRate":
                return getAverageRate();
            case "UserdefinedRate":
                return getUserdefinedRate();
            case "BOYUserdefinedRate1":
                return getBOYUserdefinedRate1();
            case "UserdefinedRate1":
                return getUserdefinedRate1();
            case "BOYUserdefinedRate2":
                return getBOYUserdefinedRate2();
            case "UserdefinedRate2":
                return getUserdefinedRate2();
            case "BOYUserdefinedRate3":
                return getBOYUserdefinedRate3();
            case "UserdefinedRate3":
                return getUserdefinedRate3();
            case "BOYUserdefinedRate4":
                return getBOYUserdefinedRate4();
            case "UserdefinedRate4":
                return getUserdefinedRate4();
            case "BOYUserdefinedRate5":
                return getBOYUserdefinedRate5();
            case "UserdefinedRate5":
                return getUserdefinedRate5();
            case "BOYUserdefinedRate6":
                return getBOYUserdefinedRate6();
            case "UserdefinedRate6":
                return getUserdefinedRate6();
            case "BOYUserdefinedRate7":
                return getBOYUserdefinedRate7();
            case "UserdefinedRate7":
                return getUserdefinedRate7();
            case "BOYUserdefinedRate8":
                return getBOYUserdefinedRate8();
            case "UserdefinedRate8":
                return getUserdefinedRate8();
            case "BOYUserdefinedRate9":
                return getBOYUserdefinedRate9();
            case "UserdefinedRate9":
                return getUserdefinedRate9();
            case "BOYUserdefinedRate10":
                return getBOYUserdefinedRate10();
            case "UserdefinedRate10":
                return getUserdefinedRate10();
            // From here every case maps a pre-prefixed constant to the same loader as its
            // unprefixed twin, mirroring the constant declarations.
            case "preBOYRate":
                return getBOYRate();
            case "preBOYAverageRate":
                return getBOYAverageRate();
            case "preBOYUserdefinedRate":
                return getBOYUserdefinedRate();
            case "preClosingRate":
                return getClosingRate();
            case "preAverageRate":
                return getAverageRate();
            case "preUserdefinedRate":
                return getUserdefinedRate();
            case "preBOYUserdefinedRate1":
                return getBOYUserdefinedRate1();
            case "preUserdefinedRate1":
                return getUserdefinedRate1();
            case "preBOYUserdefinedRate2":
                return getBOYUserdefinedRate2();
            case "preUserdefinedRate2":
                return getUserdefinedRate2();
            case "preBOYUserdefinedRate3":
                return getBOYUserdefinedRate3();
            case "preUserdefinedRate3":
                return getUserdefinedRate3();
            case "preBOYUserdefinedRate4":
                return getBOYUserdefinedRate4();
            case "preUserdefinedRate4":
                return getUserdefinedRate4();
            case "preBOYUserdefinedRate5":
                return getBOYUserdefinedRate5();
            case "preUserdefinedRate5":
                return getUserdefinedRate5();
            case "preBOYUserdefinedRate6":
                return getBOYUserdefinedRate6();
            case "preUserdefinedRate6":
                return getUserdefinedRate6();
            case "preBOYUserdefinedRate7":
                return getBOYUserdefinedRate7();
            case "preUserdefinedRate7":
                return getUserdefinedRate7();
            case "preBOYUserdefinedRate8":
                return getBOYUserdefinedRate8();
            case "preUserdefinedRate8":
                return getUserdefinedRate8();
            case "preBOYUserdefinedRate9":
                return getBOYUserdefinedRate9();
            case "preUserdefinedRate9":
                return getUserdefinedRate9();
            case "preBOYUserdefinedRate10":
                return getBOYUserdefinedRate10();
            case "preUserdefinedRate10":
                return getUserdefinedRate10();
            // Reached only for an identifier with no case above; returns the caption captured when
            // the class initialized, not a fresh lookup.
            default:
                return desc;
        }

    }

    /**
     * Resolves a factor token in two passes and returns null when neither pass finds a constant.
     * The name must be non-null: a null gets through the first loop, since equals(null) is false
     * for every constant, and then indexOf throws NullPointerException.
     */
    public static CvtFactorEnum getCvtFactorEnumByName(String name) {
        // First pass: an exact, case-sensitive match on the identifier, so PreRate matches but
        // prerate does not and goes on to the prefix pass.
        for (CvtFactorEnum e : CvtFactorEnum.values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        //@xxxxx的处理
        int index = name.indexOf("@");
        // With no '@', index is -1 and substring(0) keeps the whole name, so the prefix pass runs
        // on the full text; ClosingRateX resolves to ClosingRate. Only the first '@' splits, so
        // a@b@Rate leaves b@Rate, which no identifier begins, and the result is null.
        String subname = name.substring(index + 1);
        // This is a prefix test, and the constant with the longest name that begins subname is
        // returned. Shorter names such as Rate or UserdefinedRate are declared before longer names
        // that start with them, so the longest match is kept rather than the first one.
        CvtFactorEnum match = null;
        for (CvtFactorEnum e : CvtFactorEnum.values()) {
            // Example: for X@UserdefinedRate10Y the text after '@' is UserdefinedRate10Y, which
            // begins with UserdefinedRate (15 chars), UserdefinedRate1 (16) and UserdefinedRate10
            // (17); the loop ends holding UserdefinedRate10. Two different identifiers of equal
            // length cannot both begin the same text, so ties never arise.
            if (subname.startsWith(e.name()) && (match == null || e.name().length() > match.name().length())) {
                match = e;
            }
        }
        // match stays null when none of the constants matched, either by exact name or by prefix
        // of the text after the first "@". Callers must handle null.
        return match;
    }

    /**
     * All loaders follow one pattern: Chinese default text, key CvtFactorEnum_n and group
     * fi-bcm-common go to ResManager.loadKDString. The sixty-one loaders use keys 0 to 60 in the
     * order they are declared here. A new loader needs a key of its own, because two loaders
     * sharing a key would load the same resource entry.
     */
    private static String getPeriodSumAmount() {
        return  ResManager.loadKDString("当期[本期][数据汇总]折算前金额","CvtFactorEnum_0","fi-bcm-common");
    }

    /**
     * Same position and source as getPeriodSumAmount; the text differs only in after-conversion
     * (折算后) against before-conversion (折算前), and the key is the next in sequence.
     */
    private static String getPeriodSumCvtAmount() {
        return ResManager.loadKDString("当期[本期][数据汇总]折算后金额","CvtFactorEnum_1","fi-bcm-common");
    }

    private static String getPeriodInputCvtAmount() {
        return ResManager.loadKDString("当期[本期][数据输入]折算后金额","CvtFactorEnum_2","fi-bcm-common");
    }

    private static String getEndPeriodInputCvtAmount() {
        return ResManager.loadKDString("当期[期末][数据输入]折算后金额","CvtFactorEnum_3","fi-bcm-common");
    }

    private static String getEndPeriodSumAmount() {
        return ResManager.loadKDString("当期[期末][数据汇总]折算前金额","CvtFactorEnum_4","fi-bcm-common");
    }

    /**
     * Keys 5 to 7 carry previous-period (上期) captions, while keys 8 to 16 all describe the current
     * period (当期).
     */
    private static String getPreEndPeriodSumCvtAmount() {
        return ResManager.loadKDString("上期[期末][数据汇总]折算后金额","CvtFactorEnum_5","fi-bcm-common");
    }

    private static String getPreEndPeriodSumAmount() {
        return ResManager.loadKDString("上期[期末][数据汇总]折算前金额","CvtFactorEnum_6","fi-bcm-common");
    }

    private static String getPreBeginYSumCvtAmount() {
        return ResManager.loadKDString("上期[年初][数据汇总]折算后金额","CvtFactorEnum_7","fi-bcm-common");
    }

    private static String getBeginYSumAmount() {
        return ResManager.loadKDString("当期[年初][数据汇总]折算前金额","CvtFactorEnum_8","fi-bcm-common");
    }

    private static String getBeginYSumCvtAmount() {
        return ResManager.loadKDString("当期[年初][数据汇总]折算后金额","CvtFactorEnum_9","fi-bcm-common");
    }

    /**
     * Serves BflySumCvtAmount; its text names the beginning-of-year carry-forward position (年初结转),
     * which differs from the beginning-of-year position used by getBeginYSumCvtAmount.
     */
    private static String getBflySumCvtAmount() {
        return ResManager.loadKDString("当期[年初结转][数据汇总]折算后金额","CvtFactorEnum_10","fi-bcm-common");
    }

    private static String getPeriodAdjCvtAmount() {
        return ResManager.loadKDString("当期[本期][调整]折算后金额","CvtFactorEnum_11","fi-bcm-common");
    }

    private static String getPeriodYDTSumAmount() {
        return ResManager.loadKDString("当期[本年累计][数据汇总]折算前金额","CvtFactorEnum_12","fi-bcm-common");
    }

    private static String getPeriodYDTInputAmount() {
        return ResManager.loadKDString("当期[本年累计][数据输入]折算前金额","CvtFactorEnum_13","fi-bcm-common");
    }

    private static String getPeriodYDTInputCvtAmount() {
        return ResManager.loadKDString("当期[本年累计][数据输入]折算后金额","CvtFactorEnum_14","fi-bcm-common");
    }

    private static String getPeriodYDTAdjAmount() {
        return ResManager.loadKDString("当期[本年累计][调整]折算前金额","CvtFactorEnum_15","fi-bcm-common");
    }

    private static String getPeriodYDTSumCvtAmount() {
        return ResManager.loadKDString("当期[本年累计][数据汇总]折算后金额","CvtFactorEnum_16","fi-bcm-common");
    }

    private static String getPreYDTSumCvtAmount() {
        return ResManager.loadKDString("上期[本年累计][数据汇总]折算后金额","CvtFactorEnum_17","fi-bcm-common");
    }

    /**
     * The three begin-period loaders use a lowercase begin after get, mirroring the lowercase
     * constants beginPeriodSumAmount, beginPeriodInputCvtAmount and beginPeriodSumCvtAmount;
     * getDesc calls them by these exact names.
     */
    private static String getbeginPeriodSumAmount() {
        return ResManager.loadKDString("当期[期初][数据汇总]折算前金额","CvtFactorEnum_18","fi-bcm-common");
    }

    private static String getbeginPeriodInputCvtAmount() {
        return ResManager.loadKDString("当期[期初][数据输入]折算后金额","CvtFactorEnum_19","fi-bcm-common");
    }

    private static String getbeginPeriodSumCvtAmount() {
        return ResManager.loadKDString("当期[期初][数据汇总]折算后金额","CvtFactorEnum_20","fi-bcm-common");
    }

    /**
     * Caption for Rate, the rate applied in the current period; only the Rate constant and its
     * case use it, while PreRate has its own loader with key 22.
     */
    private static String getRate() {
        return ResManager.loadKDString("当期适用汇率","CvtFactorEnum_21","fi-bcm-common");
    }

    private static String getPreRate() {
        return ResManager.loadKDString("上期适用汇率","CvtFactorEnum_22","fi-bcm-common");
    }

    /**
     * Loaders with keys 23 to 26 describe year-to-date totals without a data-source qualifier. The
     * loaders with keys 12 to 17 describe year-to-date figures for summary, input or adjustment
     * data.
     */
    private static String getPreYDTAmount() {
        return ResManager.loadKDString("上期[本年累计数]折算前金额","CvtFactorEnum_23","fi-bcm-common");
    }

    private static String getPreYDTCvtAmount() {
        return ResManager.loadKDString("上期[本年累计数]折算后金额","CvtFactorEnum_24","fi-bcm-common");
    }

    private static String getPeriodYDTAmount() {
        return ResManager.loadKDString("当期[本年累计数]折算前金额","CvtFactorEnum_25","fi-bcm-common");
    }

    private static String getPeriodYDTCvtAmount() {
        return ResManager.loadKDString("当期[本年累计数]折算后金额","CvtFactorEnum_26","fi-bcm-common");
    }

    /**
     * Keys 27 to 33 drop one bracketed qualifier: keys 27 and 28 give only the current-period
     * position, and keys 29 to 33 give only the data source.
     */
    private static String getPeriodCurrPeriodAmount() {
        return ResManager.loadKDString("当期[本期]金额","CvtFactorEnum_27","fi-bcm-common");
    }

    private static String getPeriodCurrPeriodCvtAmount() {
        return ResManager.loadKDString("当期[本期]折算后金额","CvtFactorEnum_28","fi-bcm-common");
    }

    private static String getCurrPeriodSumAmount() {
        return ResManager.loadKDString("当期[数据汇总]折算前金额","CvtFactorEnum_29","fi-bcm-common");
    }

    private static String getCurrPeriodSumCvtAmount() {
        return ResManager.loadKDString("当期[数据汇总]折算后金额","CvtFactorEnum_30","fi-bcm-common");
    }

    private static String getCurrInputCvtAmount() {
        return ResManager.loadKDString("当期[数据输入]折算后金额","CvtFactorEnum_31","fi-bcm-common");
    }

    private static String getPrePeriodSumCvtAmount() {
        return ResManager.loadKDString("上期[数据汇总]折算后金额", "CvtFactorEnum_32", "fi-bcm-common");
    }

    private static String getPrePeriodSumAmount() {
        return ResManager.loadKDString("上期[数据汇总]折算前金额","CvtFactorEnum_33","fi-bcm-common");
    }

    /**
     * Each loader from here through getUserdefinedRate10 is shared by two constants, the plain one
     * and its pre-prefixed twin, such as BOYRate and preBOYRate.
     */
    private static String getBOYRate() {
        return  ResManager.loadKDString("年初汇率","CvtFactorEnum_34","fi-bcm-common");
    }

    private static String getBOYAverageRate() {
        return ResManager.loadKDString("年初平均汇率","CvtFactorEnum_35","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate() {
        return ResManager.loadKDString("年初自定义汇率","CvtFactorEnum_36","fi-bcm-common");
    }

    private static String getClosingRate() {
        return ResManager.loadKDString("期末汇率","CvtFactorEnum_37","fi-bcm-common");
    }

    private static String getAverageRate() {
        return ResManager.loadKDString("平均汇率","CvtFactorEnum_38","fi-bcm-common");
    }

    private static String getUserdefinedRate() {
        return ResManager.loadKDString("自定义汇率","CvtFactorEnum_39","fi-bcm-common");
    }

    /**
     * Keys 40 to 59 alternate beginning-of-year and plain custom rates for slots 1 to 10. Slot k
     * uses key 38+2k for the beginning-of-year caption and 39+2k for the plain one; slot 1 gives
     * keys 40 and 41.
     */
    private static String getBOYUserdefinedRate1() {
        return ResManager.loadKDString("年初自定义汇率1","CvtFactorEnum_40","fi-bcm-common");
    }

    private static String getUserdefinedRate1() {
        return ResManager.loadKDString("自定义汇率1","CvtFactorEnum_41","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate2() {
        return ResManager.loadKDString("年初自定义汇率2","CvtFactorEnum_42","fi-bcm-common");
    }

    private static String getUserdefinedRate2() {
        return ResManager.loadKDString("自定义汇率2","CvtFactorEnum_43","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate3() {
        return ResManager.loadKDString("年初自定义汇率3","CvtFactorEnum_44","fi-bcm-common");
    }

    private static String getUserdefinedRate3() {
        return ResManager.loadKDString("自定义汇率3","CvtFactorEnum_45","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate4() {
        return ResManager.loadKDString("年初自定义汇率4","CvtFactorEnum_46","fi-bcm-common");
    }

    private static String getUserdefinedRate4() {
        return ResManager.loadKDString("自定义汇率4","CvtFactorEnum_47","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate5() {
        return ResManager.loadKDString("年初自定义汇率5","CvtFactorEnum_48","fi-bcm-common");
    }

    private static String getUserdefinedRate5() {
        return ResManager.loadKDString("自定义汇率5","CvtFactorEnum_49","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate6() {
        return ResManager.loadKDString("年初自定义汇率6","CvtFactorEnum_50","fi-bcm-common");
    }

    private static String getUserdefinedRate6() {
        return ResManager.loadKDString("自定义汇率6","CvtFactorEnum_51","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate7() {
        return ResManager.loadKDString("年初自定义汇率7","CvtFactorEnum_52","fi-bcm-common");
    }

    private static String getUserdefinedRate7() {
        return ResManager.loadKDString("自定义汇率7","CvtFactorEnum_53","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate8() {
        return ResManager.loadKDString("年初自定义汇率8","CvtFactorEnum_54","fi-bcm-common");
    }

    private static String getUserdefinedRate8() {
        return ResManager.loadKDString("自定义汇率8","CvtFactorEnum_55","fi-bcm-common");
    }

    private static String getBOYUserdefinedRate9() {
        return ResManager.loadKDString("年初自定义汇率9","CvtFactorEnum_56","fi-bcm-common");
    }

    private static String getUserdefinedRate9() {
        return ResManager.loadKDString("自定义汇率9","CvtFactorEnum_57","fi-bcm-common");
    }

    /**
     * Slot 10 follows the same formula, with k = 10 giving key 58 here and key 59 for
     * getUserdefinedRate10.
     */
    private static String getBOYUserdefinedRate10() {
        return ResManager.loadKDString("年初自定义汇率10","CvtFactorEnum_58","fi-bcm-common");
    }

    /**
     * Key 59 is the last of the shared rate keys; preUserdefinedRate10, the final declared
     * constant, also gets its caption from this loader.
     */
    private static String getUserdefinedRate10() {
        return ResManager.loadKDString("自定义汇率10","CvtFactorEnum_59","fi-bcm-common");
    }

    /**
     * Key 60, the highest, goes to CurYearAvgRate. Unlike the loaders from getBOYRate to
     * getUserdefinedRate10, it serves a single constant and has no pre-prefixed twin.
     */
    private static String getCurYearAvgRate() {
        return ResManager.loadKDString("本期的本年累计数平均汇率","CvtFactorEnum_60","fi-bcm-common");
    }
}
