/*
 * Enumerates the relation operators a condition can use (equal, between, like, in), each keyed by
 * a lowercase string number and an int value, with a localized label from the bridge. The two
 * getEnum overloads map either key back, returning null for null and throwing RuntimeException for
 * anything unmatched.
 */
package kd.fi.bcm.common.enums.integration;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum RelationEnum {

	Equal("equal", 1, new MultiLangEnumBridge("等于", "RelationEnum_0", "fi-bcm-common")),
	Between("between", 2, new MultiLangEnumBridge("区间", "RelationEnum_1", "fi-bcm-common")),
	Like("like", 3, new MultiLangEnumBridge("相似", "RelationEnum_2", "fi-bcm-common")),
	In("in", 4, new MultiLangEnumBridge("包含", "RelationEnum_3", "fi-bcm-common"));

	/**
	 * These are case-label copies of the constructor values 1 to 4, so keep them in step with the
	 * constants.
	 */
	public static final int EQUAL_VAL = 1;
	public static final int BETWEEN_VAL = 2;
	public static final int LIKE_VAL = 3;
	public static final int IN_VAL = 4;

	private String number;
	private int value;
	private String name;
	private MultiLangEnumBridge bridge;

	RelationEnum(String number, int value, MultiLangEnumBridge bridge) {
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

    public static RelationEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        for (RelationEnum e : RelationEnum.values()) {
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(RelationEnum.class.getName() + "error value:" + type);
    }

    /**
     * The match is exact and case-sensitive: "Equal" or "EQUAL" throws, while "equal" returns
     * Equal.
     */
    public static RelationEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (RelationEnum e : RelationEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(RelationEnum.class.getName() + "error value:" + number);
    }

}
