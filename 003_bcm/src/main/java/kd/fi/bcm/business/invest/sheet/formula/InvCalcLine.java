/*
 * Holds the state of one calculation line of an investment ledger sheet formula. It carries the
 * cell position, holder and investee names and ids, account, relation type, rule expression and
 * computed value, plus flags recorded while the expression is parsed. Most fields are public and
 * also have getters and setters, so callers may use either. An offset counter is kept only through
 * incrementOffset and resetOffSet, and copy() returns a shallow clone for reusing a line as a
 * template.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.common.Pair;

/**
 * 投资台帐表公式计算行对象
 */
public class InvCalcLine implements Cloneable {

    public  Integer row;
    public  Integer col;
    public  String holder;
    public  String invest;
    public  Long holderId;
    public  Long investId;
    public  String catalog;//科目
    public  String relationType;//投资关系
    public  String ruleExpr;
    public  BigDecimal value;
    public  String lastPeriod4V;
    public  String laspPeriod4Esp;
    /**
     * Starts at 0. Only incrementOffset (adds one) and resetOffSet (back to 0) change it, so its
     * value is the number of increments since the last reset.
     */
    private Integer offset = 0;
    /**
     * Each of these flags defaults to false and is changed only through its setter.
     */
    private boolean hasInvParseErr = false;
    private boolean hasRelativeCell = false;// 是否有类似取数公式的单元格
    private boolean hasPFormulaCell = false;
    private boolean isForceWalkPass = false;

    public long entryId;
    public Long elimEntryId;
    public ExpressStatus status;
    public RelaModel relaModel;
    public Pair relaType;
    public InvElimTemplateEntry entry;

    public String debugFormula;
    public boolean isCvtAlone = false;//属于折算行
    public int seq = 0;//排序位置
    public boolean notFoundCurr = false;//不存在指定币种

    public boolean isCvtAlone() {
        return isCvtAlone;
    }

    public long getEntryId() {
        return entryId;
    }

    /**
     * Callers must set elimEntryId first: the Long field is unboxed to long here, and a null value
     * throws NullPointerException.
     */
    public long getELimEntryId() {
        return elimEntryId;
    }

    public ExpressStatus getStatus() {
        return status;
    }

    public RelaModel getRelaModel() {
        return relaModel;
    }

    public Pair getRelaType() {
        return relaType;
    }

    public InvElimTemplateEntry getEntry() {
        return entry;
    }

    public int getSeq() {
        return seq;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public boolean isHasInvParseErr() {

        return hasInvParseErr;
    }

    public void setHasInvParseErr(boolean hasInvParseErr) {

        this.hasInvParseErr = hasInvParseErr;
    }

    public String getHolder() {

        return holder;
    }

    public void setHolder(String holder) {

        this.holder = holder;
    }

    public String getInvest() {

        return invest;
    }

    public void setInvest(String invest) {

        this.invest = invest;
    }

    public void setHolderId(Long holderId) {

        this.holderId = holderId;
    }

    public Long getHolderId() {

        return holderId;
    }

    public Long getInvestId() {

        return investId;
    }

    public void setInvestId(Long investId) {

        this.investId = investId;
    }

    public String getRuleExpr() {

        return ruleExpr;
    }

    public void setRuleExpr(String ruleExpr) {

        this.ruleExpr = ruleExpr;
    }

    public BigDecimal getValue() {

        return value;
    }

    public void setValue(BigDecimal value) {

        this.value = value;
    }

    public String getLastPeriod4V() {

        return lastPeriod4V;
    }

    public void setLastPeriod4V(String lastPeriod4V) {

        this.lastPeriod4V = lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {

        return laspPeriod4Esp;
    }

    public void setLaspPeriod4Esp(String laspPeriod4Esp) {

        this.laspPeriod4Esp = laspPeriod4Esp;
    }

    public Integer getOffset() {

        return offset;
    }

    public void incrementOffset() {

        // offset is an Integer, so this unboxes, adds one and reboxes the counter.
        offset++;
    }

    public void resetOffSet() {

        offset = 0;
    }

    public boolean hasRelativeCell() {

        return hasRelativeCell;
    }

    public void setHasRelativeCell(boolean hasRelativeCell) {

        this.hasRelativeCell = hasRelativeCell;
    }

    public Integer getRow() {

        return row;
    }

    public void setRow(Integer row) {

        this.row = row;
    }

    public Integer getCol() {

        return col;
    }

    public void setCol(Integer col) {

        this.col = col;
    }

    public boolean isHasPFormulaCell() {

        return hasPFormulaCell;
    }

    public boolean isForceWalkPass() {
        return isForceWalkPass;
    }

    public void setForceWalkPass(boolean forceWalkPass) {
        isForceWalkPass = forceWalkPass;
    }

    public void setHasPFormulaCell(boolean hasPFormulaCell) {

        this.hasPFormulaCell = hasPFormulaCell;
    }

    public String getCatalog() {

        return catalog;
    }

    public void setCatalog(String catalog) {

        this.catalog = catalog;
    }

    public String getRelationType() {

        return relationType;
    }

    public void setRelationType(String relationType) {

        this.relationType = relationType;
    }

    /**
     * Object.clone is shallow. The copy has its own primitive and reference fields, but value,
     * relaModel, entry, status and relaType point to the same objects as the original. Reassigning
     * a field on the copy leaves the original alone, while mutating a shared object affects both.
     */
    public InvCalcLine copy() {

        return (InvCalcLine) this.clone();
    }

    @Override
    protected Object clone() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here. The catch
            // branch would return a line with default field values rather than a copy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return new InvCalcLine();
        }
    }
}
