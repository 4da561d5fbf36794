package kd.fi.bcm.formplugin.report.reportversion;

public class ReportVersionDataHandle {
}
