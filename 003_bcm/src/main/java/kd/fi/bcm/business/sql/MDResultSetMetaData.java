/*
 * Records column names in the order they are added, each with its zero-based position, and keeps a
 * name-to-index map for quick lookups by result set rows and readers.
 */
package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MDResultSetMetaData {
    private List<MDColumn> colMetaDatas = new ArrayList<>();// 元数据字段集合
    private Map<String, Integer> snapshot = new HashMap<>(); // 字段索引快照

    /**
     * 添加新的元数据字段项
     */
    public boolean addColumnMeta(String colName) {
        // The index is taken before the add, so the first column gets 0. A repeated name points
        // the map at its latest position, while getColumnMeta still finds the first.
        snapshot.put(colName, colMetaDatas.size());
        return colMetaDatas.add(new MDColumn(colName, colMetaDatas.size()));
    }


    /**
     * 根据字段名称获取字段元数据信息
     */
    public MDColumn getColumnMeta(String colName) {
        for (MDColumn md : colMetaDatas) {
            if (colName.equals(md.getMdName())) {
                return md;
            }
        }
        // A missing name throws here, whereas getColIndex returns -1 instead.
        throw new RuntimeException("not found column " + colName);
    }

    public int getColIndex(String colName) {
        return snapshot.containsKey(colName) ? snapshot.get(colName) : -1;
    }

    public String getColName(int index) {
        return colMetaDatas.get(index).getMdName();
    }

    public List<MDColumn> getMetaDatas() {
        return colMetaDatas;
    }

    public int getColumCount() {
        return colMetaDatas.size();
    }

    @Override
    public String toString() {
        return Arrays.toString(colMetaDatas.toArray());
    }
}
