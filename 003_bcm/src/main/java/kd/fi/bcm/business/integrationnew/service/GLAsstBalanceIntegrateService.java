/*
 * Supplies the EAS general-ledger balance flow of AbstractEasGLBalanceIntegrateService with a new
 * GLAsstBalanceDataProvider over the shared context. This data source is all that sets it apart
 * from GLAcctBalanceIntegrateService.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLAsstBalanceDataProvider;

/**
 * @Title: GLAsstBalanceIntegrateService
 * @Description:  该模式对应于辅助核算维度
 */
public class GLAsstBalanceIntegrateService extends AbstractEasGLBalanceIntegrateService {
    public GLAsstBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLAsstBalanceDataProvider(_ctx);
    }
}
