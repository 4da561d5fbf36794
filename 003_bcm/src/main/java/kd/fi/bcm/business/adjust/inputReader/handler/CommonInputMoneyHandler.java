/*
 * Settles money input without currency conversion by passing the node only through the base
 * rounding and debit or credit placement.
 */
package kd.fi.bcm.business.adjust.inputReader.handler;

import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

/**
 * 只对输入金额进行处理
 */
public class CommonInputMoneyHandler extends AbstractInputMoneyHandler {

    public CommonInputMoneyHandler(AdjustOperationContext ctx) {
        super(ctx);
    }

    @Override
    public CurrencyMoneyNode resolveInputValue(Object input) {
        // Input of another type throws ClassCastException, and null passes through and is returned
        // as null.
        ConvertMoneyNode inputNode = (ConvertMoneyNode) input;
        //仅处理金额精度和借贷数据
        return dealCurrencyMoneyNode(inputNode);
    }
}
