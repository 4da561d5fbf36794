/*
 * Defines the three data source types for integration. Each has a string number equal to its
 * constant name, a localizable label and a string value from "1" to "3". Callers read these only
 * through the getters.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DIDataSrcTypeEnum {

    /**
     * 集成服务云对象
     */
    InServiceObj("InServiceObj",new MultiLangEnumBridge("\u96c6\u6210\u670d\u52a1\u4e91\u5bf9\u8c61","DIDataSrcTypeEnum_1","fi-bcm-common"),"1"),

    /**
     * 当前系统数据表
     */
    CurSysTable("CurSysTable",new MultiLangEnumBridge("\u5f53\u524d\u7cfb\u7edf\u6570\u636e\u8868","DIDataSrcTypeEnum_2","fi-bcm-common"),"2"),

    /**
     * 核算系统适配器
     */
    AccSysAdptor("AccSysAdptor",new MultiLangEnumBridge("\u6838\u7b97\u7cfb\u7edf\u9002\u914d\u5668","DIDataSrcTypeEnum_3","fi-bcm-common"),"3");

    DIDataSrcTypeEnum(String number, MultiLangEnumBridge name, String value){
        this.number = number;
        this.name = name;
        this.value = value;
    }

    private String number;
    private MultiLangEnumBridge name;
    private String value;

    public String getNumber() {
        return number;
    }

    /**
     * The label is loaded through the bridge on every call and is not cached in the enum.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * The value is a numeric string, not an int, so compare it with equals against stored codes.
     */
    public String getValue() {
        return value;
    }

}
