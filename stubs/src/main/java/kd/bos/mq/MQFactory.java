// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Published messages are only kept in memory, per queue. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() { return INSTANCE; }

    public List<Object> getMessages(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new ArrayList<>());
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        final List<Object> q = getMessages(region, queue);
        return new MessagePublisher() {
            public void publish(Object message) { synchronized (q) { q.add(message); } }
            public void publishInDbTranscation(Object dbRoute, Object message) { publish(message); }
            public void close() { }
        };
    }
}
