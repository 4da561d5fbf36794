/*
 * Maps month numbers 1–12 to localized month text, keeps English ordinal suffixes, and builds
 * month or month-plus-day labels for periods. Lookups scan the constants by index through
 * getValueByIndex, which falls back to Day_More. getTranslation reloads month text from the
 * resource bundle on each call, so the result follows the language current at the call.
 * getMouthDayByIndex adds a day number, with a trailing day character only under zh_CN or zh_TW.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * description: 用于英文环境下周期的翻译
 */
public enum PeriodLangENEnum {
    /**
     * Each month text here is loaded once, when the class is loaded, in the language active at
     * that moment. getTranslation loads months 1–12 again on every call, so this stored month text
     * is not read.
     */
    M_M01(1, ResManager.loadKDString("1月", "PeriodLangENEnum_1", "fi-bcm-common")),
    M_M02(2, ResManager.loadKDString("2月", "PeriodLangENEnum_2", "fi-bcm-common")),
    M_M03(3, ResManager.loadKDString("3月", "PeriodLangENEnum_3", "fi-bcm-common")),
    M_M04(4, ResManager.loadKDString("4月", "PeriodLangENEnum_4", "fi-bcm-common")),
    M_M05(5, ResManager.loadKDString("5月", "PeriodLangENEnum_5", "fi-bcm-common")),
    M_M06(6, ResManager.loadKDString("6月", "PeriodLangENEnum_6", "fi-bcm-common")),
    M_M07(7, ResManager.loadKDString("7月", "PeriodLangENEnum_7", "fi-bcm-common")),
    M_M08(8, ResManager.loadKDString("8月", "PeriodLangENEnum_8", "fi-bcm-common")),
    M_M09(9, ResManager.loadKDString("9月", "PeriodLangENEnum_9", "fi-bcm-common")),
    M_M10(10, ResManager.loadKDString("10月", "PeriodLangENEnum_10", "fi-bcm-common")),
    M_M11(11, ResManager.loadKDString("11月", "PeriodLangENEnum_11", "fi-bcm-common")),
    M_M12(12, ResManager.loadKDString("12月", "PeriodLangENEnum_12", "fi-bcm-common")),
    /**
     * The suffix entries use indices 13–15, not day numbers, so getMouthByIndex(13) returns "st"
     * rather than a month.
     */
    Day_01(13, "st"),
    Day_02(14, "nd"),
    Day_03(15, "rd"),
    /**
     * Only a lookup for index -1 matches Day_More directly, but it is also returned for any index
     * or text that matches nothing.
     */
    Day_More(-1, "th");

    /**
     * Holds 1–12 for months, 13–15 for the first three suffixes and -1 for the catch-all; every
     * lookup compares against this value.
     */
    private int index;
    //月或者天的序号转换等翻译
    private String translation;

    /**
     * constructor.
     *
     * @param index translation index
     * @param translation 月份名称或日期后缀的翻译
     */
    PeriodLangENEnum(int index, String translation) {
        this.index = index;
        this.translation = translation;
    }

    /**
     * 根据序号获取翻译后的月份名称
     */
    public static String getMouthByIndex(int mouth){
        return getValueByIndex(mouth).getTranslation();
    }

    /**
     * 根据序号获取翻译后的月份名称+天数名称
     */
    public static String getMouthDayByIndex(int mouth, int day){
        // Example: month 3, day 5 gives the month-3 text, a space, then "5", followed by the day
        // character only in Chinese. The day is always printed as a plain number, with no ordinal
        // suffix.
        boolean needTranslation = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
        String daytranslation = needTranslation ? "" : "日"; // 非中文环境不追加“日”
       return getValueByIndex(mouth).getTranslation() + " "+ day + daytranslation;
    }

    private static PeriodLangENEnum getValueByIndex(int index){
        // Scans in declaration order and returns the first constant whose index equals the
        // argument. For example, 0 or 20 match nothing and give Day_More, so getMouthByIndex(20)
        // returns "th".
        for (PeriodLangENEnum value : values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        //未匹配时默认使用th
        return Day_More;
    }

    public int getIndex() {
        return index;
    }

    public String getTranslation() {
        // Indices 1–12 load the month text anew on each call, while the suffix constants and
        // Day_More fall through to their stored text.
        switch (index){
            case 1: return ResManager.loadKDString("1月", "PeriodLangENEnum_1", "fi-bcm-common");
            case 2: return ResManager.loadKDString("2月", "PeriodLangENEnum_2", "fi-bcm-common");
            case 3: return ResManager.loadKDString("3月", "PeriodLangENEnum_3", "fi-bcm-common");
            case 4: return ResManager.loadKDString("4月", "PeriodLangENEnum_4", "fi-bcm-common");
            case 5: return ResManager.loadKDString("5月", "PeriodLangENEnum_5", "fi-bcm-common");
            case 6: return ResManager.loadKDString("6月", "PeriodLangENEnum_6", "fi-bcm-common");
            case 7: return ResManager.loadKDString("7月", "PeriodLangENEnum_7", "fi-bcm-common");
            case 8: return ResManager.loadKDString("8月", "PeriodLangENEnum_8", "fi-bcm-common");
            case 9: return ResManager.loadKDString("9月", "PeriodLangENEnum_9", "fi-bcm-common");
            case 10: return ResManager.loadKDString("10月", "PeriodLangENEnum_10", "fi-bcm-common");
            case 11: return ResManager.loadKDString("11月", "PeriodLangENEnum_11", "fi-bcm-common");
            case 12: return ResManager.loadKDString("12月", "PeriodLangENEnum_12", "fi-bcm-common");
            default: return translation;

        }
    }

    /**
     * 根据翻译文本获取对应的枚举
     */
    public static PeriodLangENEnum getValueByMonth(String mouth){
        // This compares against the text loaded in the current language; text that matches
        // nothing returns Day_More.
        for (PeriodLangENEnum value : values()) {
            // Month constants are compared by freshly loaded text and suffixes by stored text, so
            // "rd" returns Day_03. A null argument equals nothing and gives Day_More.
            if(value.getTranslation().equals(mouth)){
                return value;
            }
        }
        return Day_More;
    }


}
