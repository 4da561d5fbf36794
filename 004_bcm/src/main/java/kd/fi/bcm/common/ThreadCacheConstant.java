package kd.fi.bcm.common;

/**
 * 线程缓存中使用的键
 */
public class ThreadCacheConstant {
	//自定义报表的obj
	public static String RDSCOBJ="rdscobj";

}
