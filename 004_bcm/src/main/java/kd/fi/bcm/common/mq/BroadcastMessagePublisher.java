/*
 * Sends an MQMessage to every node through the platform broadcast service. It names a fixed
 * consumer class and method and passes the message's formatted string as the only argument; the
 * app variant also passes an application id.
 */
package kd.fi.bcm.common.mq;

import kd.bos.mq.broadcast.BroadcastService;

/**
 * 广播消息发布
 */
public class BroadcastMessagePublisher {
	
	/**
	 * The target is named by strings, so the compiler does not catch a rename of that consumer
	 * class or its method.
	 */
	private static final String CLASS_BROADCAST_NAME = "kd.fi.bcm.business.mq.consumer.BroadcastConsumerFacade";
	private static final String METHOD_BROADCAST_NAME = "onMessage";
    /**
	 * 发布广播信息
	 */
	public static void publishBroadcastMessage(MQMessage msg) {
		broadcastMessage(CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, new Object[]{msg.genSendMQFormatMessage()});
	}
	
	
	public static void publishBroadcastMessageWithAppId(String appId, MQMessage msg) {
		broadcastMessageWithApp(appId, CLASS_BROADCAST_NAME, METHOD_BROADCAST_NAME, new Object[]{msg.genSendMQFormatMessage()});
	}

    private static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        BroadcastService.broadcastMessageWithApp(appId, className, methodName, params);
    }

    private static void broadcastMessage(String className, String methodName, Object[] params) {
    	
        BroadcastService.broadcastMessage(className, methodName, params);
    }
	

}
