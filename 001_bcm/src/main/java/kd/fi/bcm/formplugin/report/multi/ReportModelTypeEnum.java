/*
 * Names the two sources a report tab's data can come from.
 */
package kd.fi.bcm.formplugin.report.multi;

public enum ReportModelTypeEnum {
    REPORT, TEMPLATE;
}
