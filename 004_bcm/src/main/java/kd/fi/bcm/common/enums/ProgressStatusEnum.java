/*
 * Defines progress states (processing, failed, succeeded, terminating and terminated), each keyed
 * by a string code ("1", "3", "5", "8", "9") and labelled through its MultiLangEnumBridge each
 * time getText is called. Nothing here maps a code back to its constant.
 */
package kd.fi.bcm.common.enums;

/**
 * @Description 进度状态
 */
public enum ProgressStatusEnum {

    PROCESSING("1", new MultiLangEnumBridge("进行中", "ProgressStatusEnum_1", "fi-bcm-common")),
    FAIL("3", new MultiLangEnumBridge("失败", "ProgressStatusEnum_2", "fi-bcm-common")),
    SUCCESS("5", new MultiLangEnumBridge("成功", "ProgressStatusEnum_3", "fi-bcm-common")),
    TERMING("8", new MultiLangEnumBridge("终止中", "ProgressStatusEnum_4", "fi-bcm-common")),
    TERMINATION("9", new MultiLangEnumBridge("已终止", "ProgressStatusEnum_5", "fi-bcm-common")),
            ;

    /**
     * 状态名称
     */
    private final MultiLangEnumBridge bridge;

    /**
     * 状态
     */
    private final String code;

    ProgressStatusEnum(String code,MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        this.code = code;
    }

    public String getText(){
        return this.bridge.loadKDString();
    }

    public String getCode(){
        return this.code;
    }



}
