/*
 * Holds the state that formula evaluators share: the formula text, the cell, template and
 * organisation it applies to, row and column members, parameters, and the result and message of an
 * evaluation. Callers fill the fields through setters and then call the abstract excute with a
 * dimension mask, which each subclass implements. The base class evaluates nothing itself. A new
 * instance starts with result 0.0, isComplete true and autoConvent 0.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractFormula {
    /**
     * The logger is created per instance from the runtime class, so entries are attributed to the
     * concrete subclass rather than to this base class.
     */
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    protected String formulaStr;
    protected int cellID;
    protected String msg;
    /**
     * Defaults to 0.0, so getResult returns a number even before any evaluation. It becomes null
     * only if setResult(null) is called.
     */
    protected Double result = 0D;
    protected long templeId;
    protected long orgMemberId;
    protected String orgMemberNum;
    private String floatarea;
    protected String[] rowcols;
    protected String[] rowcolMemNum;
    protected Map<String, Object> params;
    private boolean isComplete = true;
    private int autoConvent = 0;
    //原始公式
    private String originalFormula;

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setOriginalFormula(String originalFormula) {
        this.originalFormula = originalFormula;
    }

    public String getOriginalFormula() {
        return originalFormula;
    }

    public int getAutoConvent() {
        return autoConvent;
    }

    public void setAutoConvent(int autoConvent) {
        this.autoConvent = autoConvent;
    }

    /**
     * Only formulaStr is set here. Every other field keeps its default until a setter or a
     * subclass assigns it.
     */
    public AbstractFormula(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(Double result) {
        this.result = result;
    }

    public Double getResult() {
        return result;
    }

    public long getTempleId() {
        return templeId;
    }

    public void setTempleId(long templeId) {
        this.templeId = templeId;
    }

    public long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public String getOrgMemberNum() {
        return orgMemberNum;
    }

    public void setOrgMemberNum(String orgMemberNum) {
        this.orgMemberNum = orgMemberNum;
    }

    public String[] getRowcols() {
        return rowcols;
    }

    public void setRowcols(String[] rowcols) {
        this.rowcols = rowcols;
    }

    public String[] getRowcolMemNum() {
        return rowcolMemNum;
    }

    public void setRowcolMemNum(String[] rowcolMemNum) {
        this.rowcolMemNum = rowcolMemNum;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    /**
     * Subclasses supply the evaluation. Nothing in this class calls it, so callers decide when it
     * runs after setting up the fields.
     */
    public abstract void excute(Long dimmask);



    public String getFloatarea() {
        return floatarea;
    }

    public void setFloatarea(String floatarea) {
        this.floatarea = floatarea;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }

    public int getCellID(){ return cellID; }

}
