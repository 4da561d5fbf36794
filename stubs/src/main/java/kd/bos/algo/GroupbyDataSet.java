// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    private GroupbyDataSet agg(String func, String field, String alias) {
        aggs.add(new String[] {func, field, alias == null ? field : alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        String[] names = new String[keys.length + aggs.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
            names[i] = meta.getFieldName(keyIdx[i]);
            types[i] = meta.getDataType(keyIdx[i]);
        }
        for (int j = 0; j < aggs.size(); j++) {
            String[] a = aggs.get(j);
            names[keys.length + j] = a[2];
            types[keys.length + j] = "count".equals(a[0]) ? DataType.LongType : "sum".equals(a[0]) ? DataType.BigDecimalType : meta.getDataType(meta.getFieldIndex(a[1]));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            Object[] k = new Object[keys.length];
            for (int i = 0; i < k.length; i++) {
                k[i] = r[keyIdx[i]];
            }
            Object[] g = groups.get(Arrays.asList(k));
            if (g == null) {
                g = Arrays.copyOf(k, names.length);
                groups.put(Arrays.asList(k), g);
            }
            for (int j = 0; j < aggs.size(); j++) {
                String[] a = aggs.get(j);
                int p = keys.length + j;
                Object v = a[1] == null ? null : r[meta.getFieldIndex(a[1])];
                if ("count".equals(a[0])) {
                    g[p] = g[p] == null ? 1L : (Long) g[p] + 1L;
                } else if ("sum".equals(a[0])) {
                    BigDecimal s = g[p] == null ? BigDecimal.ZERO : (BigDecimal) g[p];
                    g[p] = v == null ? s : s.add(new BigDecimal(v.toString()));
                } else if (v != null && (g[p] == null || QFilter.compare(v, g[p]) * ("max".equals(a[0]) ? 1 : -1) > 0)) {
                    g[p] = v;
                }
            }
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), new ArrayList<>(groups.values()));
    }
}
