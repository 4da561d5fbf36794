// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSetBuilder append(Row row) {
        Object[] v = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < v.length; i++) {
            v[i] = row.get(rowMeta.getFieldName(i));
        }
        return append(v);
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
