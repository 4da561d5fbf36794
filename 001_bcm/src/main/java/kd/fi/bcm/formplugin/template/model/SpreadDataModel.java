package kd.fi.bcm.formplugin.template.model;

public class SpreadDataModel {
}
