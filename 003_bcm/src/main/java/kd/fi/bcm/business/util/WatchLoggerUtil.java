/*
 * Passes messages to a WatchLogger only while debug mode is on and drops them otherwise; debug and
 * debugEnd differ only in calling info or infoEnd.
 */
package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Description: 日志工具类
 */
public class WatchLoggerUtil {

    public static void debug(WatchLogger log, String msg) {
        if(isDebug()){
            log.info(msg);
        }
    }

    public static void debugEnd(WatchLogger log, String msg) {
        if(isDebug()){
            log.infoEnd(msg);
        }
    }

    /**
     * Description: 日志打开
     * @return 是否为调试模式
     */
    public static boolean isDebug() {
        return DebugServiceHelper.isDebugModel();
    }
}
