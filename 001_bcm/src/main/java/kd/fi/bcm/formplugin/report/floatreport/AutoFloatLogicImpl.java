package kd.fi.bcm.formplugin.report.floatreport;

public class AutoFloatLogicImpl {
}
