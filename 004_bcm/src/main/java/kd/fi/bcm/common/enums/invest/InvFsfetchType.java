/*
 * Defines the two ways to pick the parent unit for fetching, direct superior or common parent,
 * each carrying a numeric code string, an upper-case text code and a multilingual label.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvFsfetchType {

    DIRECT_SUPER("1","DIRECTSUPER", new MultiLangEnumBridge("直接上级", "InvFsfetchType_1", "fi-bcm-common")),
    COMMON_PARENT("2","COMMONPARENT", new MultiLangEnumBridge("共同父级", "InvFsfetchType_2", "fi-bcm-common"));

    private String type;
    private String code;
    private MultiLangEnumBridge desc;

    InvFsfetchType(String type,String Code, MultiLangEnumBridge desc) {
        this.type = type;
        this.code = Code;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
    
}
