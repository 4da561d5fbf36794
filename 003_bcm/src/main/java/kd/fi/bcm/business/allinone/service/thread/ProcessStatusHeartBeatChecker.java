/*
 * Keeps a last-seen timestamp per process in the application cache and picks out processes whose
 * heartbeat is missing or stale. updateHeartBeat stores the current time under "bcm$heartbeat$"
 * plus the id. maybeAbortProcess compares each given id's stored time with now.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;

public class ProcessStatusHeartBeatChecker {

    private static final String HEART_BEAT_FLAG = "bcm$heartbeat$";

    /**
     * Six seconds: a heartbeat this old or older counts as dead.
     */
    private static final long DEAD_TIME = 6 * 1000L;

    public static void updateHeartBeat(Object processId) {
        // The entry expires after 600000 ms (ten minutes), after which it reads as missing.
        AppCacheServiceHelper.put(packKey(processId), getCurrentTime(), 10 * 60 * 1000);
        Long lastTime = AppCacheServiceHelper.get(packKey(processId), Long.class);
        System.out.println(lastTime);
    }

    public static void removeHeartBeat(Object processId) {
        AppCacheServiceHelper.remove(packKey(processId));
    }

    private static long getHeartBeat(Object processId) {
        Long lastTime = AppCacheServiceHelper.get(packKey(processId), Long.class);
        if (lastTime == null) {
            // -1 stands for no entry, whether it was never set, removed or expired.
            return -1;
        }
        return lastTime;
    }

    public static List<Long> maybeAbortProcess(List<Long> runningProcessIds) {
        List<Long> processIds = new ArrayList<>(runningProcessIds.size());
        long currentTime = getCurrentTime();
        for (Long processId : runningProcessIds) {
            long lastHeartBeatTime = getHeartBeat(processId);
            // Example: last beat at 100000 ms and now 106000 ms gives 6000 >= 6000, so the id is
            // returned; at 105999 ms it is not.
            if (lastHeartBeatTime == -1 || currentTime - lastHeartBeatTime >= DEAD_TIME) {
                processIds.add(processId);
            }
        }
        return processIds;
    }

    private static String packKey(Object processId) {
        return HEART_BEAT_FLAG + processId;
    }
    private static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
