package kd.fi.bcm.formplugin.report.multi;

public class ReportTabModel {
}
