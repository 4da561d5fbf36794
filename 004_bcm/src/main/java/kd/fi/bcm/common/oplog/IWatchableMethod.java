/*
 * No-argument call that returns an R and declares no checked exceptions.
 */
package kd.fi.bcm.common.oplog;

@FunctionalInterface
public interface IWatchableMethod<R> {


	R call();
	
}
