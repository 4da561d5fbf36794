/*
 * Check record types, each pairing a snake_case number with a string value. The values run "0" to
 * "5" in declaration order, so ordinal() equals the parsed value for every constant.
 */
package kd.fi.bcm.common.enums;

/**
 * @Description 检查记录类型
 */
public enum CheckRecordTypeEnum {

    NORMAL("normal", "0"),
    SAME_ACCOUNT_DC("same_account_dc", "1"),
    SAME_AMOUNT_SIGN("same_amount_sign", "2"),
    SINGLE_DATA("single_data", "3"),
    AFTER_SINGLE_DATA("after_single_data", "4"),
    MULTIPLE_TYPE("multiple_type","5");

    public final String number;

    public final String value;

    CheckRecordTypeEnum(String number, String value) {
        this.number = number;
        this.value = value;
    }
}
