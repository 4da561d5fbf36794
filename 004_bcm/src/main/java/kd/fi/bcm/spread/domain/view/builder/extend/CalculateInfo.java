/*
 * Pairs a column number (calcol) with the text of a formula. ExtendInfo keeps a list of these and,
 * when a column is removed, drops every entry whose calcol equals that column number.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

public class CalculateInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String calcol;
    private String formula;

    public CalculateInfo(String calcol, String formula){
        this.calcol = calcol;
        this.formula = formula;
    }

    public String getCalcol() {
        return calcol;
    }

    public void setCalcol(String calcol) {
        this.calcol = calcol;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
