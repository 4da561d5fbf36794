/*
 * Consumes integration messages by reading the entry flag and a serialized IntegrateEntity from
 * the message body and deserializing the entity. It then blocks in one-minute sleeps while the two
 * integration thread pools together exceed a configured size, and finally hands the entity to
 * IntegrateDispatcher2. The wait runs on the consumer thread, so that thread takes no further
 * message until the limit is met.
 */
package kd.fi.bcm.business.integrationnew.mq.consumer;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class IntegrationConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(IntegrationConsumer.class);


    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker messageAcker) {
        Map<String, Object> messageBody = message.getSendMessage();
        Boolean isEntryIntergate = (Boolean) messageBody.get("isEntryIntergate");
        String intEntityStr = (String) messageBody.get("intEntity");

        LOG.info("DataTraceFrom consume message: " + messageId + " intEntity: " + intEntityStr);
        IntegrateEntity intEntity = (IntegrateEntity) ObjectSerialUtil.deSerializedBytes(intEntityStr);
        // wait while the integration thread pools are over the configured size
        while (checkIsTooMuch()) {
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                LOG.error("DataTraceFrom consume error", e);
            }
        }
        IntegrateDispatcher2.submitTaskConsume(intEntity, isEntryIntergate);
    }

    private boolean checkIsTooMuch() {
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationLineSize");
        // A blank or negative setting turns throttling off; a non-numeric one makes parseInt
        // throw.
        if (StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
            return false;
        }
        ThreadPoolExecutor integrateTreadPool = ThreadPoolService.getTreadPoolByName("bcm_Integrate-detail");
        ThreadPoolExecutor glIntegrateTreadPool = ThreadPoolService.getTreadPoolByName("bcm_glIntegrate");
        // Compares current pool sizes, not active tasks. With the setting "10" and pools of 6 and
        // 5 threads, 11 > 10, so the consumer keeps waiting; at 5 and 5 it proceeds.
        return integrateTreadPool.getPoolSize() + glIntegrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
    }
}
