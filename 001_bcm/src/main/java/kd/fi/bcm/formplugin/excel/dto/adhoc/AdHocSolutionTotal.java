/*
 * One total row under an AdHocSolution. It is placed by a row and column index and carries an int
 * type, a value string and a formula string.
 */
package kd.fi.bcm.formplugin.excel.dto.adhoc;

public class AdHocSolutionTotal {
    private long id;
    /**
     * solutionId is a Long and may be null, unlike the primitive long in AdHocSolutionDimMember.
     */
    private Long solutionId;
    private int type;
    /**
     * rowIndex and colIndex are ints with no bounds check, and both read 0 until set.
     */
    private int rowIndex;
    private int colIndex;
    private String value;
    private String formula;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(Long solutionId) {
        this.solutionId = solutionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
