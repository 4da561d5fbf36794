/*
 * Accumulates the debit and credit totals of one group of rows, keyed by groupKey, and checks
 * their difference against a configured balance. The debit and credit set methods add to running
 * totals, and the difference is computed once on first use. The formula text built by
 * addDebitFormula and addCreditFormula is printed together with that difference.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.fel.common.StringUtils;

public class AdjustBalanceCheckModel<T> {

    private String groupKey;

    private BigDecimal debitSum = BigDecimal.ZERO;

    private BigDecimal creditSum = BigDecimal.ZERO;

    private List<T> rows = new ArrayList<>(10);

    private BigDecimal diffSum;

    private boolean isDefualtBalance = Boolean.TRUE;

    private String[] computeFormula;


    public AdjustBalanceCheckModel(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(final String groupKey) {
        this.groupKey = groupKey;
    }


    public BigDecimal getDebitSum() {
        return debitSum;
    }

    public void setDebitSum(final BigDecimal debitSum) {
        // This adds to the total rather than replacing it: calling with 10 and then 5 leaves
        // debitSum at 15. A null argument fails inside BigDecimal.add.
        this.debitSum = this.debitSum.add(debitSum);
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    public void setCreditSum(final BigDecimal creditSum) {
        this.creditSum = this.creditSum.add(creditSum);
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(final List<T> rows) {
        this.rows = rows;
    }

    /**
     * 有些表数据按平衡校验，有些表大小不平衡即可；
     */
    public boolean isDataBalance(final BigDecimal configBalance) {
        // The group counts as balanced only when the default-balance flag is on and |debit -
        // credit| equals configBalance by compareTo, which ignores scale. A difference of -0.00
        // against 0 passes; 0.01 does not.
        if (this.isDefualtBalance
                && getDiffSum().abs().compareTo(configBalance) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public BigDecimal getDiffSum() {
        // The difference is cached on the first call, so amounts added after that are not
        // reflected. All debit and credit amounts must be added first.
        if (this.diffSum == null) {
            this.diffSum = getDebitSum().subtract(getCreditSum());
        }
        return this.diffSum;
    }

    public String getDebitSubCreditWithAbs() {
        return getDiffSum().stripTrailingZeros().toPlainString();
    }

    public void setDefualtBalance(boolean isDefualtBalance) {
        this.isDefualtBalance = isDefualtBalance;
    }

    public boolean isDefualtBalance() {
        return this.isDefualtBalance;
    }

    public String getComputeFormula() {
        if (this.computeFormula == null) {
            return "";
        }
        // With both sides filled this gives e.g. (A+B)-(C)=5 for a difference of 5.00. If one side
        // is empty the two are simply joined, so debit A with no credit gives A=5.
        if (!StringUtils.isEmpty(this.computeFormula[0])
                && !StringUtils.isEmpty(this.computeFormula[1])) {
            return '(' + this.computeFormula[0] + ")-(" + this.computeFormula[1] + ")=" + this.getDiffSum().stripTrailingZeros().toPlainString();
        } else {
            return this.computeFormula[0] + this.computeFormula[1] + '=' + this.getDiffSum().stripTrailingZeros().toPlainString();
        }
    }

    public void addDebitFormula(String formulaItemText) {
        if (this.computeFormula == null) {
            this.computeFormula = new String[]{"", ""};
        }
        // Items are joined with '+', so adding A then B gives A+B.
        this.computeFormula[0] = StringUtils.isNotEmpty(this.computeFormula[0]) ? this.computeFormula[0] + '+' + formulaItemText : formulaItemText;
    }

    public void addCreditFormula(String formulaItemText) {
        if (this.computeFormula == null) {
            this.computeFormula = new String[]{"", ""};
        }
        this.computeFormula[1] = StringUtils.isNotEmpty(this.computeFormula[1]) ? this.computeFormula[1] + '+' + formulaItemText : formulaItemText;
    }
}
