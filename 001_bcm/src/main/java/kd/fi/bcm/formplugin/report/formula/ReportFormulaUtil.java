package kd.fi.bcm.formplugin.report.formula;

public class ReportFormulaUtil {
}
