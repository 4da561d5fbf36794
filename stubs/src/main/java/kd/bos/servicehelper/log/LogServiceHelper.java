// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

public class LogServiceHelper {
    private static final List<Object> LOGS = new ArrayList<>();

    public static synchronized void addLog(Object appLogInfo) {
        LOGS.add(appLogInfo);
    }
}
