/*
 * Produces the values for a text data point component from one of three inputs: a data set (first
 * row only), a single value in sourceData, or a map of multi-value results keyed by a multi-value
 * data set number. Each path returns a map whose data entry is a list of strings. The multi-value
 * path instead returns an errorMsg entry when it cannot find a value. afterGetMultiValue writes a
 * multi-value result back into the report item's JSON, under the data point config of the item's
 * child node.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 文本计算
 */
public class AnalysisDataPointCalculate extends AnalysisAbstractCalculate {
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String C = "c";
    private static final String CONFIG = "config";
    private static final String DATAPOINT = "dataPoint";

    /**
     * 默认构造函数
     *
     * @param datasetType
     * @param sourceData
     * @param property
     * @param params
     */
    public AnalysisDataPointCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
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
        List<String> data = new ArrayList<String>(2);
        DataSet dataSet = getDataSet();
        try {
            // 只取第一行
            dataSet.forEach(e -> {
                // The guard keeps only the first row's columns, but the loop still walks the whole
                // data set; each column is read as a string by position.
                if (data.size() == 0) {
                    for (int i = 0; i < e.size(); i++) {
                        data.add(e.getString(i));
                    }
                }
            });
            returnData.put("data", data);
        } finally {
            dataSet.close();
        }
        return returnData;
    }

    /**
     * 单行数据计算
     *
     * @return
     */
    @Override
    protected Map<String, Object> getSingleValue() {
        List<String> data = new ArrayList<String>(2);
        Map<String, Object> returnData = new HashMap<>();

        Object obj = this.sourceData;
        // A null sourceData yields an empty data list rather than an error.
        if (Objects.nonNull(obj)) {
            data.add(obj.toString());
        }
        returnData.put("data", data);
        return returnData;
    }

    /**
     * 多个值计算
     *
     * @return
     */
    @Override
    protected Map<String, Object> getMultiValue() {
        List<String> data = new ArrayList<String>(2);
        Map<String, Object> returnData = new HashMap<>();
        // The id must be non-null and positive; for example, an id of 0 or below falls straight
        // through to the error message.
        if (Objects.nonNull(this.datasetMultiId) && datasetMultiId > 0) {
            DynamicObject multiValueEntry = DMDataReader.getMultiDataSetValue(this.datasetMultiId, false);
            if (Objects.nonNull(multiValueEntry)) {
                String datasetMultiNumber = multiValueEntry.getString(AnalysisDataPointCalculate.NUMBER);
                if (!StringUtil.isEmptyString(datasetMultiNumber)) {
                    // sourceData is cast to HashMap here, so it must be of that type whenever this
                    // path runs; the value is looked up by the multi-value entry's number.
                    HashMap<String, Object> mapData = (HashMap<String, Object>) this.sourceData;
                    Object obj = mapData.get(datasetMultiNumber);
                    if (Objects.nonNull(obj)) {
                        data.add(obj.toString());
                        returnData.put("data", data);
                        return returnData;
                    }
                }
            }
        }
        // Reached whenever any step above fails: no id, no entry, no number, or no value under
        // that number. The result then has no data key.
        String errorMsg = ResManager.loadKDString("组件数据计算异常，选择的多值数据集的公式不存在或未选择", "AnalysisDataPointCalculate_0", "fi-bcm-business");
        returnData.put("errorMsg", errorMsg);
        return returnData;
    }

    /**
     * 多值数据组装到数据模型中
     *
     * @param datasetType
     * @param itemObject      分析报告数据模型对象
     * @param sourceData      多值数据
     * @param skipProcessData 处理的数据
     */
    @Override
    public void afterGetMultiValue(String datasetType, JSONObject itemObject, Object sourceData, Object skipProcessData) {
        // Only items whose type maps to the data point module are handled; other component types
        // are left unchanged.
        String moduleType = ModuleEnum.getModuleByNumber(itemObject.get("type").toString()).getType();
        if (!Objects.equals(moduleType, ModuleEnum.Analysis_DATA_POINT.getType())) {
            return;
        }
        // The chain c.config.dataPoint must exist on the item; only the child node at its end is
        // null-checked.
        JSONObject jsonObject = itemObject.getJSONObject(AnalysisDataPointCalculate.C)
                .getJSONObject(AnalysisDataPointCalculate.CONFIG).getJSONObject(AnalysisDataPointCalculate.DATAPOINT)
                .getJSONObject("child");
        if (Objects.isNull(jsonObject)) {
            return;
        }
        JSONObject datasetFormula = jsonObject.getJSONObject("datasetFormula");
        if (Objects.isNull(datasetFormula)) {
            return;
        }
        Object o = datasetFormula.get(AnalysisDataPointCalculate.ID);
        // The formula id only has to be a valid long and is not used to load an entry. The map key
        // comes from the formula's own number, unlike getMultiValue, which reads it from the
        // loaded entry.
        if (!LongUtil.isvalidLong(o)) {
            return;
        }
        Object datasetMultiNumber = datasetFormula.get(AnalysisDataPointCalculate.NUMBER);
        if (Objects.isNull(datasetMultiNumber) || StringUtil.isEmptyString(datasetMultiNumber.toString())) {
            return;
        }
        HashMap<String, Object> mapData = (HashMap<String, Object>) sourceData;
        Object obj = mapData.get(datasetMultiNumber.toString());
        if (Objects.isNull(obj)) {
            return;
        }
        // The value is written as a string into the child's own c.config.dataPoint, replacing any
        // earlier data value.
        JSONObject c = jsonObject.getJSONObject(AnalysisDataPointCalculate.C);
        if (Objects.nonNull(c)) {
            JSONObject dataPoint = c.getJSONObject(AnalysisDataPointCalculate.CONFIG).getJSONObject(AnalysisDataPointCalculate.DATAPOINT);
            dataPoint.put("data", obj.toString());
        }
    }
}
