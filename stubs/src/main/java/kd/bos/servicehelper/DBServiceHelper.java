// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }

    public static String[] genStringIds(int count) {
        return ID.genStringIds(count);
    }
}
