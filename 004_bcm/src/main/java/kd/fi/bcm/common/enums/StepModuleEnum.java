/*
 * Names two step modules, each with a string code "1" or "2" and a localized text that the bridge
 * loads on every getText call.
 */
package kd.fi.bcm.common.enums;

public enum StepModuleEnum {

    MERGE("1", new MultiLangEnumBridge("智能合并", "StepModuleEnum_1", "fi-bcm-common")),
    ADJUST("2", new MultiLangEnumBridge("调整抵销分录", "StepModuleEnum_2", "fi-bcm-common"));


    private String code;
    private MultiLangEnumBridge bridge;


    StepModuleEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }
}
