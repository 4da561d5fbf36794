/*
 * Lists the currency sources used in investment handling, each pairing a code string from "1" to
 * "6" with a multilingual label; callers store the code from getType and show the text from
 * getDesc.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum InvCurrencyType {

    HOLDEREC("1", new MultiLangEnumBridge("投资单位EC", "InvCurrencyType_0", "fi-bcm-common")),
    HOLDERPC("2", new MultiLangEnumBridge("投资单位PC", "InvCurrencyType_1", "fi-bcm-common")),
    SHAREHOLDEREC("3", new MultiLangEnumBridge("被投资单位EC", "InvCurrencyType_2", "fi-bcm-common")),
    SHAREHOLDERPC("4", new MultiLangEnumBridge("被投资单位PC", "InvCurrencyType_3", "fi-bcm-common")),
    COMMONFATHEREC("5", new MultiLangEnumBridge("投资被投资单位共同父级EC", "InvCurrencyType_4", "fi-bcm-common")),
    MEMBER("6", new MultiLangEnumBridge("成员", "InvCurrencyType_5", "fi-bcm-common"));


    private String type;
    private MultiLangEnumBridge desc;

    InvCurrencyType(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * The label is requested from the bridge on every call, so the constant holds no cached text.
     */
    public String getDesc() {
        return desc.loadKDString();
    }
}
