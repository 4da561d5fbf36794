/*
 * Creates WatchLogger instances; the one-argument form gives each logger its own stopwatch instead
 * of the thread-shared one.
 */
package kd.fi.bcm.common.log;

/**
*
* 日志工厂
*
*/
public class BcmLogFactory {

	public static WatchLogger getWatchLogInstance(Class<?> clazz) {
		return WatchLogger.getInstanceLog(false, clazz);
	}

	public static WatchLogger getWatchLogInstance(boolean isSyncro, Class<?> clazz) {
		return WatchLogger.getInstanceLog(isSyncro, clazz);
	}
}
