/*
 * Holds the serializable settings shared by every working-paper column: its code, header name,
 * position, summary flag, formula text, debit/credit display flag and debit/credit type. Two
 * nullable Boolean fields are resolved when read. getLoanShow turns null into false. isUseDefault
 * works out once whether the header name matches a WorkPaperTypeEnum entry, and then keeps that
 * answer.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

import java.io.Serializable;

import kd.fi.bcm.common.enums.WorkPaperTypeEnum;

public abstract class AbstractColumn implements Serializable{

    private static final long serialVersionUID = -711016862697574684L;

    private String number;     //列编码
    private String headerName;//列名
    private int colIndex;//列序号
    private Boolean displayChild;//汇总
    private String formula;//计算
    private Boolean loanShow;/*借贷显示*/
    private String debitCredit; /* 借贷类型*/
    /**
     * Stays null until isUseDefault() first runs or setUseDefault is called. Null means the flag
     * has not been worked out yet.
     */
    private Boolean isUseDefault;

    /**
     * debitCredit and isUseDefault get no value here, so both start null.
     */
    public AbstractColumn(String number, String headerName, int colIndex, boolean displayChild, String formula, Boolean loanShow){
        this.number = number;
        this.headerName = headerName;
        this.colIndex = colIndex;
        this.displayChild = displayChild;
        this.formula = formula;
        this.loanShow=loanShow;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public Boolean getDisplayChild() {
        return displayChild;
    }

    public void setDisplayChild(Boolean displayChild) {
        this.displayChild = displayChild;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public Boolean getLoanShow() {
        if (null==loanShow){
            return Boolean.FALSE;
        }
        return loanShow;
    }

    public void setLoanShow(Boolean loanShow) {
        this.loanShow = loanShow;
    }
    /**
     * Because the answer is cached, a later setHeaderName does not change it unless
     * setUseDefault(null) clears the cache first.
     */
    public boolean isUseDefault(){
        if (isUseDefault==null) {
            WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum.getEnumByName(getHeaderName());
            isUseDefault = typeEnum != null;
        }
        return isUseDefault;
    }

    /**
     * Passing null makes the next isUseDefault() work the flag out again from the header name.
     */
    public void setUseDefault(Boolean useDefault) {
        isUseDefault = useDefault;
    }

}
