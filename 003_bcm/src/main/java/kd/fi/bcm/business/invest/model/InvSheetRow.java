/*
 * Serializable, mutable holder for one row's values: a description, numbers for account, change
 * type and other dimensions, six Pair-valued user-defined entries and two rule expression numbers.
 * Every field starts null and is read and replaced only through its getter and setter, with no
 * checks, defaults or copies.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

public class InvSheetRow implements Serializable {
    /**
     * A fixed serial version lets streams written before a change to this class still load;
     * changing the value makes those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -8640277760579671214L;
    /**
     * Default serialization matches fields by name, so renaming a field makes data written under
     * the old name load as null. The accessor names also set the bean property names that
     * reflection-based tools use.
     */
    private String descriction;
    private String accountNumber;
    private String changTpyeNumber;
    private String entity;
    private String mycompany;
    private String intercompany;
    private String audittrailNumber;
    private String datasortNumber;
    private String multigaapNumber;
    /**
     * The class stores each Pair as given and never looks inside it. If Pair is not Serializable,
     * writing a row with a non-null pair throws NotSerializableException.
     */
    private Pair<String, String> userdefined1Number;
    private Pair<String, String> userdefined2Number;
    private Pair<String, String> userdefined3Number;
    private Pair<String, String> userdefined4Number;
    private Pair<String, String> userdefined5Number;
    private Pair<String, String> userdefined6Number;
    private String ruleExprNumber;
    private String ruleExprDeptNumber;

    public String getDescriction() {
        return descriction;
    }

    public void setDescriction(String descriction) {
        this.descriction = descriction;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getChangTpyeNumber() {
        return changTpyeNumber;
    }

    public void setChangTpyeNumber(String changTpyeNumber) {
        this.changTpyeNumber = changTpyeNumber;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMycompany() {
        return mycompany;
    }

    public void setMycompany(String mycompany) {
        this.mycompany = mycompany;
    }

    public String getIntercompany() {
        return intercompany;
    }

    public void setIntercompany(String intercompany) {
        this.intercompany = intercompany;
    }

    public String getAudittrailNumber() {
        return audittrailNumber;
    }

    public void setAudittrailNumber(String audittrailNumber) {
        this.audittrailNumber = audittrailNumber;
    }

    public String getDatasortNumber() {
        return datasortNumber;
    }

    public void setDatasortNumber(String datasortNumber) {
        this.datasortNumber = datasortNumber;
    }

    public String getMultigaapNumber() {
        return multigaapNumber;
    }

    public void setMultigaapNumber(String multigaapNumber) {
        this.multigaapNumber = multigaapNumber;
    }

    public Pair<String, String> getUserdefined1Number() {
        return userdefined1Number;
    }

    /**
     * The setter keeps the caller's Pair object itself, so the row and the caller share it, and
     * null is accepted.
     */
    public void setUserdefined1Number(Pair<String, String> userdefined1Number) {
        this.userdefined1Number = userdefined1Number;
    }

    public Pair<String, String> getUserdefined2Number() {
        return userdefined2Number;
    }

    public void setUserdefined2Number(Pair<String, String> userdefined2Number) {
        this.userdefined2Number = userdefined2Number;
    }

    public Pair<String, String> getUserdefined3Number() {
        return userdefined3Number;
    }

    public void setUserdefined3Number(Pair<String, String> userdefined3Number) {
        this.userdefined3Number = userdefined3Number;
    }

    public Pair<String, String> getUserdefined4Number() {
        return userdefined4Number;
    }

    public void setUserdefined4Number(Pair<String, String> userdefined4Number) {
        this.userdefined4Number = userdefined4Number;
    }

    public Pair<String, String> getUserdefined5Number() {
        return userdefined5Number;
    }

    public void setUserdefined5Number(Pair<String, String> userdefined5Number) {
        this.userdefined5Number = userdefined5Number;
    }

    public Pair<String, String> getUserdefined6Number() {
        return userdefined6Number;
    }

    public void setUserdefined6Number(Pair<String, String> userdefined6Number) {
        this.userdefined6Number = userdefined6Number;
    }

    public String getRuleExprNumber() {
        return this.ruleExprNumber;
    }

    /**
     * The final parameter only stops reassignment inside the method; it stores the value like
     * every other setter.
     */
    public void setRuleExprNumber(final String ruleExprNumber) {
        this.ruleExprNumber = ruleExprNumber;
    }

    public String getRuleExprDeptNumber() {
        return this.ruleExprDeptNumber;
    }

    public void setRuleExprDeptNumber(final String ruleExprDeptNumber) {
        this.ruleExprDeptNumber = ruleExprDeptNumber;
    }
}
