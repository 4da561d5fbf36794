// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.message;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.YzjMessageInfo;

/** No message channel behind the stand-in: sending does nothing. */
public class MessageServiceHelper {
    public static void sendEmail(EmailInfo emailInfo) {
    }

    public static void sendShortMessage(ShortMessageInfo shortMessageInfo) {
    }

    public static void sendYzjMessage(YzjMessageInfo yzjMessageInfo) {
    }
}
