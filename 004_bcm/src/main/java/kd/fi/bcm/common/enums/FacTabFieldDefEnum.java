/*
 * Defines the extra columns of the coefficient table. Each constant pairs a localized label with a
 * fixed column name in upper case.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description
 * 系数表附加字段定义
 *
 */
public enum FacTabFieldDefEnum {
    //金额字段
    FIELD_MONEY(getFIELD_MONEY(), "FMONEY"),
    //数据状态
    FIELD_STATUS(getFIELD_STATUS(),"FSTATUS");



    private String field;
    private String name;

    /**
     * The constructor takes the label first and the column second, which is the reverse of the
     * order in which the fields are declared.
     */
    FacTabFieldDefEnum(String name, String field) {
        this.name = name;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    private static String getFIELD_MONEY() {
        return ResManager.loadKDString("金额字段","FacTabFieldDefEnum_0", "fi-bcm-common", new Object[0]);
    }

    private static String getFIELD_STATUS() {
        return ResManager.loadKDString("数据状态","FacTabFieldDefEnum_1", "fi-bcm-common", new Object[0]);
    }

}
