package kd.fi.bcm.common;

/**
 * 配置表格时 数据录入提示常量
 */
public class ReportDataUnitConstant {
    /**
     * 数据单位:科目情况
     */
    public static final String situationOfAccount = "situationOfAccount";

    /**
     * 不显示标识。页面数据单位选项-不显示;视图数据单位选项-不显示
     */
    public static final String onPageOrViewFalse = "onPageOrViewFalse";
    /**
     * 页面数据单位选项-显示;视图数据单位选项-显示
     */
    public static final String onPageOrViewTrue = "onPageOrViewTrue";
    /**
     * 行或列上显示数据单位
     */
    public static final String onRowOrCol = "onRowOrCol";
    /**
     * 数据单位
     */
    public static final String dataunit = "dataunit";
    /**
     * 数据单位位置
     */
    public static final String positionOfUnit = "positionOfUnit";
    /**
     * 数据单位不为科目币种科目
     */
    public static final String notTypeCurrencyAccount = "notTypeCurrencyAccount";
}
