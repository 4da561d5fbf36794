// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public static DataSet empty(String... names) {
        return new DataSet(RowMetaFactory.createRowMeta(names, null), new ArrayList<>());
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void beforeFirst() {
        cursor = 0;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        cursor = rows.size();
    }

    private List<Object[]> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rest());
    }

    DynamicObject asObject(Object[] row) {
        DynamicObject o = new DynamicObject();
        for (int i = 0; i < row.length; i++) {
            o.set(rowMeta.getFieldName(i), row[i]);
        }
        return o;
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        String expr = expression;
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                expr = expr.replace(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        QFilter f = QFilter.of(expr.replace("==", "=").replace("&&", " and ").replace("||", " or "));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (f.test(asObject(r))) {
                out.add(r);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<Object> sources = new ArrayList<>();
        for (String f : fields) {
            String[] p = f.trim().split("(?i)\\s+as\\s+|\\s+");
            String src = p[0].trim();
            names.add(p.length > 1 ? p[p.length - 1].trim() : src.contains(".") && rowMeta.getFieldIndex(src, false) < 0 ? src.substring(src.lastIndexOf('.') + 1) : src);
            int idx = rowMeta.getFieldIndex(src, false);
            sources.add(idx >= 0 ? (Object) idx : literal(src));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                Object s = sources.get(i);
                v[i] = s instanceof Integer ? r[(Integer) s] : s instanceof Literal ? ((Literal) s).value : null;
            }
            out.add(v);
        }
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = sources.get(i) instanceof Integer ? rowMeta.getDataType((Integer) sources.get(i)) : null;
        }
        return new DataSet(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types), out);
    }

    private static final class Literal {
        private final Object value;

        private Literal(Object value) {
            this.value = value;
        }
    }

    private static Literal literal(String s) {
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            return new Literal(s.substring(1, s.length() - 1));
        }
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new Literal(s.contains(".") ? new BigDecimal(s) : (Object) Long.valueOf(s));
        }
        return "null".equalsIgnoreCase(s) ? new Literal(null) : null;
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> out = rest();
        out.sort((a, b) -> {
            for (String f : fields) {
                String[] p = f.trim().split("\\s+");
                int i = rowMeta.getFieldIndex(p[0]);
                int c = QFilter.compare(a[i], b[i]);
                if (c != 0) {
                    return p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(rowMeta, out);
    }

    public DataSet topBy(int count, String[] orderBy) {
        return orderBy(orderBy).top(count);
    }

    public DataSet[] splitByGroup(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = rowMeta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            List<Object> key = new ArrayList<>();
            for (int i : idx) {
                key.add(r[i]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<DataSet> out = new ArrayList<>();
        for (List<Object[]> g : groups.values()) {
            out.add(new DataSet(rowMeta, g));
        }
        return out.toArray(new DataSet[0]);
    }

    /** Sets each field to another field's value or a literal; other expressions leave the value as is. */
    public DataSet updateFields(String[] fields, String[] expressions) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = r.clone();
            for (int i = 0; i < fields.length; i++) {
                int target = rowMeta.getFieldIndex(fields[i]);
                int src = rowMeta.getFieldIndex(expressions[i].trim(), false);
                Literal lit = src < 0 ? literal(expressions[i].trim()) : null;
                v[target] = src >= 0 ? r[src] : lit != null ? lit.value : v[target];
            }
            out.add(v);
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return new DataSet(rowMeta, new ArrayList<>(seen.values()));
    }

    public DataSet limit(int start, int count) {
        List<Object[]> all = rest();
        int from = Math.min(Math.max(0, start), all.size());
        return new DataSet(rowMeta, new ArrayList<>(all.subList(from, (int) Math.min(all.size(), (long) from + Math.max(0, count)))));
    }

    public DataSet top(int count) {
        return limit(0, count);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> out = rest();
        for (DataSet o : others) {
            for (Object[] r : o.rest()) {
                Object[] v = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < v.length; i++) {
                    int j = o.rowMeta.getFieldIndex(rowMeta.getFieldName(i), false);
                    v[i] = j >= 0 ? r[j] : i < r.length ? r[i] : null;
                }
                out.add(v);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(copy(), fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(copy(), right.copy());
    }

    public int count(String field, boolean distinct) {
        int i = rowMeta.getFieldIndex(field, false);
        List<Object> seen = new ArrayList<>();
        int n = 0;
        for (Object[] r : rest()) {
            Object v = i < 0 ? r : r[i];
            if (i >= 0 && v == null || distinct && seen.contains(v)) {
                continue;
            }
            seen.add(v);
            n++;
        }
        return n;
    }

    public CachedDataSet cache(CacheHint hint) {
        List<Row> list = new ArrayList<>();
        for (Object[] r : rest()) {
            list.add(new Row(rowMeta, r));
        }
        CachedDataSet c = new CachedDataSet(list);
        Algo.putCache(c);
        return c;
    }
}
