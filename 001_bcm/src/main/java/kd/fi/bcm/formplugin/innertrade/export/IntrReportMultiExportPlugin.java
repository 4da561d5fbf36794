package kd.fi.bcm.formplugin.innertrade.export;

public class IntrReportMultiExportPlugin {
}
