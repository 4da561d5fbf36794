/*
 * One dimension-member row under an AdHocSolution: the ids of the row, its solution and its
 * dimension, the member as a string, an int type and a dimension index.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

public class AdHocSolutionDimMember {
    private int type;
    private long id;
    /**
     * solutionId is a primitive long, so an unlinked row reads 0. AdHocSolutionTotal uses a Long
     * for the same field, and that one can be null.
     */
    private long solutionId;
    private long dimensionId;
    private String member;
    /**
     * dimensionIndex is a long with no bounds check.
     */
    private long dimensionIndex;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(long solutionId) {
        this.solutionId = solutionId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public long getDimensionIndex() {
        return dimensionIndex;
    }

    public void setDimensionIndex(long dimensionIndex) {
        this.dimensionIndex = dimensionIndex;
    }
}
