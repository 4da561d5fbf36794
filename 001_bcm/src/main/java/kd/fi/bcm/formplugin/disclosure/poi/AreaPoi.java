/*
 * Renders a stacked area chart into a Word document at the run that holds a template placeholder.
 * bind creates the chart at that run, fills it through createChart, and then clears the
 * placeholder. createChart reads category labels from "x", one Number[] per series from "y" and
 * series names from "legend". It writes categories to data-sheet column 0 and series i to column
 * i+1. PoiHelper applies title, legend, axis and label settings before plot, and gridlines and
 * border after it.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.Grouping;
import org.apache.poi.xddf.usermodel.chart.XDDFAreaChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;

/**
 * 功能描述: 面积图 poi生成
 */
public class AreaPoi extends AbstractPoi {

    /**
     * @param context          RenderContext
     * @param moduleProperties 绑定参数
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // The run returned by getWhere is where the chart is anchored, and it is later removed by
        // clearPlaceholder.
        XWPFRun where = context.getWhere();
        // 创建图模板
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        // 设置图标配置
        createChart(chart, moduleProperties);
        // 清除占位模板
        PoiHelper.clearPlaceholder(context, false);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        // getData returns null when "dataResult.data" is absent, so the next line would throw
        // NullPointerException; callers must always supply data.
        Map<String, Object> dataObject = getData(moduleProperties);
        // These casts need "x" to already be a String[] and "y" a List of Number[]; any other type
        // fails with ClassCastException.
        String[] categories = (String[]) dataObject.get("x");
        List<Number[]> tableData = (List<Number[]>) dataObject.get("y");
        List<String> colorTitles = (List) dataObject.get("legend");
        // 创建图标显示名称
        PoiHelper.createChartTitle(chart, moduleProperties, false);
        // 图例样式
        PoiHelper.setLegendStyle(chart, moduleProperties);
        // 创建底部分类轴
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        // 创建左侧值轴
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        // 设置x轴标签样式
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        // 设置y轴标签样式
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
        //设置y轴最大最小值
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);
        //面积样式
        final XDDFAreaChartData data = (XDDFAreaChartData) chart.createData(ChartTypes.AREA, bottomAxis, leftAxis);
        data.setVaryColors(true);
        // STACKED grouping draws each series on top of the ones before it, so the top edge shows
        // the running total per category.
        data.setGrouping(Grouping.STACKED);
        //设置axis的格式
        PoiHelper.setAxisFormat(chart, moduleProperties);
        //设置axis的标签的角度
        PoiHelper.setAxisTextAngle(chart, moduleProperties);
        //x轴y轴显示或不显示
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);
        // 设置第一行的标题
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        // 设置数据源
        final int rownum = categories.length;
        // rownum sets how many sheet rows the range covers; for example, 4 categories fill rows
        // for column 0 and every series column.
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(categories, PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
        // The loop follows the legend size, so "y" needs at least that many arrays or get(i)
        // throws. Extra arrays are ignored. With two legend entries, series 0 goes to column 1 and
        // series 1 to column 2.
        for (int i = 0; i < colorTitles.size(); i++) {
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(tableData.get(i), PoiHelper.setDataSheetRange(chart, rownum, i + 1), i + 1);
            XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
        }

        // 填充数据标签
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        if (dataFormatVisible) {
            for (int i = 0; i < colorTitles.size(); i++) {
                // Series index i matches the order of addSeries above, and index 0 assumes the
                // area chart is the only one in the plot area.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getAreaChartArray(0).getSerArray(i).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                // Only the value is shown; series and category names are switched off so labels
                // stay short.
                dLbls.addNewShowVal().setVal(true);
            }

        }

        // Plotting pushes the series into the chart XML, so gridline and border styling run
        // afterwards on the finished chart.
        chart.plot(data);
        //设置网格线
        PoiHelper.setGridLine(chart, moduleProperties);
        //图表区域样式
        PoiHelper.setBorder(chart, moduleProperties);
    }

}
