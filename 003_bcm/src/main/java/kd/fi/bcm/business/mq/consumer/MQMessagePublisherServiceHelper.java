/*
 * Publishes cache-clearing messages inside the current thread instead of through a queue. Each
 * public method builds an MQMessage of a cache-clear type with its settings and passes it to
 * publishMessageAtLoacal. That method runs the matching consumer synchronously and records the
 * formatted message in the thread cache, so the same message runs at most once per thread.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * 本地发布MQ消息
 */
public final class MQMessagePublisherServiceHelper {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MQMessagePublisherServiceHelper.class);

	// 同一线程内相同消息只处理一次
	private static void publishMessageAtLoacal(final MQMessage msg, boolean isTranscation) {
	    // The formatted message text is the key, so two calls with equal settings match and the
	    // second is skipped, even if data changed in between.
	    if(ThreadCache.get(msg.genSendMQFormatMessage())!=null){
	        return;
        }

		log.info(String.format("publish-bcm-mq-message{%s}", msg.genSendMQFormatMessage()));
		// No message id or acker is passed, so the consumer must not use them.
		MessageConsumerFactory.getConsumer(msg).onMessage(msg, null, false, null);
		// The message is recorded only after the consumer returns; if the consumer throws, nothing
		// is recorded and a later identical call runs again.
		ThreadCache.put(msg.genSendMQFormatMessage(),Boolean.TRUE);
	}


	/**
	 * Description:清除维度成员缓存
	 */
	public static void publishClearDimMemberCache(String modelNum,String dimNum) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
		// These keys match what ClearLocalCacheConsumer reads: DimMemberCache with clear_all_like
		// clears the dimension's caches under both its number and its entity number.
		msg.setSendMessage(MapInitHelper.ofMap("cache_type", CacheTypeEnum.DimMemberCache, "clear_type", "clear_all_like","model",modelNum,"dim",dimNum));
		publishMessageAtLoacal(msg,false);
	}

	/**
	 * Description:按缓存类型清除全部缓存
	 */
	public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
		msg.setSendMessage(MapInitHelper.ofMap("clear_type", "clear_all_cache", "cache_type", cacheType));
		publishMessageAtLoacal(msg,false);
		log.info(String.format("MQMessagePublisherServiceHelper clear all cache trace id:%s", RequestContext.get().getTraceId()));
	}

	/**
	 * Description:清除模板缓存
	 */
	public static void publishInvalidateTemplateModel(List<String> ids) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
		msg.setSendMessage(MapInitHelper.ofMap("templateIds", ids));
		publishMessageAtLoacal(msg,false);
	}
	
	public static void publishInvalidateTemplateDispense(String modelNum) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
		msg.setSendMessage(MapInitHelper.ofMap("modelNum", modelNum));
		publishMessageAtLoacal(msg,false);
	}

}
