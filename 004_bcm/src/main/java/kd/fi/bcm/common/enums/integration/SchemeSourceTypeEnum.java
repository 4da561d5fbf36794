/*
 * Enumerates the kinds of source a fetch scheme can draw data from, each with an int value, a
 * string number and a localized label. No lookup method is provided, so callers resolve a stored
 * value by comparing it with getValue() or with the *_VAL constants.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 取数来源类型枚举类
 *
 */
public enum SchemeSourceTypeEnum {
    /**
     * Values run 1 to 4 and then jump to 9. The bridge keys are resource identifiers not numbered
     * in value order, and changing a key changes which resource text is loaded.
     */
    HETEROGENEOUSSYSTEM(1, "heterogeneoussystem", new MultiLangEnumBridge("普通异构系统",
            "SchemeSourceTypeEnum_0", "fi-bcm-common")),
    LEDGERSYSTEM(2, "ledgersystem", new MultiLangEnumBridge("苍穹总账系统", "SchemeSourceTypeEnum_1", "fi-bcm-common")),
    EAS800(3, "EAS800", new MultiLangEnumBridge("EAS800", "SchemeSourceTypeEnum_3", "fi-bcm-common")),
    EAS800PLUS(4, "EAS800Plus", new MultiLangEnumBridge("EAS800Plus", "SchemeSourceTypeEnum_4", "fi-bcm-common")),
    BCM(9, "BCM", new MultiLangEnumBridge("苍穹合并报表", "SchemeSourceTypeEnum_2", "fi-bcm-common"));
    private int value;
    private String number;
    private String name;
    private MultiLangEnumBridge bridge;

    public static final int HETEROGENEOUS_VAL = 1;
    public static final int LEDGER_VAL = 2;
    public static final int EAS800_VAL = 3;
    public static final int EAS800PLUS_VAL = 4;
    public static final int BCM_VAL = 9;

    SchemeSourceTypeEnum(int value, String number, MultiLangEnumBridge bridge) {
        this.value = value;
        this.number = number;
        this.bridge = bridge;
    }

    public int getValue() {
        return this.value;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

}
