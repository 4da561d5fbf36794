/*
 * Lists three dimension display modes keyed by codes "1" to "3", each with a label bridge;
 * getEnumByValue finds a mode by its code.
 */
package kd.fi.bcm.common.enums.innertrade;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum IntrDimDisplayModeEnum {
    NAME(new MultiLangEnumBridge("名称", "IntrDimDisplayModeEnum_1","fi-bcm-common"),"1"),
    NUMBERANDNAME(new MultiLangEnumBridge("编码|名称", "IntrDimDisplayModeEnum_2","fi-bcm-common"),"2"),
    NUMBER(new MultiLangEnumBridge("编码", "IntrDimDisplayModeEnum_3","fi-bcm-common"),"3"),
    ;
    public String value;
    private MultiLangEnumBridge bridge;

    IntrDimDisplayModeEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }
    /**
     * Linear scan with equals; unlike MyReportStatusEnum it returns null for a null or unmatched
     * code, so callers must check the result.
     */
    public static IntrDimDisplayModeEnum getEnumByValue(String value){
        for(IntrDimDisplayModeEnum en : IntrDimDisplayModeEnum.values()){
            if(en.value.equals(value)){
                return en;
            }
        }
        return null;
    }
}
