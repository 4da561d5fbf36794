/*
 * Builds the data for a horizontal bar chart from a data set: the request's y-axis column supplies
 * the category labels and its x-axis column the values, so the axes are swapped. getMultiRow
 * collects the distinct category names, then passes a copy of the data set to createXY, or to
 * createBySeriesChar when a small-series column is set. The result goes under data as yAxis and
 * series. sortReturnData then orders the result by the yAxis key and, when a legend is configured,
 * by value.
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

/**
 * 柱图
 */
public class AnalysisBarChartCalculate extends AnalysisAbstractCalculate {

    /**
     * 默认构造函数
     *
     * @param datasetType
     * @param sourceData
     * @param property
     * @param params
     */
    public AnalysisBarChartCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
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
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));// 横纵轴对调
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));// 横纵轴对调
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        String smallSeriesChartNumber = getDataSetColumnName(requrestObject.getString("smallSeriesChartNumber"));
        String typeName = "bar";
        // Both axis columns must resolve to names; otherwise the returned map is empty and has no
        // data entry at all.
        if ((!StringUtil.isEmptyString(xAxisNumber)) && (!StringUtil.isEmptyString(yAxisNumber))) {
            List<String> xAxisList = new ArrayList<String>();
            List<Map<String, Object>> seriesList = new ArrayList<Map<String, Object>>(10);
            DataSet dataSet = getDataSet();
            try {
                // A data set with no columns still yields data, holding an empty yAxis list and an
                // empty series list.
                if (dataSet.getRowMeta().getFieldCount() > 0) {
                    // The copy is taken before the distinct pass below reads dataSet, so the
                    // series builders read a data set separate from the one used to list
                    // categories.
                    DataSet copyDataSet = dataSet.copy();
                    dataSet.select(new String[]{xAxisNumber}).distinct().forEach(e -> xAxisList.add(getMemberName(e, xAxisNumber)));
                    if (xAxisList.size() > 0) {
                        if (StringUtil.isEmptyString(smallSeriesChartNumber)) {
                            seriesList = createXY(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber);
                        } else {
                            seriesList = createBySeriesChar(xAxisList, copyDataSet, typeName, xAxisNumber, yAxisNumber, legendNumber, smallSeriesChartNumber);
                        }
                    }
                }

                Map<String, Object> r = new HashMap<>();
                r.put("yAxis", xAxisList);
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


    /**
     * 对返回值做二次处理：排序
     *
     * @param data
     */
    @Override
    protected void sortReturnData(Object data) {
        sortByKey((Map<String, Object>) data, "yAxis");
        JSONObject requrestObject = (JSONObject) (this.property);
        String legendNumber = requrestObject.getString("legendNumber");
        // The legend test uses the raw request value, not the mapped column name; with no legend
        // only the category order is applied.
        if (StringUtils.isEmpty(legendNumber)) {
            return;
        }
        sortByValue((Map<String, Object>) data);
    }
}
