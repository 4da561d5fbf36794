/*
 * Holds one extension-data column in one of two shapes: a member code with its position in a query
 * result, or a member code with a data type and value to save. An optional row id can be set on
 * either shape.
 */
package kd.fi.bcm.business.extdata.sql;

/**
 * 扩展数据列：列成员编码、列下标（查询结果）或数据类型与值（保存）。
 */
public class EDColumn {

    private String mdName;

    /**
     * Stays -1 for columns built by the save constructor, because that constructor never sets a
     * result position.
     */
    private int colIndex = -1;

    private String dataType;

    private Object value;

    /**
     * Null until setId is called; InvExtDataSaveService updates the row with this id, or creates a
     * new one when it is null.
     */
    private Long id;

    public EDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    public EDColumn(String mdName, String dataType, Object value) {
        this.mdName = mdName;
        this.dataType = dataType;
        this.value = value;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
