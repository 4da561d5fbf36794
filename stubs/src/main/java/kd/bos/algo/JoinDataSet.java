// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        List<String> all = new ArrayList<>();
        for (String f : leftFields) {
            all.add(f);
        }
        for (String f : rightFields) {
            all.add(f);
        }
        return select(all.toArray(new String[0]));
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        String[] sel = fields;
        if (sel == null) {
            List<String> all = new ArrayList<>();
            for (String n : lm.getFieldNames()) {
                all.add(n);
            }
            for (String n : rm.getFieldNames()) {
                if (lm.getFieldIndex(n, false) < 0) {
                    all.add(n);
                }
            }
            sel = all.toArray(new String[0]);
        }
        String[] names = new String[sel.length];
        int[] idx = new int[sel.length];
        DataType[] types = new DataType[sel.length];
        for (int i = 0; i < sel.length; i++) {
            String[] p = sel[i].trim().split("(?i)\\s+as\\s+");
            names[i] = p[p.length - 1].trim();
            int li = lm.getFieldIndex(p[0].trim(), false);
            idx[i] = li >= 0 ? li : -1 - rm.getFieldIndex(p[0].trim());
            types[i] = li >= 0 ? lm.getDataType(li) : rm.getDataType(-1 - idx[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            for (Object[] r : right.rows()) {
                boolean ok = true;
                for (String[] c : on) {
                    ok = ok && QFilter.compare(l[lm.getFieldIndex(c[0])], r[rm.getFieldIndex(c[1])]) == 0;
                }
                if (ok) {
                    Object[] v = new Object[sel.length];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = idx[i] >= 0 ? l[idx[i]] : r[-1 - idx[i]];
                    }
                    out.add(v);
                }
            }
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }
}
