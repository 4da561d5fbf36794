/*
 * Names the four channels a message can be sent through, each keyed by a one-character type code
 * from "0" to "3".
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;

public enum MessageTypeEnum {

    //云之家消息
    MSG_YZJ("0"),
    //短信
    MSG_SHORT("1"),
    //邮件
    MSG_EMAIL("2"),
    //微信
    MSG_WX("3");

    private String messagetype;

    MessageTypeEnum(String messagetype) {
        this.messagetype = messagetype;
    }

    public String getMessagetype() {
        return messagetype;
    }

    /**
     * Returns the first constant whose code equals the argument, or null when none does, including
     * for null input.
     */
    public static MessageTypeEnum searchByType(String messagetype) {
        return Arrays.stream(MessageTypeEnum.values()).filter(p -> p.getMessagetype().equals(messagetype)).findFirst().orElse(null);
    }

}
