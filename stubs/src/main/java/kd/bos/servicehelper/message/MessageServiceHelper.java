// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.message;

/** No message channel behind the stand-in: sending does nothing. */
public class MessageServiceHelper {
    public static void sendEmail(Object emailInfo) {
    }

    public static void sendShortMessage(Object shortMessageInfo) {
    }

    public static void sendYzjMessage(Object yzjMessageInfo) {
    }
}
