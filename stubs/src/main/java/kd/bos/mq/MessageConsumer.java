// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
