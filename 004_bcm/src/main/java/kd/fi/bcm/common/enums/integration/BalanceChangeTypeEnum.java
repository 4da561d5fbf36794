/*
 * Names six balance change types, each with a lowercase string number, an int value from 1 to 6
 * and a localized label. The label is loaded from a resource key once, while the enum initializes,
 * and kept in name for the deprecated getName(); getName(String) instead reloads the label on
 * every call through the same private loaders.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum BalanceChangeTypeEnum {

    /**
     * The constructor arguments call the static loaders during class initialization, so the stored
     * name is fixed when the enum is first used, and later calls of the deprecated getName()
     * return that same string.
     */
    BeginBalance("beginbalance", 1, getBeginBalance()),
    Year("year", 2, getYear()),
    EndBalance("endbalance", 3, getEndBalance()),
    YearPnl("yearpnl", 4, getYearpnl()),
    MonthPnl("monthpnl", 5, getMonthpnl()),
    Period("period", 6, getPeriod()),
    ;

    private String number;

    private int value;

    private String name;

    BalanceChangeTypeEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    /**
     * 已废弃，请使用 getName(String number)
     */
    @Deprecated
    public String getName() {
        return name;
    }

    /**
     * Each loader pairs a default text with a key in fi-bcm-common; keys _0 to _5 follow the
     * declaration order of the constants, not the order of these methods.
     */
    private static String getEndBalance() {
        return ResManager.loadKDString("期末余额","BalanceChangeTypeEnum_2","fi-bcm-common",new Object[0]);
    }

    private static String getBeginBalance() {
        return ResManager.loadKDString("初始余额","BalanceChangeTypeEnum_0","fi-bcm-common",new Object[0]);
    }

    /**
     * 本年累计
     */
    private static String getYear() {
        return ResManager.loadKDString("本年累计","BalanceChangeTypeEnum_1","fi-bcm-common",new Object[0]);
    }

    private static String getYearpnl() {
        return ResManager.loadKDString("本年损益发生额","BalanceChangeTypeEnum_3","fi-bcm-common",new Object[0]);
    }

    private static String getPeriod() {
        return ResManager.loadKDString("本期","BalanceChangeTypeEnum_5","fi-bcm-common",new Object[0]);
    }

    private static String getMonthpnl() {
        return ResManager.loadKDString("本期损益发生额","BalanceChangeTypeEnum_4","fi-bcm-common",new Object[0]);
    }

    /**
     * Works only from the argument and ignores the instance. An unknown string gives null, and a
     * null argument throws NullPointerException from the string switch. "monthpnl" maps to
     * getMonthpnl and "period" to getPeriod, the same labels the deprecated getName() of those
     * constants holds.
     */
    public String getName(String number) {
        switch (number) {
            case "beginbalance":
                return getBeginBalance();
            case "year":
                return getYear();
            case "endbalance":
                return getEndBalance();
            case "yearpnl":
                return getYearpnl();
            case "monthpnl" :
                return getMonthpnl();
            case "period" :
                return getPeriod();
            default:
                return null;
        }
    }

}
