// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.log.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ILogService {
    void addLog(AppLogInfo log);
    void addBatchLog(List<AppLogInfo> logs);

    /** Operation logs kept in memory. */
    class Local implements ILogService {
        public static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

        public void addLog(AppLogInfo log) { LOGS.add(log); }
        public void addBatchLog(List<AppLogInfo> logs) { LOGS.addAll(logs); }
    }
}
