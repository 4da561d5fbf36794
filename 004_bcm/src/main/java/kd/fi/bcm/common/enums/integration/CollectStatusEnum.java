/*
 * Nine collection run states, keyed by a string number and an int value, whose labels come from a
 * bridge each time getName is called. Declaration order does not follow the values: the three ISC
 * states with 5 to 7 come first, then 1 to 4, then 8 and 9, so values() order must not be taken as
 * value order. Both getEnum overloads return null on null input and throw a RuntimeException on an
 * unknown key.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum CollectStatusEnum {

    ISCREADY("iscready", 5,new MultiLangEnumBridge("中台抽取未开始","CollectStatusEnum_4","fi-bcm-common")),
    ISCPROCESS("iscprocess", 6,new MultiLangEnumBridge("中台抽取中","CollectStatusEnum_5","fi-bcm-common")),
    ISCFAIL("iscfail", 7,new MultiLangEnumBridge("中台抽取失败","CollectStatusEnum_6","fi-bcm-common")),
    READY("Ready", 1,new MultiLangEnumBridge("未开始","CollectStatusEnum_0","fi-bcm-common")),
    RUNNING("Running", 2,new MultiLangEnumBridge("执行中","CollectStatusEnum_1","fi-bcm-common")),
    SUCCESS("Success", 3,new MultiLangEnumBridge("执行成功","CollectStatusEnum_2","fi-bcm-common")),
    FAIL("Fail", 4,new MultiLangEnumBridge("执行失败","CollectStatusEnum_3","fi-bcm-common")), 
    LINEUP("Lineup",8,new MultiLangEnumBridge("排队中","CollectStatusEnum_7","fi-bcm-common")),
    COMPLETE("Complete",9,new MultiLangEnumBridge("执行完成","CollectStatusEnum_8","fi-bcm-common"))
    ;

    private String number;

    private int value;

    private String name;

    private MultiLangEnumBridge bridge;

    CollectStatusEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static CollectStatusEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        CollectStatusEnum[] se = CollectStatusEnum.values();
        for (CollectStatusEnum e : se) {
            // Compares after unboxing: getEnum(8) returns LINEUP, getEnum(10) throws.
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(CollectStatusEnum.class.getName() + "error value:" + type);
    }

    public static CollectStatusEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (CollectStatusEnum e : CollectStatusEnum.values()) {
            // Case-sensitive: the ISC states use lowercase numbers such as "iscready", while the
            // rest are capitalized, like "Ready".
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(CollectStatusEnum.class.getName() + "error value:" + number);
    }
}
