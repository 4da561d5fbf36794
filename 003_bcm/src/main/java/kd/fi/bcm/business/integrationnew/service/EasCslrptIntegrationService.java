/*
 * Runs an integration whose work is supplied at run time: execute calls beforeExecute, passes the
 * context to the Consumer stored under the custom parameter "consumer", then calls afterExecute.
 * The provider, output and mapped-group hooks return null and match does nothing, and execute as
 * written calls none of them.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;

public class EasCslrptIntegrationService extends AbstractIntegrateService{

    public EasCslrptIntegrationService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public void execute() {
        beforeExecute();
        // The cast is unchecked, so a value of another type fails here with ClassCastException. A
        // missing value fails at accept with NullPointerException unless check has already
        // rejected it.
        Consumer<IIntegrateContext> consumer = _ctx.getCustomParam("consumer");
        consumer.accept(_ctx);
        afterExecute();
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return null;
    }

    @Override
    protected IOutput getOutput() {
        return null;
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {

    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return null;
    }

    @Override
    protected void check() {
        if (_ctx.getCustomParam("consumer") == null) {
            throw new InValidateParamIntegrateException("integrate consumer is null");
        }
    }
}
