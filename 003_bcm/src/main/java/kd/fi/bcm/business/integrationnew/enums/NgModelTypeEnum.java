/*
 * Lists three model types, each with an Integer code from 1 to 3 and a multi-language label.
 * getCode gives the stored number and getName loads the label text through the bridge.
 */
package kd.fi.bcm.business.integrationnew.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum NgModelTypeEnum{
    NGCMMODEL(1, new MultiLangEnumBridge("示例云合并报表","NgModelTypeEnum_0","fi-bcm-business")),
    NGFRMODEL(2, new MultiLangEnumBridge("示例云财务报表","NgModelTypeEnum_1","fi-bcm-business")),
    NGBGMODEL(3,new MultiLangEnumBridge("示例云全面预算","NgModelTypeEnum_2","fi-bcm-business"));

    /**
     * Boxed Integer, so callers comparing codes should use equals rather than ==.
     */
    private Integer code = null;

    private MultiLangEnumBridge bridge = null;
    NgModelTypeEnum(Integer code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    public Integer getCode() {
        return code;
    }

    public String getName(){
        return bridge.loadKDString();
    }
}
