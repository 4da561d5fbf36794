/*
 * Enumerates report period types, each with a string number, an int value and a localized label,
 * and resolves either key back to its constant. Both getEnum overloads return null for null input
 * and throw RuntimeException for a key no constant carries, so callers with keys from outside must
 * be ready for the exception.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum PeriodTypeEnum {
	DAILY("DAILY", 1, new MultiLangEnumBridge("日报", "PeriodTypeEnum_0", "fi-bcm-common")),
	WEEKLY("WEEKLY", 2, new MultiLangEnumBridge("周报", "PeriodTypeEnum_1", "fi-bcm-common")),
	MONTHLY("MONTHLY", 3, new MultiLangEnumBridge("月报", "PeriodTypeEnum_2", "fi-bcm-common")),
	QUARTERLY("QUARTERLY", 4, new MultiLangEnumBridge("季报", "PeriodTypeEnum_3", "fi-bcm-common")),
	SEMIYEARLY("SEMIYEARLY", 5, new MultiLangEnumBridge("半年报", "PeriodTypeEnum_4", "fi-bcm-common")),
	YEARLY("YEARLY", 6, new MultiLangEnumBridge("年报", "PeriodTypeEnum_5", "fi-bcm-common"));

	private String number;
	private int value;
	private String name;
	private MultiLangEnumBridge bridge;

	/**
	 * These are int copies of each constant's value. Unlike getValue(), they are compile-time
	 * constants usable as switch case labels, so each must match the value passed in the
	 * constructor.
	 */
	public static final int DAILY_VAL = 1;
	public static final int WEEKLY_VAL = 2;
	public static final int MONTHLY_VAL = 3;
	public static final int QUARTERLY_VAL = 4;
	public static final int SEMIYEARLY_VAL = 5;
	public static final int YEARLY_VAL = 6;

    PeriodTypeEnum(String number, int value, MultiLangEnumBridge bridge) {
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
        return this.bridge.loadKDString();
    }

    public static PeriodTypeEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        for (PeriodTypeEnum e : PeriodTypeEnum.values()) {
            // type is unboxed here, and the null check above is what keeps this line from throwing
            // NullPointerException.
            if (e.getValue() == type) {
                return e;
            }
        }
        // The message joins the class name and "error value:" with no separator, so getEnum(7)
        // ends in "PeriodTypeEnumerror value:7".
        throw new RuntimeException(PeriodTypeEnum.class.getName() + "error value:" + type);
    }

    public static PeriodTypeEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (PeriodTypeEnum e : PeriodTypeEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(PeriodTypeEnum.class.getName() + "error value:" + number);
    }

}
