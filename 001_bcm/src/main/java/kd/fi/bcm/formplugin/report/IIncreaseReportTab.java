package kd.fi.bcm.formplugin.report;

public interface IIncreaseReportTab {
}
