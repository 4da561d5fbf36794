/*
 * Lists the detail kinds of a transaction, each stored as a string code from "0" to "2" that
 * getValue returns.
 */
package kd.fi.bcm.common.enums;

/**
 * 交易类型 明细
 * 
 *
 */
public enum DetailTypeEnum {
    /**
     * 其他
     */
    OTHERS("0"),

    /**
     * 成员权限交易
     */
    MEMBERPERM("1"),

    /**
     * 模板下发交易
     */
    TEMPLATEDIS("2");

    public String getValue() {
        return value;
    }

    private String value;

    DetailTypeEnum(String status) {
        this.value = status;
    }

}
