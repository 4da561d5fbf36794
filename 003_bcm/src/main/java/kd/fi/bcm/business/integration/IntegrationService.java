/*
 * Runs one integration job in three steps on a shared context. beforeExecute turns the context
 * into a mapping model and builds a chain of one collector, doExecute picks a direction from the
 * context's adapter, and afterExecute does nothing. A pull collects values keyed by dimension
 * members joined with & and writes them as money values into the OLAP model inside a transaction.
 * A push returns the first collector's collect2 result. execute keeps this order because the chain
 * exists only after beforeExecute.
 */
package kd.fi.bcm.business.integration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.integration.collector.CollectorFactory;
import kd.fi.bcm.business.integration.collector.ICollector;
import kd.fi.bcm.business.integration.converter.ConverterFactory;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class IntegrationService implements IIntegrationService {

    private IIntegrationContext ctx;
    private List<ICollector> chain;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());

    public IntegrationService(IIntegrationContext ctx) {
        this.ctx = ctx;

    }

    public void beforeExecute() {
        ctx.setMappingModel(ConverterFactory.getConverter(ctx).convert(ctx));
        chain = new ArrayList<ICollector>();
        chain.add(CollectorFactory.getCollector(ctx));
    }

    @Override
    public Object execute() {
        log.startWatch();
        beforeExecute();
        log.warn("--beforeExecute--MappingModel:"+ ctx.getMappingModel());
        Object data = doExecute();
        log.warn("--doExecute--:"+ data);
        afterExecute();
        log.warn("--afterExecute--");
        return data;
    }

    public void afterExecute() {

    }

    private Object doExecute() {
        // Any other adapter value returns null without collecting anything.
        switch (ctx.getAdapter()) {
            case EASCSL2IERP:
                return executePull();
            case IERP2EASCSL:
                return executePush();
        }
        return null;
    }

    private Object executePull() {
        Map<String, Object> data = new HashMap<>();
        // The maps from all collectors are merged into one, and on a shared key the later
        // collector's value wins.
        chain.forEach(collector -> data.putAll(collector.collect()));
        try (TXHandle tx = TX.required()) {
            try {
                doSaveOlap(ctx, data);
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        }
        return data;
    }

    private Object executePush() {
        return chain.get(0).collect2();
    }

    /**
     * Each key must split into exactly one member per ctx.getDimAll() entry, in the same order.
     * With dimensions [Entity, Period], the entry "E01&M03" -> 100 sets money to 100 at E01, M03
     * in the model given by ctx.getModel().p2. An empty map saves nothing.
     */
    private void doSaveOlap(IIntegrationContext ctx, Map<String, Object> data) {

        if (data == null || data.size() == 0) return;
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(ctx.getDimAll().toArray(new String[0]));
        CellSet cellSets = new CellSet(ctx.getDimAll().toArray(new String[0]), new String[]{measure});
        data.forEach((k, v) -> cellSets.set(k.split(IntegrationConstant.DIM_SPLIT), measure, v));
        OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, false);

    }

}
