package kd.fi.bcm.formplugin.report.postman;

public class ReportPostmanFactory {
}
