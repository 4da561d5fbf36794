/*
 * Builds a single-series pie chart inside a Word document from one module's JSON. bind creates the
 * chart at the placeholder run, fills it through createChart and then clears the placeholder.
 * createChart reads slice names and values as lists, writes them into columns 0 and 1 of the
 * embedded data sheet and adds one series. It then configures data labels from the
 * "dataFormat"/"pie" settings, sets the border and plots the chart.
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
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFPieChartData;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class PiePoi extends AbstractPoi {
    public PiePoi() {
    }

    public static void bind(RenderContext<JSONObject> renderContext, JSONObject module) throws IOException, InvalidFormatException {
        XWPFRun run = renderContext.getWhere();
        XWPFChart chart = PoiHelper.createChart(run, module);
        createChart(chart, module);
        PoiHelper.clearPlaceholder(renderContext, false);
    }

    public static void createChart(XWPFChart chart, JSONObject module) {
        Map<String, Object> dataObject = getData(module);
        JSONObject specialMap = getSpecialMap(module);
        // Unlike the other chart types, "x" and "y" arrive here as lists and are copied into
        // arrays. Slice values are BigDecimal, and each one pairs with the slice name at the same
        // index.
        String[] bottomData = ((List<String>)dataObject.get("x")).toArray(new String[0]);
        BigDecimal[] leftData = ((List<BigDecimal>)dataObject.get("y")).toArray(new BigDecimal[0]);
        String yName = null;
        if (specialMap != null) {
            yName = (String)specialMap.get("detail_name");
        }

        // 创建图标
        PoiHelper.createChartTitle(chart, module, false);
        PoiHelper.setLegendStyle(chart, module);
        int rownum = bottomData.length;

        // A pie chart has no axes, so null is passed for both.
        XDDFPieChartData data = (XDDFPieChartData)chart.createData(ChartTypes.PIE, null, null);
        // Slices of the single series each get their own color.
        data.setVaryColors(true);// 每个数据点标记着不同的颜色
        PoiHelper.setTitleInDataSheet(chart, module.getString("id"), 0);//设置数据标题
        // With no categories, no series or labels are added, but the chart is still titled,
        // bordered and plotted empty.
        if (rownum > 0) {
            XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(bottomData, PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(leftData, PoiHelper.setDataSheetRange(chart, rownum, 1), 1);
            XDDFChartData.Series series = data.addSeries(bottomDataSource, leftDataSource);
            // The series title is written only when the special map supplies a non-empty
            // "detail_name"; otherwise the series stays untitled.
            if (StringUtils.isNotEmpty(yName)) {
                PoiHelper.setSeriesTitle(chart, series, yName, 1);
            }

            boolean dataFormatVisible = DisclosureJsonHelper.getValue(module, "dataFormat", "pie", "visible", true);// 标签显示
            if (dataFormatVisible) {
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getPieChartArray(0).getSerArray(0).addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(module, "dataFormat", "pie"));// 设置数据格式
                String numbertype = DisclosureJsonHelper.getValue(module, "dataFormat", "pie", "numbertype", "1");// 数字类别
                // A number type of "3" switches the labels from raw values to each slice's share
                // of the total, so values 30 and 70 are shown as 30% and 70%. Every other type
                // shows the value itself.
                if ("3".equals(numbertype)) {
                    dLbls.addNewShowPercent().setVal(true);
                    dLbls.addNewShowVal().setVal(false);
                } else {
                    dLbls.addNewShowVal().setVal(true);
                }

                PoiHelper.setShowLegendKey(dLbls, module, "pie");
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                String dataLabel = DisclosureJsonHelper.getValue(module, "dataFormat", "pie", "dataLabel", "0");// 标签位置
                // The default "0" leaves the label position unset; any other non-empty value is
                // parsed as an STDLblPos name.
                if (StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)) {
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));// 显示标签
                }
            }
        }
        // 图形边框
        PoiHelper.setBorder(chart, module);
        chart.plot(data);
    }
}
