/*
 * Pairs the prior year and the current year with index strings "0" and "1", and offers localized
 * labels for both.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description
 * 当年、上年
 *
 */

public enum FyEnum {

    PRE("上年", "0"),
    CURRENT("当年", "1");

    public final String name;
    public final String index;

    FyEnum(String name, String index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns the stored name whose index matches, so "0" gives the prior-year name. Any other
     * index falls back to the current-year name, and a null index throws because equals is called
     * on it.
     */
    public static String getValue(String index) {
        FyEnum[] ft = values();
        for (FyEnum t : ft) {
            if (index.equals(t.getIndex())) {
                return t.getName();
            }
        }
        return CURRENT.getName();
    }
    /**
     * Unlike getName, which returns the fixed text held in the constant, these getters load the
     * label through ResManager.
     */
    public static String getLastYearStr(){
        return ResManager.loadKDString("上年","FyEnum_0","fi-bcm-common",new Object[0]);
    }

    public static String getCurrentYearStr(){
        return ResManager.loadKDString("当年","FyEnum_1", "fi-bcm-common",new Object[0]);
    }


}
