/*
 * Contract for broadcast consumers, which receive only the message itself.
 */
package kd.fi.bcm.common.mq.consumer;

import kd.fi.bcm.common.mq.MQMessage;

public interface IBroadcastConsumer {
	public void onMessage(MQMessage message);
}
