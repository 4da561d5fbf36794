/*
 * Three check outcomes, Ready, Success and Fail with values 1 to 3, each with a label loaded once
 * during enum initialization and returned by getName. getEnum resolves a constant by int value or
 * by number, returning null for null input and throwing a RuntimeException for anything unmatched.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum CheckStatusEnum {
	
    READY("Ready", 1, getREADY()),
    SUCCESS("Success", 2, getSUCCESS()),
    FAIL("Fail", 3,getFAIL()), ;

    private String number;

    private int value;

    private String name;

    CheckStatusEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static CheckStatusEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        CheckStatusEnum[] se = CheckStatusEnum.values();
        for (CheckStatusEnum e : se) {
            // Unboxes type, so 2 gives SUCCESS while 0 or 4 fall through to the exception.
            if (e.getValue() == type) {
                return e;
            }
        }
        throw new RuntimeException(CheckStatusEnum.class.getName() + "error value:" + type);
    }

    public static CheckStatusEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (CheckStatusEnum e : CheckStatusEnum.values()) {
            // Matching is case-sensitive: "Ready" resolves but "ready" throws.
            if (e.getNumber().equals(number)) {
                return e;
            }
        }
        throw new RuntimeException(CheckStatusEnum.class.getName() + "error value:" + number);
    }
    /**
     * Resource keys for these labels start at CheckStatusEnum_2, not _0.
     */
    private static  String getREADY(){
    	return ResManager.loadKDString("未开始","CheckStatusEnum_2","fi-bcm-common",new Object[0]);
    }
    private static  String getSUCCESS(){
    	return ResManager.loadKDString("通过","CheckStatusEnum_3","fi-bcm-common",new Object[0]);
    }
    private static  String getFAIL(){
    	return ResManager.loadKDString("未通过","CheckStatusEnum_4","fi-bcm-common",new Object[0]);
    }
}
