package kd.fi.bcm.formplugin.report;

public abstract class CHKMultiTabReportProcessPlugin extends AbstractMultiReportPlugin {
}
