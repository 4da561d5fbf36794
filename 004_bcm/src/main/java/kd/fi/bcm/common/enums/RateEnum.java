/*
 * Lists exchange-rate types, each with a value string identical to its constant's name and a label
 * loaded on each getName call. getByValue and getByName resolve a constant by code or by
 * current-language label and return null when nothing matches.
 */
package kd.fi.bcm.common.enums;

public enum RateEnum {
    BOYRate( new MultiLangEnumBridge("年初汇率", "RateEnum_0", "fi-bcm-common"),"BOYRate"),
    BOYAverageRate( new MultiLangEnumBridge("年初平均汇率", "RateEnum_1", "fi-bcm-common"),"BOYAverageRate"),
    BOYUserdefinedRate( new MultiLangEnumBridge("年初自定义汇率", "RateEnum_2", "fi-bcm-common"),"BOYUserdefinedRate"),
    ClosingRate( new MultiLangEnumBridge("期末汇率", "RateEnum_3", "fi-bcm-common"),"ClosingRate"),
    AverageRate( new MultiLangEnumBridge("平均汇率", "RateEnum_4", "fi-bcm-common"),"AverageRate"),
    UserdefinedRate( new MultiLangEnumBridge("自定义汇率", "RateEnum_5", "fi-bcm-common"),"UserdefinedRate"),
    EntryExchangeRate( new MultiLangEnumBridge("分录折算汇率", "RateEnum_6", "fi-bcm-common"),"EntryExchangeRate"),
    ;

    private String name;
    private String value;
    private MultiLangEnumBridge bridge;

    RateEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

    public static RateEnum getByValue(String value){
        for(RateEnum p : values()) {
            // Because each value equals its constant's name, this finds the same constant as
            // valueOf, except that a miss returns null instead of throwing
            // IllegalArgumentException.
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        return null;
    }

    public static RateEnum getByName(String name){
        for(RateEnum p : values()) {
            // Labels are compared in the current language, so a label saved under another language
            // returns null.
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

}
