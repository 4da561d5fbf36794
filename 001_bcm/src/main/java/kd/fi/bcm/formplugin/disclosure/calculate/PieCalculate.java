/*
 * Pie-chart calculator: it groups the dataset by the legend column, sums the detail column per
 * group, and returns group names as "x" and sums as "y" in matching order. If the legend or detail
 * column cannot be resolved, both lists come back empty.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 饼图
 *
 */
public class PieCalculate extends AbstractCalculate {


    public PieCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        Map<String,Object> returnData=new HashMap<>(2);
        List<String> x=new ArrayList<>(2);
        List<BigDecimal> y=new ArrayList<>(2);
        returnData.put("x",x);
        returnData.put("y",y);
        DataSet dataSet=getDataSet();
        String legend = getDataSetColumnName(specialMap.getString("legend"));
        String detail = getDataSetColumnName(specialMap.getString("detail"));
        // The finally block closes the dataset on every path, including the early returns.
        try {
            if (legend == null || detail == null) {
                return returnData;
            }

            if (fieldNull(returnData, dataSet, legend, detail)) return returnData;
            dataSet.groupBy(new String[]{legend}).sum(detail).finish().forEach(e -> {
                x.add(getMemberName(e, legend));
                y.add(CalculateHelper.convertValueToDecimal(e.getString(detail), getDataFormart("dataFormat","pie")));
            });
        } finally {
            dataSet.close();
        }
        // The early returns above skip this check; only an empty grouping gets the data-missing
        // message.
        if (CollectionUtils.isEmpty(x)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }

}
