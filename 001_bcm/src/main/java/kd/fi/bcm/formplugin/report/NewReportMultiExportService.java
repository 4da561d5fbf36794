package kd.fi.bcm.formplugin.report;

public class NewReportMultiExportService {
}
