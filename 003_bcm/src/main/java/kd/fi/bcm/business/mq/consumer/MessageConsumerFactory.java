/*
 * Chooses the consumer for an MQ message by comparing its message type with a fixed chain of enum
 * constants, and returns a new consumer instance on every call. Each returned class implements
 * IConsumer, whose onMessage receives the message.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumer;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumer;
import kd.fi.bcm.business.integrationnew.mq.consumer.IntegrationConsumer;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class MessageConsumerFactory {

    /**
     * Enum constants are compared by identity, so the first matching branch wins; a null message
     * type matches none of them and reaches the exception below.
     */
    public static IConsumer getConsumer(MQMessage msg) {
        if (MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear == msg.getMessageType()) {
            return new TemplateDispenseCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Template_Cache_Clear == msg.getMessageType()) {
            return new TemplateCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Local_Cache_Clear == msg.getMessageType()) {
            return new ClearLocalCacheConsumer();
        } else if (MQMessageTypeEnum.Type_Audit_Summary_Log == msg.getMessageType()) {
            return new AuditSummaryLogConsumer();
        }
        else if (MQMessageTypeEnum.Type_Op_event_Log == msg.getMessageType()) {
            return new OpEventLogConsumer();
        }
        else if (MQMessageTypeEnum.Type_DataCollect == msg.getMessageType()) {
            return new DataCollectConsumer();
        }
        else if (MQMessageTypeEnum.Type_DataTrace_DataFrom == msg.getMessageType()) {
            return new DataTraceFromConsumer();
        }else if(MQMessageTypeEnum.Type_Integration == msg.getMessageType()) {
            return new IntegrationConsumer();
        }else if(MQMessageTypeEnum.Type_DIIntegration == msg.getMessageType()) {
            return new DIIntegrationConsumer();
        } else if(MQMessageTypeEnum.Type_DIIntegrationBat == msg.getMessageType()) {
            return new DIIntegrationBatConsumer();
        }
        // Unmatched types throw a RuntimeException naming the type, so callers never get a null
        // consumer back.
        throw new RuntimeException(String.format("not fount %s's consumer ", msg.getMessageType()));
    }
}
