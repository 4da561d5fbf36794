/*
 * Builds funnel chart data by summing the value column (request yAxisNumber) for each member of
 * the stage column (request xAxisNumber). It returns name/value entries sorted from the largest
 * value to the smallest.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 漏斗图
 */
public class AnalysisFunnelChartCalculate extends AnalysisAbstractCalculate {

    /**
     * 默认构造函数
     *
     * @param datasetType
     * @param sourceData
     * @param property
     * @param params
     */
    public AnalysisFunnelChartCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject) (this.property);
        String legendNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        // data is set up front, so a missing column returns an empty list rather than no key.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
        returnData.put("data", list);
        if ((StringUtil.isEmptyString(legendNumber)) || (StringUtil.isEmptyString(displayValueNumber))) {
            return returnData;
        }
        DataSet dataSet = getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                for (Row e : dataSet.groupBy(new String[]{legendNumber}).sum(displayValueNumber).finish()) {
                    Map<String, Object> r = new HashMap<>();
                    r.put("name", getMemberName(e, legendNumber));
                    // The sort below casts each value to BigDecimal, so it relies on this
                    // conversion producing one.
                    r.put("value", convertValueToDecimal(e.getString(displayValueNumber)));
                    list.add(r);
                }
            }
            // 按值降序排列
            List<Map<String, Object>> mewTempList = list.stream().sorted((e1, e2) -> ((BigDecimal) e2.get("value")).compareTo((BigDecimal) e1.get("value"))).collect(Collectors.toList());
            returnData.put("data", mewTempList);
        } finally {
            dataSet.close();
        }
        return returnData;
    }
}
