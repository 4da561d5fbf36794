// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
    void discard(String messageId);
}
