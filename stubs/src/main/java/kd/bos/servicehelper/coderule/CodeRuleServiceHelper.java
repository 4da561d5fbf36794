// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject data, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityName, n);
    }

    public static String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[Math.max(0, count)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(entityName, data, orgId);
        }
        return numbers;
    }
}
