/*
 * Variant of the column settings that keeps the organization, process, audit trail and currency
 * members as plain strings instead of dimension/member pairs. All four are given at construction
 * and can be replaced through setters, alongside the inherited fields.
 */
package kd.fi.bcm.formplugin.workingpaper.model;

public class Column4Cache extends AbstractColumn{

    private static final long serialVersionUID = 1L;

    private String org; //组织维度成员
    private String process; //流程维度成员
    private String auditTrial;//审计环节维度成员
    private String currency;//币种维度成员

    /**
     * The argument order differs from the parent: the four member strings sit between displayChild
     * and formula, and loanShow comes last.
     */
    public Column4Cache(String number, String headerName, int colIndex, boolean displayChild, String org, String process, String auditTrial, String currency, String formula, boolean loanShow) {
        super(number, headerName, colIndex, displayChild, formula, loanShow);
        this.org = org;
        this.process = process;
        this.auditTrial = auditTrial;
        this.currency = currency;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getAuditTrial() {
        return auditTrial;
    }

    public void setAuditTrial(String auditTrial) {
        this.auditTrial = auditTrial;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
