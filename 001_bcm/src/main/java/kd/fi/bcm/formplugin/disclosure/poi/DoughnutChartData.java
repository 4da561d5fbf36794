/*
 * Wraps a CTDoughnutChart node already placed in an XDDFChart as XDDF doughnut data by handing
 * both to the inherited constructor, so series can then be added through XDDF.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFDoughnutChartData;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDoughnutChart;

/**
 * Doughnut chart data over a doughnut node inserted by the caller (the POI constructor is not public).
 */
public class DoughnutChartData extends XDDFDoughnutChartData {

    public DoughnutChartData(XDDFChart chart, CTDoughnutChart doughnutChart) {
        super(chart, doughnutChart);
    }
}
