// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** No message centre behind the stand-in: sending does nothing. */
public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo messageInfo) {
    }
}
