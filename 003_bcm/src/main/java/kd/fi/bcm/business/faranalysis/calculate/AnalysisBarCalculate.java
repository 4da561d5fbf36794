/*
 * Builds the bar chart payload. It reads the x, y, legend and small-series column settings from
 * the request property, loads the filtered DataSet and collects the distinct x members. It then
 * hands over to createXY, or to createBySeriesChar when a small-series column is set. The result
 * is returned as {"data": {"xAxis", "series"}}, and sortReturnData reorders the x axis and, when a
 * legend is configured, the series.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class AnalysisBarCalculate extends AnalysisAbstractCalculate {

    public AnalysisBarCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();

        JSONObject requrestObject = (JSONObject) property;

        // x坐标
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        // y坐标
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        // 图例
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        // 小系列图表
        String smallSeriesChartNumber = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));

        String typeName = "bar";

        // Without both an x and a y column no chart can be built, so the returned map then has no
        // "data" entry.
        if (StringUtil.isEmptyString(xAxisNumber) || StringUtil.isEmptyString(yAxisNumber)) {
            return returnData;
        }

        // 返回值
        List<String> xAxisList = new ArrayList<>(2);
        List<Map<String, Object>> seriesList = new ArrayList<>(10);

        DataSet dataSet = getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                // The copy is taken before the original is read for distinct x members, and it is
                // the copy that feeds the series builders.
                DataSet copyDataSet = dataSet.copy();
                // xAxis坐标名称
                dataSet.select(new String[]{xAxisNumber}).distinct().forEach(e -> {
                    xAxisList.add(getMemberName(e, xAxisNumber));
                });

                if (xAxisList.size() > 0) {
                    if (StringUtil.isEmptyString(smallSeriesChartNumber)) {
                        seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);
                    } else {
                        seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber,
                                smallSeriesChartNumber);
                    }
                }
            }
        } finally {
            dataSet.close();
        }
        Map<String, Object> r = new HashMap<>();
        r.put("xAxis", xAxisList);
        r.put("series", seriesList);

        returnData.put("data", r);
        return returnData;
    }

    @Override
    protected void sortReturnData(Object data) {
        sortByKey((Map<String, Object>) data, "xAxis");
        JSONObject requrestObject = (JSONObject) property;
        String legendNumber = requrestObject.getString("legendNumber");
        // Without a legend, createXY yields a single unnamed series, so series reordering is
        // skipped.
        if (StringUtils.isEmpty(legendNumber)) {
            return;
        }
        sortByValue((Map<String, Object>) data);
    }
}
