/*
 * Watched event contract: binding id, sub-source key and a cancellation flag.
 */
package kd.fi.bcm.common.oplog;

public interface IWatchableEvent {
	String getId();  //监控事件绑定的标识

	String getSubSourceKey();
	
	boolean isCanceled();
	
}
