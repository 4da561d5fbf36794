/*
 * Names three scope options for default change types, each with a localized name and an integer
 * index from 0 to 2 that follows declaration order.
 */
package kd.fi.bcm.common.enums;

public enum SceneDefaultChangeTypeEnum {

    YEAR(new MultiLangEnumBridge("本年累计", "SceneDefaultChangeTypeEnum_0", "fi-bcm-common"),0),
    PERIOD(new MultiLangEnumBridge("本期", "SceneDefaultChangeTypeEnum_1", "fi-bcm-common"),1),
    ALL(new MultiLangEnumBridge("所有类型", "SceneDefaultChangeTypeEnum_2", "fi-bcm-common"),2);

    /**
     * Exposed both as a public final field and through getIndex, with the same value either way.
     */
    public final int index;//标记
    private MultiLangEnumBridge bridge;

    SceneDefaultChangeTypeEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getIndex() {
        return index;
    }
}
