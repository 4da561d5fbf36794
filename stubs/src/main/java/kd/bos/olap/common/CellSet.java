// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapDataWriter;
import kotlin.Pair;

public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    private int measureIndex(String measure) {
        int i = Arrays.asList(measures).indexOf(measure);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown measure: " + measure);
        }
        return i;
    }

    public void set(String[] members, String measure, Object value) {
        put(new MembersKey(members), measureIndex(measure), value);
    }

    public void set(String[] members, Object value) {
        put(new MembersKey(members), 0, value);
    }

    /** A cell of that key set to no value leaves the set (nothing of it is written; the count drops). */
    public void set(MembersKey key, Object value) {
        if (value == null) {
            cells.remove(key);
        } else {
            put(key, 0, value);
        }
    }

    private void put(MembersKey key, int index, Object value) {
        Object[] values = cells.get(key);
        if (values == null) {
            values = new Object[measures.length];
            cells.put(key, values);
        }
        values[index] = value;
    }

    public Object get(String[] members) {
        Object[] values = cells.get(new MembersKey(members));
        return values == null ? null : values[0];
    }

    public int getCount() {
        return cells.size();
    }

    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        int index = measureIndex(measure);
        List<Pair<MembersKey, Object>> list = new ArrayList<>(cells.size());
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            list.add(new Pair<>(e.getKey(), e.getValue()[index]));
        }
        return list.iterator();
    }

    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        int index = measureIndex(measure);
        Iterator<Map.Entry<MembersKey, Object[]>> it = cells.entrySet().iterator();
        return new Iterator<Pair<MembersKey, Object>>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Pair<MembersKey, Object> next() {
                Map.Entry<MembersKey, Object[]> e = it.next();
                return new Pair<>(e.getKey(), e.getValue()[index]);
            }

            public void remove() {
                it.remove();
            }
        };
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public void Save(OlapDataWriter writer) {
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            writer.write(dimensions, e.getKey(), measures, e.getValue());
        }
        writer.close();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(dimensions)).append(Arrays.toString(measures));
        cells.forEach((k, v) -> sb.append('\n').append(k).append('=').append(Arrays.toString(v)));
        return sb.toString();
    }
}
