/*
 * Catalogues the analysis page components: containers, charts, the table, the data point,
 * decorative items and the parameter selector. Each component is tied to a type code, a number
 * key, the data-set kinds it accepts and the calculator class that computes it. Lookups go by type
 * code or by number, and anything unmatched falls back to the pie chart. getCalculateClass falls
 * back in the same way, to the pie chart's calculator, for components that have none. Type codes
 * and number keys are each distinct across the constants, so the first-match loops below cannot be
 * ambiguous.
 */
package kd.fi.bcm.business.faranalysis.enums;

import kd.fi.bcm.business.faranalysis.calculate.AbstractCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarChartCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisBarPolyLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisChinaMapCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisDataPointCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisFunnelChartCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisLineChartPolyLineCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisPieCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisPieRateCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisTableCalculate;
import kd.fi.bcm.business.faranalysis.calculate.AnalysisWatefallCalculate;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ModuleEnum {

    /**
     * Arguments are, in order: label bridge, type code, number key, accepted data-set kinds,
     * calculator, formId and scope. The kind strings "1", "2" and "3" are the same codes that
     * DataSetTypeEnum uses. Both containers accept all three kinds.
     */
    Analysis_PAGE(new MultiLangEnumBridge("容器","ModuleEnum_60","fi-bcm-business"), "60", "analysis_pageconfig", new String[]{"1", "2", "3"},AnalysisDataPointCalculate.class,"","2"),

    Analysis_QUERY(new MultiLangEnumBridge("查询容器","ModuleEnum_61","fi-bcm-business"),"61","analysis_queryconfig",new String[]{"1","2","3"},AnalysisDataPointCalculate.class,"","2"),

    /**
     * Pie, doughnut and rose charts share AnalysisPieCalculate and accept only kind "2", as do the
     * other chart types below.
     */
    Analysis_PIE_CHART_PIE(new MultiLangEnumBridge("饼图","ModuleEnum_62","fi-bcm-business"), "62", "analysis_pie_chart_pie", new String[]{"2"},AnalysisPieCalculate.class,"","2"),
    Analysis_PIE_CHART_DOUGHNUT(new MultiLangEnumBridge("环形图","ModuleEnum_63","fi-bcm-business"), "63", "analysis_pie_chart_doughnut", new String[]{"2"},AnalysisPieCalculate.class,"","2"),

    /**
     * Column charts (stacked, clustered, percent) use AnalysisBarCalculate, while horizontal bar
     * charts use AnalysisBarChartCalculate. The calculator class, not the type code, decides how a
     * component is computed.
     */
    Analysis_BAR_CHART_BAR(new MultiLangEnumBridge("堆积柱状图","ModuleEnum_64","fi-bcm-business"), "64", "analysis_bar_chart_bar", new String[]{"2"},AnalysisBarCalculate.class,"","2"),
    Analysis_BAR_CHART_BAR_AREATA(new MultiLangEnumBridge("簇状柱状图","ModuleEnum_65","fi-bcm-business"), "65", "analysis_bar_chart_bar_areata", new String[]{"2"},AnalysisBarCalculate.class,"","2"),

    Analysis_BAR_CHART_BAR_POLYLINE_STACK(new MultiLangEnumBridge("折线堆积柱状图","ModuleEnum_66","fi-bcm-business"), "66", "analysis_bar_chart_bar_polyline_stack", new String[]{"2"},AnalysisBarPolyLineCalculate.class,"","2"),
    Analysis_BAR_CHART_BAR_POLYLINE_AREATA(new MultiLangEnumBridge("折线簇状柱状图","ModuleEnum_67","fi-bcm-business"), "67", "analysis_bar_chart_bar_polyline_areata", new String[]{"2"},AnalysisBarPolyLineCalculate.class,"","2"),

    Analysis_BAR_CHART_AREATA_BAR_CHART(new MultiLangEnumBridge("簇状条形图","ModuleEnum_68","fi-bcm-business"), "68", "analysis_bar_chart_areata_bar_chart", new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),
    Analysis_BAR_CHART_STACK_BAR_CHART(new MultiLangEnumBridge("堆积条形图","ModuleEnum_69","fi-bcm-business"), "69", "analysis_bar_chart_stack_bar_chart", new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),

    Analysis_BAR_CHART_PERCENT_AREATA_BAR_CHART(new MultiLangEnumBridge("百分比簇状条形图","ModuleEnum_70","fi-bcm-business"), "70", "analysis_bar_chart_percent_areata_bar_chart", new String[]{"2"},AnalysisBarChartCalculate.class,"","2"),
    Analysis_BAR_CHART_PERCENT_BAR_AREATA(new MultiLangEnumBridge("百分比簇状柱状图","ModuleEnum_71","fi-bcm-business"), "71", "analysis_bar_chart_percent_bar_areata", new String[]{"2"},AnalysisBarCalculate.class,"","2"),

    Analysis_LINE_CHART_STACK_SQUARE(new MultiLangEnumBridge("堆积面积图","ModuleEnum_72","fi-bcm-business"), "72", "analysis_line_chart_stack_square", new String[]{"2"},AnalysisLineChartPolyLineCalculate.class,"","2"),
    Analysis_LINE_CHART_POLYLINE(new MultiLangEnumBridge("折线图","ModuleEnum_73","fi-bcm-business"), "73", "analysis_line_chart_polyline", new String[]{"2"},AnalysisLineCalculate.class,"","2"),

    Analysis_COMPONENT_TABLE(new MultiLangEnumBridge("表格","ModuleEnum_74","fi-bcm-business"), "74", "analysis_component_table", new String[]{"2"},AnalysisTableCalculate.class,"","2"),

    Analysis_BAR_CHART_WATERFALL(new MultiLangEnumBridge("瀑布图","ModuleEnum_75","fi-bcm-business"), "75", "analysis_bar_chart_waterfall", new String[]{"2"}, AnalysisWatefallCalculate.class, "","2"),

    /**
     * The data point and the dashboard accept kinds "1" and "3" but not "2", and they reuse the
     * data-point calculator.
     */
    Analysis_DATA_POINT(new MultiLangEnumBridge("数据点","ModuleEnum_76","fi-bcm-business"), "76", "analysis_data_point", new String[]{"1", "3"},AnalysisDataPointCalculate.class,"","2"),

    Analysis_FUNNEL_CHART(new MultiLangEnumBridge("漏斗图","ModuleEnum_77","fi-bcm-business"), "77", "analysis_funnel_chart", new String[]{"2"}, AnalysisFunnelChartCalculate.class, "","2"),

    Analysis_PIE_CHART_PIE_ROSE(new MultiLangEnumBridge("玫瑰图","ModuleEnum_78","fi-bcm-business"), "78", "analysis_pie_chart_pie_rose", new String[]{"2"},AnalysisPieCalculate.class,"","2"),
    Analysis_CHART_CHINAMAP(new MultiLangEnumBridge("中国地图","ModuleEnum_79","fi-bcm-business"), "79", "analysis_chart_chinamap", new String[]{"2"}, AnalysisChinaMapCalculate.class, "","2"),
    Analysis_DASHBOARD(new MultiLangEnumBridge("仪表盘","ModuleEnum_80","fi-bcm-business"), "80", "analysis_dashboard", new String[]{"1", "3"},AnalysisDataPointCalculate.class,"","2"),
    /**
     * The clock, divider, image, text and parameter selector take no data set (empty kind array)
     * and pass a null calculator, which getCalculateClass replaces.
     */
    ANALYSIS_CLOCK(new MultiLangEnumBridge("时钟","ModuleEnum_81","fi-bcm-business"), "81", "analysis_time", new String[]{},null,"","2"),
    ANALYSIS_DIVIDED_LINE(new MultiLangEnumBridge("分割线","ModuleEnum_82","fi-bcm-business"), "82", "analysis_divided_line", new String[]{},null,"","2"),
    ANALYSIS_IMAGE(new MultiLangEnumBridge("图片","ModuleEnum_83","fi-bcm-business"), "83", "analysis_image", new String[]{},null,"","2"),
    ANALYSIS_TEXT(new MultiLangEnumBridge("文字","ModuleEnum_84","fi-bcm-business"), "84", "analysis_text", new String[]{},null,"","2"),
    ANALYSIS_DIMPARAM(new MultiLangEnumBridge("参数选择器","ModuleEnum_86","fi-bcm-business"),"86","analysis_dimparam",new String[]{},null,"","2"),
    /**
     * The ring progress chart accepts only kind "3".
     */
    ANALYSIS_PIE_CHART_RATE(new MultiLangEnumBridge("环形进度图","ModuleEnum_85","fi-bcm-business"), "85", "analysis_chart_pie_rate", new String[]{"3"},AnalysisPieRateCalculate.class,"","2");

    /**
     * A two-digit code string such as "73", matched by getModuleByType and containsType.
     */
    private final String type;

    /**
     * A component key string such as "analysis_line_chart_polyline", matched by getModuleByNumber
     * and containNumber.
     */
    private final String number;
    private final MultiLangEnumBridge bridge;
    /**
     * Lists the data-set kinds this component accepts; it is empty for components that take no
     * data.
     */
    private final String[] datasetTypes;
    /**
     * This may be null, so read it through getCalculateClass rather than directly.
     */
    private final Class<AbstractCalculate> calculateClass;
    private final String formId;
    private final String scope;

    /**
     * The argument order puts type before number, the opposite of the field order. Swapping them
     * in a new constant would break both kinds of lookup.
     */
    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes, Class calculateClass, String formId,String scope) {
        this.type = type;
        this.bridge=bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.calculateClass = calculateClass;
        this.formId = formId;
        this.scope=scope;
    }

    public String getName() {
        // The label is loaded through the bridge on each call and is not cached here.
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String[] getDatasetTypes() {
        // Returns the stored array itself, so a caller that writes into it changes it for every
        // later caller.
        return datasetTypes;
    }

    public Class<AbstractCalculate>  getCalculateClass(){
        // 默认赋值为饼图
        if(this.calculateClass != null){
            return this.calculateClass;
        }
        // Example: ANALYSIS_TEXT has a null calculator, so this returns AnalysisPieCalculate. The
        // recursion ends there because the pie constant's class is not null.
        return Analysis_PIE_CHART_PIE.getCalculateClass();
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Trims the argument, so " 73 " finds the line chart. A null argument throws
     * NullPointerException. An unknown code returns the pie chart rather than null.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return ModuleEnum.Analysis_PIE_CHART_PIE;
    }

    /**
     * Unlike getModuleByType, this does no trimming. An unknown or null number returns the pie
     * chart, so containNumber is the way to tell a real pie chart from a miss.
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return ModuleEnum.Analysis_PIE_CHART_PIE;
    }

    /**
     * Matches the number exactly without trimming; a null argument gives false.
     */
    public static Boolean containNumber(String number) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                flag = true;
                break;
            }
        }
        return flag;
    }


    /**
     * Matches the type code exactly without the trimming getModuleByType does, so " 73 " gives
     * false here even though it resolves there.
     */
    public static Boolean containsType(String type) {
        boolean flag = false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

}
