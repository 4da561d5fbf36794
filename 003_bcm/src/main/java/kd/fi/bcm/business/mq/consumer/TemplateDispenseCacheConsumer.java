/*
 * Invalidates the common-cache key 'template_dis_cache_' followed by the message's modelNum, for
 * example 'template_dis_cache_M01' for modelNum 'M01'; a message without modelNum changes nothing.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String modelNum = (String)message.getSendMessageValue("modelNum", null);
        if (modelNum != null) {
            GlobalCacheServiceHelper.getCache(CacheTypeEnum.CommonCache).invalidateByKey("template_dis_cache_" + modelNum);
        }
    }
}
