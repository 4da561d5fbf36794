/*
 * Names how a cube stores amounts, and the two view modes, each keyed by a string index from "0"
 * to "4". The label comes from a MultiLangEnumBridge that loads its text on each getName call.
 * valueof turns a stored index back into a constant.
 */
package kd.fi.bcm.common.enums;

/**
 * @Description 多维数据集存数类型
 **/
public enum DChangeTypeEnum {

    YTD(new MultiLangEnumBridge("本年累计", "DChangeTypeEnum_0", "fi-bcm-common"),"0"), //本年累计
    CurrentPeriods(new MultiLangEnumBridge("本期", "DChangeTypeEnum_1", "fi-bcm-common"), "1"), //本期
    All(new MultiLangEnumBridge("全部类型", "DChangeTypeEnum_3", "fi-bcm-common"),"2"),   //全部类型
    YTD_View(new MultiLangEnumBridge("YTD", "DChangeTypeEnum_4", "fi-bcm-common"),"3"),  // 展现视图的枚举
    Periodic(new MultiLangEnumBridge("Periodic", "DChangeTypeEnum_5", "fi-bcm-common"),"4"); // 展现视图的枚举

    private String name;
    private String index;
    private MultiLangEnumBridge bridge;

    DChangeTypeEnum(MultiLangEnumBridge bridge,String index) {
        this.bridge = bridge;
        this.index = index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getIndex() {
        return index;
    }

    /**
     * index.equals is called first, so a null index throws NullPointerException. An unknown index
     * such as "5" throws RuntimeException.
     */
    public static DChangeTypeEnum valueof(String index) {
        for (DChangeTypeEnum d : values()) {
            if (index.equals(d.getIndex())) {
                return d;
            }
        }
        throw new RuntimeException("not found DChangeTypeEnum :" + index);
    }
}
