/*
 * Three change kinds, each pairing a label bridge with a one-character string code from "0" to
 * "2". getName asks the bridge for its text on every call. No lookup from a code back to a
 * constant is defined.
 */
package kd.fi.bcm.common.enums;

public enum ChangeEnum {

    NoChange(new MultiLangEnumBridge("不变","ChangeEnum_0","fi-bcm-common"),"0"),
    Increase(new MultiLangEnumBridge("增加","ChangeEnum_1","fi-bcm-common"),"1"),
    Decrease(new MultiLangEnumBridge("减少","ChangeEnum_2","fi-bcm-common"),"2");

    private MultiLangEnumBridge bridge;
    public final String index;

    ChangeEnum(MultiLangEnumBridge bridge, String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

}
