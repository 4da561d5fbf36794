// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private int total;
    private int failed;

    public ImportLogger log(int row, String msg) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(msg));
        return this;
    }

    public ImportLogger logAll(int row, String[] msgs) {
        for (String msg : msgs) {
            log(row, msg);
        }
        return this;
    }

    public ImportLogger logAll(int row, List<ImportLog> logs) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).addAll(logs);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public int getTotal() {
        return total;
    }

    public ImportLogger setTotal(int total) {
        this.total = total;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public ImportLogger setFailed(int failed) {
        this.failed = failed;
        return this;
    }

    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
