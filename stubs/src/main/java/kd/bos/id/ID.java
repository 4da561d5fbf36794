// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 12);

    /**
     * Unique only within this JVM's counter, not globally as the platform's ids are.
     */
    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[Math.max(0, count)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[Math.max(0, count)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
