/*
 * Maps each application type to a display name, a numeric-string index and an application number,
 * and resolves a constant from either code. The lookups getApplication, getEnumByIndex and
 * getEnumByNumber scan values() in declaration order and fall back to CM rather than returning
 * null. The static predicates group the budget-related types EB, BGMD, BGBD and BGM.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 应用类型对应的编号枚举
 */
public enum ApplicationTypeEnum {


    /**
     * Each constant passes its localized name, an index string and an application number. The
     * indexes are distinct, but PUB reuses RPT's appnum "rpt", so a lookup by number for "rpt"
     * returns RPT because it is declared first.
     */
    CM(ApplicationTypeEnum.getCM(), "1", "cm"), // "合并报表"
    RPT(getRPT(), "2", "rpt"), // "个别报表"
    UNRPT(getUNRPT(), "3", "unrpt"), // "个别报表未完成"
    EB(getEB(), "4", "eb"), // "费用预算"
    PUB(getPUB(), "5", "rpt"), // "个别报表公用"
    IEP(ApplicationTypeEnum.getIEP(), "99", "iep"), // 智能核算
    BGBD(ApplicationTypeEnum.getBGBD(), "9", "bgbd"), // 企业绩效云基础资料
    BGMD(ApplicationTypeEnum.getBGMD(), "7", "bgmd"), // 企业绩效云预算体系
    BGM(ApplicationTypeEnum.getBGM(), "10", "bgm"), // 企业绩效云全面预算
    BGC(ApplicationTypeEnum.getBGC(), "11", "bgc"), // 企业绩效云预算控制
    WF(ApplicationTypeEnum.getWF(), "12", "wftask"), // 工作流
    FAR(ApplicationTypeEnum.getFAR(), "13", "far"), // 绩效分析
    FIDM(ApplicationTypeEnum.getFIDM(), "8", "fidm"),
    DI(ApplicationTypeEnum.getDI(), "14", "di")
    ;

    /**
     * Localized text captured once, when the enum class initializes; getName reloads the text for
     * every index its switch lists.
     */
    public final String name;
    public final String index;
    public final String appnum;

    private ApplicationTypeEnum(String name, String index) {
        this.name = name;
        this.index = index;
        this.appnum = ApplicationTypeEnum.getApplication(index).getAppnum();
    }


    private ApplicationTypeEnum(String name, String index, String appnum) {
        this.name = name;
        this.index = index;
        this.appnum = appnum;
    }

    /**
     * Reloads the text through the matching private helper for each listed index, so the result
     * follows the language in force at call time. DI's index "14" has no case and falls through to
     * the name captured at initialization.
     */
    public String getName() {
        switch (index) {
            case "1":
                return getCM();
            case "2":
                return getRPT();
            case "3":
                return getUNRPT();
            case "4":
                return getEB();
            case "5":
                return getPUB();
            case "99":
                return getIEP();
            case "9":
                return getBGBD();
            case "7":
                return getBGMD();
            case "8":
                return getFIDM();
            case "10":
                return getBGM();
            case "11":
                return getBGC();
            case "12":
                return getWF();
            case "13":
                return getFAR();
        }
        return name;
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /**
     * Returns CM when StringUtils.isEmpty rejects the input or when no constant's index equals it,
     * so callers never get null. For example, "6" matches nothing and yields CM. Behaves the same
     * as getEnumByIndex.
     */
    public static ApplicationTypeEnum getApplication(String application) {
        if (StringUtils.isEmpty(application)) {
            return CM;
        }
        for (ApplicationTypeEnum type : ApplicationTypeEnum.values()) {
            if (application.equals(type.index)) {
                return type;
            }
        }
        return ApplicationTypeEnum.CM;
    }

    /**
     * Matches on appnum instead of index, with the same CM fallback. The first match in
     * declaration order wins, so "rpt" gives RPT, never PUB, and an unknown value such as "xyz"
     * gives CM.
     */
    public static ApplicationTypeEnum getEnumByNumber(String appNum) {
        if (StringUtils.isEmpty(appNum)) {
            return CM;
        }
        for (ApplicationTypeEnum type : ApplicationTypeEnum.values()) {
            if (appNum.equals(type.appnum)) {
                return type;
            }
        }
        return ApplicationTypeEnum.CM;
    }

    public static ApplicationTypeEnum getEnumByIndex(String index) {
        if (StringUtils.isEmpty(index)) {
            return CM;
        }
        for (ApplicationTypeEnum type : ApplicationTypeEnum.values()) {
            if (index.equals(type.index)) {
                return type;
            }
        }
        return ApplicationTypeEnum.CM;
    }

    /**
     * Calls equals on the constant's index, so a null report type returns false rather than
     * throwing; only the indexes "4", "7", "9" and "10" return true.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGM(String reporttype) {
        if (EB.index.equals(reporttype) || BGMD.index.equals(reporttype) || BGBD.index.equals(reporttype) || BGM.index.equals(reporttype)) {
            return true;
        }
        return false;
    }
    /**
     * Same test on application numbers: only "eb", "bgmd", "bgbd" and "bgm" return true, and null
     * gives false.
     */
    public static boolean isEBOrBGMDOrBGBDOrBGMByApp(String appnum) {
        if (EB.appnum.equals(appnum) || BGMD.appnum.equals(appnum) || BGBD.appnum.equals(appnum) || BGM.appnum.equals(appnum)) {
            return true;
        }
        return false;
    }
    public static boolean isEBOrBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        if (EB == app || BGMD == app || BGBD == app || BGM == app) {
            return true;
        }
        return false;
    }
    /**
     * Identity check like the one above, but without EB.
     */
    public static boolean isBGMDOrBGBDOrBGM(ApplicationTypeEnum app) {
        if ( BGMD == app || BGBD == app || BGM == app) {
            return true;
        }
        return false;
    }


    public static boolean isFIDM(ApplicationTypeEnum app) {
        if ( FIDM == app ) {
            return true;
        }
        return false;
    }

    public static boolean isFAR(ApplicationTypeEnum app) {
        if ( FAR == app ) {
            return true;
        }
        return false;
    }

    public static boolean isEB(ApplicationTypeEnum app) {
        if ( EB == app ) {
            return true;
        }
        return false;
    }

    /**
     * Each private helper resolves one display text through ResManager, passing the Chinese
     * literal, its own resource key and the fi-bcm-common project.
     */
    private static String getCM() {
        return ResManager.loadKDString("合并报表", "ApplicationTypeEnum_0", "fi-bcm-common");
    }

    private static String getRPT() {
        return ResManager.loadKDString("个别报表", "ApplicationTypeEnum_1", "fi-bcm-common");
    }

    private static String getUNRPT() {
        return ResManager.loadKDString("个别报表未完成", "ApplicationTypeEnum_2", "fi-bcm-common");
    }

    private static String getEB() {
        return ResManager.loadKDString("费用预算", "ApplicationTypeEnum_3", "fi-bcm-common");
    }

    private static String getPUB() {
        return ResManager.loadKDString("个别报表公用", "ApplicationTypeEnum_4", "fi-bcm-common");
    }

    private static String getIEP() {
        return ResManager.loadKDString("智能核算", "ApplicationTypeEnum_5", "fi-bcm-common");
    }

    private static String getBGBD() {
        return ResManager.loadKDString("企业绩效云基础资料", "ApplicationTypeEnum_6", "fi-bcm-common");
    }

    private static String getFIDM() {
        return ResManager.loadKDString("披露管理", "ApplicationTypeEnum_11", "fi-bcm-common");
    }

    private static String getDI() {
        return ResManager.loadKDString("集成管理", "ApplicationTypeEnum_11", "fi-bcm-common");
    }

    private static String getFAR() {
        return ResManager.loadKDString("绩效分析", "ApplicationTypeEnum_13", "fi-bcm-common");
    }

    private static String getBGMD() {
        return ResManager.loadKDString("企业绩效云预算体系", "ApplicationTypeEnum_7", "fi-bcm-common");
    }

    private static String getBGM() {
        return ResManager.loadKDString("企业绩效云全面预算", "ApplicationTypeEnum_8", "fi-bcm-common");
    }

    private static String getBGC() {
        return ResManager.loadKDString("企业绩效云预算控制", "ApplicationTypeEnum_9", "fi-bcm-common");
    }

    private static String getWF() {
        return ResManager.loadKDString("工作流", "ApplicationTypeEnum_10", "fi-bcm-common");
    }
}
