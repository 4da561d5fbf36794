/*
 * Where traced data was taken from, each source with a string code "1" to "4" and a multilingual
 * label. It has no lookup by code.
 */
package kd.fi.bcm.common.enums;

/**
 * @Description 数据跟踪来源
 **/
public enum DataTraceSourceEnum {
    REPORT_FORMULA("1",new MultiLangEnumBridge("报表公式取数", "DataTraceSourceEnum_0", "fi-bcm-common")),
    INTE_GL_MAPPING("2",new MultiLangEnumBridge("集成总账映射取数", "DataTraceSourceEnum_1", "fi-bcm-common")),

    INTE_GL_FORMULA("3",new MultiLangEnumBridge("集成总账公式取数", "DataTraceSourceEnum_2", "fi-bcm-common")),
    DI_OUTPUT("4",new MultiLangEnumBridge("数据集成导出", "DataTraceSourceEnum_3", "fi-bcm-common"));


    private final String code;
    private final MultiLangEnumBridge name;

    DataTraceSourceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge itself, not text; callers must load the localized string from it.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}
