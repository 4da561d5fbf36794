/*
 * Defines three message kinds, each with a short code and a multilingual bridge whose loadKDString
 * supplies the localized label. ResultBox sorts messages by comparing their type against these
 * constants.
 */
package kd.fi.bcm.common.model;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @Description 消息类型
 */
enum MessageTypeEnum {
    SUCCESS("success", new MultiLangEnumBridge("成功", "MessageTypeEnum_1", "fi-bcm-common")),
    TIP("tip", new MultiLangEnumBridge("提示", "MessageTypeEnum_2", "fi-bcm-common")),
    ERROR("error", new MultiLangEnumBridge("错误", "MessageTypeEnum_3", "fi-bcm-common"));

    /**
     * The code is a fixed lowercase identifier, separate from the localized text returned by
     * getText.
     */
    private final String code;

    private final MultiLangEnumBridge bridge;

    MessageTypeEnum(String code, MultiLangEnumBridge bridge) {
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
