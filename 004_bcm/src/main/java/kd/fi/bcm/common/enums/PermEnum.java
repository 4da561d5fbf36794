/*
 * Lists three permission levels, read-write, read-only and none, coded 1, 2 and 3, each with a
 * label loaded on every getName call.
 */
package kd.fi.bcm.common.enums;

/**
 * description: 权限类型
 */
public enum PermEnum {
    READWRITE( new MultiLangEnumBridge("读写", "PermEnum_0", "fi-bcm-common"), 1),
    READONLY( new MultiLangEnumBridge("只读", "PermEnum_1", "fi-bcm-common"),2),
    NOPERM( new MultiLangEnumBridge("无权", "PermEnum_2", "fi-bcm-common"),3);

    private String name;
    private int value;
    private MultiLangEnumBridge bridge;

    /**
     * constructor.
     *
     * @param bridge multi-language name
     * @param value mapping data value
     */
    PermEnum(MultiLangEnumBridge bridge, int value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Linear scan by code; any other value, such as 0 or 4, throws a RuntimeException naming it
     * instead of returning null.
     */
    public static PermEnum getPermTypeByVal(int val) {
        for(PermEnum p : values()) {
            if (p.getValue() == val) {
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : " + val);
    }

}
