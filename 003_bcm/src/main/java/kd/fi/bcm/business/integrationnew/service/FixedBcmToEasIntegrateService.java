/*
 * Feeds fixed-layout report rows into the BCM-to-EAS flow of AbstractBcmToEasIntegrateService
 * through a new FixedRptDataProvider over the shared context. It answers false to isFloat, which
 * is the only other thing that sets it apart from FloatBcmToEasIntegrateService.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.my2eas.FixedRptDataProvider;

/**
 * @Description:  处理财务云BCM数据上报到EAS
 */
public class FixedBcmToEasIntegrateService extends AbstractBcmToEasIntegrateService {

    public FixedBcmToEasIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean isFloat() {
        return false;
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new FixedRptDataProvider(_ctx);
    }
}
