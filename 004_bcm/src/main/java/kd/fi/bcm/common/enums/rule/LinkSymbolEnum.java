/*
 * Connectors that join rule conditions. Each constant holds a stored value, an optional
 * description from a bridge, a JavaScript operator fragment padded with spaces, and an English
 * word. The three lookups, by value, by description and by English word, scan values() in
 * declaration order and return null when nothing matches.
 */
package kd.fi.bcm.common.enums.rule;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 连接符
 *
 */
public enum LinkSymbolEnum {

    /**
     * EMPTY uses the constructor without a description, so its description field stays null. AND
     * and OR render as " && " and " || "; the padding lets a fragment sit directly between two
     * condition strings.
     */
    EMPTY("0", "", ""), AND("1", new MultiLangEnumBridge("且", "LinkSymbolEnum_0", "fi-bcm-common"), " && ", "and"), OR("2", new MultiLangEnumBridge("或", "LinkSymbolEnum_1", "fi-bcm-common"), " || ", "or");

    /**
     * 枚举值
     */
    private String value;

    /**
     * 描述
     */
    private MultiLangEnumBridge description;
    private String jsScript;
    private String engDes;

    LinkSymbolEnum(String value, String jsScript, String engDes) {
        this.value = value;
        this.jsScript = jsScript;
        this.engDes = engDes;
    }

    LinkSymbolEnum(String value, MultiLangEnumBridge description, String jsScript, String engDes) {
        this.value = value;
        this.description = description;
        this.jsScript = jsScript;
        this.engDes = engDes;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        // EMPTY holds no description; this guard keeps getDescription, and getEnumByName which
        // calls it, from failing on that constant.
        if (description == null) {
            return "";
        }
        return description.loadKDString();
    }

    public String getJsScript() {
        return jsScript;
    }

    public String getEngDes() {
        return engDes;
    }

    /**
     * 根据枚举值获取枚举常量
     *
     * @param value 枚举值
     * @return 枚举常量
     */
    public static LinkSymbolEnum getEnumByValue(String value) {
        LinkSymbolEnum[] linkSymbolEnums = LinkSymbolEnum.values();
        for (LinkSymbolEnum linkSymbolEnum : linkSymbolEnums) {
            if (linkSymbolEnum.getValue().equals(value)) {
                return linkSymbolEnum;
            }
        }
        return null;
    }

    /**
     * 根据名称获取枚举常量
     *
     * @param value 名称
     * @return 枚举常量
     */
    public static LinkSymbolEnum getEnumByName(String value) {
        LinkSymbolEnum[] linkSymbolEnums = LinkSymbolEnum.values();
        for (LinkSymbolEnum linkSymbolEnum : linkSymbolEnums) {
            // Compares against the loaded description text, so whether a name matches depends on
            // what the bridge returns at call time.
            if (linkSymbolEnum.getDescription().equals(value)) {
                return linkSymbolEnum;
            }
        }
        return null;
    }

    public static LinkSymbolEnum getEnumByEngDes(String engDes) {
        LinkSymbolEnum[] linkSymbolEnums = LinkSymbolEnum.values();
        for (LinkSymbolEnum linkSymbolEnum : linkSymbolEnums) {
            // getEnumByEngDes("and") gives AND; "AND" is not matched and gives null.
            if (linkSymbolEnum.getEngDes().equals(engDes)) {
                return linkSymbolEnum;
            }
        }
        return null;
    }

}
