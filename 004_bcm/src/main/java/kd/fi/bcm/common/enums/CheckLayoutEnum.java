/*
 * Two layout constants, each pairing a lowercase number with a string value; no lookup method is
 * provided.
 */
package kd.fi.bcm.common.enums;

public enum CheckLayoutEnum {

    USING("using","1"),
    MULTI("multi","2");

    public final String number;
    public final String value;

    CheckLayoutEnum(String number, String value) {
        this.number = number;
        this.value = value;
    }
}
