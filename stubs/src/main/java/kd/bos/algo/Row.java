// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ObjectConverter;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public int size() {
        return values.length;
    }

    @SuppressWarnings("unchecked")
    private <T> T as(Object v, Class<T> c) {
        return (T) ObjectConverter.convert(v, c, false);
    }

    public String getString(String name) {
        return as(get(name), String.class);
    }

    public String getString(int index) {
        return as(get(index), String.class);
    }

    public Long getLong(String name) {
        return as(get(name), Long.class);
    }

    public Long getLong(int index) {
        return as(get(index), Long.class);
    }

    public Integer getInteger(String name) {
        return as(get(name), Integer.class);
    }

    public Integer getInteger(int index) {
        return as(get(index), Integer.class);
    }

    public BigDecimal getBigDecimal(String name) {
        return as(get(name), BigDecimal.class);
    }

    public BigDecimal getBigDecimal(int index) {
        return as(get(index), BigDecimal.class);
    }

    public Boolean getBoolean(String name) {
        return as(get(name), Boolean.class);
    }

    public Boolean getBoolean(int index) {
        return as(get(index), Boolean.class);
    }

    public Date getDate(String name) {
        return as(get(name), Date.class);
    }

    public Date getDate(int index) {
        return as(get(index), Date.class);
    }

    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
