/*
 * A base class of plain properties for a dimension property node, extended by `DimProperty`
 * without additions. Parent, level and long number place the node in a tree. All numeric fields
 * are primitives that default to 0.
 */
package kd.fi.bcm.formplugin.excel.dto;

public abstract class AbstractDimProperty {
    private long id;
    private String number;
    private String name;
    private long parentId;
    private int level;
    private String longNumber;
    /**
     * `dseq` is a `long` here but an `int` in `AbstractDimension`.
     */
    private long dseq;
    private long dimensionId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public long getDseq() {
        return dseq;
    }

    public void setDseq(long dseq) {
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
