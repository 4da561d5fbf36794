/*
 * Builds a combined column-and-line chart inside a Word document from one module's JSON. bind
 * takes the run at the template placeholder, has PoiHelper create a chart there, fills it through
 * createChart and then clears the placeholder. createChart reads category labels, the column
 * series and optional line series from the module data, and writes each series into its own column
 * of the chart's embedded data sheet. Columns are plotted against the left value axis and lines
 * against a right value axis, and both groups share one category axis. Styling from the module
 * JSON is applied last, after both groups are plotted.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class LineColumnarPoi extends AbstractPoi {

    /**
     * The chart must exist at the placeholder run before createChart fills it, and the placeholder
     * is cleared only once the chart is complete.
     */
    public static void bind(RenderContext<JSONObject> renderContext, JSONObject module) throws IOException, InvalidFormatException {
        XWPFRun run = renderContext.getWhere();
        XWPFChart chart = PoiHelper.createChart(run, module);
        createChart(chart, module);
        PoiHelper.clearPlaceholder(renderContext, false);
    }

    /**
     * The data map must hold "x" as a String array of category labels, and "columnar_y" and
     * "line_y" as lists holding one Number array per series. "columnar_legend" and "line_legend"
     * hold the series names, matched to the series by list index.
     */
    public static void createChart(XWPFChart chart, JSONObject module) {
        Map<String, Object> dataObject = getData(module);
        List<String> details = (List<String>) dataObject.get("columnar_legend");// 主轴系列属性
        List<String> rightTitle = (List<String>) dataObject.get("line_legend");// 副轴系列属性
        String[] categories = (String[]) (dataObject.get("x"));
        List<Number[]> leftData = (List<Number[]>) (dataObject.get("columnar_y"));// 主轴
        List<Number[]> rightData = (List<Number[]>) (dataObject.get("line_y"));// 副轴

        // 创建图标
        BarGrouping barGrouping = BarGrouping.CLUSTERED;// 柱状图系列分组方式
        BarDirection barDirection = BarDirection.COL;// 柱状图方向
        String moduleType = module.getString("type");
        // Grouping already defaults to clustered, so only the stacked type changes it, and any
        // other module type also yields clustered columns.
        if (ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {// 簇状柱形图
            barGrouping = BarGrouping.CLUSTERED;
        } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)) {// 堆积柱形图
            barGrouping = BarGrouping.STACKED;
        }
        PoiHelper.createChartTitle(chart, module, false);
        // The module id goes to column 0 of the data sheet, the same column the category labels
        // fill on the next lines.
        PoiHelper.setTitleInDataSheet(chart, module.getString("id"), 0);// 创建标题
        int numOfPoints = categories.length;
        // Every series range below uses this same point count, so one category maps to one row
        // across all sheet columns.
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(categories, PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);// 创建原始数据
        // 创建x轴
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.TOP);
        // 创建y轴,左轴
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        // 字体样式
        PoiHelper.setXAxisTitleFontSize(bottomAxis, module);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", module);
        PoiHelper.setYAxisMinAndMax(leftAxis,"y1",module);
        // 坐标轴交叉点
        leftAxis.crossAxis(bottomAxis);
        bottomAxis.crossAxis(leftAxis);
        // 坐标轴交叉点位置
        leftAxis.setCrosses(AxisCrosses.MIN);
        // MIN makes the left axis cross the category axis at its start. BETWEEN makes the axis
        // cross between categories, so each column sits inside its category slot rather than on a
        // tick mark.
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        // 数据格式
        PoiHelper.setAxisFormat(chart, DisclosureJsonHelper.getJsonObject(module, "axis", "y1"));
        //主轴形状
        CTPlotArea plotArea = chart.getCTChart().getPlotArea();
        XDDFChartData barData = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
        int seriesIndex;
        for (seriesIndex = 0; seriesIndex < leftData.size(); ++seriesIndex) {
            // Column series i takes sheet column i + 1 for both its values and its title, so three
            // column series fill columns 1, 2 and 3.
            XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(leftData.get(seriesIndex), PoiHelper.setDataSheetRange(chart, numOfPoints, seriesIndex + 1), seriesIndex + 1);
            XDDFChartData.Series series = barData.addSeries(categoriesData, dataSource);
            PoiHelper.setSeriesTitle(chart, series, details.get(seriesIndex), seriesIndex + 1);
        }
        ((XDDFBarChartData)barData).setBarDirection(barDirection);
        ((XDDFBarChartData)barData).setBarGrouping(barGrouping);
        // The overlap is set on the raw XML of bar group 0, which is the only bar group this
        // method creates. With 100, stacked segments sit exactly on top of each other; with -20,
        // clustered columns in one category are drawn with a small gap between them.
        plotArea.getBarChartArray(0).addNewOverlap().setVal((byte)(barGrouping == org.apache.poi.xddf.usermodel.chart.BarGrouping.STACKED ? 100 : -20));
        // 数据格式
        PoiHelper.setAxisFormat(chart, DisclosureJsonHelper.getJsonObject(module, "dataFormat", "y1"));
        // 数值
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(module, "dataFormat", "y1", "visible", true);
        // The default "0" means no explicit label position is set. Any other non-empty value is
        // passed to STDLblPos as a position name.
        String dataLabel = DisclosureJsonHelper.getValue(module, "dataFormat", "y1", "dataLabel", "0");
        if (dataFormatVisible) {
            for (seriesIndex = 0; seriesIndex < details.size(); ++seriesIndex) {
                // Series are reached by index in the XML, one per legend name, so the series must
                // already have been added by the loop above.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(seriesIndex).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(module, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, module, "y1");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                dLbls.addNewShowVal().setVal(true);
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }
        // 图形
        chart.plot(barData);

        // This stays null when there is no line data, and setAxisVisible receives it that way.
        XDDFValueAxis rightAxis = null;
        // 副轴设置
        if (rightData != null && rightData.size() > 0) {
            // The secondary axis and the line group are built only when line data is non-empty;
            // otherwise the chart keeps just the columns and the left axis.
            rightAxis = chart.createValueAxis(AxisPosition.RIGHT);// 右轴
            PoiHelper.setYAxisTitleFontSize(rightAxis, "y2",module);
            PoiHelper.setYAxisMinAndMax(rightAxis,"y2",module);
            // 坐标轴交叉点位置
            rightAxis.setCrosses(AxisCrosses.MAX);
            rightAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
            // 坐标轴交叉点
            rightAxis.crossAxis(bottomAxis);
            bottomAxis.crossAxis(rightAxis);
            XDDFChartData lineData = chart.createData(ChartTypes.LINE, bottomAxis, rightAxis);
            for (seriesIndex = 0; seriesIndex < rightData.size(); ++seriesIndex) {
                // Line series start after the columns the bar series used, so the sheet columns
                // for bars and lines do not overlap when both are present.
                int lineColumn = leftData.size() + seriesIndex + 1;
                // For example, with 2 column series and 3 line series, the lines use sheet columns
                // 3, 4 and 5, and each title is written to the same column as its values.
                XDDFNumericalDataSource<Number> dataSource = XDDFDataSourcesFactory.fromArray(rightData.get(seriesIndex), PoiHelper.setDataSheetRange(chart, numOfPoints, lineColumn), lineColumn);
                XDDFLineChartData.Series series = (XDDFLineChartData.Series)lineData.addSeries(categoriesData, dataSource);
                PoiHelper.setSeriesTitle(chart, series, rightTitle.get(seriesIndex), lineColumn);
                series.setMarkerStyle(MarkerStyle.NONE);
            }
            boolean dataFormatVisible2 = DisclosureJsonHelper.getValue(module, "dataFormat", "y2", "visible", true);
            String dataLabel2 = DisclosureJsonHelper.getValue(module, "dataFormat", "y2", "dataLabel", "0");
            if (dataFormatVisible2) {
                for (seriesIndex = 0; seriesIndex < rightTitle.size(); ++seriesIndex) {
                    // Line group 0 is the single line group created above, and its series follow
                    // the same order as rightTitle.
                    CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(seriesIndex).addNewDLbls();
                    PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(module, "dataFormat", "y2"));
                    dLbls.addNewShowSerName().setVal(false);
                    dLbls.addNewShowCatName().setVal(false);
                    dLbls.addNewShowVal().setVal(true);
                    PoiHelper.setShowLegendKey(dLbls, module, "y2");
                    if (StringUtils.isNotEmpty(dataLabel2) && !"0".equals(dataLabel2)) {
                        dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel2));
                    }
                }
            }
            chart.plot(lineData);
        }

        // 网格线
        PoiHelper.setGridLine(chart, module);
        // 图形边框
        PoiHelper.setBorder(chart, module);

        // 坐标轴设置
        PoiHelper.setAxisFormat(chart,module);
        PoiHelper.setAxisTextAngle(chart,module);
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, rightAxis,module);

        // 坐标轴图例设置
        PoiHelper.setLegendStyle(chart, module);
    }


}
