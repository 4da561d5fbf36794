package kd.fi.bcm.formplugin.report.extreport;

public class ExtReportViewHandle {
}
