/*
 * Stores one result row as a list of values ordered like the columns of its shared
 * EDResultSetMetaData. Each typed getter turns a column name into an index through that metadata
 * and converts the raw value with TypeConversionUtils.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

public class EDRow {

    protected long pkId;
    protected String spkId;
    protected List<Object> values;
    protected EDResultSetMetaData metaData;

    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
        // The column count only sets the list's initial capacity; the list starts empty and is
        // filled by addValue in column order.
        this.values = new ArrayList<>(metaData.getColumCount());
    }


    public boolean addValue(Object val) {
        return values.add(val);
    }

    public String getString(String colName) {
        Object obj = this.getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }

    public Date getDate(String colName) {
        Object obj = this.getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }

    public BigDecimal getBigDecimal(String colName) {
        Object obj = this.getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    public Object getOriginalValue(String colName) {
        return this.getValue(metaData.getColIndex(colName));
    }

    public Object getValue(int index){
        // An unknown column name gets index -1 from the metadata and ends up here, giving null
        // instead of an exception.
        if (index <0){
            return null;
        }
        return values.get(index);
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getSpkId() {
        return spkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }

    public List<Object> getValues() {
        return values;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }
}
