/*
 * Lists four work paper kinds (easy, complete, offset detail and user defined) with string codes
 * "0" to "3"; getNumber returns the code, and getName loads the localized label through the bridge
 * on each call.
 */
package kd.fi.bcm.common.enums;

/**
 * 工作底稿类型
 *
 */
public enum WorkPaperEnum {

    EASY(new MultiLangEnumBridge("简易版","WorkPaperEnum_0","fi-bcm-common"), "0"),
    COMPLATE(new MultiLangEnumBridge("完整版", "WorkPaperEnum_1","fi-bcm-common"), "1"),
    OFFSET(new MultiLangEnumBridge("抵消明细型", "WorkPaperEnum_2","fi-bcm-common"), "2"),
    USERDEFINED(new MultiLangEnumBridge("自定义型", "WorkPaperEnum_3","fi-bcm-common"), "3");

    private String name;

    private String number;

    private MultiLangEnumBridge bridge;

    WorkPaperEnum(MultiLangEnumBridge bridge, String number){
        this.bridge = bridge;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

}
