/*
 * Entry point for bcm queue messages. Each message is converted to an MQMessage, handed to the
 * consumer that MessageConsumerFactory picks for it, logged with timing, and then acknowledged.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;

public class MQConsumerFacade implements MessageConsumer {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,MQConsumerFacade.class);

	@Override
	public void onMessage(Object message, String messageId,
                          boolean resend, MessageAcker acker) {
        // The conversion happens before the try, so a conversion failure is neither acked nor
        // discarded here.
        MQMessage msg = MQMessage.cast(message.toString());
        try {
        	log.startWatch();
             MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId, resend, acker);
             log.infoEnd(String.format("bcm-consumer message-->%s", msg.genSendMQFormatMessage()));
             // The ack follows only a normal return. Any Exception from the lookup or the consumer
             // discards the message and logs it with its content.
             acker.ack(messageId);
        }catch (Exception e) {
            acker.discard(messageId);
            log.error(String.format("bcm-consumer-error,message is::%s", msg.genSendMQFormatMessage()),e);
        }
	}

	
}
