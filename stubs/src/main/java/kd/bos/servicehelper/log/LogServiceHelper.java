// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.log;

import kd.bos.log.api.AppLogInfo;

/** No log service behind the stand-in: application logs are dropped. */
public class LogServiceHelper {
    public static void addLog(AppLogInfo appLogInfo) {
    }
}
