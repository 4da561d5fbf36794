/*
 * Lists two change-type options keyed "1" and "2", each with a localizable description that is
 * loaded on every getDesc call.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvChangeType {

    None("1", new MultiLangEnumBridge("\u4e0d\u533a\u5206", "InvChangeType_0", "fi-bcm-common")),
    MEMBER("2", new MultiLangEnumBridge("\u6210\u5458", "InvChangeType_1", "fi-bcm-common"));


    private String type;
    private MultiLangEnumBridge desc;


    InvChangeType(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc.loadKDString();
    }


}
