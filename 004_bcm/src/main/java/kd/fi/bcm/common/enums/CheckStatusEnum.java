/*
 * Confirmation status, each constant holding a string number, a label bridge and an int value. The
 * three static lookups map back by int or by number. Two of them throw on a miss and one returns
 * null.
 */
package kd.fi.bcm.common.enums;

public enum CheckStatusEnum {

    UNCONFIRM("unconfirm", new MultiLangEnumBridge("未确认", "CheckStatusEnum_0", "fi-bcm-common"), 1),
    CONFIRMED("confirmed", new MultiLangEnumBridge("已确认", "CheckStatusEnum_1", "fi-bcm-common"), 2);


    public final String number;
    public final int value;

    private MultiLangEnumBridge bridge;
    /**
     * These repeat the int values of UNCONFIRM and CONFIRMED. Unlike the value field they are
     * compile-time constants, usable as switch case labels. Keep them equal to the constructor
     * arguments.
     */
    public final static int UNVONFIRM_VALUE = 1;
    public final static int CONFIRMED_VALUE = 2;


    CheckStatusEnum(String number, MultiLangEnumBridge bridge, int value) {
        this.number = number;
        this.bridge = bridge;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber(){
        return number;
    }

    /**
     * A linear scan by int value: 1 returns UNCONFIRM and 2 returns CONFIRMED. Any other number,
     * such as 0, throws a RuntimeException naming the class and the value.
     */
    public static CheckStatusEnum getEnum(int v) {
        for (CheckStatusEnum e : values()) {
            if (e.getValue() == v) {
                return e;
            }
        }
        throw new RuntimeException(CheckStatusEnum.class.getName() + "error value:" + v);
    }

    /**
     * Calls getNumber().equals(v), so a null v matches nothing and throws. Matching is
     * case-sensitive, so "Confirmed" also throws.
     */
    public static CheckStatusEnum getEnum(String v){
        for (CheckStatusEnum e : values()){
            if (e.getNumber().equals(v)){
                return e;
            }
        }
        throw new RuntimeException(CheckStatusEnum.class.getName() + "error value:" + v);
    }

    /**
     * The same scan as getEnum(int), but a miss returns null instead of throwing, so callers must
     * check for null.
     */
    public static CheckStatusEnum getEnumNotThrow(int v) {
        for (CheckStatusEnum e : values()) {
            if (e.getValue() == v) {
                return e;
            }
        }
        return null;
    }
}
