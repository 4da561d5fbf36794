/*
 * Keeps log text in a static map keyed by caller-chosen keys, and formats per-thread rule logs.
 * Text appended under a key stays until removeCollectLogs is called for it, so entries build up
 * until removed.
 */
package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;

/**
 * Collects the logs of business rule runs under a key, for reading after the runs.
 */
public class ScriptDebugLogInfoUtil {

    private static final Map<String, StringBuilder> LOGS = new ConcurrentHashMap<>(16);

    public static void collectLog2Cache(String key, String logs) {
        // Creates the buffer on the first append for a key; later appends add to its end with no
        // separator.
        LOGS.computeIfAbsent(key, k -> new StringBuilder()).append(logs);
    }

    public static String getCollectLogs(String key) {
        StringBuilder logs = LOGS.get(key);
        return logs == null ? "" : logs.toString();
    }

    public static void removeCollectLogs(String key) {
        LOGS.remove(key);
    }

    /**
     * The scope of a run followed by the lines each rule logged on this thread.
     */
    @SuppressWarnings("unchecked")
    public static String formatBizLogInfo(String scope, List<Long> ruleIds) {
        StringBuilder sb = new StringBuilder(scope).append(System.lineSeparator());
        for (Long ruleId : ruleIds) {
            // ThreadCache is read by the rule id's string form, so only lines recorded on this
            // thread appear; ids with no entry add nothing.
            List<BizRuleDebugLogInfo> infos = (List<BizRuleDebugLogInfo>) ThreadCache.get(String.valueOf(ruleId));
            if (infos != null) {
                infos.forEach(info -> sb.append(info.getInfo()).append(System.lineSeparator()));
            }
        }
        return sb.toString();
    }
}
