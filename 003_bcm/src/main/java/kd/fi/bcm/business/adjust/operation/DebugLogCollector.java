/*
 * Gathers debug messages per key only when WatchLoggerUtil reports debug mode, and on each end
 * call flattens them into a growing text that log returns.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class DebugLogCollector {
    /**
     * A set multimap, so the same message under the same key is kept once and the order of keys
     * and messages is not preserved.
     */
    private HashMultimap<String, String> debugInfos = HashMultimap.create();
    private final StringBuilder msgHandler = new StringBuilder();

    /**
     * Read once when the collector is created; a later change in debug mode does not affect it.
     */
    private boolean isDebug = WatchLoggerUtil.isDebug();

    public void addDebugLog(String key, String msg) {
        if (isDebug) {
            debugInfos.put(key, msg);
        }
    }

    /**
     * The supplier is called only in debug mode, and an empty result is not stored.
     */
    public void addDebugLog(String key, Supplier<String> supplier) {
        if (isDebug) {
            String msg = supplier.get();
            if (!StringUtils.isEmpty(msg)) {
                debugInfos.put(key, msg);
            }
        }
    }

    public void addDebugLog(Consumer<HashMultimap<String, String>> consumer) {
        if (isDebug) {
            consumer.accept(debugInfos);
        }
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void end(String prefix) {
        end(prefix, "&&");
    }

    public void end(String prefix, String split) {
        // For example, prefix P with key a holding x and y appends Pa[x&&y] followed by the end
        // marker, and the messages are then cleared so the next call only adds new ones.
        if (isDebug && !debugInfos.isEmpty()) {
            msgHandler.append(prefix);
            debugInfos.asMap().forEach((tmpNumber, errorMsgList) -> msgHandler.append(tmpNumber)
                .append("[").append(String.join(split, errorMsgList)).append("]"));
            msgHandler.append("}/**执行结束**/");
            debugInfos.clear();
        }
    }

    /**
     * Returns everything appended by earlier end calls; nothing here resets it.
     */
    public String log() {
        return msgHandler.toString();
    }
}
