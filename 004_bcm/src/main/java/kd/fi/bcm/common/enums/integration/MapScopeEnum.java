/*
 * Eight comparison kinds for mapping scopes (equals, range, like, include and their negations),
 * each with a string index from "1" to "8", a bridge for display text and an English keyword
 * number. Lookups run between the constant, its index as a string or an int, and its display text.
 * getAllName collects every display text.
 */
package kd.fi.bcm.common.enums.integration;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MapScopeEnum {
    EQUALS("1", new MultiLangEnumBridge("等于", "MapScopeEnum_0", "fi-bcm-common"), "equals"), RANGE("2", new MultiLangEnumBridge("区间", "MapScopeEnum_1", "fi-bcm-common"), "range"), LIKE("3", new MultiLangEnumBridge("相似", "MapScopeEnum_2", "fi-bcm-common"), "like"), INCLUDE("4", new MultiLangEnumBridge("包含", "MapScopeEnum_3", "fi-bcm-common"), "include"), NOT_EQUALS("5", new MultiLangEnumBridge("不等于", "MapScopeEnum_4", "fi-bcm-common"), "not_equals"), NOT_RANGE("6", new MultiLangEnumBridge("不在区间", "MapScopeEnum_5", "fi-bcm-common"), "not_range"), NOT_LIKE("7", new MultiLangEnumBridge("不相似", "MapScopeEnum_6", "fi-bcm-common"), "not_like"), NOT_INCLUDE("8", new MultiLangEnumBridge("不包含", "MapScopeEnum_7", "fi-bcm-common"), "not_include");

    private String index;
    private String name;
    private String number;
    private MultiLangEnumBridge bridge;

    private MapScopeEnum(String index, MultiLangEnumBridge bridge, String number) {
        this.bridge = bridge;
        this.number = number;
        this.index = index;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getNumber() {
        return this.number;
    }

    public String getIndex() {
        return this.index;
    }

    /**
     * Parses the stored index on each call; every index here is a plain digit string, so this
     * yields 1 to 8.
     */
    public int getIndexNum() {
        return Integer.parseInt(this.index);
    }

    /**
     * Compares against getName(), loading each constant's text in turn until one matches; null or
     * unmatched text returns null.
     */
    public static MapScopeEnum getEnumByName(String name) {
        for (MapScopeEnum c : values()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Compares ints through getIndexNum, so getEnumByindex(3) returns LIKE and getEnumByindex(9)
     * returns null.
     */
    public static MapScopeEnum getEnumByindex(int index) {
        for (MapScopeEnum c : values()) {
            if (c.getIndexNum() == index) {
                return c;
            }
        }

        return null;
    }

    /**
     * Compares strings, unlike getEnumByindex: "3" finds LIKE's text but "03" returns null.
     */
    public static String getNameByIndex(String index) {
        for (MapScopeEnum c : values()) {
            if (c.getIndex().equals(index)) {
                return c.getName();
            }
        }

        return null;
    }

    public static String getIndexByName(String Name) {
        for (MapScopeEnum c : values()) {
            if (c.getName().equals(Name)) {
                return c.getIndex();
            }
        }

        return null;
    }

    /**
     * Collectors.toSet gives no ordering guarantee, and equal texts would collapse into one entry.
     */
    public static Set<String> getAllName() {
        return Stream.of(values()).map(MapScopeEnum::getName).collect(Collectors.toSet());
    }
}
