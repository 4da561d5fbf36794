/*
 * Lists intercompany account classes with a short code, an integer value and a display name. Here
 * the name is loaded through ResManager.loadKDString when each constant is constructed, and
 * getName returns that stored string. The other enums call the bridge on each getName. Two getEnum
 * overloads find a constant by integer value or by code.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 内部往来科目类型枚举
 */
public enum ElimTypeEnum {

    //初始化数据标识
    EICA("EICA",1,  ResManager.loadKDString("往来类","ElimTypeEnum_0","fi-bcm-common",new Object[0])),
    EIT("EIT",2,ResManager.loadKDString("交易类","ElimTypeEnum_1","fi-bcm-common",new Object[0])),
    EOE("EOE",3,ResManager.loadKDString("投资类","ElimTypeEnum_2","fi-bcm-common",new Object[0])),
    ECF("ECF",4,ResManager.loadKDString("现金流类","ElimTypeEnum_3","fi-bcm-common",new Object[0])),
    ADJ("ADJ",20,ResManager.loadKDString("调整","ElimTypeEnum_4","fi-bcm-common",new Object[0])),
    EOTHER("EOther",9,ResManager.loadKDString("其他","ElimTypeEnum_5","fi-bcm-common",new Object[0])),
    EJE("EJE",0,ResManager.loadKDString("抵销","ElimTypeEnum_6","fi-bcm-common",new Object[0]));


    private String number;
    /**
     * 其他：9
     */
	private int value;
    private String name;

    private ElimTypeEnum(String number, int value, String name){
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

    /**
     * Null gives null. Otherwise the Integer is unboxed for the == comparison, so getEnum(20)
     * returns ADJ and an unlisted value such as 5 throws a RuntimeException.
     */
    public static ElimTypeEnum getEnum(Integer value) {
        if(value==null){
            return null;
        }
        ElimTypeEnum[] values = values();
        for (ElimTypeEnum GroupSourceEnum : values) {
            if (GroupSourceEnum.getValue()==value)
                return GroupSourceEnum;
        }
        throw new RuntimeException(ElimTypeEnum.class.getName() + "error value:" + value);
    }

    /**
     * Matching is case-sensitive, so "EOther" finds EOTHER while "EOTHER" throws. Null returns
     * null.
     */
    public static ElimTypeEnum getEnum(String number) {
        if(number==null){
            return null;
        }
        ElimTypeEnum[] values = values();
        for (ElimTypeEnum e : values) {
            if (e.getNumber().equals(number))
                return e;
        }
        throw new RuntimeException(ElimTypeEnum.class.getName() + "error value:" + number);
    }
}
