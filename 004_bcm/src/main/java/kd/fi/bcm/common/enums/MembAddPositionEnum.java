/*
 * Holds the two positions where a member can be added: direct child with value 1 or sibling with
 * value 2, each with a label localized on demand.
 */
package kd.fi.bcm.common.enums;

public enum MembAddPositionEnum {

    DirectChild(new MultiLangEnumBridge("直接下级", "MembAddPositionEnum_0", "fi-bcm-common"), 1),
    Brother(new MultiLangEnumBridge("平级", "MembAddPositionEnum_1", "fi-bcm-common"), 2);

    private String name;
    private int val;
    private MultiLangEnumBridge bridge;

    MembAddPositionEnum(MultiLangEnumBridge bridge, int val){
        this.bridge = bridge;
        this.val = val;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public int getVal(){
        return this.val;
    }

    /**
     * Unlike the lookups that return null, any value other than 1 or 2 throws. For example, 3
     * raises a RuntimeException whose message ends in 3.
     */
    public static MembAddPositionEnum getMembAddPositionEnumByVal(int val){
        for (MembAddPositionEnum p:MembAddPositionEnum.values()) {
            if (p.getVal() == val){
                return p;
            }
        }
        throw new RuntimeException("error MembAddPositionEnum value : " + val);
    }
}
