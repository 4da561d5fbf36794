package kd.fi.bcm.formplugin.excel.dto;

public class DataCollectTemplate {
}
