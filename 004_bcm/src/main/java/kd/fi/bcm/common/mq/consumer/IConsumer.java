/*
 * Contract for queue consumers, which receive the message, its exchange, a cycle-queue flag and
 * the platform MessageAcker.
 */
package kd.fi.bcm.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;

public interface IConsumer {
	public void onMessage(MQMessage message, String exchange, boolean fromCycleQueue, MessageAcker acker);
}
