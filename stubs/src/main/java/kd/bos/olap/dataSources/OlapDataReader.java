// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader {
    private final List<Object[]> rows;
    private int index = -1;

    OlapDataReader(List<Object[]> rows) {
        this.rows = rows;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public void getValues(Object[] values) {
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
    }

    public void close() {
        index = rows.size();
    }
}
