/*
 * Builds waterfall chart data from a dataset. The rows are grouped by the configured x-axis column
 * and the y-axis column is summed for each group. The groups are ordered by their x label, and a
 * running total gives each bar its offset. A trailing "Sum" bar is added at the end. The dataset
 * from getDataSet is always closed before the method returns.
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
 *
 * 瀑布图渲染
 *
 */
public class AnalysisWatefallCalculate extends AnalysisAbstractCalculate {

    public AnalysisWatefallCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String,Object> getMultiRow() {
        Map<String, Object> returnData = new HashMap<>();
        JSONObject requrestObject = (JSONObject)property;

        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String yAxisNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String typeName = "bar";
        // If either axis column is missing, the method returns an empty map with no "data" key and
        // never opens a dataset.
        if(StringUtil.isEmptyString(xAxisNumber) || StringUtil.isEmptyString(yAxisNumber)){
            return returnData;
        }

        DataSet dataSet = getDataSet();

        try {
            List<BigDecimal> data = new ArrayList<>(2);
            List<BigDecimal> dataSec = new ArrayList<>(2);

            List<String> xAxisList = new ArrayList<>();

            List<Map<String,Object>> seriesList = new ArrayList<>(10);
            // A dataset with no columns yields empty x-axis and series lists, but the "data" entry
            // is still returned.
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                List<Map<String, Object>> tempList = new ArrayList<>(2);
                // Each result row is one distinct x value, and its y column holds the sum of all
                // source rows with that x value.
                for (Row e : dataSet.groupBy(new String[]{xAxisNumber}).sum(yAxisNumber).finish()) {
                    Map<String, Object> temp = new HashMap<>(2);
                    temp.put("xAxis", getMemberName(e, xAxisNumber));
                    temp.put("data", convertValueToDecimal(e.getString(yAxisNumber)));
                    tempList.add(temp);
                }
                if(tempList.size() >0) {
                    BigDecimal sum = new BigDecimal(0);
                    // Sorting compares the labels as text, so "10" comes before "9".
                    List<Map<String, Object>> mewTempList = tempList.stream().sorted((e1, e2) -> e1.get("xAxis").toString().compareTo(e2.get("xAxis").toString())).collect(Collectors.toList());
                    mewTempList.stream().forEach(e1 -> {
                        data.add((BigDecimal) e1.get("data"));
                        xAxisList.add(e1.get("xAxis").toString());
                    });
                    // Each offset is the previous offset plus the previous value. For values [5,
                    // 3, -2] this gives offsets [0, 5, 8] and sum 6.
                    for (int i = 0; i < data.size(); i++) {
                        sum = sum.add(data.get(i));
                        if (i == 0) {
                            dataSec.add(new BigDecimal(0));
                        } else {
                            dataSec.add(data.get(i - 1).add(dataSec.get(i - 1)));
                        }
                    }
                    // The total bar starts at zero, so its offset is 0 and its label is "Sum".
                    data.add(sum);
                    dataSec.add(new BigDecimal(0));
                    xAxisList.add("Sum");
                }

                Map<String,Object> seriesSec = new HashMap<>();
                seriesSec.put("name", "");
                seriesSec.put("type", typeName);
                seriesSec.put("data", dataSec);
                // The offset series is added first and the value series second, and index i in
                // both lists matches xAxis entry i.
                seriesList.add(seriesSec);

                Map<String,Object> series = new HashMap<>();
                series.put("name", "");
                series.put("type", typeName);
                series.put("data", data);
                seriesList.add(series);
            }
            Map<String, Object> r = new HashMap<>();
            r.put("xAxis", xAxisList);
            r.put("series", seriesList);
            returnData.put("data", r);
        } finally {
            // Closing in finally releases the dataset even when grouping or value conversion
            // throws.
            dataSet.close();
        }
        return returnData;
    }
}
