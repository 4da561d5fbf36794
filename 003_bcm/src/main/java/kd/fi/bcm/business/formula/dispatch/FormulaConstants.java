/*
 * String keys shared by the dispatch code: the top-level fields of the JSON built by
 * DispatchParams.toJson, plus entry names for common dimension values.
 */
package kd.fi.bcm.business.formula.dispatch;

public final class FormulaConstants {
    public static final String F_NAME = "formulaName";
    public static final String F_ID = "id";
    /**
     * 表达式参数取值，数值/表达式 默认值
     */
    public static final String F_PARAM = "param";
    public static final String F_VAL = "v";
    /**
     * 函数公共参数，当前时点/组织等
     */
    public static final String F_COMMON_PARAM = "commParam";
    /**
     * 表达式中存在单元格引用
     */
    public static final String F_REF_PARAM = "ref_param";

    /*-------------------------------公共维度名称-------------------------------*/
    public static final String F_ORG = "org";
    /**
     * Field names mix cases, but only the string values reach serialized data, so changing a value
     * alters the data format while renaming a field does not.
     */
    public static final String F_Currency = "currency";
    public static final String F_FY = "fy";
    public static final String F_PERIOD = "period";
    public static final String SCOPE_PERIOD = "scopePeriod";
    public static final String F_PERIOD_TYPE = "period_type";
    public static final String F_Original_Period = "original_period";
    public static final String F_COMMON_DIMENSION = "commondimension";
    public static final String F_Start_Date = "startDate";
    public static final String F_End_Date = "endDate";
    public static final String COMMON_ASSIST_DIM = "commonAssistDim";
}
