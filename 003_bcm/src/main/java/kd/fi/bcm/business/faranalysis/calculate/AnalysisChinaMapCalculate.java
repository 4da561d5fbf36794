/*
 * Builds data for a map of China by summing the value column per region, and per legend member
 * when one is set. It returns a list of records, each holding a region name and a list of
 * name/value pairs. A region is kept only when its name, upper-cased, appears in the request's
 * memeberNameList; if that list is absent, every row is skipped. With a legend, rows for the same
 * region are gathered into one record whose value list holds one entry per legend member.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 中国地图
 */
public class AnalysisChinaMapCalculate extends AnalysisAbstractCalculate {
    /**
     * 默认构造函数
     *
     * @param datasetType
     * @param sourceData
     * @param property
     * @param params
     */
    public AnalysisChinaMapCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
    }

    @Override
    public Map<String, Object> getMultiRow() {

        Map<String, Object> returnData = new HashMap<>(10);
        JSONObject requrestObject = (JSONObject) (this.property);
        String xAxisNumber = getDataSetColumnName(requrestObject.getString("xAxisNumber"));
        String displayValueNumber = getDataSetColumnName(requrestObject.getString("yAxisNumber"));
        String legendNumber = getDataSetColumnName(requrestObject.getString("legendNumber"));
        List<String> memeberNameList = (List<String>) requrestObject.get("memeberNameList");

        // The data key is filled before any check, so every return path carries a list. The list
        // is empty when the axis or value column is missing or the data set has no columns.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(10);
        returnData.put("data", list);
        if ((StringUtil.isEmptyString(xAxisNumber)) || (StringUtil.isEmptyString(displayValueNumber))) {
            return returnData;
        }
        DataSet dataSet = getDataSet();
        try {
            if (dataSet.getRowMeta().getFieldCount() > 0) {
                if (StringUtil.isEmptyString(legendNumber)) {
                    // Grouping by region alone yields one row per region, so each record gets a
                    // single value entry whose name is empty.
                    for (Row e : dataSet.groupBy(new String[]{xAxisNumber}).sum(displayValueNumber).finish()) {
                        String xAxisName = getMemberName(e, xAxisNumber);

                        // The region name is upper-cased before the lookup, so the list must hold
                        // upper-case names; for example, a region named beijing matches only an
                        // entry BEIJING. Rows with an empty region name are dropped.
                        if(StringUtil.isEmptyString(xAxisName) || !Objects.nonNull(memeberNameList) ||
                                !memeberNameList.contains(xAxisName.toUpperCase())){
                            continue;
                        }

                        Map<String, Object> r = new HashMap<>(2);
                        r.put("name", xAxisName);
                        List<Map<String, Object>> valList = new ArrayList<>(1);
                        Map<String, Object> val = new HashMap<>(2);
                        val.put("name", "");
                        val.put("value", convertValueToDecimal(e.getString(displayValueNumber)));
                        valList.add(val);
                        r.put("value", valList);

                        list.add(r);
                    }
                } else {
                    for (Row e : dataSet.groupBy(new String[]{xAxisNumber, legendNumber}).sum(displayValueNumber).finish()) {

                        String xAxisName = getMemberName(e, xAxisNumber);
                        String legendName = getMemberName(e, legendNumber);

                        if(StringUtil.isEmptyString(xAxisName) || !Objects.nonNull(memeberNameList) ||
                                !memeberNameList.contains(xAxisName.toUpperCase())){
                            continue;
                        }

                        Map<String, Object> val = new HashMap<>(2);
                        val.put("name", legendName);
                        val.put("value", convertValueToDecimal(e.getString(displayValueNumber)));
                        // 同一地区的多个图例值归入同一条记录
                        Map<String, Object> findSeries = list.stream().filter(x -> Objects.equals(x.get("name").toString(), xAxisName)).findAny().orElse(null);
                        if (!Objects.nonNull(findSeries)) {
                            Map<String, Object> r = new HashMap<>(2);
                            r.put("name", getMemberName(e, xAxisNumber));
                            List<Map<String, Object>> valList = new ArrayList<>(1);
                            valList.add(val);
                            r.put("value", valList);
                            list.add(r);
                        } else {
                            // The stored value list is changed in place; findSeries is the same
                            // map held in list, so no re-insert is needed.
                            List<Map<String, Object>> valList = (List<Map<String, Object>>) findSeries.get("value");
                            valList.add(val);
                        }
                    }
                }
            }
        } finally {
            dataSet.close();
        }
        return returnData;
    }
}
