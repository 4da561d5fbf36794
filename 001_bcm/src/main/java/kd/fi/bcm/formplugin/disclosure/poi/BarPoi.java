/*
 * Renders bar or column charts, clustered or stacked, into a Word document at a template
 * placeholder run. The module "type" chooses the direction and grouping, and createChart checks
 * the data shape before building anything. The legend count must equal the number of "y" arrays,
 * and each array's length must equal the category count; otherwise a KDBizException is thrown.
 * Categories go to data-sheet column 0 and series i to column i+1. Labels, direction and styling
 * are set next, and plot runs last.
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
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.STDLblPos;

/**
 * 功能描述: 条形图 poi生成
 */
public class BarPoi extends AbstractPoi {

    /**
     * @param context          RenderContext
     * @param moduleProperties 绑定参数
     * @throws IOException
     * @throws InvalidFormatException
     */
    public static void bind(RenderContext<JSONObject> context, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // Chart creation, filling and placeholder removal happen in that order, so the placeholder
        // is only cleared once the chart is fully built.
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
        String[] categories = (String[]) dataObject.get("x");
        List<Number[]> tableData = (List<Number[]>) dataObject.get("y");
        List<String> colorTitles = (List) dataObject.get("legend");
        BarGrouping barGrouping = BarGrouping.CLUSTERED;
        BarDirection barDirection = BarDirection.BAR;
        // Defaults are horizontal bars, clustered, with an overlap of -20 percent. A negative
        // overlap leaves a gap between bars in the same cluster.
        byte newOverlap = -20;

        String moduleType = moduleProperties.getString("type");
        // For example, STACKED_COLUMNAR matches both checks and gives vertical stacked columns.
        // CLUSTERED_COLUMNAR only changes direction, and STACKED_BAR only changes grouping.
        if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
            barDirection = BarDirection.COL;
        }
        if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType) || ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
            barGrouping = BarGrouping.STACKED;
            // An overlap of 100 makes the segments of a stack line up exactly on one another
            // instead of sitting side by side.
            newOverlap = 100;
        }
        // For example, three legend names with two "y" arrays stop here, before any chart element
        // is created.
        if (colorTitles.size() != tableData.size()) {
            throw new KDBizException(ResManager.loadKDString("颜色标题个数,必须和数组个数相同。","WordUtils_0","fi-bcm-formplugin"));
        }

        for (Number[] tableDatum : tableData) {
            // For example, four categories and one array of three values fail this check.
            if (tableDatum.length != categories.length) {
                throw new KDBizException(ResManager.loadKDString("每个数组的元素个数,必须和","WordUtils_1","fi-bcm-formplugin"));
            }
        }

        // 创建图标显示名称
        PoiHelper.createChartTitle(chart, moduleProperties, false);
        final int numOfPoints = categories.length;
        // The category source covers rows for column 0 of the embedded sheet; every series range
        // below uses the same numOfPoints.
        XDDFDataSource<String> categoriesData = XDDFDataSourcesFactory.fromArray(categories, PoiHelper.setDataSheetRange(chart, numOfPoints, 0), 0);
        // 设置第一行的标题
        PoiHelper.setTitleInDataSheet(chart, moduleProperties.getString("id"), 0);
        // 创建底部分类轴
        XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
        // 创建左侧值轴
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        //设置轴
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
        // BETWEEN places the value axis between categories, so bars sit centred in their slots
        // instead of on the tick marks.
        leftAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
        // 设置x轴标签样式
        PoiHelper.setXAxisTitleFontSize(bottomAxis, moduleProperties);
        // 设置y轴标签样式
        PoiHelper.setYAxisTitleFontSize(leftAxis, "y1", moduleProperties);
        //设置y轴最大最小值
        PoiHelper.setYAxisMinAndMax(leftAxis, "y1", moduleProperties);
        // 设置图标样式
        XDDFChartData data = chart.createData(ChartTypes.BAR, bottomAxis, leftAxis);
        for (int i = 0; i < tableData.size(); i++) {
            // Series i takes sheet column i+1 and legend name i, so the legend order must match
            // the "y" order.
            XDDFChartData.Series series = data.addSeries(categoriesData, XDDFDataSourcesFactory.fromArray(tableData.get(i), PoiHelper.setDataSheetRange(chart, numOfPoints, i + 1), i + 1));
            PoiHelper.setSeriesTitle(chart, series, colorTitles.get(i), i + 1);
        }
        // With a single series, grouping and overlap are left unset and the chart keeps its
        // default layout.
        if (tableData.size() > 1) {
            ((XDDFBarChartData) data).setBarGrouping(barGrouping);
            // Index 0 is the bar chart created by createData above.
            chart.getCTChart().getPlotArea().getBarChartArray(0).addNewOverlap().setVal(newOverlap);

        }

        // 数据标签
        boolean dataFormatVisible = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "visible", true);
        // When dataLabel is "0" or empty, no position element is written and the default label
        // placement applies. Otherwise the value must be an OOXML label position token such as
        // "outEnd" or "ctr".
        String dataLabel = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", "y1", "dataLabel", "0");
        if (dataFormatVisible) {
            // One label block is added for each series already in the bar chart, so this loop must
            // run after the series are added.
            for (CTBarSer ctBarSer : chart.getCTChart().getPlotArea().getBarChartArray(0).getSerList()) {
                final CTDLbls dLbls = ctBarSer.addNewDLbls();
                PoiHelper.setFormatCode(dLbls, DisclosureJsonHelper.getJsonObject(moduleProperties, "dataFormat", "y1"));
                PoiHelper.setShowLegendKey(dLbls, moduleProperties, "y1");
                dLbls.addNewShowVal().setVal(true);
                dLbls.addNewShowSerName().setVal(false);
                dLbls.addNewShowCatName().setVal(false);
                if(StringUtils.isNotEmpty(dataLabel) && !"0".equals(dataLabel)){
                    dLbls.addNewDLblPos().setVal(STDLblPos.Enum.forString(dataLabel));
                }
            }
        }
        ((XDDFBarChartData) data).setBarDirection(barDirection);
        //图例样式
        PoiHelper.setLegendStyle(chart, moduleProperties);
        //设置网格线
        PoiHelper.setGridLine(chart, moduleProperties);
        //图表区域样式
        PoiHelper.setBorder(chart, moduleProperties);
        //设置axis的格式
        PoiHelper.setAxisFormat(chart, moduleProperties);
        //设置axis的标签的角度
        PoiHelper.setAxisTextAngle(chart, moduleProperties);

        //x轴y轴显示或不显示
        PoiHelper.setAxisVisible(bottomAxis, leftAxis, null, moduleProperties);

        // Plot runs last so that every series, label and axis setting above is written into the
        // chart.
        chart.plot(data);
    }
}
