/*
 * Lists the key names expected in an ini file (enterprise code, fiscal year, period, report type
 * code), each with a localized label. Unlike the sibling enums, both lookups here return null
 * instead of throwing when a code matches no constant.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * ini文件主键表
 */
public enum RpaIniFileEnum {
    ENTERPRISECODE("enterpriseCode" , new MultiLangEnumBridge("本企业代码", "RpaIniFileEnum_0", "fi-bcm-common")),
    YEAR("year" , new MultiLangEnumBridge("财年", "RpaIniFileEnum_1", "fi-bcm-common")),
    PERIOD("period" , new MultiLangEnumBridge("期间", "RpaIniFileEnum_2", "fi-bcm-common")),
    REPORTTYPECODE("reportTypeCode" , new MultiLangEnumBridge("报表类型码", "RpaIniFileEnum_3", "fi-bcm-common")),
    ;

    private String code;
    private MultiLangEnumBridge bridge = null;

    RpaIniFileEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Matches the input against each constant's code, exactly and case-sensitively, so "year"
     * gives YEAR and "Year" gives null.
     */
    public static RpaIniFileEnum getRpaIniFileEnumByNumber(String code) {
        if (code == null) {
            return null;
        }
        for (RpaIniFileEnum enu : values()) {
            if (enu.getCode().equals(code)) {
                return enu;
            }
        }
        return null;
    }

    /**
     * Uses the same scan as above but returns the localized label, or null for a null or unknown
     * code.
     */
    public static String getNameByCode(String code) {
        if (code == null) {
            return null;
        }
        for (RpaIniFileEnum enu : values()) {
            if (enu.getCode().equals(code)) {
                return enu.getName();
            }
        }
        return null;
    }
}
