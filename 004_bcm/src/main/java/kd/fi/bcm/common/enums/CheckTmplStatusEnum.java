/*
 * Template audit status. Each constant holds a string status "1" or "2", a label bridge and a
 * lowercase number. getText reads the bridge's text on each call, and no reverse lookup exists.
 */
package kd.fi.bcm.common.enums;

public enum CheckTmplStatusEnum {

    UNCHECKED("1", new MultiLangEnumBridge("未审核", "CheckTmplStatusEnum_0", "fi-bcm-common"), "unchecked"),
    CHECKED("2", new MultiLangEnumBridge("已审核", "CheckTmplStatusEnum_1", "fi-bcm-common"), "checked");


    public final String status;

    public final String number;

    private MultiLangEnumBridge bridge;

    CheckTmplStatusEnum(String status, MultiLangEnumBridge bridge, String number) {
        this.status = status;
        this.bridge = bridge;
        this.number = number;
    }

    public String getStatus() {
        return this.status;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }

    public String getNumber(){
        return this.number;
    }
}
