/*
 * Mutable holder for one computed line of an elimination entry. It carries the entry ids, the rule
 * expression with its status, the relation between the input and investee units, the template
 * entry, and the computed value. Fields are public and mostly read back through plain getters.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.Pair;

/**
 * description: 计算行
 */
public class CalcLine {

    // 抵销录入分录
    public long entryId;

    /**
     * Boxed, unlike entryId, so it can stay null when no elimination entry is linked.
     */
    public Long elimEntryId;

    // 规则表达式
    public String ruleExpr;

    // 表达式状态
    public ExpressStatus status;

    // 输入单位和投资单位关系
    public RelaModel relaModel;

    // 关系类型
    public Pair relaType;

    // 模板分录
    public InvElimTemplateEntry entry;

    public BigDecimal value;

    public String lastPeriod4V;

    public String laspPeriod4Esp;

    public String debugFormula;

    /**
     * 当前 balanceline 是否被单独执行转换
     */
    public boolean isCvtAlone = false;

    /**
     * 序号
     */
    public int seq = 0;

    /**
     * 是否未找到原币金额
     */
    public boolean notFoundCurr = false;

    public boolean isCvtAlone() {
        return isCvtAlone;
    }

    public long getEntryId() {
        return this.entryId;
    }

    /**
     * Unboxes elimEntryId, so it must be set before this is called; a null value throws
     * NullPointerException.
     */
    public long getELimEntryId() {
        return this.elimEntryId;
    }

    public String getRuleExpr() {
        return this.ruleExpr;
    }

    public ExpressStatus getStatus() {
        return this.status;
    }

    public RelaModel getRelaModel() {
        return this.relaModel;
    }

    public Pair getRelaType() {
        return this.relaType;
    }

    public InvElimTemplateEntry getEntry() { return this.entry; }

    public BigDecimal getValue() { return this.value; }

    public String getLastPeriod4V() {
        return this.lastPeriod4V;
    }

    public String getLaspPeriod4Esp() {
        return this.laspPeriod4Esp;
    }

    public String getDebugFormula() {
        return this.debugFormula;
    }

    public int getSeq() {
        return this.seq;
    }

    /**
     * Only seq has a setter; other fields are assigned directly.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }
}
