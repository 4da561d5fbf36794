/*
 * Lists the data-source options of an account attribute, each with a code string, a one-character
 * value and a display name. The private static helpers load the names through ResManager while the
 * constants are built, so each name is fixed once the enum class initializes. getEnumByValue turns
 * a stored character code back into a constant.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.bos.dataentity.resource.ResManager;

/**
 * 科目属性.数据来源（枚举）
 */
public enum DataFromEnum {

   
    NULL("NULL", '0', getNULL()),
    LSP_YTD("LSP_YTD", '1', getLSP_YTD()),
    LSP_CURRENTPERIOD("LSP_CURRENTPERIOD", '2', getLSP_CURRENTPERIOD()),
    LSP_ENDBALANCE("LSP_ENDBALANCE", '3', getLSP_ENDBALANCE());

    private String number;// 编码
    private char value;// 类型
    private String name;// 名称

    public final static int EASGL2IERP_VAL = 1;
    public final static int EASCSL2IERP_VAL = 2;
    public final static int IERP2EASCSL_VAL = 9;

    private DataFromEnum(String number, char value, String name) {
        this.number = number;
        this.value = value;
        this.name = name;
    }

    /**
     * 根据类型返回数据来源对象.
     */
    public static DataFromEnum getEnumByValue(String value) {
        for (DataFromEnum data : DataFromEnum.values()) {
            // Each one-character value is turned into a string before comparing, so "2" returns
            // LSP_CURRENTPERIOD, while "02" or " 2" match nothing and return null; a null argument
            // throws NullPointerException.
            if (value.equals(data.getValue() + "")) {
                return data;
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public char getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    private static String getNULL() {
        return ResManager.loadKDString("无", "DataFromEnum_0", "fi-bcm-common");
    }

    private static String getLSP_YTD() {
        return ResManager.loadKDString("上年同期的本年累计数",
                "DataFromEnum_1", "fi-bcm-common");
    }

    private static String getLSP_CURRENTPERIOD() {
        return ResManager.loadKDString("上年同期的本期发生数",
                "DataFromEnum_2", "fi-bcm-common");
    }

    private static String getLSP_ENDBALANCE() {
        return ResManager.loadKDString("上年同期的期末数",
                "DataFromEnum_3", "fi-bcm-common");
    }

}
