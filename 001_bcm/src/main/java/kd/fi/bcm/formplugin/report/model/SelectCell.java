package kd.fi.bcm.formplugin.report.model;

public class SelectCell {
}
