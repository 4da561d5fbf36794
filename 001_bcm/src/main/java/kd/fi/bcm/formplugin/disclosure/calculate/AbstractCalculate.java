/*
 * Turns a report component's dataset rows into chart or table values, with a subclass for each
 * component kind overriding one of three hooks. calculate() picks the hook by the dataset type
 * read in the constructor. For type "2" it first renames every source column, money key and filter
 * dimension to generated names through one shared map. It then splits "code;name" cell values into
 * codes plus a name lookup, and only after that calls getMultiRow. Subclasses then use
 * getDataSetColumnName to translate configured field names, getDataSet to get a typed and filtered
 * algo DataSet, fieldNull to check the chosen columns, and getMemberName to turn codes back into
 * display names.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * 抽象类，负责具体的计算实现，每一个实现类专注于计算一种类型的图表
 *
 */

public class AbstractCalculate {
    private static final Log log = LogFactory.getLog(AbstractCalculate.class);
    protected Long dmModelId;
    protected JSONObject moduleProperties; // 组件配置参数
    protected Object sourceData; // 组件数据集数据
    protected List<DatasetFilterItem> filterItems;// 组件过滤条件
    protected String datasetType; // 组件类型(1: 单值、2: 无分组、3: 多度量分组)
    /**
     * Loaded only for dataset type "2"; for other types it stays null.
     */
    protected Set<String> moneyKeys; // 数值型字段
    protected Long datasetiId; // 数据集Id
    protected Long datasetMultiId; // 分组数据集Id
    /**
     * Set to true by the constructor; when false, calculate() leaves "code;name" values unsplit
     * and multiDataNameMap stays empty.
     */
    protected Boolean isWithName; // 数据结果是否包含成员/科目/指标/账套名称

    // 转换后的数据
    protected Map<String, String> multiDataNameMap = new HashMap<>(2); // Key:dimension_number值
    protected List<Map<String, Object>> multiSourceData = new ArrayList<>(2);
    /**
     * Prefix of generated column names: the first new column is newCol_1, the next newCol_2, and
     * so on.
     */
    protected String multiColumnPre = "newCol_";
    /**
     * Maps each original column, money key or filter dimension name to its generated name. The
     * three convert methods share it, so within one calculate() call the same source name always
     * gets the same generated name.
     */
    protected Map<String, String> multiColumnNameMap = new HashMap<>(2);
    protected Set<String> multiMoneyKeys = new HashSet<>(2);
    protected List<DatasetFilterItem> multiFilterItems = new ArrayList<>(2);


    public AbstractCalculate(final Long dmModelId, final Object sourceData, final JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        this.dmModelId = dmModelId;
        this.sourceData = sourceData;
        this.moduleProperties = moduleProperties;
        // Missing nodes fall back to the given defaults: an empty type, and 0 for both ids.
        this.datasetType = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "type", "");
        this.datasetiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
        this.datasetMultiId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "formula", "id", 0L);

        // 只有是多行数据时解析数值型字段
        if (Objects.equals(CalculateHelper.DATASETTYPE_MULTIROW, datasetType)) {
            this.moneyKeys = ReportDatasetHelper.getMoneyKeySet(dmModelId, datasetiId);

        }
        this.filterItems = filterItems;
        this.isWithName = true;
    }

    /**
     * 获取各组件计算后的数值结果
     *
     * @return
     */
    public Map<String, Object> calculate() {
        Map<String, Object> returnData = null;
        // An unknown type reaches default and returns null. Types "1" and "3" go straight to their
        // hooks without any renaming, so getDataSetColumnName then returns names unchanged.
        switch (datasetType) {
            case CalculateHelper.DATASETTYPE_SINGLE://1 : 单值
                returnData = this.getSingleValue();
                break;
            case CalculateHelper.DATASETTYPE_MULTIROW://2 : 无分组
                // A null source or an empty list ends here with only the errorMsg entry, before
                // any renaming is done.
                if (Objects.isNull(sourceData) || (sourceData instanceof List && CollectionUtils.isEmpty((List<?>) sourceData))) {
                    String errorMsg = ResManager.loadKDString("所选数据集取数结果为空。", "FidmCalculate_8", "fi-bcm-formplugin", new Object[0]);
                    log.error(errorMsg + ":" + sourceData);
                    returnData = new HashMap<>();
                    returnData.put(CalculateHelper.ERROR_MSG, errorMsg);
                    return returnData;
                }
                List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
                // Reset on each call so numbering starts again at newCol_1.
                multiColumnNameMap = new HashMap<>(2);
                // Order matters: rows are renamed first, so money keys and filter dimensions take
                // new numbers only when they are not already data columns. The name split then
                // runs on the renamed rows.
                multiSourceData = convertToNewMutiList(list, multiColumnNameMap);
                multiMoneyKeys = convertToNewMutiMoney(moneyKeys, multiColumnNameMap);
                // The filter items themselves are renamed in place, so filterItems and
                // multiFilterItems hold the same objects.
                multiFilterItems = convertToNewMutiFilterItems(filterItems, multiColumnNameMap);
                if (isWithName) {
                    multiDataNameMap = getSourceDataName(multiSourceData, multiMoneyKeys);
                }
                returnData = this.getMultiRow();
                break;
            case CalculateHelper.DATASETTYPE_MULTI://3 : 多度量分组
                returnData = this.getMultiValue();
                break;
            default:
                break;

        }
        return returnData;
    }

    /**
     * 单值
     *
     * @return
     */
    protected Map<String, Object> getSingleValue() {

        return Collections.emptyMap();
    }

    /**
     * 无分组
     *
     * @return
     */
    protected Map<String, Object> getMultiRow() {

        return Collections.emptyMap();
    }

    /**
     * 多度量分组
     *
     * @return
     */
    protected Map<String, Object> getMultiValue() {

        return Collections.emptyMap();
    }

    /**
     * 把无分组数据转为 动态列名
     *
     * @param source     数据源
     * @param returnData 返回转换后的列名
     * @return
     */
    private List<Map<String, Object>> convertToNewMutiList(final List<Map<String, Object>> source, Map<String, String> returnData) {
        List<Map<String, Object>> result = new ArrayList<>(2);
        // Numbering starts after any names already in the map. Rows with keys org and amount could
        // map org to newCol_1 and amount to newCol_2, the exact order following each row map's
        // iteration order. Each row is copied into a new map, so the source rows keep their
        // original keys.
        int index = returnData.size() + 1;
        for (Map<String, Object> item : source) {
            Map<String, Object> newItem = new HashMap<>(2);
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                if (!returnData.containsKey(entry.getKey())) {
                    returnData.put(entry.getKey(), multiColumnPre + index);
                    index++;
                }
                newItem.put(returnData.get(entry.getKey()), entry.getValue());
            }
            result.add(newItem);
        }
        return result;
    }

    /**
     * Gives the generated names of the money keys. A money key that is not a data column still
     * gets a fresh name, and getDataSet later fills that column with 0 in every row. A null source
     * gives an empty set.
     */
    private Set<String> convertToNewMutiMoney(Set<String> source, Map<String, String> returnData) {
        Set<String> realMoneyKeys = new HashSet<>(2);
        if (source != null) {
            int index = returnData.size() + 1;
            for (String item : source) {
                if (!returnData.containsKey(item)) {
                    returnData.put(item, multiColumnPre + index);
                    index++;
                }
                realMoneyKeys.add(returnData.get(item));
            }
        }
        return realMoneyKeys;
    }

    /**
     * Renames each item's dimension number in place to its generated name and returns the same
     * items in a new list; a null source gives an empty list.
     */
    private List<DatasetFilterItem> convertToNewMutiFilterItems(List<DatasetFilterItem> source, Map<String, String> returnData) {
        List<DatasetFilterItem> result = new ArrayList<>(2);
        if (source != null) {
            int index = returnData.size() + 1;
            for (DatasetFilterItem item : source) {
                if (!returnData.containsKey(item.getDimensionNumber())) {
                    returnData.put(item.getDimensionNumber(), multiColumnPre + index);
                    index++;
                }
                item.setDimensionNumber(returnData.get(item.getDimensionNumber()));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 获取转换后的列名
     *
     * @param name 原列名
     * @return
     */
    protected String getDataSetColumnName(final String name) {
        if (StringUtils.isEmpty(name)) {//观测值为无，则直接返回
            return name;
        }
        // Names not in the map are returned unchanged, which for dataset types "1" and "3" means
        // every name.
        if (multiColumnNameMap.containsKey(name)) {
            return multiColumnNameMap.get(name);
        }
        return name;
    }

    /**
     * 把无分组数据中带Id数据转为带名称的数据
     *
     * @param newSource
     * @param newMoneyKeys
     * @return Map<字段_编码, 名称>
     */
    private Map<String, String> getSourceDataName(final List<Map<String, Object>> newSource, final Set<String> newMoneyKeys) {
        Map<String, String> result = new HashMap<>(2);

        if (CollectionUtils.isEmpty(newSource)) {
            return result;
        }
        // Each cell is split on ';' and replaced by its first part, so "1001;Cash" becomes "1001"
        // in the row. Unless the column is a money key, it also adds "newCol_1_1001" -> "Cash" to
        // the result. A value without ';' keeps itself and maps to an empty name, and null cells
        // are skipped. Money columns are stripped too but never named.
        for (Map<String, Object> e : newSource) {
            for (Map.Entry<String, Object> entry : e.entrySet()) {
                String key = entry.getKey();
                Object valueObj = entry.getValue();
                if (Objects.isNull(valueObj)) {
                    continue;
                }

                String[] value;
                if (valueObj instanceof String) {
                    value = ((String) valueObj).split(";");
                } else {
                    value = valueObj.toString().split(";");
                }

                String name = value.length > 1 ? value[1] : "";
                e.put(key, value[0]);
                if (!newMoneyKeys.contains(key)) {
                    // 这里需要拼接fieldKey是因为有可能多个字段之间值重复，但是成员不同
                    result.put(key + "_" + value[0], name);
                }
            }
        }
        return result;

    }

    /**
     * 获取 成员/科目/指标/账套名称
     *
     * @param row
     * @param dimensionNumber
     * @return
     */
    protected String getMemberName(Row row, String dimensionNumber) {

        String data = row.getString(dimensionNumber);
        return getMemberName(data, dimensionNumber);
    }

    /**
     * 获取 成员/科目/指标/账套名称
     *
     * @param memberNumber
     * @param dimensionNumber
     * @return
     */
    protected String getMemberName(String memberNumber, String dimensionNumber) {
        // Returns null when no name was recorded for that column and code, for example when
        // isWithName is false.
        return multiDataNameMap.get(dimensionNumber + "_" + memberNumber);
    }

    /**
     * 判断所选字段是否存在
     *
     * @param returnData
     * @param dataSet    计算结果
     * @param fields     判断字段集合
     * @return
     */
    protected boolean fieldNull(Map<String, Object> returnData, DataSet dataSet, String... fields) {

        String errorMsg = ResManager.loadKDString("所选数据集度量列发生变化，请重新选择数据集。", "FidmCalculate_7", "fi-bcm-formplugin", new Object[0]);
        // A dataset with no columns, which createAlgoDataSet builds when given no rows, counts as
        // missing fields. Otherwise empty or null field names are skipped, and the first name
        // absent from the row meta stops the loop. A true result means returnData now holds the
        // errorMsg entry and the caller should return it.
        if (dataSet.getRowMeta().getFieldCount() == 0) {
            log.error(errorMsg + ": rowmeta_fields[{},{},{}...] is null, oneline=" + getOneline(), (Object[]) fields);
            returnData.put(CalculateHelper.ERROR_MSG, errorMsg);
            return true;
        }
        boolean result = false;
        for (String field : fields) {
            if (!StringUtils.isEmpty(field) && dataSet.getRowMeta().getField(field, false) == null) {
                log.error(errorMsg + ": rowmeta_field[{}] is null, rowmeta={}, oneline={}", field, dataSet.getRowMeta().getFields(), getOneline());
                returnData.put(CalculateHelper.ERROR_MSG, errorMsg);
                result = true;
                break;
            }
        }
        return result;
    }

    private Map<String, Object> getOneline() {
        // Used only in log messages; gives the first source row, or null when the list is empty or
        // null.
        List<Map<String, Object>> list = (List<Map<String, Object>>) sourceData;
        return CollectionUtils.isNotEmpty(list) ? list.get(0) : null;
    }

    /**
     * 计算结果为空时构建异常信息
     *
     * @param returnData
     */
    protected void setDataNullErrorMsg(Map<String, Object> returnData) {
        String errorMsg = ResManager.loadKDString("组件数据计算异常，过滤及分组求和结果数据为空", "FidmCalculate_2", "fi-bcm-formplugin", new Object[0]);
        returnData.put(CalculateHelper.ERROR_MSG, errorMsg);
    }

    protected DataSet getDataSet() {
        for (Map<String, Object> item : multiSourceData) {
            // 数值列转为BigDecimal，无法解析时按0处理
            for (String valeCol : multiMoneyKeys) {
                // Every row gets every money key, so the first row, whose keys decide the columns
                // in createAlgoDataSet, holds all money columns. The rows of multiSourceData are
                // changed in place.
                BigDecimal val = new BigDecimal(0);
                Object d = item.get(valeCol);
                if (Objects.nonNull(d)) {
                    try {
                        val = new BigDecimal(d.toString());
                    } catch (Exception ex) {
                        log.warn(ex);
                    }
                }
                item.put(valeCol, val);
            }
        }
        //生成algo DataSet，用做过滤及分组求和使用
        DataSet dataSet = CalculateHelper.createAlgoDataSet(multiSourceData, multiMoneyKeys);
        // Filters run on generated names, which is why filter dimensions were renamed together
        // with the data.
        dataSet = CalculateHelper.whereByFilter(dataSet, multiFilterItems, multiMoneyKeys);

        return dataSet;
    }

    /**
     * 获取格式化信息
     *
     * @param firstNodeName
     * @param secondNodeName
     * @return
     */
    public JSONObject getDataFormart(String firstNodeName, String secondNodeName) {
        // Passes this component's moduleProperties, so the defaults in
        // CalculateHelper.getDataFormart apply to any absent settings.
        return CalculateHelper.getDataFormart(moduleProperties, firstNodeName, secondNodeName);

    }
}
