/*
 * Builds MQMessage payloads for audit summaries, operation logs, data collection, data tracing and
 * integration, then sends them through one publishMessage routine in the fi region. Each helper
 * fills a small map, sets the message type that tells consumers how to read it, and picks a queue:
 * the default bcm queue, data-collect, calc or di.
 */
package kd.fi.bcm.common.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.bcm.common.auditlog.AuditLogESIndexStrategy;
import kd.fi.bcm.common.auditlog.LocalDateFormat;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.oplog.OpLogs;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 通用发布类
 */
public class MQCommonPublisher {

	private final static Log LOG = LogFactory.getLog(MQCommonPublisher.class);

	public final static String MQ_REGION = "fi";
	public final static String MQ_QUEUE_NAME = "bcm_queue";
	public final static String MQ_QUEUE_DC = "bcm_datacollect";
	public final static String MQ_QUEUE_CALC = "bcm_calc_queue";
	//数据集成模块队列
	public final static String MQ_QUEUE_DI = "di";


	/**
	 * Creates a fresh publisher for each call and closes it in finally. Failures are logged
	 * together with the message and swallowed, so callers never see a send error. When
	 * isTranscation is true, the message goes through publishInDbTranscation with a null first
	 * argument instead of publish.
	 */
	public static void publishMessage(MQMessage msg, boolean isTranscation, String quename) {
		MessagePublisher pub = null;
		try {
			pub = MQFactory.get().createSimplePublisher(MQ_REGION, quename);
			if(isTranscation) {
				pub.publishInDbTranscation(null, msg.genSendMQFormatMessage());
			} else {
				pub.publish(msg.genSendMQFormatMessage());
			}
		} catch (Exception e) {
			LOG.error(String.format("bcm-mq-consumer fail: %s", msg.genSendMQFormatMessage()), e);
		} finally {
			if (pub != null) {
				pub.close();
			}
		}
	}

	public static void publishMessage(MQMessage msg,  boolean isTranscation) {
		publishMessage(msg, isTranscation, MQ_QUEUE_NAME);
	}

	public static void publishAuditSummaryLog(String indexName, Map<String, Object> dataMap) {
		LOG.debug("start send audit_log message, index: " + indexName);
		// An empty index name is rejected with an exception before any message is built, unlike
		// publishOpEventLog, which only logs and returns.
		if (StringUtils.isEmpty(indexName)){
			throw new IllegalArgumentException("param 'indexName' is empty");
		}

		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Audit_Summary_Log);
		Map<String, Object> messageBody = new HashMap<String, Object>(4);
		messageBody.put(MQConstant.auditLogIndexName, indexName);
		// dataMap travels as a JSON string under the content key, serialized with LocalDateFormat,
		// not as a nested map.
		messageBody.put("content", JacksonUtils.toJson(dataMap, new LocalDateFormat()));
		msg.setSendMessage(messageBody);
		publishMessage(msg, false);

		LOG.debug("audit_log send message success, index: " + indexName);
	}

	/**
	 * 发布操作日志
	 */
	public static void publishOpEventLog(OpLogs.OpEventLog opEventLog) {
		if (StringUtils.isEmpty(opEventLog.getModelNumber())) {
			LOG.warn("op_log not found model number", JacksonUtils.toJson(opEventLog));
			return;
		}
		// The index name is derived from the model number, so a log without one was already
		// dropped by the check above.
		String indexName = AuditLogESIndexStrategy.buildOpLogIndexName(opEventLog.getModelNumber());
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Op_event_Log);
		Map<String, Object> messageBody = new HashMap<String, Object>(4);
		messageBody.put(MQConstant.auditLogIndexName, indexName);
		messageBody.put("content", JacksonUtils.toJson(opEventLog, new LocalDateFormat()));
		msg.setSendMessage(messageBody);
		publishMessage(msg, false);
	}

	/**
	 * 批量采集
	 */
	public static void publishDataCollect(List<Long> orgId, String ctx) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataCollect);
		// Org ids are sent as a list and the context as a string, under the MQConstant keys that
		// consumers read.
		msg.setSendMessage(new HashMap<>(1));
		msg.getSendMessage().put(MQConstant.datdCollectCtx, ctx);
		msg.getSendMessage().put(MQConstant.datdCollectOrg, orgId);
		publishMessage(msg, false,MQ_QUEUE_DC);
	}

	public static void publishDataTraceInfo(String ctx, Long modelId) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DataTrace_DataFrom);
		Map<String, Object> map = new HashMap<>();

		map.put("dataFromList", ctx);
		map.put("modelId", modelId);

		msg.setSendMessage(map);
		publishMessage(msg, false);
	}

	/**
	 * 连续集成拉取数据
	 */
	public static void publishDataIntegration(String intEntity, boolean isEntryIntergate, boolean isUseSpecialService) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Integration);
		Map<String, Object> map = new HashMap<>();

		map.put("intEntity", intEntity);
		map.put("isEntryIntergate", isEntryIntergate);

		msg.setSendMessage(map);
		// isUseSpecialService moves the message to the calc queue; otherwise it goes to the
		// default bcm queue.
		if(isUseSpecialService) {
			publishMessage(msg, false, MQ_QUEUE_CALC);
		} else {
			publishMessage(msg, false);
		}


	}

	/**
	 * 数据集成，拉取数据
	 */
	public static void publishDIDataIntegration(String intEntity, boolean isUseSpecialService) {
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegration);
		Map<String, Object> map = new HashMap<>();
		map.put("intEntity", intEntity);
		msg.setSendMessage(map);
		//DI的队列发送固定往di的队列
		publishMessage(msg, false, MQ_QUEUE_DI);
	}

	/**
	 * 数据集成，集成
	 */
	public static void publishDIDataIntegrationBat(String mqMap) {
		// mqMap arrives already as a string and is passed through unchanged under the mqMap key.
		MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBat);
		Map<String, Object> map = new HashMap<>();
		map.put("mqMap", mqMap);
		msg.setSendMessage(map);
		//DI的队列发送固定往di的队列
		publishMessage(msg, false, MQ_QUEUE_DI);
	}

}
