/*
 * Two process-selection options, each pairing a localizable name with a fixed parameter value.
 */
package kd.fi.bcm.common.enums.config;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ProcessSelectionEnum {

    /**
     * Parameter "1" is report submission and "2" is compilation complete; getName resolves the
     * bridge on each call.
     */
    REPORTCOMMIT(new MultiLangEnumBridge("报表上报","ProcessSelectionEnum_2","fi-bcm-common"),"1"),
    REPORTCOMPETE(new MultiLangEnumBridge("编制完成","ProcessSelectionEnum_1","fi-bcm-common"),"2");
    //名称
    public final MultiLangEnumBridge name;
    //参数
    public final String value;

    ProcessSelectionEnum(MultiLangEnumBridge name, String value){
        this.name = name;
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    public String getName(){
        return name.loadKDString();
    }
}
