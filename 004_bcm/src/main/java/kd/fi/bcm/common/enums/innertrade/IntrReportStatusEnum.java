/*
 * Defines five report status constants coded "A" to "E" in declaration order, each holding its
 * code in the public value field and a private label bridge.
 */
package kd.fi.bcm.common.enums.innertrade;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum IntrReportStatusEnum {

    UNWEAVE(new MultiLangEnumBridge("未编制", "IntrReportStatusEnum_1","fi-bcm-common"),"A"),
    EDITING(new MultiLangEnumBridge("编制中", "IntrReportStatusEnum_2","fi-bcm-common"),"B"),
    COMPLETE(new MultiLangEnumBridge("编制完成", "IntrReportStatusEnum_3","fi-bcm-common"),"C"),
    REPORTED(new MultiLangEnumBridge("已上报", "IntrReportStatusEnum_4","fi-bcm-common"),"D"),
    REJECTED(new MultiLangEnumBridge("被打回", "IntrReportStatusEnum_5","fi-bcm-common"),"E")
    ;

    public String value;
    private MultiLangEnumBridge bridge;

    IntrReportStatusEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }


}
