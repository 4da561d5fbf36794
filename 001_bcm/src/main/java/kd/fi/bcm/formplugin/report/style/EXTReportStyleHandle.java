package kd.fi.bcm.formplugin.report.style;

public class EXTReportStyleHandle {
}
