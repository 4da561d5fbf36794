// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.workflow;

/** No message centre behind the stand-in: sending does nothing. */
public class MessageCenterServiceHelper {
    public static Long sendMessage(Object messageInfo) {
        return 0L;
    }
}
