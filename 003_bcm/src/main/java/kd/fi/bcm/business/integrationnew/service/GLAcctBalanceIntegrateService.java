/*
 * Supplies the EAS general-ledger balance flow of AbstractEasGLBalanceIntegrateService with a new
 * GLAcctBalanceDataProvider over the shared context. This data source is all that sets it apart
 * from GLAsstBalanceIntegrateService.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLAcctBalanceDataProvider;

/**
 * @Title: GLAcctBalanceIntegrateService
 * @Description:  该模式对应于普通核算维度
 */
public class GLAcctBalanceIntegrateService extends AbstractEasGLBalanceIntegrateService {
    public GLAcctBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLAcctBalanceDataProvider(_ctx);
    }
}
