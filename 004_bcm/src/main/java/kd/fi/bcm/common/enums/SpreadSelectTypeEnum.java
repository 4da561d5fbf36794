/*
 * Classifies a spread selection as outside the region, at one of four corners, or illegal. Each
 * constant carries an integer value from 0 to 5 and a localized name that the bridge loads on
 * every getName call.
 */
package kd.fi.bcm.common.enums;

public enum SpreadSelectTypeEnum {
    NOT_IN(new MultiLangEnumBridge("不在区域内", "SpreadSelectTypeEnum_0", "fi-bcm-common"),0),
    LEFT_TOP(new MultiLangEnumBridge("左上", "SpreadSelectTypeEnum_1", "fi-bcm-common"),1),
    LEFT_BOTTOM(new MultiLangEnumBridge("左下", "SpreadSelectTypeEnum_2", "fi-bcm-common"),2),
    RIGHT_TOP(new MultiLangEnumBridge("右上", "SpreadSelectTypeEnum_3", "fi-bcm-common"),3),
    RIGHT__BOTTOM(new MultiLangEnumBridge("右下", "SpreadSelectTypeEnum_4", "fi-bcm-common"),4),
    ILLEGAL(new MultiLangEnumBridge("不合法", "SpreadSelectTypeEnum_5", "fi-bcm-common"),5);
    private String name;
    private int val;
    private MultiLangEnumBridge bridge;
    SpreadSelectTypeEnum(MultiLangEnumBridge bridge,int val){
        this.bridge=bridge;
        this.val = val;
    }
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Values follow declaration order, so getVal() equals ordinal() for each constant.
     */
    public int getVal() {
        return val;
    }



}
