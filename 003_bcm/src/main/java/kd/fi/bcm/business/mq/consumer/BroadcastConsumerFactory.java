/*
 * Looks up a broadcast consumer for a message, but no type is handled: every call throws a
 * RuntimeException naming the message type.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IBroadcastConsumer;

/**
 * 广播
 */
public class BroadcastConsumerFactory {


    public static IBroadcastConsumer getConsumer(MQMessage msg) {
        throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
    }
}
