/*
 * Writes an audit log message into a search index. The index name comes from the message's
 * _esindex entry and the document body from its content entry, and both are passed to
 * ESClient.insertDoc.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

import org.apache.commons.lang3.StringUtils;

public class AuditSummaryLogConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(AuditSummaryLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        LOG.debug("audit_log consume message: " + messageId);
        String indexName = (String) message.getSendMessageValue("_esindex", null);
        // A missing or empty index name throws, so nothing is inserted and the exception reaches
        // the caller.
        if (StringUtils.isEmpty(indexName)) {
            throw new IllegalArgumentException("message body does not contain 'indexName'");
        }

        Map<String, Object> messageBody = message.getSendMessage();
        messageBody.remove("_esindex");
        ESClient.insertDoc(indexName, (String) messageBody.get("content"));
    }

}
