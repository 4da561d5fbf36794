/*
 * Holds one result row as a positional list of column values, with column names resolved to
 * positions through the metadata passed in. Dimension values go through addColumnValue or
 * replaceColumnValue and are wrapped in MemberMeta, then interned in the passed-in map, so rows
 * built with the same map reuse one wrapper per equal value. Measure values are stored as given.
 * getValue unwraps any wrapper, and the typed getters convert the unwrapped value with
 * TypeConversionUtils.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.MDResultSet.MemberMeta;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 * 一条记录,允许动态增加和替换列值
 */

public class Row {

    private List<Object> values = new ArrayList<>();

    private MDResultSetMetaData metaData = new MDResultSetMetaData();

    /**
     * Interning dictionary whose key and value are the same MemberMeta instance; its contents are
     * owned by whoever passed it in.
     */
    private Map<MemberMeta, MemberMeta> memberMetaDic;

    public Row(MDResultSetMetaData metaData, Map<MemberMeta, MemberMeta> memberMetaDic) {
        this.metaData = metaData;
        this.memberMetaDic = memberMetaDic;
    }

    public boolean addColumnValue(Object val) {
        return values.add(packMemberMeta(val));
    }

    /**
     * List.set only replaces an existing position, so index must be below the number of values
     * already added.
     */
    public void replaceColumnValue(int index, Object val) {
        values.set(index, packMemberMeta(val));
    }

    private MemberMeta packMemberMeta(Object val) {
        MemberMeta key = new MemberMeta(val);
        // Returns the instance already stored for an equal key, by MemberMeta's own equality, or
        // stores and returns this new key.
        return memberMetaDic.computeIfAbsent(key, v -> key);
    }

    public boolean addMeasureValue(Object val) {
        return values.add(val);
    }

    public void replaceMeasureValue(int index, Object val) {
        values.set(index, val);
    }

    public Object getValue(int index) {
        // A negative index yields null instead of an exception; an index at or past the size still
        // throws from List.get.
        if (index < 0) {
            return null;
        }
        Object v = values.get(index);
        // Wrapped dimension values are unwrapped here, so callers never see MemberMeta.
        return v instanceof MemberMeta ? MemberMeta.class.cast(v).get() : v;
    }

    public String getString(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }

    public Date getDate(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }

    public BigDecimal getBigDecimal(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    public int getInt(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToInt(obj);
    }

    public Object getOriginalValue(String colName) {
        return getValue(metaData.getColIndex(colName));
    }

    public int getColIndex(String colName) {
        return metaData.getColIndex(colName);
    }

    @Override
    public String toString() {
        return Arrays.toString(values.toArray());
    }
}
