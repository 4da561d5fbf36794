/*
 * Maps the report-type codes "1" to "5" to constants. The two lookups differ only on a miss, where
 * one throws KDBizException and the other returns null.
 */
package kd.fi.bcm.common.enums;

import kd.bos.exception.KDBizException;

/**
 * 报表类型
 */
public enum ReportTypeEnum {

    ORGTABLE("1"),
    ORGCHART("2"),
    YEAR("3"),
    MONTH("4"),
    ALL("5"),
    ;

    private String value;

    ReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ReportTypeEnum getReportTypeEnum(String s) {
        for (ReportTypeEnum type : ReportTypeEnum.values()) {
            // Both lookups call equals on the argument, so a null code throws NullPointerException
            // in either one.
            if (s.equals(type.value)) {
                return type;
            }
        }
        throw new KDBizException("error report type: " + s);
    }

    public static ReportTypeEnum getReportTypeEnumNotThrowEx(String s) {
        for (ReportTypeEnum type : ReportTypeEnum.values()) {
            if (s.equals(type.value)) {
                return type;
            }
        }
        return null;
    }
}
