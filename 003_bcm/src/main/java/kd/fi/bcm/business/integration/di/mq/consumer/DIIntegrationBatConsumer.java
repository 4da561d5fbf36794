/*
 * Handles a batch integration message. It deserializes the "mqMap" text into two maps,
 * "contentMap" and "paramMap". From the id and name pairs in contentMap it builds a
 * DIIntegrateContext, and it copies three custom parameters into that context from paramMap. It
 * then blocks the consumer until the "bcm_Integrate-detail_bat" pool is within the configured
 * size. Finally it submits a runner that calls DIIntegrationService.dohand with the batch offset,
 * mark and batch number.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integration.di.ctx.DIIntegrateContext;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationBatConsumer implements IConsumer {
    private static final Log LOG = LogFactory.getLog(DIIntegrationBatConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean isResend, MessageAcker messageAcker) {
        final Map<String, Object> messageBody = message.getSendMessage();
        final String mqMapStr = (String) messageBody.get("mqMap");
        LOG.info("DIIntegrationBatConsumer consume message: " + messageId + " mqMap: " + mqMapStr);
        // The casts below assume every id is a Long and every name a String; any other stored type
        // throws ClassCastException.
        Map<String, Map<String,Object>> mqMap = (Map) ObjectSerialUtil.deSerializedBytes(mqMapStr);
        Map<String, Object> contentMap = mqMap.get("contentMap");

        DIIntegrateContext context = new DIIntegrateContext(
                Pair.onePair((Long) contentMap.get("modelId"), (String) contentMap.get("modelName")),
                Pair.onePair((Long) contentMap.get("schemeId"), (String) contentMap.get("schemeName")),
                Pair.onePair((Long) contentMap.get("currencyId"), (String) contentMap.get("currencyName")),
                Pair.onePair((Long) contentMap.get("sceneId"), (String) contentMap.get("sceneName")),
                Pair.onePair((Long) contentMap.get("fyId"), (String) contentMap.get("fyName")),
                Pair.onePair((Long) contentMap.get("periodId"), (String) contentMap.get("periodName")),
                Pair.onePair((Long) contentMap.get("orgId"), (String) contentMap.get("orgName")),
                null);

        Map<String, Object> paramMap = mqMap.get("paramMap");
        context.putCustomParam("singlemetric", paramMap.get("singlemetric"));
        context.putCustomParam("textfield", paramMap.get("textfield"));
        context.putCustomParam("executeId", paramMap.get("executeId"));//执行ID

        //判断当前线程池剩余容量; 如果超过临界容量,就休眠直到其有资源进行处理
        while(checkIsTooMuch()){
            try {
                // Checks once a minute; the limit is read again on every check, so a changed
                // setting applies without restarting. An interrupt is only logged, and the loop
                // goes on waiting.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                LOG.error("DIIntegrationBatConsumer consume error", e);
            }
        }

        // The runner captures context and paramMap, and dohand runs later on a pool thread, after
        // onMessage has returned.
        IRunner runner = () -> new DIIntegrationService(context).dohand((Integer)paramMap.get("offset"), (String)paramMap.get("mark"), (Integer)paramMap.get("batchNumber"));
        ThreadPoolService.runInIntegrateBatThread(runner);
    }

    /***
     * 判断当前并发线程数已达极限
     *
     */
    private boolean checkIsTooMuch() {
        // IntegrationLineSize is read anew on every call.
        String configSize = ConfigServiceHelper.getStringParamNoModel("IntegrationLineSize");
        //则不限制并发线程数量
        if(StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0){
            return false;
        }

        //判断当前线程池剩余容量
        ThreadPoolExecutor integrateTreadPool = ThreadPoolService.getTreadPoolByName("bcm_Integrate-detail_bat");
        // Compares the number of threads in the pool, not the number of busy tasks. With a limit
        // of 8, a pool of 9 threads keeps the caller waiting, while 8 lets it go on.
        return integrateTreadPool.getPoolSize() > Integer.parseInt(configSize);
    }
}
