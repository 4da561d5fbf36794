/*
 * Holds the string keys and values shared by publishers and consumers of message bodies. Payloads
 * are plain maps, so both sides must use these same constants.
 */
package kd.fi.bcm.common.mq;

/**
 * mq消息常量池，负责管理mq涉及的key等.
 */
public class MQConstant {

	public final static String  Local_cache_keys = "Local_cache_keys";

	public final static String  clear_type = "clear_type";

	public final static String  clear_all_like = "clear_all_like";

	public final static String  clear_equals = "clear_equals";

	public final static String  clear_all_cache = "clear_all_cache";

	public final static String  cache_type = "cache_type";

	//全部缓存
	public final static String  cache_type_all = "all_cache";

	//模型
	public final static String  modelNumber = "model";

	//维度
	public final static String  dimNumber = "dim";

	/**
	 * Both audit-log publishers use this key for the target index name.
	 */
	public final static String  auditLogIndexName = "_esindex";

	public final static String  datdCollectCtx = "dataCollectCtx";

	public final static String  datdCollectOrg = "dataCollectOrg";

}
