/*
 * Holds one value of an enumeration item: the item and dimension it belongs to, its data type, a
 * display name and the value. The value is kept as text whatever `dataType` says, so readers
 * convert it themselves.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class EnumValue {
    private long id;
    private long dimensionId;
    private long enumItemId;
    /**
     * An `int` code here, while `AbstractDimMember` keeps `dataType` as text.
     */
    private int dataType;
    private String name;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getEnumItemId() {
        return enumItemId;
    }

    public void setEnumItemId(long enumItemId) {
        this.enumItemId = enumItemId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
