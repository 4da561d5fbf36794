/*
 * Eight report types, each with an Integer code and a bridge for display text, with lookups from
 * code to text and from text back to code.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 久其 单位报表类型枚举
 */
public enum JqReportTypeEnum {

    /**
     * Codes are not in declaration order and skip values (0, 1, 9, 2, 4, 3, 5, 7), so 6 and 8 map
     * to no constant.
     */
    SINGLETABLE(0, new MultiLangEnumBridge("单表户", "JqReportTypeEnum_0", "fi-bcm-common")),

    DIFFERENCE(1, new MultiLangEnumBridge("差额户", "JqReportTypeEnum_1", "fi-bcm-common")),

    MERGE(9, new MultiLangEnumBridge("合并户", "JqReportTypeEnum_2", "fi-bcm-common")),

    FINANCE(2, new MultiLangEnumBridge("金融子企业表", "JqReportTypeEnum_3", "fi-bcm-common")),

    CAUSE(4, new MultiLangEnumBridge("事业并企业表", "JqReportTypeEnum_4", "fi-bcm-common")),

    OVERSEAS(3, new MultiLangEnumBridge("境外子企业表", "JqReportTypeEnum_5", "fi-bcm-common")),

    INFRASTRUCTURE(5, new MultiLangEnumBridge("基建并企业表", "JqReportTypeEnum_6", "fi-bcm-common")),

    COMPLETELY(7, new MultiLangEnumBridge("完全汇总表", "JqReportTypeEnum_7", "fi-bcm-common"));

    private Integer code = null;
    private MultiLangEnumBridge bridge = null;

    private JqReportTypeEnum(Integer code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Compares with Integer.equals, so values match by number: getNameByCode(9) returns MERGE's
     * text and getNameByCode(6) returns null.
     */
    public static String getNameByCode(Integer code) {
        if (code == null) {
            return null;
        }

        for (JqReportTypeEnum enu : JqReportTypeEnum.values()) {
            if (code.equals(enu.getCode())) {
                return enu.getName();
            }
        }
        return null;
    }

    /**
     * Matches against the bridge's getDescription(), not against getName(), so the name passed in
     * must equal what getDescription returns; null or no match returns null.
     */
    public static Integer getCodeByName(String name) {
        if (name == null) {
            return null;
        }

        for (JqReportTypeEnum enu : JqReportTypeEnum.values()) {
            if (name.equals(enu.bridge.getDescription())) {
                return enu.getCode();
            }
        }

        return null;
    }

}
