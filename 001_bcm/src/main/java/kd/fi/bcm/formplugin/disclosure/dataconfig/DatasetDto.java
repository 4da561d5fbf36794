/*
 * Holds one dataset definition, its model, data source, dimension combination, measure,
 * default-value code, grouping, ordering and row limit, as a bean whose getters and setters carry
 * it between form code and JSON. The buildDetails methods turn these fields into a localized
 * one-line summary, and the type field picks which fields appear in it. The static defValue
 * helpers convert between the stored codes "1" and "3" and their localized labels. The groupBy and
 * orderBy setters normalize their comma lists as they store them, so every reader sees the cleaned
 * form.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 数据集自定义内容
 */
public class DatasetDto {
    private Long discmodelId;
    private String type; // 数据集类型
    private Long id;
    private String number;
    private Object name;
    private String dataSrcType; // 数据源类型
    private Long dataSrcId;
    private Long extendsModelId;
    private String extendsModelNumber;
    private String expression; // 维度组合
    private String value; // 度量
    private String defValue;  // 缺省值,合计值：3，不区分：1
    /**
     * Only ever holds what getFilteredBy returns, so once set it is never null and has no blank
     * items.
     */
    private String groupBy;  // 分组字段
    private String orderBy;  // 排序字段
    private String asc;  // 数据排序
    private Integer top;
    private String scope;
    private Long chapterId;

    private String dimNum;
    private Long componentId;
    private String memberNum;

    public DatasetDto() {
    }


    /**
     * Type "1" shows the expression, the trimmed measure and the default-value label, and type "2"
     * shows the expression, measure, groupBy, orderBy and top. Any other type, including null,
     * gives "". A null field is printed by String.format as the text "null".
     */
    public String buildDetails(String type1) {
        if ("1".equals(type1)) {
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'", "DatasetDto_0", "fi-bcm-formplugin", new Object[0]), new Object[]{getExpression(), value(), getDefValueName()});
        } else if ("2".equals(type1)) {
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'", "DatasetDto_1", "fi-bcm-formplugin", new Object[0]), new Object[]{getExpression(), value(), getGroupBy(), getOrderBy(), getTopValue()});
        } else {
            return "";
        }

    }

    /**
     * Splits on commas, drops empty or whitespace-only items and joins the rest again, for example
     * " a, ,b,," becomes " a,b". Whitespace inside a kept item stays. Null or empty input gives
     * "".
     */
    private String getFilteredBy(String bys) {
        if(StringUtils.isNotEmpty(bys)) {
            String[] all = bys.split(",");
            return Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim()))
                    .collect(Collectors.joining(","));
        }
        return "";
    }

    /**
     * Uses the stored type, so a DTO with no type yields an empty summary.
     */
    public String buildDetails() {
        return buildDetails(type);
    }

    /**
     * Matches the localized label without regard to case. Any other name, null included, falls
     * back to code "3".
     */
    public static String getDefValueByName(String name) {
        if(ResManager.loadKDString("不区分", "DatasetDto_2", "fi-bcm-formplugin", new Object[0]).equalsIgnoreCase(name)) {
            return "1";
        }
        return "3";
    }

    /**
     * Only "1" maps to the first label, and every other code, null included, gets the total label.
     */
    public static String getDefValueName(String defValue1) {
        if ("1".equals(defValue1)) {
            return ResManager.loadKDString("不区分", "DatasetDto_2", "fi-bcm-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("合计值", "DatasetDto_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Treats a missing or empty code as "3", so the summary always shows a label.
     */
    public String getDefValueName() {
        String defValue1 = getDefValue();
        if(defValue1 == null || defValue1.isEmpty()) {
            defValue1 = "3";
        }
        return getDefValueName(defValue1);
    }

    /**
     * Null and 0 both mean no limit and give "", while for example 5 gives "5".
     */
    private String getTopValue() {
        return getTop() == null || getTop() == 0 ? "" : (getTop()+"");
    }

    /**
     * Strips at most one leading and one trailing comma, so ",a,b," becomes "a,b" but ",,a"
     * becomes ",a". A lone "," becomes "". Null or empty gives "".
     */
    public String value(){
        String value1 = getValue();
        if(value1 == null || value1.isEmpty()) {
            return "";
        }
        if(value1.startsWith(",")){
            value1 = value1.substring(1);
        }
        if(value1.endsWith(",")){
            value1 = value1.substring(0, value1.length()-1);
        }
        return value1;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @JsonIgnore
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getGroupBy() {
        return groupBy;
    }

    /**
     * Filtering here means a null argument is stored as "".
     */
    public void setGroupBy(String groupBy) {
        this.groupBy = getFilteredBy(groupBy);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = getFilteredBy(orderBy);
    }

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public String getExtendsModelNumber() {
        return extendsModelNumber;
    }

    public void setExtendsModelNumber(String extendsModelNumber) {
        this.extendsModelNumber = extendsModelNumber;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }
}
