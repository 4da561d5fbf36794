/*
 * Key names used when building ECharts option JSON: data, series, both axes, name and type.
 */
package kd.fi.bcm.business.faranalysis;

public interface EchartsConstant {
    String DATA ="data";
    String SERIES = "series";
    String X_AXIS = "xAxis";
    String Y_AXIS = "yAxis";
    String NAME = "name";
    String TYPE = "type";
}
