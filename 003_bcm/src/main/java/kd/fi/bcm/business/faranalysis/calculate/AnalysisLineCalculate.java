/*
 * Builds line chart data: the y-axis column and each extra column in yAxisLineNumbers each yield
 * line series over the distinct x-axis categories. getMultiRow reads the categories once. It
 * builds the main series from one copy of the data set and each extra pass from a fresh copy of a
 * second copy, then returns data with xAxis and series. Without a small-series column, the extra
 * series are appended; with one, MergeSeriesChar merges each extra result into the main one.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 折线图
 */
public class AnalysisLineCalculate extends AnalysisAbstractCalculate {
    /**
     * 默认构造函数
     *
     * @param datasetType
     * @param sourceData
     * @param property
     * @param params
     */
    public AnalysisLineCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    /**
     * 多行数据计算
     *
     * @return
     */
    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject) (this.property);
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        List<String> yAxisLineNumberList = getJsonStringList(requrestObject.getJSONArray("yAxisLineNumbers"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
        // Both passes use the line type, so main and extra series are built the same way; only the
        // extra passes carry an index.
        String typeName = "line";
        String lineTypeName = "line";
        // Runs when the x-axis is set and there is either a main value column or at least one
        // extra column; otherwise an empty map with no data key is returned.
        if (!(StringUtil.isEmptyString(xAxisNumber) || (StringUtil.isEmptyString(yAxisNumber) && yAxisLineNumberList.size() == 0))) {
            List<String> xAxisList = new ArrayList<String>();
            List<Map<String, Object>> seriesList = new ArrayList<Map<String, Object>>(10);
            DataSet dataSet = getDataSet();
            try {
                // A data set without columns still returns data, with empty xAxis and series
                // lists.
                if (dataSet.getRowMeta().getFieldCount() > 0) {
                    DataSet copyDataSet = dataSet.copy();
                    // The main pass and the extra passes read separate copies; each extra pass
                    // reads its own copy of the second copy.
                    DataSet copyDataSet2 = dataSet.copy();
                    dataSet.select(new String[]{xAxisNumber}).distinct().forEach(e -> xAxisList.add(getMemberName(e, xAxisNumber)));
                    // With no categories no series are built, though xAxis and series are still
                    // returned as empty lists.
                    if (xAxisList.size() > 0) {
                        if (StringUtil.isEmptyString(smallSeriesChartNumber)) {
                            seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);

                            int index = 0;
                            for (String yAxisLineNumber : yAxisLineNumberList) {
                                // The index starts at 1 for the first extra column, so two extra
                                // columns get 1 and 2.
                                index++;
                                List<Map<String, Object>> seriesList2 = createXY(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber, index);
                                if (seriesList2.size() > 0) {
                                    seriesList.addAll(seriesList2);
                                }
                            }
                        } else {
                            seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber);

                            int index = 0;
                            for (String yAxisLineNumber : yAxisLineNumberList) {
                                index++;
                                List<Map<String, Object>> lineSeriesList = createBySeriesChar(xAxisList, copyDataSet2.copy(), lineTypeName, xAxisNumber, yAxisLineNumber, legendNumber, smallSeriesChartNumber, index);
                                MergeSeriesChar(seriesList, lineSeriesList);
                            }

                        }
                    }
                }
                Map<String, Object> r = new HashMap<>();
                r.put("xAxis", xAxisList);
                r.put("series", seriesList);
                returnData.put("data", r);
            } finally {
                dataSet.close();
            }
            return returnData;
        } else {
            return returnData;
        }
    }
}
