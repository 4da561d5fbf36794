/*
 * Builds the data for a dual-axis chart that shows one set of series as columns and another as
 * lines over a shared X axis. getMultiRow resolves the configured column names, takes the distinct
 * X values, then calls buildData once for the column series and, when a line Y column is
 * configured, once for the line series; both fill arrays aligned to the same X list. Keys, legends
 * and series arrays go into the returned map, the dataset is closed, and an empty-data message is
 * set when there is no X value or no series data at all.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description : 双坐标轴图-折线
 */
public class LineColumnarCalculate extends AbstractCalculate {

    public LineColumnarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        // Each configured field in specialMap is mapped to its dataset column name; an
        // unconfigured line Y column leaves datayLine empty and the line series is skipped.
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        String columnarlegend = getDataSetColumnName(specialMap.getString("columnarlegend"));
        String linelegend = getDataSetColumnName(specialMap.getString("linelegend"));
        String datax = getDataSetColumnName(specialMap.getString("x"));
        String datay = getDataSetColumnName(specialMap.getString("y"));
        String datayLine = getDataSetColumnName(specialMap.getString("y1"));

        Map<String, Object> returnData = new HashMap<>(2);
        List<String> x = new ArrayList<>(2);
        List<String> columnarLegend = new ArrayList<>(2);
        List<String> lineLegend = new ArrayList<>(2);
        List<Number[]> columnarY = new ArrayList<>(2);
        List<Number[]> lineY = new ArrayList<>(2);
        DataSet dataSet = getDataSet();
        try {
            // When fieldNull reports a problem the map is returned as is, before any series is
            // built; the finally block still closes the dataset.
            if (fieldNull(returnData, dataSet, columnarlegend, linelegend, datax, datay)) {
                return returnData;
            }
            //构造X轴
            dataSet.copy().groupBy(new String[]{datax}).finish().forEach(e -> x.add(e.getString(datax)));
            // The X axis and the column series each read from a copy, because a DataSet is
            // consumed by iteration; the original is left for the line series, which runs last and
            // uses it directly.
            buildData(dataSet.copy(), columnarlegend, datax, datay, x, columnarY, columnarLegend,"y1");
            if (!StringUtil.isEmptyString(datayLine)) {
                buildData(dataSet, linelegend, datax, datayLine, x, lineY, lineLegend,"y2");
            }
            // X and legend values stay raw while the series are built so index lookups match
            // dataset values; only here are they turned into member names for display.
            returnData.put("x", x.stream().map(e -> getMemberName(e, datax)).collect(Collectors.toList()).toArray(new String[x.size()]));
            returnData.put("columnar_legend", columnarLegend.stream().map(e -> getMemberName(e, columnarlegend)).collect(Collectors.toList()));
            returnData.put("line_legend", lineLegend.stream().map(e -> getMemberName(e, linelegend)).collect(Collectors.toList()));
            returnData.put("columnar_y", columnarY);
            returnData.put("line_y", lineY);
        } finally {
            dataSet.close();
        }
        // Checked after closing: no X values, or neither series produced an array, means there is
        // nothing to chart.
        if (CollectionUtils.isEmpty(x) || (CollectionUtils.isEmpty(columnarY) && CollectionUtils.isEmpty(lineY))) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }

    /**
     * 按系列构造Y轴数据，X轴上缺失的值补0
     */
    private void buildData(DataSet dataSet, String legend, String datax, String datay, List<String> x, List<Number[]> y, List<String> serieTitles,String dataFormatNodeName) {
        //key为系列名称，value为按X轴顺序排列的Y轴数据
        Map<String, Number[]> map = new HashMap<>(2);
        // With a legend column, rows are first summed per legend and X value, so each series and X
        // pair has one value. Example: with x = [A, B, C] and series S1 having rows only for A and
        // C, its array ends as [sumA, 0, sumC].
        if (!StringUtil.isEmptyString(legend)) {
            dataSet = dataSet.groupBy(new String[]{legend, datax}).sum(datay).finish();
            //获取系列名称
            dataSet.copy().groupBy(new String[]{legend}).finish().forEach(e -> {
                serieTitles.add(e.getString(legend));
                // Every legend gets an array sized to the X list, so all series line up index for
                // index with x.
                map.put(e.getString(legend), new Number[x.size()]);
            });
            dataSet.forEach(e -> {
                //按X轴位置写入该系列的数据
                Number[] leftData1 = map.get(e.getString(legend));
                // X values not in the list (index -1) are dropped; dataFormatNodeName picks the
                // format node, y1 for columns and y2 for lines.
                int index = x.indexOf(e.getString(datax));
                if (index != -1) {
                    leftData1[index] = CalculateHelper.convertValueToDecimal(e.getString(datay),getDataFormart("dataFormat",dataFormatNodeName));
                }
            });
            // Arrays are added to y in serieTitles order, so the i-th array belongs to the i-th
            // legend.
            serieTitles.forEach(e -> {
                Number[] numbers = map.get(e);
                for (int i1 = 0; i1 < numbers.length; i1++) {
                    if (Objects.isNull(numbers[i1])) {
                        numbers[i1] = BigDecimal.ZERO;
                    }
                }
                y.add(numbers);
            });
        } else {
            // With no legend column there is exactly one series with an empty title, and rows with
            // the same X value are summed first.
            serieTitles.add("");
            dataSet = dataSet.groupBy(new String[]{datax}).sum(datay).finish();
            Number[] leftData = new Number[x.size()];
            dataSet.forEach(e -> {
                int index = x.indexOf(e.getString(datax));
                if (index != -1) {
                    leftData[index] = CalculateHelper.convertValueToDecimal(e.getString(datay),getDataFormart("dataFormat",dataFormatNodeName));
                }
            });
            // Same zero fill as the legend branch, so the single series has a value for every X
            // position.
            for (int i = 0; i < leftData.length; i++) {
                if (Objects.isNull(leftData[i])) {
                    leftData[i] = BigDecimal.ZERO;
                }
            }
            y.add(leftData);
        }
    }
}
