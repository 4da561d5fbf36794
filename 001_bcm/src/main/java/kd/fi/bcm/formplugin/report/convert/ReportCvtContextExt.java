package kd.fi.bcm.formplugin.report.convert;

public class ReportCvtContextExt {
}
