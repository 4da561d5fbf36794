package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

import org.apache.commons.collections4.CollectionUtils;

public class MessageServiceUtil {

    /**
     * 构造基本消息信息
     * @param messagetype 消息类型
     * @param notifytype 消息渠道
     * @param title 标题
     * @param content 内容
     * @param receivers 接收人id
     */
    public static MessageInfo getBasicMessageInfo(String messagetype,String notifytype,String title,String content,List<Long> receivers) {
        /*保证新建对象*/
        MessageInfo message = new MessageInfo();
        message.setType(messagetype);
        message.setNotifyType(notifytype);
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setSenderName(RequestContext.get().getUserName());
        message.setTitle(title);
        message.setContent(content);
        message.setUserIds(receivers);
        return message;
    }

    /**
     * 构造消息中心通知相关信息
     * @param messagetype 消息类型
     * @param noticetype 通知渠道
     * @param title 标题
     * @param content 内容
     * @param receivers 接收人id
     */
    public static MessageInfo getNoticeMessageInfo(String messagetype,String noticetype,String title,String content,List<Long> receivers) {
        /*保证新建对象*/
        MessageInfo message = getBasicMessageInfo(messagetype, noticetype, title,content,receivers);

        // Sized for the single systemNotice entry.
        Map<String, Object> param = new HashMap<>(1);
        Map<String, Object> innerparam = new HashMap<>(2);
        //通知展示类型，2：弹窗
        innerparam.put("showType", 2);
        //超时时间，30分钟
        innerparam.put("timeOut", 30 * 60 * 1000L);
        param.put("systemNotice", innerparam);
        message.setParams(param);
        return message;
    }

    /**
     * 构造默认的消息中心通知相关信息
     * @param title 标题
     * @param content 内容
     * @param receivers 接收人id
     */
    public static MessageInfo getNoticeMessageInfo(String title, String content, List<Long> receivers) {
        // Uses the defaults: message type "notice" and channel "sysnotice".
        return getNoticeMessageInfo("notice", "sysnotice", title, content, receivers);
    }

    /**
     * 通过消息中心发送消息通知，消息类型为：通知；通知渠道：系统通知
     * @param title 标题
     * @param content 内容
     * @param receivers 接收人id
     */
    public static void sendMessageByNotice(String title, String content, List<Long> receivers) {
        /*内容或接收人为空时不发送*/
        if (StringUtils.isEmpty(content) || CollectionUtils.isEmpty(receivers))
            return;

        MessageInfo messageInfo = MessageServiceUtil.getNoticeMessageInfo(title, content, receivers);
        MessageCenterServiceHelper.sendMessage(messageInfo);

    }
}
