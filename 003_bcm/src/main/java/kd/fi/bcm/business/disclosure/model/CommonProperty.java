/*
 * Holds the settings shared by display modules: size, title, alignment, dataset links and filters,
 * dimension and variable parameters, font sizes, legend and axis-title visibility, and two
 * number-format maps. The value format lives in dataPattern and the axis format in
 * axisDataPattern, both stored as strings and filled through the setDataPattern and
 * setAxisDataPattern overloads. The typed getters parse those strings back and fall back to
 * defaults (YUAN unit, 2 decimals, no thousands separator, empty currency sign, number type "1")
 * when the whole map is empty.
 */
package kd.fi.bcm.business.disclosure.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.disclosure.enums.AxisConfigParamsEnum;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.common.Pair;

public class CommonProperty {

    private String title;

    private int width;

    private int height;

    private String alignment = "2";

    private String dataLabel = "0";

    private long datasetId;

    private long datasetMultiId;

    /**
     * Null until the five-argument constructor or a setter assigns it;
     * getDatesetFilterItems/getDatasetFilterItems and their setters all read and write this same
     * field.
     */
    private List<DatasetFilterItem> datasetFilterItems;

    //维度信息
    private Map<String, Pair<Long, String>> dimInfos = new HashMap<>(16);

    //变量参数
    private Map<String, Object> varParams = new HashMap<>();

    private List<Map<String, String>> reportDims = new ArrayList<>();

    private Long varDatasetId;

    private Long dimDatasetId;
    //标题字体大小
    private int titileSize = 10;

    //坐标轴标题字体大小
    private int axisSize = 10;

    //图例标题字体大小
    private int legendSize = 10;

    //是否显示图例
    private boolean legendVisibale;

    //图例是否悬浮
    private boolean legendOverlay;
    //图例位置
    private String legendPosition;
    //数据模式
    private final Map<String, String> dataPattern = new HashMap<>(8);
    //坐标轴数据模式
    private final Map<String, String> axisDataPattern = new HashMap<>(8);

    //雷达图样式0:虚线1:实线
    private String columntype = "1";

    //气泡图宽度
    private BigDecimal widthrate = new BigDecimal("1.0");

    //雷达图样式 是否显示网格
    private boolean cbxShownetline;
    //左侧坐标轴标题是否可见
    private boolean leftAxisTitleVisible;

    //底部坐标轴标题是否可见
    private boolean bottomAxisTitleVisible;

    public CommonProperty() {
    }

    /**
     * Leaves datasetMultiId at 0, the Long ids null and both format maps empty, so the format
     * getters return their defaults until a pattern is set.
     */
    public CommonProperty(String title, int width, int height, long datasetId, List<DatasetFilterItem> datasetFilterItems) {
        this.title = title;
        this.width = width;
        this.height = height;
        this.datasetId = datasetId;
        this.datasetFilterItems = datasetFilterItems;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    public long getDatasetMultiId() {
        return datasetMultiId;
    }

    public void setDatasetMultiId(long datasetMultiId) {
        this.datasetMultiId = datasetMultiId;
    }

    public List<DatasetFilterItem> getDatesetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatesetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    public Map<String, Pair<Long, String>> getDimInfos() {
        return dimInfos;
    }

    public void setDimInfos(Map<String, Pair<Long, String>> dimInfos) {
        this.dimInfos = dimInfos;
    }

    /**
     * Maps a dimension number to its member id and member number; a later call with the same
     * dimNumber replaces the earlier pair. The map is recreated here if setDimInfos stored null.
     */
    public void addDimInfo(String dimNumber, Long memId, String memNum) {
        if (dimInfos == null) {
            dimInfos = new HashMap<>(16);
        }
        dimInfos.put(dimNumber, new Pair(memId, memNum));
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }

    /**
     * The map field is final, so this clears it and copies the entries in; later changes to the
     * argument do not reach this object. A null argument makes putAll throw NullPointerException
     * after the old entries were already cleared.
     */
    public void setDataPattern(Map<String, String> map) {
        this.dataPattern.clear();
        this.dataPattern.putAll(map);
    }

    /**
     * Supplies number type "1", the same value getNumbertype falls back to.
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth, String currencysign) {
        this.setDataPattern(unit, decimal, thousandth, currencysign, "1");
    }

    /**
     * Replaces the whole pattern, so keys from an earlier setDataPattern(Map) call that this
     * overload does not write are dropped. Decimal and thousandth are stored as text, e.g. 4 and
     * true become "4" and "true".
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth, String currencysign, String numbertype) {
        if (this.dataPattern.size() != 0) {
            this.dataPattern.clear();
        }
        dataPattern.put("unit", unit);
        dataPattern.put("decimal", String.valueOf(decimal));
        dataPattern.put("thousandth", String.valueOf(thousandth));
        dataPattern.put("currencysign", currencysign);
        dataPattern.put("numbertype", numbertype);
    }

    /**
     * The YUAN fallback applies only when the map is empty; a non-empty map without a "unit" entry
     * returns null.
     */
    public String getUnit() {
        if (dataPattern.size() == 0) {
            return DataPatternEnum.YUAN.getType();
        } else {
            return dataPattern.get("unit");
        }
    }

    /**
     * Converts the stored unit code to its display name through DataPatternEnum.
     */
    public String getUnitName() {
        if (dataPattern.size() == 0) {
            return DataPatternEnum.YUAN.getName();
        } else {
            return DataPatternEnum.getDataPatternByType(dataPattern.get("unit")).getName();
        }
    }


    /**
     * Parses the stored text, so a non-empty map lacking a numeric "decimal" entry, as
     * setDataPattern(Map) can leave it, makes Integer.parseInt throw NumberFormatException.
     */
    public int getDecimal() {
        if (dataPattern.size() == 0) {
            return 2;
        } else {
            return Integer.parseInt(dataPattern.get("decimal"));
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or other
     * value reads as false.
     */
    public boolean getThousandth() {
        if (dataPattern.size() == 0) {
            return false;
        } else {
            return Boolean.parseBoolean(dataPattern.get("thousandth"));
        }
    }

    /**
     * Unlike unit and decimal, the currency sign and the number type also fall back per key when
     * their entry is missing from a non-empty map.
     */
    public String getCurrencysign() {
        if (dataPattern.size() == 0) {
            return "";
        } else {
            return Objects.nonNull(dataPattern.get("currencysign")) ? dataPattern.get("currencysign") : "";
        }

    }

    public String getNumbertype() {
        if (dataPattern.size() == 0) {
            return "1";
        } else {
            return Objects.nonNull(dataPattern.get("numbertype")) ? dataPattern.get("numbertype") : "1";
        }

    }
    public List<DatasetFilterItem> getDatasetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatasetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    /**
     * Returns the live map, so edits made through it change what the typed getters report.
     */
    public Map<String, String> getDataPattern() {
        return dataPattern;
    }

    public Long getVarDatasetId() {
        return varDatasetId;
    }

    public void setVarDatasetId(Long varDatasetId) {
        this.varDatasetId = varDatasetId;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getDataLabel() {
        return dataLabel;
    }

    public void setDataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    public void setReportDims(List<Map<String, String>> reportDims) {
        this.reportDims = reportDims;
    }

    public List<Map<String, String>> getReportDims() {
        return reportDims;
    }

    public void setColumntype(String columntype) {
        this.columntype = columntype;
    }

    public String getColumntype() {
        return columntype;
    }

    public void setWidthrate(BigDecimal widthrate) {
        this.widthrate = widthrate;
    }

    public BigDecimal getWidthrate() {
        return widthrate;
    }

    public int getTitileSize() {
        return titileSize;
    }

    public void setTitileSize(int titileSize) {
        this.titileSize = titileSize;
    }

    public int getAxisSize() {
        return axisSize;
    }

    public void setAxisSize(int axisSize) {
        this.axisSize = axisSize;
    }

    public int getLegendSize() {
        return legendSize;
    }

    public void setLegendSize(int legendSize) {
        this.legendSize = legendSize;
    }

    public Long getDimDatasetId() {
        return dimDatasetId;
    }

    public void setDimDatasetId(Long dimDatasetId) {
        this.dimDatasetId = dimDatasetId;
    }

    public void setLegendVisibale(boolean visibale) {
        this.legendVisibale = visibale;
    }

    public boolean getLegendVisibale() {
        return this.legendVisibale;
    }

    public void setLegendOverlay(boolean legendOverlay) {
        this.legendOverlay = legendOverlay;
    }

    public boolean getLegendOverlay() {
        return this.legendOverlay;
    }

    public void setLegendPosition(String legendPosition) {
        this.legendPosition = legendPosition;
    }

    public String getLegendPosition() {
        return this.legendPosition;
    }

    public void setCbxShownetline(boolean show) {
        this.cbxShownetline = show;
    }

    public boolean getCbxShownetline() {
        return this.cbxShownetline;
    }

    public void setLeftAxisTitleVisible(boolean visible) {
        this.leftAxisTitleVisible = visible;
    }

    public boolean getLeftAxisTitleVisible() {
        return this.leftAxisTitleVisible;
    }

    public void setBottomAxisTitleVisible(boolean visible) {
        this.bottomAxisTitleVisible = visible;
    }

    public boolean getBottomAxisTitleVisible() {
        return this.bottomAxisTitleVisible;
    }

    /**
     * 设置坐标轴数据配置参数
     *
     * @param unit             单位
     * @param decimal          小数位
     * @param thousandth       千分位
     * @param currencysign     货币类型
     */
    public void setAxisDataPattern(String unit, int decimal, boolean thousandth, String currencysign) {
        // Delegates with number type "1", matching the axisNumberType fallback.
        this.setAxisDataPattern(unit, decimal, thousandth, currencysign, "1");
    }

    /**
     * 设置坐标轴数据配置参数
     *
     * @param unit             单位
     * @param decimal          小数位
     * @param thousandth       千分位
     * @param currencysign     货币类型
     * @param numbertype       数值格式
     */
    public void setAxisDataPattern(String unit, int decimal, boolean thousandth, String currencysign, String numbertype) {
        // Keys carry an axis_ prefix and sit in their own map, so axis formats never mix with
        // dataPattern; each call replaces the whole axis pattern.
        if (axisDataPattern.size() != 0) {
            this.axisDataPattern.clear();
        }
        axisDataPattern.put("axis_unit", unit);
        // 保留小数位
        axisDataPattern.put("axis_decimal", String.valueOf(decimal));
        // 是否启用千分位
        axisDataPattern.put("axis_thousand_enabled", String.valueOf(thousandth));
        // 货币类型
        axisDataPattern.put("axis_currencysign", currencysign);
        // 数值显示
        axisDataPattern.put("axis_number_type", numbertype);
    }

    /**
     * 坐标轴配置参数
     */
    public Map<String, String> getAxisDataPattern() {
        // Returns a fresh copy, so callers cannot alter the stored axis settings through it,
        // unlike getDataPattern.
        Map<String, String> rst = new HashMap<>(8);
        for (Map.Entry<String, String> entry : this.axisDataPattern.entrySet()) {
            rst.put(entry.getKey(), entry.getValue());
        }
        return rst;
    }

    /**
     * 获取坐标轴配置参数值
     */
    public <T> T getAxisFntParamsValue(AxisConfigParamsEnum ps) {
        // 防查询空
        boolean isNull = axisDataPattern.size() == 0;

        // The cast to T is unchecked: the caller must request the type each case produces (Integer
        // for axisDecimal, Boolean for axisThousandEnabled, String otherwise), or a
        // ClassCastException surfaces at the call site. Entries are looked up by ps.getCode(), and
        // isNull tests the whole map, not the single key.
        switch (ps) {
            case axisUnit:
                if (isNull) {
                    return (T) DataPatternEnum.YUAN.getType();
                } else {
                    return (T) axisDataPattern.get(ps.getCode());
                }
            case axisUnitName:
                if (isNull) {
                    return (T) DataPatternEnum.YUAN.getName();
                } else {
                    return (T) DataPatternEnum.getDataPatternByType(axisDataPattern.get(ps.getCode())).getName();
                }
            case axisDecimal:
                Object obj;
                if (isNull) {
                    obj = 2;
                } else {
                    // Example: after setAxisDataPattern(unit, 3, true, sign) the stored "3" comes
                    // back as Integer 3.
                    obj = Integer.parseInt(axisDataPattern.get(ps.getCode()));
                }
                return (T) obj;
            case axisThousandEnabled:
                Object obj1;
                if (isNull) {
                    obj1 = false;
                } else {
                    obj1 = Boolean.parseBoolean(axisDataPattern.get(ps.getCode()));
                }
                return (T) obj1;
            case axisCurrencySign:
                if (isNull) {
                    return (T) "";
                } else {
                    return Objects.nonNull(axisDataPattern.get(ps.getCode())) ? (T) axisDataPattern.get(ps.getCode()) : (T) "";
                }
            case axisNumberType:
                Object obj2;
                if (isNull) {
                    obj2 = "1";
                } else {
                    obj2 = Objects.nonNull(axisDataPattern.get(ps.getCode())) ? axisDataPattern.get(ps.getCode()) : "1";
                }
                return (T) obj2;
            default:
                // Any other constant yields null.
                return null;
        }

    }
}
