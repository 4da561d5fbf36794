// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            row(i).put(field, values[i]);
        }
    }

    public void addRow(Object... values) {
        Map<String, Object> row = row(rows.size());
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
    }

    public void set(String field, Object value, int row) {
        row(row).put(field, value);
    }

    public Object get(String field, int row) {
        return row < rows.size() ? rows.get(row).get(field) : null;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return row(row);
    }

    public void clear() {
        rows.clear();
    }

    private Map<String, Object> row(int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<String, Object>());
        }
        return rows.get(row);
    }
}
