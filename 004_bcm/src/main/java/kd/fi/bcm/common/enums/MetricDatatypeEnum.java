/*
 * Lists the data types a metric can have, such as currency, text, date, percentage or enumeration.
 * Each has a code from "1" to "6" and a label that is localized on every getName call; no reverse
 * lookup is offered here.
 */
package kd.fi.bcm.common.enums;

public enum MetricDatatypeEnum {

    CURRENT(new MultiLangEnumBridge("货币", "MetricDatatypeEnum_0", "fi-bcm-common"), "1"),
    NOT_CURRENT(new MultiLangEnumBridge("非货币", "MetricDatatypeEnum_1", "fi-bcm-common"), "2"),
    TEXT(new MultiLangEnumBridge("文本", "MetricDatatypeEnum_2", "fi-bcm-common"), "3"),
    DATA(new MultiLangEnumBridge("日期", "MetricDatatypeEnum_3", "fi-bcm-common"), "4"),
    RATE(new MultiLangEnumBridge("百分比", "MetricDatatypeEnum_4", "fi-bcm-common"), "5"),
    ENUM(new MultiLangEnumBridge("枚举", "MetricDatatypeEnum_5", "fi-bcm-common"), "6");

    private MultiLangEnumBridge bridge;
    /**
     * Public and final, so callers may read the code directly as well as through getIndex.
     */
    public final String index;

    MetricDatatypeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }
}
