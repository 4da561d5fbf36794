package kd.fi.bcm.formplugin.template.multiview;

public class TempFormulaUtil {
}
