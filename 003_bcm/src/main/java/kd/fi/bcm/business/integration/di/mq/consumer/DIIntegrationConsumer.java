/*
 * Handles a detail integration message. It deserializes the "intEntity" text into an
 * IntegrateEntity and waits until the "bcm_Integrate-detail" pool is within the configured size.
 * It then passes the entity to DIIntegrateDispatcher2.submitTaskConsume. The throttle works the
 * same way as in the batch consumer but watches a different pool.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationConsumer implements IConsumer {
    private static final Log LOG = LogFactory.getLog(DIIntegrationConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean isResend, MessageAcker messageAcker) {
        final Map<String, Object> messageBody = message.getSendMessage();
        final String intEntityStr = (String) messageBody.get("intEntity");
        LOG.info("DataTraceFrom consume message: " + messageId + " intEntity: " + intEntityStr);
        IntegrateEntity intEntity = (IntegrateEntity) ObjectSerialUtil.deSerializedBytes(intEntityStr);

        //判断当前线程池剩余容量; 如果超过临界容量,就休眠直到其有资源进行处理
        while(checkIsTooMuch()){
            try {
                // Waits a minute between checks and re-reads the limit each time; an interrupt is
                // logged and the wait continues.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                LOG.error("DataTraceFrom consume error", e);
            }
        }
        DIIntegrateDispatcher2.submitTaskConsume(intEntity);
    }

    /***
     * 判断当前并发线程数已达极限
     *
     */
    private boolean checkIsTooMuch() {
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationLineSize");
        // An empty value or a negative number such as "-1" turns the limit off, while text that is
        // not an integer throws NumberFormatException.
        if (StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
            //则不限制并发线程数量
            return false;
        }
        //判断当前线程池剩余容量
        ThreadPoolExecutor integrateTreadPool = ThreadPoolService.getTreadPoolByName("bcm_Integrate-detail");
        // True only when the thread count is strictly above the limit, so with a limit of 4,
        // waiting ends once the pool has 4 threads or fewer.
        return integrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
    }
}
