package kd.fi.bcm.formplugin.excel.dto.adjust;

public class AdjustLogModel {
}
