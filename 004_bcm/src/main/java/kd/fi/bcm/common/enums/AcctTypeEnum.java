/*
 * Distinguishes account balance data (code "1") from cash flow data (code "2"), each with a fixed
 * name and display text.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 类型：科目余额和现金流量
 *
 */
public enum AcctTypeEnum {

    /**
     * The text arguments are loaded from resources once when the enum class initializes, so
     * getText returns that same string afterward.
     */
    ACCT("ACCT", "1", getAcct()),
    ACCTCF("ACCTCF", "2", getAcctcf());

    public final String name;
    public final String index;
    public final String text;

    AcctTypeEnum(String name, String index, String text) {
        this.name = name;
        this.index = index;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    private static String getAcct() {
        return ResManager.loadKDString("科目余额", "AcctTypeEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getAcctcf() {
        return ResManager.loadKDString("现金流量", "AcctTypeEnum_1", "fi-bcm-common", new Object[0]);
    }

}
