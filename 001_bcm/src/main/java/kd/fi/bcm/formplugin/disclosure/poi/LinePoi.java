/*
 * Builds a plain line chart inside a Word document from one module's JSON. bind creates the chart
 * at the placeholder run, fills it through createChart and then clears the placeholder.
 * createChart first checks that the series data matches the legend and category counts. It then
 * sets up one category axis and one value axis, writes the categories and each series into columns
 * of the embedded data sheet, adds data labels from the "dataFormat"/"y1" settings and plots the
 * result.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

public class LinePoi extends AbstractPoi {
    public LinePoi() {
    }

    public static void bind(RenderContext<JSONObject> renderContext, JSONObject module) throws IOException, InvalidFormatException {
        XWPFRun run = renderContext.getWhere();
        XWPFChart chart = PoiHelper.createChart(run, module);
        createChart(chart, module);
        PoiHelper.clearPlaceholder(renderContext, false);
    }

    /**
     * The data map must hold "x" as a String array, "y" as a list holding one Number array per
     * line, and "legend" as one name per line.
     */
    public static void createChart(XWPFChart chart, JSONObject module) {
        Map<String, Object> dataObject = getData(module);
        String[] categories = (String[])(dataObject.get("x"));
        List<Number[]> tableData = (List)dataObject.get("y");
        List<String> colorTitles = (List)dataObject.get("legend");
        // Each line needs exactly one legend name; with 3 arrays and 2 names, the method throws
        // before anything is drawn.
        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。", "FidmCalculate_4", "fi-bcm-formplugin", new Object[0]));
        }
        // 每个系列的数据个数必须与分类个数一致
        for (Number[] tableDatum : tableData) {
            // Every line must have one value per category: with 4 categories, an array of 3 or 5
            // values is rejected.
            if (tableDatum.length != categories.length) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和", "FidmCalculate_5", "fi-bcm-formplugin", new Object[0]));
            }
        }
        PoiHelper.createChartTitle(chart, module, false);
        PoiHelper.setLegendStyle(chart, module);
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        // 数据样式
        PoiHelper.setXAxisTitleFontSize(bottomAxis, module);
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", module);
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", module);
        int rownum = categories.length;
        // Category labels fill sheet column 0 over rownum rows, and line i fills column i + 1.
        XDDFCategoryDataSource bottomDataSource = XDDFDataSourcesFactory.fromArray(categories, PoiHelper.setDataSheetRange(chart, rownum, 0), 0);
        XDDFLineChartData data = (XDDFLineChartData)chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
        //设置坐标轴样式
        PoiHelper.setAxisFormat(chart,module);
        // 设置坐标轴角度
        PoiHelper.setAxisTextAngle(chart, module);
        // 设置坐标轴显示/隐藏
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, module);

        // All points of one line keep the same color; series still get distinct colors from each
        // other.
        data.setVaryColors(false);
        PoiHelper.setTitleInDataSheet(chart, module.getString("id"), 0);

        for(int seriesIndex = 0; seriesIndex < colorTitles.size(); ++seriesIndex) {
            // The data sheet range, the column index and the series title all use i + 1, so with
            // two lines the values land in columns 1 and 2.
            XDDFNumericalDataSource<Number> leftDataSource = XDDFDataSourcesFactory.fromArray(tableData.get(seriesIndex), PoiHelper.setDataSheetRange(chart, rownum, seriesIndex + 1), seriesIndex + 1);
            XDDFLineChartData.Series series = (XDDFLineChartData.Series)data.addSeries(bottomDataSource, leftDataSource);
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(seriesIndex), seriesIndex + 1);
            series.setSmooth(false);
            series.setMarkerStyle(MarkerStyle.NONE);
        }
        // 数据标签
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(module, "dataFormat", "y1", "visible", true);// 标签显示
        // The default "0" means no explicit label position. Any other non-empty value is parsed as
        // an STDLblPos name.
        String dataLabel = DisclosureJsonHelper.getValue(module, "dataFormat", "y1", "dataLabel", "0");// 标签位置
        if (dataFormatVisible) {
            for(int seriesIndex = 0; seriesIndex < colorTitles.size(); ++seriesIndex) {
                // Labels are attached through the XML of line group 0, the only line group created
                // here, and series are looked up by index, so this loop runs only after all series
                // have been added.
                CTDLbls dLbls = chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray(seriesIndex).addNewDLbls();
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
        PoiHelper.setGridLine(chart, module);
        PoiHelper.setBorder(chart, module);
        // Plotting comes last, after axes, series, labels, grid lines and border are all set on
        // the chart.
        chart.plot(data);
    }
}
