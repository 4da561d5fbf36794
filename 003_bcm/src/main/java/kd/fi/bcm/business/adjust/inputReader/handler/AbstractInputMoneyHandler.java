/*
 * Base for money handlers. dealCurrencyMoneyNode settles a money node: it clears a zero amount,
 * otherwise rounds the total to the currency scale and places it on the debit or credit side
 * according to the account's direction. Subclasses call it after they set or convert the total.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;

public abstract class AbstractInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {

    private final AdjustOperationContext ctx;

    AbstractInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    //按科目和币种取金额精度
    protected int getCurrencyScale(String accNum, String currencyNum) {
        // The scale is looked up by model id, scenario number, currency number and account number.
        return CurrencyScaleHandler.getNewCurrencyScale(getCtx().getModelId(), getCtx().getScenariodNum(), currencyNum, accNum);
    }

    protected boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo makes 0.00 equal to zero, which BigDecimal.equals
        // would not.
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    //处理金额为空的场景，当原始录入是0时，转换后是空
    protected CurrencyMoneyNode dealCurrencyMoneyNode(CurrencyMoneyNode moneyNode) {
        if (moneyNode != null) {
            // A zero or missing total clears the rate, debit, credit and total together.
            if (isZero(moneyNode.getSummoney())) {
                moneyNode.setRate(null);
                moneyNode.setDebit(null);
                moneyNode.setCredit(null);
                moneyNode.setSummoney(null);
            } else {
                //处理金额和借贷数据精度
                int newScale = getCurrencyScale(moneyNode.getAccNum(), moneyNode.getCurrencyNumber());
                // HALF_UP rounding, for example 12.345 at scale 2 becomes 12.35.
                BigDecimal newSummoney = moneyNode.getSummoney().setScale(newScale, RoundingMode.HALF_UP);
                moneyNode.setSummoney(newSummoney);
                //设置借贷数据
                boolean isDebit = moneyNode.isDebitDirect(getCtx().getModelId());
                // Credit is checked first, so credit wins when both sides hold values. On a
                // debit-direction account the credit gets the negated total, for example a total
                // of 100 gives a credit of -100.
                if (!isZero(moneyNode.getCredit())) {
                    moneyNode.setCredit(isDebit ? moneyNode.getSummoney().negate() : moneyNode.getSummoney());
                    moneyNode.setDebit(null);
                } else if (!isZero(moneyNode.getDebit())) {
                    moneyNode.setDebit(isDebit ? moneyNode.getSummoney() : moneyNode.getSummoney().negate());
                    moneyNode.setCredit(null);
                } else {//处理方向科目借贷方均为空
                    // When neither side was filled, the total goes unchanged to the account's own
                    // side.
                    if (isDebit) {
                        moneyNode.setDebit(moneyNode.getSummoney());
                        moneyNode.setCredit(null);
                    } else {
                        moneyNode.setCredit(moneyNode.getSummoney());
                        moneyNode.setDebit(null);
                    }
                }
            }
        }
        return moneyNode;
    }

}
