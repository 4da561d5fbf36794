/*
 * Each constant carries its code as a string, readable through the public value field or through
 * getValue().
 */
package kd.fi.bcm.common.enums;

/**
 * How a reconciliation record was created: by reconciliation, or by reconciliation with
 * adjustments.
 */
public enum CheckCreateTypeEnum {

    CHECK_CREATE("1"),

    CHECKADJUST_CREATE("2");

    public final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
