/*
 * Immutable pair of message text and message type, created only through the factory methods, which
 * ResultBox uses to file each message by type.
 */
package kd.fi.bcm.common.model;

/**
 * @Description 消息信息
 */
public class MessageInfo {
    private final String message;
    private final MessageTypeEnum type;

    private MessageInfo(String message, MessageTypeEnum type) {
        this.message = message;
        this.type = type;
    }

    /**
     * The one-argument form defaults to TIP, which ResultBox counts against success.
     */
    protected static MessageInfo newOne(String message) {
        return new MessageInfo(message, MessageTypeEnum.TIP);
    }

    protected static MessageInfo newOne(String message, MessageTypeEnum type) {
        return new MessageInfo(message, type);
    }

    public String getMessage() {
        return this.message;
    }

    protected MessageTypeEnum getType() {
        return this.type;
    }
}
