/*
 * Enumerates report source types, each with a string number equal to its constant name, an int
 * value and a localized label, and resolves either key back to a constant. Null keys give null,
 * and unmatched keys throw RuntimeException naming the class and the bad value.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum RptSrcTypeEnum {
	/**
	 * The values are neither contiguous nor in declaration order (3, 5, 6, 11, 13, 10), so neither
	 * ordinal() nor position in values() can stand in for getValue().
	 */
	SUMREPORT("SUMREPORT", 3, new MultiLangEnumBridge("汇总报表", "RptSrcTypeEnum_0", "fi-bcm-common")),
	CSLREPORT("CSLREPORT", 5, new MultiLangEnumBridge("合并报表", "RptSrcTypeEnum_1", "fi-bcm-common")),
	GROUPCOMMREPORT("GROUPCOMMREPORT", 6, new MultiLangEnumBridge("个别报表", "RptSrcTypeEnum_2", "fi-bcm-common")),
	DYNAMICSUMREPORT("DYNAMICSUMREPORT", 11, new MultiLangEnumBridge("动态罗列汇总表", "RptSrcTypeEnum_3", "fi-bcm-common")),
	DYNAMICCSLREPORT("DYNAMICCSLREPORT", 13, new MultiLangEnumBridge("动态罗列合并表", "RptSrcTypeEnum_4", "fi-bcm-common")),
	DYNAMICNORMALREPORT("DYNAMICNORMALREPORT", 10, new MultiLangEnumBridge("动态罗列个别表", "RptSrcTypeEnum_5", "fi-bcm-common"));

	private String number;
	private int value;
	private String name;
	private MultiLangEnumBridge bridge;

	/**
	 * These are case-label copies of the values above, and each must equal the number passed to
	 * its constant's constructor.
	 */
	public static final int SUMREPORT_VAL = 3;
	public static final int CSLREPORT_VAL = 5;
	public static final int GROUPCOMMREPORT_VAL = 6;
	public static final int DYNAMICSUMREPORT_VAL = 11;
	public static final int DYNAMICCSLREPORT_VAL = 13;
	public static final int DYNAMICNORMALREPORT_VAL = 10;

    RptSrcTypeEnum(String number, int value, MultiLangEnumBridge bridge) {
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

    public static RptSrcTypeEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        // The scan follows declaration order, so getEnum(10) checks five constants before reaching
        // DYNAMICNORMALREPORT, and getEnum(4) falls through to the exception.
        for (RptSrcTypeEnum e : RptSrcTypeEnum.values()) {
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(RptSrcTypeEnum.class.getName() + "error value:" + type);
    }

    public static RptSrcTypeEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (RptSrcTypeEnum e : RptSrcTypeEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(RptSrcTypeEnum.class.getName() + "error value:" + number);
    }

}
