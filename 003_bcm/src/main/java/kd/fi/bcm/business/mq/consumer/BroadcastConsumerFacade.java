/*
 * Converts a broadcast message to an MQMessage and only logs it through a timing logger; it
 * dispatches the message to no consumer.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;

public class BroadcastConsumerFacade  {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BroadcastConsumerFacade.class);

    public void onMessage(Object message) {
        // The conversion sits outside the try, so a malformed message throws to the caller.
        // Failures while logging are logged as errors and swallowed.
        MQMessage msg = MQMessage.cast(message.toString());
        try {
            log.startWatch();
            log.infoEnd(String.format("bcm-broadcast-consumer message-->%s", msg.genSendMQFormatMessage()));
        } catch (Throwable e) {
            log.error(String.format("bcm-broadcast-consumer-error,message is::%s", msg.genSendMQFormatMessage()), e);
        }
    }


}
