/*
 * Import modes, each carrying a string code from "1" to "3"; no lookup maps a code back to its
 * constant.
 */
package kd.fi.bcm.common.enums.rule;

public enum BizRuleImportTypeEnum {
    OVERRIDE("1"),UPDATE("2"),NEW("3");

    private final String code;

    BizRuleImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
