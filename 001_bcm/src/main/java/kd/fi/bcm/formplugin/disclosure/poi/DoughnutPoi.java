/*
 * Renders a single-series doughnut chart into a Word document at a template placeholder run.
 * createChart reads category names from "x" and BigDecimal values from "y", and takes an optional
 * series name from specialMap.detail_name. It builds DoughnutChartData on a doughnut element
 * inserted into the plot area, adds labels and a hole size, and then plots. The chart has no axes,
 * so only border styling is applied.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTHoleSize;

/**
 * 功能描述: 环图 poi生成
 */
public class DoughnutPoi extends AbstractPoi {

    /**
     * @param context          RenderContext
     * @param moduleProperties 绑定参数
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        XWPFRun where = context.getWhere();
        // 创建图模板
        XWPFChart chart = PoiHelper.createChart(where, moduleProperties);
        // 设置图标显示
        createChart(chart, moduleProperties);
        // 清除占位模板
        PoiHelper.clearPlaceholder(context, false);
    }

    public static void createChart(XWPFChart chart, JSONObject moduleProperties) {
        Map<String, Object> dataObject = getData(moduleProperties);
        JSONObject specialMap = getSpecialMap(moduleProperties);

        // Here "x" and "y" are Lists that are turned into arrays. toArray with a BigDecimal[]
        // throws ArrayStoreException if "y" holds any other number type.
        String[] bottomData = ((List<String>) dataObject.get("x")).toArray(new String[0]);
        BigDecimal[] leftData = ((List<BigDecimal>) dataObject.get("y")).toArray(new BigDecimal[0]);
        String yName = null;
        // Without specialMap or detail_name, the series is left untitled.
        if (specialMap != null) {
            yName = (String) specialMap.get("detail_name");
        }
        // 创建图标显示名称
        PoiHelper.createChartTitle(chart, moduleProperties, false);
        //图例样式
        PoiHelper.setLegendStyle(chart, moduleProperties);
        // 设置数据源
        final int rownum = bottomData.length;
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(bottomData, PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
        // Categories go in sheet column 0 and values in column 1, and both cover rownum rows.
        XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(leftData, PoiHelper.setDataSheetRange(chart, rownum, 1), 1);
        // The new doughnut element goes in at plot-area index 0, which is why
        // getDoughnutChartArray(0) below finds it.
        XDDFChartData data = new DoughnutChartData(chart, chart.getCTChart().getPlotArea().insertNewDoughnutChart(0));
        data.setVaryColors(true);
        // 设置第一行的标题
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        XDDFChartData.Series series = data.addSeries(bottomDataSource,leftDataSource);
        if (StringUtils.isNotEmpty(yName)) {
            PoiHelper.setSeriesTitle(chart, series, yName, 1);
        }
        // Doughnut labels read their settings from the "pie" group under dataFormat, not from
        // "y1".
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "pie", "visible", true);
        if (dataFormatVisible) {
            final CTDLbls dLbls = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).getSerArray(0).addNewDLbls();
            PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties,"dataFormat", "pie"));
            String numbertype = DisclosureJsonHelper.getValue(moduleProperties,"dataFormat","pie","numbertype", "1");
            // numbertype "3" shows percentages instead of raw values; any other value, including
            // the default "1", shows raw values.
            if("3".equals(numbertype)){
                dLbls.addNewShowPercent().setVal(true);
                dLbls.addNewShowVal().setVal(false);
            }else{
                dLbls.addNewShowVal().setVal(true);
            }
            PoiHelper.setShowLegendKey(dLbls, moduleProperties, "pie");
            dLbls.addNewShowSerName().setVal(false);
            dLbls.addNewShowCatName().setVal(false);
        }
        CTHoleSize holeSize = chart.getCTChart().getPlotArea().getDoughnutChartArray(0).addNewHoleSize();
        // A hole size of 50 means the inner hole spans half the chart's diameter.
        holeSize.setVal((short) 50);
        //图表区域样式
        PoiHelper.setBorder(chart, moduleProperties);

        // Plot is called after the labels and hole size are set on the XML, so the finished series
        // carries them.
        chart.plot(data);
    }

}
