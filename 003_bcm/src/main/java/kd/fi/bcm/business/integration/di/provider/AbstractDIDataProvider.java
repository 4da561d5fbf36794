/*
 * A template base for data providers: loadData and loadDataSet each run beforeLoadData, the
 * subclass's loading step, then afterLoadData, in that fixed order. Both hooks do nothing unless a
 * subclass overrides them.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public abstract class AbstractDIDataProvider implements IDIDataProvider<IDataSet<IRow>> {

    /**
     * Shared by subclasses, which read schema, period and custom params from it.
     */
    protected DIIIntegrateContext _ctx;

    public AbstractDIDataProvider(DIIIntegrateContext ctx){
        _ctx = ctx;
    }

    protected void beforeLoadData() {
    }

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        IDataSet<IRow> dataset = doLoadData();
        afterLoadData();
        return dataset;
    }

    @Override
    public DataSet loadDataSet() {
        beforeLoadData();
        DataSet dataset = doLoadDataSet();
        afterLoadData();
        return dataset;
    }

    protected abstract IDataSet<IRow> doLoadData();

    protected abstract DataSet doLoadDataSet();

    protected void afterLoadData() {
    }

}
