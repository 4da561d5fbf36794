/*
 * Watchable event for a method call. The method name serves as the sub-source key, and isCanceled
 * always returns false.
 */
package kd.fi.bcm.common.oplog;

public class MethodCallEvent implements IWatchableEvent {

	private String id;
	private String methodName ;

	public MethodCallEvent(String id, String methodName) {
		this.id = id;
		this.methodName = methodName;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSubSourceKey() {
		return methodName;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}


}
