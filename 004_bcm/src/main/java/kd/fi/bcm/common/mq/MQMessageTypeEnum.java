package kd.fi.bcm.common.mq;

public enum MQMessageTypeEnum {
	
	/**
	 * Messages carry these constants by name, so renaming or removing one breaks messages already
	 * queued under the old name.
	 */
	Type_TemplateDispense_Cache_Clear, // 模板下发缓存维护MQ
	
	Type_Template_Cache_Clear, // 模板变更缓存维护MQ
	
	Type_Local_Cache_Clear,  //清空本地缓存
	
	Type_Audit_Summary_Log,  //审计跟踪日志摘要保存ES

	Type_Op_event_Log,

	Type_DataCollect,

	Type_DataTrace_DataFrom,//数据追踪来源
	Type_Integration,//集成接口

	//数据集成
	//拉取消息
	Type_DIIntegration,
	//集成消息
	Type_DIIntegrationBat
}
