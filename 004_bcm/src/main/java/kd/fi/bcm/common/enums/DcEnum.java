/*
 * Lists the two debit/credit directions, pairing a number string, an int value and a multilingual
 * display name. DEBIT carries value 1 and CREDIT carries 0, the reverse of their ordinal
 * positions.
 */
package kd.fi.bcm.common.enums;

/**
 * 借贷方向
 *
 */
public enum DcEnum {

    DEBIT("Debit", 1, new MultiLangEnumBridge("借", "DcEnum_0", "fi-bcm-common")),
    CREDIT("Credit", 0, new MultiLangEnumBridge("贷", "DcEnum_1", "fi-bcm-common"));

    private String number;
    private int value;
    private String name;
    private MultiLangEnumBridge bridge;

    DcEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * @return the number
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return bridge.loadKDString();

    }
}
