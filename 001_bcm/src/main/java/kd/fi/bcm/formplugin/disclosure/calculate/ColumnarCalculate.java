/*
 * Builds the legend, x-axis and y-series data for column, bar, line and area charts by summing the
 * y field for each legend and x value.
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 柱状图、条形图
 *
 */
public class ColumnarCalculate extends AbstractCalculate {

    public ColumnarCalculate(final Long dmModelId, final Object sourceData, final JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        // The legend, x and y fields come from the specialMap node and are translated to the
        // generated column names used in the dataset.
        String legend = getDataSetColumnName((String) specialMap.get("legend"));
        String datax = getDataSetColumnName((String) specialMap.get("x"));
        String datay = getDataSetColumnName((String) specialMap.get("y"));

        Map<String, Object> returnData = new HashMap<>(2);
        List<String> serieTitles = new ArrayList<>(2);
        List<String> x = new ArrayList<>(2);
        List<Number[]> y = new ArrayList<>(2);

        DataSet dataSet = getDataSet();

        try {
            // 判断所选字段是否存在
            if (fieldNull(returnData, dataSet, legend, datax, datay)) {
                return returnData;
            }

            // 图例 -> 各x对应的y值
            Map<String, Number[]> map = new HashMap<>(2);
            //先求分组求和，之后再取出serieTitles/x/y
            dataSet = dataSet.groupBy(new String[] {legend, datax}).sum(datay).finish();
            // x must be filled before the legend loop, since each legend's array is sized by
            // x.size(). The distinct values are read from copies, so dataSet still holds the
            // summed rows for the fill loop.
            dataSet.copy().groupBy(new String[] {datax}).finish().forEach(e -> {
                x.add(e.getString(datax));
            });
            dataSet.copy().groupBy(new String[] {legend}).finish().forEach(e -> {
                serieTitles.add(e.getString(legend));
                map.put(e.getString(legend), new Number[x.size()]);
            });
            //直接把数据填入对应的y二维数组中
            dataSet.forEach(e -> {
                Number[] leftData = map.get(e.getString(legend));
                int index = x.indexOf(e.getString(datax));
                if (index != -1) {
                    // Each sum is scaled and rounded according to the dataFormat.y1 settings.
                    leftData[index] = CalculateHelper.convertValueToDecimal(e.getString(datay), CalculateHelper.getDataFormart(moduleProperties, "dataFormat", "y1"));
                }
            });

            // 空值补0后按serieTitles顺序放入y
            serieTitles.forEach(e -> {
                Number[] numbers = map.get(e);
                for (int i = 0; i < numbers.length; i++) {
                    if (Objects.isNull(numbers[i])) {
                        numbers[i] = BigDecimal.ZERO;
                    }
                }
                y.add(numbers);
            });

            // Codes are turned back into display names; a code with no recorded name becomes null.
            returnData.put("legend", serieTitles.stream().map(e -> getMemberName(e, legend)).collect(Collectors.toList()));
            returnData.put("x", x.stream().map(e -> getMemberName(e, datax)).collect(Collectors.toList()).toArray(new String[x.size()]));
            returnData.put("y", y);

        } finally {
            dataSet.close();
        }

        // Reached only when the fields exist. If no rows are left after filtering, the errorMsg
        // entry is added next to the empty lists.
        if (CollectionUtils.isEmpty(serieTitles) || CollectionUtils.isEmpty(x)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }
}
