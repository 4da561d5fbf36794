// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The data and orgId are ignored: numbers are the entity name, a hyphen and a six-digit
     * counter, unlike the platform, which builds them from the configured coding rule.
     */
    public static String getNumber(String entityName, DynamicObject data, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong()).updateAndGet(c -> Math.max(c, stored(entityName)) + 1);
        return String.format("%s-%06d", entityName, n);
    }

    /** The highest number of this form that the store holds, in any record's text (numbers go on from the store; 0 when none). */
    private static long stored(String entityName) {
        java.util.regex.Pattern own = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(entityName) + "-(\\d{6,18})");
        long max = 0;
        for (Map<Object, DynamicObject> table : kd.bos.orm.impl.ORMImpl.tables().values()) {
            synchronized (table) {
                for (DynamicObject o : table.values()) {
                    max = Math.max(max, stored(o, own));
                }
            }
        }
        return max;
    }

    private static long stored(DynamicObject o, java.util.regex.Pattern own) {
        long max = 0;
        for (Object v : o.getValues().values()) {
            java.util.regex.Matcher m = own.matcher(v instanceof String ? (String) v : "");
            while (m.find()) {
                max = Math.max(max, Long.parseLong(m.group(1)));
            }
            for (DynamicObject row : v instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? (kd.bos.dataentity.entity.DynamicObjectCollection) v
                    : java.util.Collections.<DynamicObject>emptyList()) {
                max = Math.max(max, stored(row, own));
            }
        }
        return max;
    }

    public static String[] getBatchNumber(String entityName, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[Math.max(0, count)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = getNumber(entityName, data, orgId);
        }
        return numbers;
    }
}
