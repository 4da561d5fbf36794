/*
 * Float counterpart of FixedBcmToEasIntegrateService: the same BCM-to-EAS base flow, but a new
 * DynaFloatDataProvider over the shared context supplies the rows, and isFloat answers true.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.my2eas.DynaFloatDataProvider;

public class FloatBcmToEasIntegrateService extends AbstractBcmToEasIntegrateService {
    public FloatBcmToEasIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DynaFloatDataProvider(_ctx);
    }

    @Override
    protected boolean isFloat() {
        return true;
    }
}
