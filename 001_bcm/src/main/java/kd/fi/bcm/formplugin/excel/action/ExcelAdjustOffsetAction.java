package kd.fi.bcm.formplugin.excel.action;

public class ExcelAdjustOffsetAction {
}
