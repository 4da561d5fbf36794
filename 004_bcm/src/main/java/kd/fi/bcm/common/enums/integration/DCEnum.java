/*
 * Debit and credit directions with values 1 and -1 and numbers "Debit" and "Credit". getEnum finds
 * the direction by int value or by number, giving null for null input and throwing a
 * RuntimeException for anything else, such as 0.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum DCEnum {

    Debit("Debit", 1, ResManager.loadKDString("借","DCEnum_0","fi-bcm-common",new Object[0])),
    Credit("Credit", -1, ResManager.loadKDString("贷","DCEnum_1","fi-bcm-common",new Object[0])), ;

    private String number;

    private int value;

    /**
     * Int copies of the two values; they must stay equal to the constructor arguments.
     */
    public static final int DEBIT_VAL = 1;

    public static final int CREDIT_VAL = -1;

    DCEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }
    public static DCEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        DCEnum[] se = DCEnum.values();
        for (DCEnum e : se) {
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(DCEnum.class.getName() + "error value:" + type);
    }
    public static DCEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (DCEnum e : DCEnum.values()) {
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(DCEnum.class.getName() + "error value:" + number);
    }
}
