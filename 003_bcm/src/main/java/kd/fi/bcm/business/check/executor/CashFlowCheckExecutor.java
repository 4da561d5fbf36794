/*
 * Cash-flow check executor; it differs from the base only in selecting the cash-flow template set
 * through ElimTypeEnum.ECF.
 */
package kd.fi.bcm.business.check.executor;

import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.ElimTypeEnum;

/**
 * 现金流核对执行器
 */
public class CashFlowCheckExecutor extends AbstractCheckExecutor{
    public CashFlowCheckExecutor(ICheckContext ctx){
        super(ctx);
    }

    @Override
    protected ElimTypeEnum getElimType() {
        return ElimTypeEnum.ECF;
    }

}
