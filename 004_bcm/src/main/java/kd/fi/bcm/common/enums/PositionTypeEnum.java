/*
 * Names where something sits in a grid: on a row (1), on a column (2) or at a row-column cross
 * (3), with labels loaded on each getName call.
 */
package kd.fi.bcm.common.enums;

/**
 * 位置 type
 */
public enum PositionTypeEnum {
    ONROW( new MultiLangEnumBridge("在行上", "PositionTypeEnum_0", "fi-bcm-common"), 1),
    ONCOL( new MultiLangEnumBridge("在列上", "PositionTypeEnum_1", "fi-bcm-common"),2),
    ONCROSS( new MultiLangEnumBridge("在行列交叉的上", "PositionTypeEnum_2", "fi-bcm-common"),3);

    private String name;
    private int value;
    private MultiLangEnumBridge bridge;

    PositionTypeEnum(MultiLangEnumBridge bridge, int value) {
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
     * Requires an exact code match; anything else, such as 0, throws a RuntimeException carrying
     * the value.
     */
    public static PositionTypeEnum getPositionTypeByVal(int val) {
        for(PositionTypeEnum p : values()) {
            if (p.getValue() == val) {
                return p;
            }
        }
        throw new RuntimeException("error PositionType value : " + val);
    }

}
