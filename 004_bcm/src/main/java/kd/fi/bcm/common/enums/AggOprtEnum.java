/*
 * Defines aggregation operators, each pairing a symbol stored in name with a numeric code stored
 * in sign and a localized description. Lookups by symbol or by code scan all constants and throw
 * RuntimeException with a localized message naming the unknown input.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 聚合算法
 *
 */
public enum AggOprtEnum {

    /**
     * NONE is built with the SKIP description, but getDescription reloads text by sign and returns
     * its own text for code "6".
     */
    ADD("+", "1", getADD()), SUBSTRACT("-", "2", getSUBSTRACT()), MULTI("*", "3", getMULTI()), DIVIDE("/", "4", getDIVIDE()), SKIP("~", "5", getSKIP()), NONE("^", "6", getSKIP());


    public final String name;
    public final String sign;
    public final String description;

    AggOprtEnum(String name, String sign, String description) {
        this.name = name;
        this.sign = sign;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    /**
     * Parses the code string; for example, DIVIDE gives 4. Every code here is a single digit, so
     * the parse succeeds for all constants.
     */
    public int getIntSign() {
        return Integer.parseInt(sign);
    }

    /**
     * Text is reloaded from resources on each call according to the code; the stored description
     * is returned only for a code outside 1 to 6, which no constant has.
     */
    public String getDescription() {
        switch (sign) {
            case "1":
                return getADD();
            case "2":
                return getSUBSTRACT();
            case "3":
                return getMULTI();
            case "4":
                return getDIVIDE();
            case "5":
                return getSKIP();
            case "6":
                return getNONE();
            default:
                return this.description;
        }
    }

    /**
     * Compares the symbol exactly, so "*" returns MULTI; a null or unknown symbol reaches the
     * exception.
     */
    public static AggOprtEnum getAggOprtEnumByname(String name) {
        for (AggOprtEnum aggOprtEnum : AggOprtEnum.values()) {
            if (aggOprtEnum.getName().equals(name)) {
                return aggOprtEnum;
            }
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("不存在的聚合算法符号 : %s", "AggOprtEnum_5", "fi-bcm-common", new Object[0]), name));
    }

    /**
     * Matches the numeric code string, so "5" returns SKIP; an integer-looking input with spaces
     * or leading zeros does not match.
     */
    public static AggOprtEnum getAggOprtEnumBySign(String sign) {
        for (AggOprtEnum aggOprtEnum : AggOprtEnum.values()) {
            if (aggOprtEnum.getSign().equals(sign)) {
                return aggOprtEnum;
            }
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("不存在的聚合算法符号 : %s", "AggOprtEnum_5", "fi-bcm-common", new Object[0]), sign));
    }

    private static String getADD() {
        return ResManager.loadKDString("加（+）", "AggOprtEnum_6", "fi-bcm-common", new Object[0]);
    }

    private static String getSUBSTRACT() {
        return ResManager.loadKDString("减（-）", "AggOprtEnum_7", "fi-bcm-common", new Object[0]);
    }

    private static String getMULTI() {
        return ResManager.loadKDString("乘（*）", "AggOprtEnum_8", "fi-bcm-common", new Object[0]);
    }

    private static String getDIVIDE() {
        return ResManager.loadKDString("除（/）", "AggOprtEnum_9", "fi-bcm-common", new Object[0]);
    }

    private static String getSKIP() {
        return ResManager.loadKDString("忽略（~）", "AggOprtEnum_10", "fi-bcm-common", new Object[0]);
    }

    private static String getNONE() {
        return ResManager.loadKDString("不参与聚合", "AggOprtEnum_11", "fi-bcm-common", new Object[0]);
    }
}
