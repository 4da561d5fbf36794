/*
 * Runs a data collection request carried in a message: the serialized context and the list of
 * organization ids are handed to DataCollectService.excuteFromMQ.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.DataCollectService;

public class DataCollectConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(OpEventLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String ctx = (String) message.getSendMessageValue("dataCollectCtx", null);
        List<Long> org = (List<Long>) message.getSendMessageValue("dataCollectOrg", null);
        try {
            DataCollectService.excuteFromMQ(org, ctx);
        } catch (Exception e) {
            // Failures are only logged at info level and not rethrown, so the caller treats the
            // message as handled.
            LOG.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

}
