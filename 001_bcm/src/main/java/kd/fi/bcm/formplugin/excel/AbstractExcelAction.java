package kd.fi.bcm.formplugin.excel;

public abstract class AbstractExcelAction {
}
