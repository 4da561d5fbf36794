// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CachedDataSet {
    private final String cacheId = UUID.randomUUID().toString();
    private final List<Row> rows;

    public CachedDataSet(List<Row> rows) {
        this.rows = rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int length) {
        int from = Math.max(0, Math.min(start, rows.size()));
        return new ArrayList<>(rows.subList(from, (int) Math.min(rows.size(), (long) from + Math.max(0, length))));
    }

    public void close() {
        Algo.removeCacheDataSet(cacheId);
    }
}
