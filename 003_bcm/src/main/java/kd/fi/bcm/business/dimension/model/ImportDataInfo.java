/*
 * Holds a table column's metadata as plain strings: name, type, nullability, length, scale and
 * default.
 */
package kd.fi.bcm.business.dimension.model;

/**
 * Metadata of a table column an import writes to.
 */
public class ImportDataInfo {

    private String columnName;
    private String dataType;
    /**
     * Kept as text, like length and scale, so the code that reads it decides how to parse it.
     */
    private String nullAble;
    private String dataLength;
    private String scale;
    private String dataDefault;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getNullAble() {
        return nullAble;
    }

    public void setNullAble(String nullAble) {
        this.nullAble = nullAble;
    }

    public String getDataLength() {
        return dataLength;
    }

    public void setDataLength(String dataLength) {
        this.dataLength = dataLength;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(String dataDefault) {
        this.dataDefault = dataDefault;
    }
}
