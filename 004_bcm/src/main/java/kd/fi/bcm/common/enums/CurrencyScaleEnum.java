/*
 * Lists display scales running from ten-thousands down to fifteen decimal places. Each constant
 * holds an upper-case number, a label bridge whose text shows the unit or decimal step, and a
 * value string. The value is a signed decimal-place count: "2" pairs with the 0.01 label, and "-3"
 * with thousands. value(String) maps that string back to a constant by linear scan over all twenty
 * entries.
 */
package kd.fi.bcm.common.enums;

public enum CurrencyScaleEnum {
    TENTHOUSAND("TENTHOUSAND", new MultiLangEnumBridge("万","CurrencyScaleEnum_0","fi-bcm-common"), "-4"),
    THOUSAND("THOUSAND", new MultiLangEnumBridge("千","CurrencyScaleEnum_1","fi-bcm-common"), "-3"),
    HUNDRED("HUNDRED", new MultiLangEnumBridge("百","CurrencyScaleEnum_2","fi-bcm-common"), "-2"),
    TEN("TEN", new MultiLangEnumBridge("十","CurrencyScaleEnum_3","fi-bcm-common"), "-1"),
    ONE("TEN", new MultiLangEnumBridge("个","CurrencyScaleEnum_4","fi-bcm-common"), "0"),
    ONESCALE("ONESCALE", new MultiLangEnumBridge("0.1","CurrencyScaleEnum_5","fi-bcm-common"), "1"),
    TWOSCALE("TWOSCALE", new MultiLangEnumBridge("0.01","CurrencyScaleEnum_6","fi-bcm-common"), "2"),
    THIRDSCALE("THIRDSCALE", new MultiLangEnumBridge("0.001","CurrencyScaleEnum_7","fi-bcm-common"), "3"),
    FOURSCALE("FOURSCALE", new MultiLangEnumBridge("0.0001","CurrencyScaleEnum_8","fi-bcm-common"), "4"),
    FIVESCALE("FIVESCALE", new MultiLangEnumBridge("0.00001","CurrencyScaleEnum_9","fi-bcm-common"), "5"),
    SIXSCALE("SIXSCALE", new MultiLangEnumBridge("0.000001","CurrencyScaleEnum_10","fi-bcm-common"), "6"),
    SEVENSCALE("SEVENSCALE", new MultiLangEnumBridge("0.0000001","CurrencyScaleEnum_11","fi-bcm-common"), "7"),
    EIGHTSCALE("EIGHTSCALE", new MultiLangEnumBridge("0.00000001","CurrencyScaleEnum_12","fi-bcm-common"), "8"),
    NINESCALE("NINESCALE", new MultiLangEnumBridge("0.000000001","CurrencyScaleEnum_13","fi-bcm-common"), "9"),
    TENSCALE("TENSCALE", new MultiLangEnumBridge("0.0000000001","CurrencyScaleEnum_14","fi-bcm-common"), "10"),
    ELEVENSCALE("ELEVENSCALE", new MultiLangEnumBridge("0.00000000001","CurrencyScaleEnum_15","fi-bcm-common"), "11"),
    TWELVESCALE("TWELVESCALE", new MultiLangEnumBridge("0.000000000001","CurrencyScaleEnum_16","fi-bcm-common"), "12"),
    THIRTYSCALE("THIRTYSCALE", new MultiLangEnumBridge("0.0000000000001","CurrencyScaleEnum_17","fi-bcm-common"), "13"),
    FOURTYSCALE("FOURTYSCALE", new MultiLangEnumBridge("0.00000000000001","CurrencyScaleEnum_18","fi-bcm-common"), "14"),
    FIFTYSCALE("FIFTYSCALE", new MultiLangEnumBridge("0.000000000000001","CurrencyScaleEnum_19","fi-bcm-common"), "15");

    /**
     * The only reverse lookup, value(String), keys on value, not on this field.
     */
    public final String number;
    /**
     * The scale factor is 10 raised to minus this number. For example, "-4" gives 10^4 (ten
     * thousand) and "3" gives 0.001. It is stored as text, so callers parse it before doing
     * arithmetic.
     */
    public final String value;
    private MultiLangEnumBridge bridge;

    CurrencyScaleEnum(String number, MultiLangEnumBridge bridge, String value) {
        this.number = number;
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Compares using cs.value.equals(value), so a null or unlisted string such as "16" throws a
     * RuntimeException containing the argument. Matching is on exact text, not numeric value: "+2"
     * or "02" fails even though "2" exists.
     */
    public static CurrencyScaleEnum value(String value) {
        for (CurrencyScaleEnum cs : values()) {
            if (cs.value.equals(value)) return cs;
        }
        throw new RuntimeException(String.format("not fount dataType %s", value));
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

}
