/*
 * Three currency types, For, Local and Rpt with values 1 to 3; getName loads the label from a
 * resource key chosen by the constant's number on every call.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

public enum CurrencyTypeEnum {
	
    For("For", 1, getFor()),
    Local("Local", 2, getLocal()),
    Rpt("Rpt", 3, getRpt()), ;

    private String number;

    private int value;

    CurrencyTypeEnum(String number, int value, String name) {
        this.number = number;
        this.value = value;
    }
    private static String getRpt(){
    	return ResManager.loadKDString("报告币","CurrencyTypeEnum_2","fi-bcm-common",new Object[0]);
    }
    private static String getLocal(){
    	return ResManager.loadKDString("本位币","CurrencyTypeEnum_1","fi-bcm-common",new Object[0]);
    }
    private static String getFor(){
    	return ResManager.loadKDString("原币","CurrencyTypeEnum_0","fi-bcm-common",new Object[0]);
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // Only "Rpt" and "Local" are tested; For, the remaining constant, takes the default
        // branch.
        switch (number) {
            case "Rpt":
                return getRpt();
            case "Local":
                return getLocal();
            default:
                return getFor();
        }
    }

}
