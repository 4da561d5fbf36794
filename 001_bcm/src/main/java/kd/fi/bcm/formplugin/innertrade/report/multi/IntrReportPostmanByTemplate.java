package kd.fi.bcm.formplugin.innertrade.report.multi;

public class IntrReportPostmanByTemplate {
}
