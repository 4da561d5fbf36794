// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.input.CollectionInput;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            if (in instanceof CollectionInput) {
                rows.addAll(((CollectionInput) in).getRows());
            }
        }
        return new DataSet(meta, rows);
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[] {input});
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    static void putCache(CachedDataSet ds) {
        CACHE.put(ds.getCacheId(), ds);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet ds = cacheId == null ? null : CACHE.get(cacheId);
        if (ds == null) {
            throw new AlgoException("Cached data set not found: " + cacheId);
        }
        return ds;
    }

    public static void removeCacheDataSet(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }
}
