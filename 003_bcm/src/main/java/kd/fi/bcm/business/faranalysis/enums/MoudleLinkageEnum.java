/*
 * Defines two interaction modes, drilling and linkage, each with an int code and a multilingual
 * label bridge. Neither field has an accessor in this enum.
 */
package kd.fi.bcm.business.faranalysis.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MoudleLinkageEnum {

    DRILLING(1,new MultiLangEnumBridge("下钻","MoudleLinkageEnum_1","fi-bcm-business")),LINKAGE(1,new MultiLangEnumBridge("联动","MoudleLinkageEnum_2","fi-bcm-business"));

    private int code;
    private MultiLangEnumBridge bridge;

    MoudleLinkageEnum(int code,MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

}
