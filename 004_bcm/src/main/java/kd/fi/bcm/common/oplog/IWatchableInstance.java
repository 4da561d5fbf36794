/*
 * Identity of a watched object: source key, business app id and current model number.
 */
package kd.fi.bcm.common.oplog;

public interface IWatchableInstance {

	String getSourceKey();

	String getBizAppId();

	String getCurModelNumber();

}
