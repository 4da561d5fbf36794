/*
 * Catalogues the module kinds: a single value, a set of chart variants, a report slice, a table of
 * contents, a list and a report-info block. Each constant carries a label, a numeric type code, a
 * string number key, the dataset types it accepts, a form id and a scope. Both lookups fall back
 * to PIE when nothing matches, so containsType and containNumber are the way to tell a real pie
 * from a miss.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ModuleEnum {

    /**
     * Only VAR accepts two dataset types, "1" and "3"; TOC and REPORT_INFO accept "1" and all
     * others "2". VAR, REPORT_SECTION and TOC have an empty formId.
     */
    VAR(new MultiLangEnumBridge("单值","ModuleEnum_0","fi-bcm-business"), "1", "data", new String[]{"1","3"},"","1"),
    STACKED_COLUMNAR(new MultiLangEnumBridge("堆积柱状图","ModuleEnum_2","fi-bcm-business"), "2", "stackedcolumnar", new String[]{"2"},"fidm_columnar","1"),
    PIE(new MultiLangEnumBridge("饼图","ModuleEnum_3","fi-bcm-business"), "3", "pie", new String[]{"2"},"fidm_pie","1"),
    STACKED_BAR(new MultiLangEnumBridge("堆积条形图","ModuleEnum_4","fi-bcm-business"), "4", "stackedbar", new String[]{"2"},"fidm_columnar","1"),
    CLUSTERED_BAR(new MultiLangEnumBridge("簇状条形图","ModuleEnum_5","fi-bcm-business"), "5", "clusteredbar", new String[]{"2"},"fidm_columnar","1"),
    CLUSTERED_COLUMNAR(new MultiLangEnumBridge("簇状柱状图","ModuleEnum_6","fi-bcm-business"), "6", "clusteredcolumnar", new String[]{"2"},"fidm_columnar","1"),
    LINE(new MultiLangEnumBridge("折线图","ModuleEnum_7","fi-bcm-business"), "7", "line", new String[]{"2"},"fidm_columnar","1"),
    DOUGHNUT(new MultiLangEnumBridge("环形图","ModuleEnum_8","fi-bcm-business"), "8", "doughnut", new String[]{"2"},"fidm_pie","1"),
    AREA(new MultiLangEnumBridge("面积图","ModuleEnum_9","fi-bcm-business"), "9", "area", new String[]{"2"},"fidm_columnar","1"),
    REPORT_SECTION(new MultiLangEnumBridge("报表切片","ModuleEnum_10","fi-bcm-business"), "10", "report_section", new String[]{"2"},"","1"),
    
    // 目录模块
    TOC(new MultiLangEnumBridge("目录","ModuleEnum_11","fi-bcm-business"), "11", "toc", new String[]{"1"},"","1"),
    
    //折线堆积柱形图
    LINE_STACKED_COLUMNAR(new MultiLangEnumBridge("折线堆积柱形","ModuleEnum_12","fi-bcm-business"), "12", "linestackedcloumnar", new String[]{"2"},"fidm_linecolumnar","1"),
    //折线簇状柱形图
    LINE_CLUSTERED_COLUMNAR(new MultiLangEnumBridge("折线簇状柱形","ModuleEnum_13","fi-bcm-business"), "13", "lineclusteredcolumnar", new String[]{"2"},"fidm_linecolumnar","1"),
    //列表模块
    TABLE(new MultiLangEnumBridge( "列表" ,"ModuleEnum_14","fi-bcm-business"), "14", "table", new String[]{"2"},"fidm_table","1"),

    // 编报信息模块
    REPORT_INFO(new MultiLangEnumBridge("编报信息","ModuleEnum_15","fi-bcm-business"), "15", "report_info", new String[]{"1"},"fidm_report_info","1"),

    ;
    private final String type;
    private final String number;
    private final MultiLangEnumBridge bridge;
    private final String[] datasetTypes;
    private final String formId;
    private final String scope;

    /**
     * Arguments come in the order label, type, number, dataset types, form id, scope, which
     * differs from the field order; every constant passes "1" as scope.
     */
    ModuleEnum(MultiLangEnumBridge bridge, String type, String number, String[] datasetTypes, String formId,String scope) {
        this.type = type;
        this.bridge = bridge;
        this.number = number;
        this.datasetTypes = datasetTypes;
        this.formId = formId;
        this.scope = scope;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Trims the argument before comparing, so " 7 " finds LINE, and a null argument throws
     * NullPointerException from trim. An unknown code returns PIE, not null.
     */
    public static ModuleEnum getModuleByType(String type) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type.trim())) {
                return value;
            }
        }
        return ModuleEnum.PIE;
    }

    /**
     * Unlike getModuleByType this does not trim; an unknown or null number returns PIE, since
     * equals(null) is false.
     */
    public static ModuleEnum getModuleByNumber(String number) {
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        return ModuleEnum.PIE;
    }
    
    /**
     * Exact match on the number key, with no trimming; the result is a boxed Boolean that is never
     * null.
     */
    public static Boolean containNumber(String number) {
    	boolean flag =false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getNumber().equals(number)) {
            	flag =true;
            	break;
            }
        }
        return flag;
    }
    
    /**
     * No trimming here, so containsType(" 7 ") is false while getModuleByType(" 7 ") finds LINE; a
     * null type gives false instead of an exception.
     */
    public static Boolean containsType(String type) {
    	boolean flag =false;
        for (ModuleEnum value : ModuleEnum.values()) {
            if (value.getType().equals(type)) {
            	flag =true;
            	break;
            }
        }  
        return flag;
    }


}
