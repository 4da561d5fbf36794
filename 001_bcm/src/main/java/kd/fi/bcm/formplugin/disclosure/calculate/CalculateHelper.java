/*
 * Provides shared helpers for the disclosure calculators: calInstance chooses the calculator
 * subclass for a component's type, and the other methods serve those calculators.
 * createAlgoDataSet turns row maps into an algo DataSet with BigDecimal money columns and string
 * columns otherwise, and whereByFilter narrows it with one where expression per filter item. The
 * number helpers scale values into the configured unit and decimal places and build a matching
 * format pattern. getDataFormart supplies default format settings, while dataResultSuccess and
 * dataResultFail wrap results in a code, data and message object.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * 计算帮助类
 *
 */

public class CalculateHelper {
    /**
     * Values of the dataset.type node in module properties, matched in
     * AbstractCalculate.calculate().
     */
    public final static String DATASETTYPE_SINGLE = "1";
    public final static String DATASETTYPE_MULTIROW = "2";
    public final static String DATASETTYPE_MULTI = "3";
    /**
     * Key under which calculators put a localized error message in their result map.
     */
    public final static String ERROR_MSG = "errorMsg";
    public final static String SINGLE_VALUE = "singleValue";

    /**
     * 创建计算实例对象
     * 
     * @param dmModelId
     * @param sourceData
     * @param moduleProperties
     * @param filterItems 过滤条件
     * @return
     */
    public static AbstractCalculate calInstance(final Long dmModelId, final Object sourceData,
        final JSONObject moduleProperties, final List<DatasetFilterItem> filterItems) {
        AbstractCalculate calculateObj = null;
        // Any exception here, including one from a null moduleProperties or from a subclass
        // constructor, is replaced by a KDBizException with a localized message.
        try {
            // Section, table-of-contents and report-info types, and any type not listed, leave the
            // result null, so callers get no calculator for them.
            String moduleType = moduleProperties.getString("type");
            if (ModuleEnum.VAR.getType().equals(moduleType)) {// 指标
                calculateObj = new VarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.PIE.getType().equals(moduleType) || ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {// 饼图、圆环图
                calculateObj = new PieCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.TABLE.getType().equals(moduleType)) {// 表格
                calculateObj = new ListCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)
                || ModuleEnum.TOC.getType().equals(moduleType) || ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {// 报告章节、目录、报告信息无计算对象

            } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)
                || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {// 折线堆积柱状图、折线簇状柱形图
                calculateObj = new LineColumnarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            } else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
                || ModuleEnum.STACKED_BAR.getType().equals(moduleType)
                || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)
                || ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
                || ModuleEnum.LINE.getType().equals(moduleType) || ModuleEnum.AREA.getType().equals(moduleType)) {// 堆积柱状图|堆积条形图|簇状条形图|簇状柱形图|折线图|面积图
                calculateObj = new ColumnarCalculate(dmModelId, sourceData, moduleProperties, filterItems);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("创建可视化对象实例失败。", "CalculateHelper_0", "fi-bcm-business", new Object[0]));
        }
        return calculateObj;
    }

    /**
     * 创建AlgoDataSet
     * 
     * @param data
     * @param numberKeys 数值型字段
     * @return
     */
    public static DataSet createAlgoDataSet(final List<Map<String, Object>> data, final Set<String> numberKeys) {
        List<String> columnList = null;
        if (CollectionUtils.isNotEmpty(data)) {
            // Columns come from the first row's keys only. Later rows are read by those names, so
            // a key missing in a row becomes null and a key absent from the first row is dropped.
            // No rows give a dataset with no columns.
            columnList = new ArrayList<>(data.get(0).keySet());
        } else {
            columnList = new ArrayList<>();
        }

        List<DataType> typeList = new ArrayList<>(columnList.size());

        //设置字段类型
        for (String column : columnList) {
            // A null numberKeys makes every column a string.
            if (Objects.nonNull(numberKeys) && numberKeys.contains(column)) {
                typeList.add(DataType.BigDecimalType);
            } else {
                typeList.add(DataType.StringType);
            }
        }
        //Map -> Collection
        Collection<Object[]> coll = new ArrayList<>(data.size());
        for (Map<String, Object> map : data) {
            Object[] tempData = new Object[columnList.size()];
            for (int i = 0; i < columnList.size(); i++) {
                tempData[i] = map.get(columnList.get(i));
            }
            coll.add(tempData);
        }

        String[] columns = columnList.toArray(new String[columnList.size()]);
        DataType[] dataTypes = typeList.toArray(new DataType[typeList.size()]);

        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(CalculateHelper.class.getName()).createDataSet(new Input[] {inputs});
    }

    /**
     * 过滤数据
     *
     * @param dataSet ，过滤数据集
     * @param datasetfilter，过滤条件
     * @param numberKeys ，数值型字段
     * @return
     */
    @Deprecated
    public static DataSet whereByFilter(DataSet dataSet, final DynamicObjectCollection datasetfilter, final Set<String> numberKeys) {
        // Builds the same expressions as the DatasetFilterItem overload below, reading the
        // dimensionnumber, membernumber, condition and value fields of each row.
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }

        for (DynamicObject filter : datasetfilter) {
            String filterName = filter.getString("dimensionnumber");
            String filterValue = filter.getString("membernumber");
            String condition = filter.getString("condition");
            String value = filter.getString("value");

            String realValue = null;
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }

            // For "is null" and "is not null" the value is left out, giving an expression such as
            // "col is null". A space is put before the condition.
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                realValue = "";
                condition = " " + condition;
            }

            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }

    /**
     * 过滤数据
     *
     * @param dataSet ，过滤数据集
     * @param datasetfilter，过滤条件
     * @param numberKeys ，数值型字段
     * @return
     */
    public static DataSet whereByFilter(DataSet dataSet, final List<DatasetFilterItem> datasetfilter,
        final Set<String> numberKeys) {
        if (CollectionUtils.isEmpty(datasetfilter)) {
            return dataSet;
        }

        // Each filter adds another where on the previous result, so rows must meet every
        // condition; an empty or null list returns the dataset untouched.
        for (DatasetFilterItem filter : datasetfilter) {
            String filterName = filter.getDimensionNumber();
            String filterValue = filter.getMemberNumber();
            String condition = filter.getCondition();
            String value = filter.getValue();

            // A numeric field is compared with the value as written, e.g. newCol_2, ">" and "100"
            // give newCol_2>100. Any other field is compared with the member number in single
            // quotes, e.g. newCol_1='A01'.
            String realValue = null;
            if (Objects.nonNull(numberKeys) && numberKeys.contains(filterName)) {
                realValue = value;
            } else {
                realValue = "'" + filterValue + "'";
            }

            // The null checks take no operand, and the expression is plain concatenation, so a
            // space is put before them.
            if (Objects.equals("is null", condition) || Objects.equals("is not null", condition)) {
                realValue = "";
                condition = " " + condition;
            }

            dataSet = dataSet.where(filterName + condition + realValue);
        }
        return dataSet;
    }

    /**
     * 元转换为其他单位
     * 
     * @param amount
     * @param ratio
     * @param scale 保留位数
     * @return
     */
    public static BigDecimal yuanToOther(final BigDecimal amount, final int ratio, final int scale) {
        // A null amount gives zero at the requested scale. Otherwise the amount is divided by
        // ratio and rounded half up, e.g. 12345.678 with ratio 1000 and scale 2 gives 12.345678
        // and then 12.35.
        if (amount == null) {
            return BigDecimal.ZERO.setScale(scale);
        }
        BigDecimal result = amount.divide(new BigDecimal(ratio));
        result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    /**
     * 字符串转换为其他单位
     * 
     * @param amount
     * @param ratio
     * @param scale
     * @return
     */
    private static BigDecimal yuanToOther(final String amount, final int ratio, final int scale) {
        // Empty or null text gives zero at the scale; any other text must parse as a BigDecimal.
        if (StringUtils.isEmpty(amount)) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return yuanToOther(new BigDecimal(amount), ratio, scale);
    }

    /**
     * 单位转换
     * 
     * @param value
     * @param dataPattern
     * @return
     */
    public static BigDecimal convertValueToDecimal(final String value, final JSONObject dataPattern) {
        // Without a pattern the value is parsed as is, with no unit scaling or rounding.
        if (Objects.isNull(dataPattern) || dataPattern.isEmpty()) {
            return new BigDecimal(value);
        }

        DataPatternEnum pattern;
        String unit = dataPattern.getString("unit");
        // An empty unit means yuan, and an empty decimal means two places.
        if (StringUtils.isEmpty(unit)) {
            pattern = DataPatternEnum.YUAN;
        } else {
            pattern = DataPatternEnum.getDataPatternByType(unit);
        }

        String decimal = dataPattern.getString("decimal");
        if (StringUtils.isEmpty(decimal)) {
            decimal = "2";
        }

        String numbertype = dataPattern.getString("numbertype");
        if (Objects.equals("3", numbertype)) {// 百分比，小数位加2，单位按元
            // For example, decimal "2" with number type "3" gives a scale of 4.
            decimal = Integer.toString(Integer.parseInt(decimal) + 2);
            pattern = DataPatternEnum.YUAN;
        }

        return yuanToOther(value, pattern.getRatio(), Integer.parseInt(decimal));
    }

    /**
     * 获取数值格式化String
     * 
     * @param dataPattern
     * @return
     */
    public static String getNumberFormatCode(final JSONObject dataPattern) {
        // Missing settings default to two places, no thousands separator, no currency sign and
        // number type 1.
        int decimal = StringUtils.isNotEmpty(dataPattern.getString("decimal"))
            ? dataPattern.getInteger("decimal") : 2;// 保留位数
        // getBoolean returns null when the key is absent, which is treated as no separator.
        boolean thousandth = Boolean.TRUE.equals(dataPattern.getBoolean("thousandth"));// 千分位
        String currencysign = StringUtils.isNotEmpty(dataPattern.getString("currencysign"))
            ? dataPattern.getString("currencysign") : "";// 货币符号
        String numbertype = StringUtils.isNotEmpty(dataPattern.getString("numbertype"))
            ? dataPattern.getString("numbertype") : "1";// 数字类型：1数字、2货币 3百分比

        // The pattern is built from "0". A decimal of 2 adds ".00", a thousands separator on a
        // number or currency type prefixes "#,##", a currency type prefixes the sign, and the
        // percent type appends "%". So decimal 2, thousandth true, type 2 and sign "$" give
        // "$#,##0.00", while decimal 1 with type 3 gives "0.0%".
        String formatCode = "0";
        if (decimal > 0) {// 小数位
            StringBuilder s = new StringBuilder(".");
            for (int i = 0; i < decimal; i++) {
                s.append("0");
            }
            formatCode += s;
        }

        if ((Objects.equals("1", numbertype) || Objects.equals("2", numbertype)) && thousandth) { // 千分位
            formatCode = "#,##" + formatCode;
        }

        if (Objects.equals("2", numbertype) && StringUtils.isNotEmpty(currencysign)) {// 货币
            formatCode = currencysign + formatCode;
        }

        if (Objects.equals("3", numbertype)) {
            formatCode += "%";
        }

        return formatCode;
    }

    /**
     * 获取格式化信息
     *
     * @param properties
     * @param firstNodeName
     * @param secondNodeName
     * @return
     */
    public static JSONObject getDataFormart(JSONObject properties, String firstNodeName, String secondNodeName) {
        // Default settings handed to DisclosureJsonHelper.getJsonObject together with the two node
        // names.
        JSONObject defaultVal = new JSONObject();
        defaultVal.put("unit", "1");
        defaultVal.put("thousandth", Boolean.FALSE);
        defaultVal.put("currencysign", "");
        defaultVal.put("decimal", "2");
        defaultVal.put("numbertype", "1");

        return DisclosureJsonHelper.getJsonObject(properties, firstNodeName, secondNodeName, defaultVal);
    }

    /**
     * 返回数据
     *
     * @param data
     * @return
     */
    public static JSONObject dataResultSuccess(Object data) {
        JSONObject dataResult = new JSONObject();
        // Code "0000" marks success; dataResultFail uses "0001" with null data and the given
        // message.
        dataResult.put("code", "0000");
        dataResult.put("data", data);
        dataResult.put("message", "success");
        return dataResult;
    }

    /**
     * 返回异常数据
     *
     * @param msg
     * @return
     */
    public static JSONObject dataResultFail(String msg) {
        JSONObject dataResult = new JSONObject();
        dataResult.put("code", "0001");
        dataResult.put("data", null);
        dataResult.put("message", msg);
        return dataResult;
    }

}
