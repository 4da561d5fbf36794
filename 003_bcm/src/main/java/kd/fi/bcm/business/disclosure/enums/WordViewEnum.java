/*
 * Lists the document display types, each with a localized name and a lowercase code such as "wps";
 * getByType resolves a stored code back to its constant.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 文档展示类型枚举
 */
public enum WordViewEnum {

    WEBOFFICE(new MultiLangEnumBridge("WEBOFFICE","WordViewEnum_0", "fi-bcm-business"), "weboffice"),
    WPS(new MultiLangEnumBridge("在线WPS文档","WordViewEnum_1", "fi-bcm-business"), "wps"),
    WPSPLUGIN(new MultiLangEnumBridge("WPS客户端","WordViewEnum_2", "fi-bcm-business"), "wpsplugin");

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    WordViewEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive: "WPS" finds nothing, and
     * unknown or null input returns null.
     */
    public static WordViewEnum getByType(String type) {
        for (WordViewEnum value : WordViewEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
