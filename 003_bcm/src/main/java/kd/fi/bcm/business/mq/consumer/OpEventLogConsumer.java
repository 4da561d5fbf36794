/*
 * Stores an operation event log carried by an MQ message as a document in the search index named
 * inside the same message, making sure that index exists before writing.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.auditlog.ESClient;
import kd.fi.bcm.common.auditlog.LocalDateFormat;
import kd.fi.bcm.common.auditlog.LogESHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.oplog.OpLogs;

import org.apache.commons.lang3.StringUtils;

public class OpEventLogConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(OpEventLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        LOG.debug("op_event_log consume message: " + messageId);

        // A missing or empty '_esindex' entry aborts with IllegalArgumentException before any
        // index is created or any document is written.
        String indexName = (String) message.getSendMessageValue("_esindex", null);
        if (StringUtils.isEmpty(indexName)) {
            throw new IllegalArgumentException("message body does not contain 'indexName'");
        }
        LogESHelper.createOpLogIndex(indexName);

        Map<String,Object> messageBody = message.getSendMessage();
        // Removes the index name from the message's own body map, leaving only the payload fields.
        messageBody.remove("_esindex");
        OpLogs.OpEventLog content = JacksonUtils.fromJson((String)messageBody.get("content"), OpLogs.OpEventLog.class, new LocalDateFormat());
        String pkId = content.getPkId();
        // When the event has a pkId, that id is moved out of the JSON and used as the document id,
        // and the event is re-serialized with the same date format; without one, the original
        // content string is inserted unchanged.
        if (null != pkId) {
            content.setPkId(null);
            ESClient.insertDoc(indexName, JacksonUtils.toJson(content, new LocalDateFormat()), pkId);
        }
        else {
            ESClient.insertDoc(indexName, (String)messageBody.get("content"));
        }
    }
}
