/*
 * Plain holder for one formula error: the dimension text, the formula, the error message and a
 * numeric cell id, each readable and replaceable through a getter and setter.
 */
package kd.fi.bcm.spread.datacollect;

public class ErrorMsg {
    
    private String dims;
    private String formula;
    private String error;
    /**
     * Set only through the constructor or setCellid; no range is checked.
     */
    private int cellid;

    
    public ErrorMsg(String dims, String formula, String error, int cellid) {
        this.dims = dims;
        this.formula = formula;
        this.error = error;
        this.cellid = cellid;
    }
    
    
    public String getDims() {
        return dims;
    }
    public void setDims(String dims) {
        this.dims = dims;
    }
    public String getFormula() {
        return formula;
    }
    public void setFormula(String formula) {
        this.formula = formula;
    }
    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }


    public int getCellid() {
        return cellid;
    }


    public void setCellid(int cellid) {
        this.cellid = cellid;
    }
    
    

}
