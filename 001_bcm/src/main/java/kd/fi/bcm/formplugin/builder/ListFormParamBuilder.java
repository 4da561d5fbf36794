package kd.fi.bcm.formplugin.builder;

public class ListFormParamBuilder {
}
