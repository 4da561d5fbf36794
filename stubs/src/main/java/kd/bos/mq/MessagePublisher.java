// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);
    void publishInDbTranscation(Object dbRoute, Object message);
    void close();
}
