/*
 * Describes one field of a dimension's members by number, name and type. The dimension is carried
 * both by id and by number, so either can be used to match a field to its dimension without a
 * lookup.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * A field of a dimension's member entity.
 */
public class DimMetaField {
    private long dimensionId;
    private String dimensionNumber;
    private String number;
    private String name;
    /**
     * The field type is free text, not an enum, so matching on it is by string.
     */
    private String type;

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
