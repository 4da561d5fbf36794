package kd.fi.bcm.formplugin.analysishelper;

public class AnalysisPageServiceHelper {
}
