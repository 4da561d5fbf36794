/*
 * Sends notifications through the platform's messaging services: Yzj messages, email, short
 * messages and message-centre system messages. Each public static method builds one message object
 * from its arguments and the current request context, then hands it to a single platform send
 * call. No state is kept between calls. The consolidation-completion method builds its text from
 * three loaded member names and passes it to the single-user Yzj sender.
 */
package kd.fi.bcm.business.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

import org.apache.commons.lang3.StringUtils;

public class MessageBcmServiceHelper {

    /**
     * The receiver list holds only the user of the current request, taken from
     * RequestContext.getOrCreate(), and setToAllUser(false) limits delivery to that list.
     */
    public static void sendYzjMessage(String content) {
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        yzjMessageInfo.setContent(content);
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(RequestContext.getOrCreate().getUserId()));
        yzjMessageInfo.setReceiverList(userList);
        yzjMessageInfo.setToAllUser(false);
        yzjMessageInfo.setPubAccKey("PUB_ACC_KEY_PLACEHOLDER");
        yzjMessageInfo.setPubAcctCode("PUB_ACCT_CODE_PLACEHOLDER");
        MessageServiceHelper.sendYzjMessage(yzjMessageInfo);
    }

    /**
     * 发云之家消息
     */
    public static void sendCslYzjMessage(OrgNode node, ExecuteContext context) {
        // Each load fetches only the name field of the organisation, fiscal-year and period member
        // by id. The three names are joined with no separator, then followed by the localized text
        // under resource key YzjServiceHelper_0, and the result goes to the current user only.
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(node.getId(), "bcm_entitymembertree", "name");
        DynamicObject fyDy = BusinessDataServiceHelper.loadSingle(context.getFy().id, "bcm_fymembertree", "name");
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingle(context.getPeriod().id, "bcm_periodmembertree", "name");
        StringBuilder content = new StringBuilder();
        content.append(orgDy.getString("name"));
        content.append(fyDy.getString("name"));
        content.append(periodDy.getString("name"));
        content.append(ResManager.loadKDString("智能合并执行完成。", "YzjServiceHelper_0", "fi-bcm-business", new Object[0]));
        sendYzjMessage(content.toString());
    }


    /**
     * Unlike sendYzjMessage, this appends the current user to the caller's own list and sends to
     * everyone in it. The passed list is therefore changed and must be modifiable, and if the
     * current user is already in it the id is added a second time.
     */
    public static void sendYZJMessage(List<Long> userList, String msg) {
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        yzjMessageInfo.setContent(msg);
        userList.add(Long.valueOf(RequestContext.getOrCreate().getUserId()));
        yzjMessageInfo.setReceiverList(userList);
        yzjMessageInfo.setToAllUser(false);
        yzjMessageInfo.setPubAccKey("PUB_ACC_KEY_PLACEHOLDER");
        yzjMessageInfo.setPubAcctCode("PUB_ACCT_CODE_PLACEHOLDER");
        MessageServiceHelper.sendYzjMessage(yzjMessageInfo);
    }

    /**
     * The title, body and receiver addresses are passed unchanged to one email send.
     */
    public static void sendEmailMessage(List<String> emailList, String title, String msg) {
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setContent(msg);
        emailInfo.setReceiver(emailList);
        emailInfo.setTitle(title);
        MessageServiceHelper.sendEmail(emailInfo);
    }

    /**
     * The same text goes to every number in phoneList in one send call.
     */
    public static void sendShortMessage(List<String> phoneList, String msg) {
        ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
        shortMessageInfo.setMessage(msg);
        shortMessageInfo.setPhone(phoneList);
        MessageServiceHelper.sendShortMessage(shortMessageInfo);
    }

    /**
     * 发送系统消息
     *
     * @param title      标题
     * @param content    消息内容
     * @param receiveIds 接收人id集合
     * @param contentUrl 消息的点击地址
     */
    public static void sendSystemMessage(String title, String content, List<Long> receiveIds, String contentUrl) {
        // 消息对象，设置标题、内容、跳转地址、接收人等基础消息内容
        MessageInfo msgInfo = new MessageInfo();
        // 设置消息类型为：消息。
        msgInfo.setType("message");
        // 设置消息的发送人和发送人名称
        msgInfo.setSenderId(RequestContext.get().getCurrUserId());
        // Sender id and name come from RequestContext.get(), not from getOrCreate() as in the Yzj
        // senders.
        msgInfo.setSenderName(RequestContext.get().getUserName());
        // 设置消息标题
        msgInfo.setTitle(title);
        msgInfo.setContent(content);

        // A null, empty or whitespace-only URL is left unset, so the message is sent without a
        // click target.
        if (StringUtils.isNotBlank(contentUrl)) {
            // 设置消息链接
            msgInfo.setContentUrl(contentUrl);
        }

        // 设置接收人
        msgInfo.setUserIds(receiveIds);
        // 发送消息
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

}
