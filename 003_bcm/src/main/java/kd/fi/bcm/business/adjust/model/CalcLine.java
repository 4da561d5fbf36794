/*
 * Carries the state of one calculated cell and has no logic beyond a shallow clone. Its fields are
 * the cell's row and column, the organisation and its tree node, and the template, template entry
 * and spread manager it belongs to. It also holds the formula status, the debug text and the
 * computed value.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CalcLine implements Cloneable {

    private static final Log logger = LogFactory.getLog(CalcLine.class);

    /**
     * Row and column are boxed, so they stay null until set, and a caller that unboxes them must
     * set them first.
     */
    private Integer row;                    //行号
    private Integer col;                    //列号
    private Long orgId;                 //当前组织
    private ExpressStatus status;
    private String debugFormula;
    private BigDecimal value;
    private String ruleExpr;        // 当前组织节点的默认取数规则
    private IDNumberTreeNode unitOrgTreeNode;
    private CommonAdjustTemplateModel tmp;
    private CommonTemplateEntry entry;
    private SpreadManager spreadManager;

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the same template, entry, tree
     * node, spread manager and status objects. Reassigning a field on the copy leaves the original
     * alone, but changing a shared object is seen by both. If cloning fails, the error is logged
     * and an empty CalcLine with every field null is returned.
     */
    @Override
    public CalcLine clone()  {
        try {
            return (CalcLine)super.clone();
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new CalcLine();
        }
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 默认取数规则，不保证非空
     */
    public String getRuleExpr() {
        return ruleExpr;
    }

    /**
     * 设置默认取数规则，不保证非空
     */
    public void setRuleExpr(String ruleExpr) {
        this.ruleExpr = ruleExpr;
    }


    public ExpressStatus getStatus() {
        return status;
    }

    public void setStatus(ExpressStatus status) {
        this.status = status;
    }

    public String getDebugFormula() {
        return debugFormula;
    }

    public void setDebugFormula(String debugFormula) {
        this.debugFormula = debugFormula;
    }


    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public CommonTemplateEntry getEntry() {
        return entry;
    }

    public void setEntry(CommonTemplateEntry entry) {
        this.entry = entry;
    }

    public void setTmp(CommonAdjustTemplateModel tmp) {
        this.tmp = tmp;
    }

    public CommonAdjustTemplateModel getTmp() {
        return tmp;
    }

    public void setUnitOrgTreeNode(IDNumberTreeNode unitOrgTreeNode) {
        this.unitOrgTreeNode = unitOrgTreeNode;
    }

    public IDNumberTreeNode getUnitOrgTreeNode() {
        return unitOrgTreeNode;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getRow() {
        return row;
    }
}
